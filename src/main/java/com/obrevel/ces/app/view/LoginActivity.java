/*
 * Runs the login screen: users who already have user info go straight to MainActivity; everyone
 * else gets a layout chosen by screen orientation, a version label, and the service URL loaded
 * into AcegConfig.baseUrl and copied to the daemon setting provider. Once the READ_PHONE_STATE
 * permission is granted, toGetUser asks the controller for the username. The controller's results
 * arrive in advance, chosen by action code. A "getUsername" result is split on '#' into loginIds,
 * which fill editText1 and the picker popup; the login button sends the typed id and password
 * through doLogin.
 */
package com.obrevel.ces.app.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.common.PermissionUtils;
import com.obrevel.ces.app.db.NoticeDAO;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	EditText editText1;
	private EditText editText2;
	View loginBtn;
	/**
	 * Candidate login ids parsed from a '#'-separated username; after getloginids it always holds
	 * at least one entry, so index 0 can be read safely.
	 */
	final List loginIds = new ArrayList();
	boolean multipleIds = false;
	private TextView txt_version;

	private void clearDB() {
		NoticeDAO.deleteAll();
		TaskDAO.deleteAll("todoTask");
		TaskDAO.deleteAll("completeTask");
		TaskDAO.deleteAll("takenTask");
		AcegContext.updateBadge(LoginActivity.this);
	}

	/**
	 * Lists loginIds under editText1; picking an entry copies it into the field and closes the
	 * popup.
	 */
	final void showListPopulWindow() {

		final ListPopupWindow popWindow = new ListPopupWindow(this);

		popWindow.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, loginIds));

		popWindow.setAnchorView(editText1);
		popWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popWindow.setModal(true);// 实现点击界面其他部分使窗口消失。
		// 设置选项点击监听事件
		popWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				editText1.setText((CharSequence) loginIds.get(position));
				popWindow.dismiss();

			}
		});

		popWindow.show();

	}

	final void toGetUser() {
		// Passes this activity as the receiver; the getUsername branch of advance handles a
		// username result.
		getContext().getController().getUsername(true, this);
	}

	@Override
	public void advance(Object result, String accionCode) {
		if (accionCode.equals("doLogin")) {
			// A missing or non-Map result, or a failing provider update, is only printed, so
			// navigation to MainActivity still happens.
			try {
				Map map = (Map) result;
				ContentValues cv = new ContentValues();
				cv.put("smsIf", (String) map.get("send_sms_when_change"));
				Uri uri = Uri.parse("content://com.obrevel.ces.deamon/setting");
				getContentResolver().update(uri, cv, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			startActivity(new Intent(this, MainActivity.class));
			AcegContext.updateBadge(LoginActivity.this);
			finish();
		} else if (accionCode.equals("getUsername")) {
			String username = (String) result;
			// The previous username is read before the new one is stored, so the comparison below
			// can detect a switched user. On first launch it is "", so any non-empty username
			// clears the stored data.
			getloginids(username);
			String lastuser = this.settings.getString("username", "");
			// The raw value is stored with its '#' separators, which lets onAttachedToWindow
			// rebuild the same id list later.
			settings.edit().putString("username", username).commit();
			editText1.setText((CharSequence) loginIds.get(0));
			if (!lastuser.equals(username)) {
				SharedPreferences unsupport = getSharedPreferences("unsupport",
						MODE_PRIVATE);
				unsupport.edit().clear().commit();
				clearDB();
			}
		} else if (accionCode.equals("userVerification")) {
			// Clears the stored username and opens the register screen; this activity is not
			// finished.
			String username = "";
			settings.edit().putString("username", username).commit();
			editText1.setText(username);
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);

		}

	}

	/**
	 * Gives the index of the num-th occurrence of substring by searching again one past each hit;
	 * num of 1 or less gives the first. Example: find("a#b#c#", "#", 2) finds 1, then searches
	 * from 2 and returns 3.
	 */
	public int find(String fullstring, String substring, int num) {
		int location = fullstring.indexOf(substring);
		for (int i = 1; i < num; i++) {
			location = location + 1;
			location = fullstring.indexOf(substring, location);
		}
		return location;
	}

	/**
	 * Takes the text before the first '#', then for each i the text between the i-th and (i+1)-th
	 * '#'. "a#b#c#" has 3 hashes and yields a, b, c; text after the last '#' is not added, so
	 * "a#b" yields only "a".
	 */
	public void getloginids(String username) {

		// Empties the list so repeated calls do not keep ids from earlier calls.
		loginIds.removeAll(loginIds);
		if (username.contains("#")) {
			// multipleIds marks that there is more than one candidate id, and only then does
			// tapping editText1 open the picker.
			multipleIds = true;
			String withoutHashes = username.replace("#", "");

			int counts = username.length() - withoutHashes.length();
			loginIds.add(username.substring(0, username.indexOf("#")));
			for (int i = 1; i < counts; i++) {
				loginIds.add(
						i,
						username.substring(find(username, "#", i) + 1,
								find(username, "#", i + 1)));
			}

		} else {
			loginIds.add(username);
			multipleIds = false;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Shows the cached ids at once, then asks for a fresh username. Screens wider than 1000
		// pixels also open the options menu automatically.
		String username = settings.getString("username", "");
		getloginids(username);
		editText1.setText((CharSequence) loginIds.get(0));

		toGetUser();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.widthPixels > 1000) {
			openOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		logout();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loginBtn: {
				String username = editText1.getEditableText().toString().trim();
				String password = editText2.getEditableText().toString().trim();
				// If the permission is already granted, the granted callback also calls toGetUser
				// alongside the login below.
				requestPermission(PERMISSIONS[0]);
				if (StringUtils.isNotEmpty(username)) {
					getContext().getController().doLogin(this, username, password);
				} else {
					// With an empty id, asks for the username again with the flag false instead of
					// logging in.
					getContext().getController().getUsername(false, this);
				}
			}
			break;
			case R.id.backbtn: {
				logout();
			}
			// falls through: the options menu is opened as well
			case R.id.rightbtn:
				openOptionsMenu();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Users who already have user info skip this screen; the return stops the layout setup
		// from running on a finishing activity.
		if (getContext().getUserInfo() != null) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		// Must run before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		boolean landscape = dm.widthPixels > dm.heightPixels;
		if (landscape)
			setContentView(R.layout.activity_login_l);
		else
			setContentView(R.layout.activity_login);
		this.loginBtn = findViewById(R.id.loginBtn);
		this.loginBtn.setOnClickListener(this);
		this.loginBtn.setFocusable(true);
		View button = findViewById(R.id.backbtn);
		button.setOnClickListener(this);
		button.setFocusable(true);
		button = findViewById(R.id.rightbtn);
		button.setOnClickListener(this);
		button.setFocusable(true);

		txt_version = (TextView) findViewById(R.id.version);
		txt_version.setTextColor(Color.WHITE);

		editText1 = (EditText) findViewById(R.id.editText1);
		editText2 = (EditText) findViewById(R.id.editText2);
		this.editText2.requestFocus();
		this.editText2
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {

						// Any editor action in the password field submits the login. Returning
						// false leaves the key event to default handling.
						loginBtn.performClick();
						return false;
					}
				});

		editText1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (multipleIds) {
					showListPopulWindow();
				}
			}
		});
		AcegConfig.baseUrl = this.settings.getString("serviceIp",
				"http://ces.example:8018");



		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			String[] segs = version.split("\\.");
			String vs = segs[0];
			int count = Math.min(segs.length , 3);
			for (int i = 1; i < count; i++) {
				vs += "."+segs[i];
			}

			txt_version.setText("V"+vs);

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		try {
			// Copies the chosen baseUrl as cesUrl into the daemon setting provider; a failure is
			// only printed.
			ContentValues cv = new ContentValues();
			cv.put("cesUrl", AcegConfig.baseUrl);
			Uri uri = Uri.parse("content://com.obrevel.ces.deamon/setting");
			getContentResolver().update(uri, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		requestPermission(PERMISSIONS[0]);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_set) {
			Intent in = new Intent(this, SystemSetActivity.class);
			startActivity(in);
			return true;
		} else if (itemId == R.id.menu_register) {
			startActivity(new Intent(this, RegisterActivity.class));
			return true;
		} else if (itemId == R.id.menu_refresh) {
			// Refresh re-runs the permission check, which leads to a new username request once the
			// permission is granted.
			requestPermission(PERMISSIONS[0]);
			return true;
		}
		return false;
	}

	/**
	 * 申请权限
	 */
	public void requestPermission(final String permission) {
		// The callback runs only when the permission is held. A new grant is handled in
		// onRequestPermissionsResult, which also calls toGetUser.
		PermissionUtils.checkAndRequestPermission(mContext, permission, REQUEST_CODE_PERMISSIONS, new PermissionUtils.PermissionRequestSuccessCallBack() {
			@Override
			public void onHasPermission() {
				toGetUser();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			// A denial shows a toast. A denial marked "don't ask again" also offers the app
			// settings page, since the system will no longer prompt.
			PermissionUtils.onRequestMorePermissionsResult(mContext, PERMISSIONS, new PermissionUtils.PermissionCheckCallBack() {
				@Override
				public void onHasPermission() {
					toGetUser();
				}

				@Override
				public void onUserHasAlreadyTurnedDown(String... permission) {
					Toast.makeText(mContext, "应用需要电话权限,请允许权限，否则无法正常使用!", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
					Toast.makeText(mContext, "应用需要电话权限,请允许权限，否则无法正常使用!", Toast.LENGTH_SHORT).show();
					showToAppSettingDialog();
				}
			});
		}
	}

	/**
	 * READ_PHONE_STATE is the only entry, and every request in this class uses index 0.
	 */
	private final String[] PERMISSIONS = new String[]{
			Manifest.permission.READ_PHONE_STATE};

	private final int REQUEST_CODE_PERMISSIONS = 2;

	Context mContext = LoginActivity.this;

	public void showToAppSettingDialog() {
		// The positive button opens this app's settings page through PermissionUtils; cancel only
		// closes the dialog.
		new AlertDialog.Builder(mContext)
				.setTitle("申请权限")
				.setMessage("电话权限\n登录系统需要获取设备信息权限，以保证设备登录的安全性和唯一性。\n点击前往，将转到应用权限设置界面，请允许权限。")
				.setPositiveButton("前往", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						PermissionUtils.toAppSetting(mContext);
					}
				})
				.setNegativeButton("取消", null).show();
	}
}
