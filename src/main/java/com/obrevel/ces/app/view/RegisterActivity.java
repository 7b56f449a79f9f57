/*
 * Registers a user by phone number once the app holds the SMS-sending permission. Tapping the
 * verification button checks that the mobile field is not empty and asks PermissionUtils for
 * SEND_SMS. When PermissionUtils reports the permission is held, Verification passes the three
 * trimmed inputs to the controller's userVerification. The controller's String reply comes back
 * through advance and is shown in a dialog that onCreate builds once. If the user refuses and
 * chooses not to be asked again, a second dialog offers to open the app's settings page.
 */
package com.obrevel.ces.app.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.PermissionUtils;
import com.obrevel.common.StringUtils;

/**
 * 短信用户注册页
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Refers to the activity itself and serves as the Context for the permission check, the
	 * settings dialog and the toasts raised from the static callback classes.
	 */
	Context mContext = this;
	// 读取短信权限
	private final int REQUEST_CODE_PERMISSIONS = 1;

	/**
	 * onRequestPermissionsResult checks this array, but onClick passes SEND_SMS to
	 * requestPermission directly, so the two must be changed together.
	 */
	private String[] PERMISSIONS = { Manifest.permission.SEND_SMS};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts a window feature request before content is added, so this call must
		// stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		
		// 系统信息验证按钮
		findViewById(R.id.btnVerification).setOnClickListener(this);
		// 重置按钮
		findViewById(R.id.btnReset).setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		// Verification reads these fields in this order as the first, second and third arguments
		// to userVerification; onClick requires only the third (mobile) to be non-empty.
		editText1 = (EditText) findViewById(R.id.register_et_phone1);
		editText2 = (EditText) findViewById(R.id.register_et_phone2);
		editText3 = (EditText) findViewById(R.id.register_et_phone3);
		// 提示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The dialog is inflated and created once here; advance only replaces its message and
		// shows it again.
		View view = inflater.inflate(R.layout.dialog_register, null);
		builder.setView(view);
		dialog = builder.create();
		
		//返回
		View back = view.findViewById(R.id.dialog_btn_back);
		// The dialog's back button shares onClick with the screen's buttons; its case dismisses
		// the dialog, logs out and then falls through to finish().
		back.setOnClickListener(this);
		
	
	}
	
	private EditText editText1;
	private EditText editText2;
	private EditText editText3;
	
	private AlertDialog dialog;
	/**
	 * 系统验证
	 */
	final void Verification(){
		String patrarch = editText1.getEditableText().toString().trim();
		String area = editText2.getEditableText().toString().trim();
		String mobile = editText3.getEditableText().toString().trim();
		
		// advance handles the tag "userVerification" by casting the result to String and showing
		// it in the dialog.
		getContext().getController().userVerification(this,patrarch,area,mobile);
	}
	
	/**
	 * 权限验证
	 */
	private void requestPermission(String permission) {
		// VerifyWhenPermitted runs Verification from its onHasPermission; answers given through
		// the system prompt arrive in onRequestPermissionsResult under REQUEST_CODE_PERMISSIONS.
		PermissionUtils.checkAndRequestPermission(mContext, permission, REQUEST_CODE_PERMISSIONS, new VerifyWhenPermitted(this));
	}
	
	/**
	 * 弹出的权限跳转
	 */
	final void showToAppSettingDialog() {
		// Called in this code only from SmsPermissionResult after the user refused and chose not
		// to be asked again; the positive button opens the app's settings page.
		new AlertDialog.Builder(mContext)
				.setTitle("申请权限")
				.setMessage(
						"短信权限" + "\n" + "用户注册需要短信权限，获取注册设备信息；" + "\n" + "点击前往，将转到应用权限设置界面，请允许权限。")
				.setPositiveButton("前往", new OpenAppSettings(this))
				.setNegativeButton("取消", new CloseSettingsPrompt(this)).show();
	}
	
	
	@Override
	public void advance(Object result, String tag) {
		// Any other tag is ignored, and the cast assumes the controller returns a String for this
		// tag.
		if("userVerification".equals(tag)) {
			String message = (String) result;
			dialog.setMessage(message);
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 系统信息验证
		case R.id.btnVerification:
			// 当手机号输入不为空时
			if(!StringUtils.isEmpty(editText3.getEditableText().toString().trim()))
				requestPermission(Manifest.permission.SEND_SMS);
			else
				Toast.makeText(this, "手机号码不能为空!", Toast.LENGTH_LONG).show();
			break;
		// 重置（无 break，继续向下执行）
		case R.id.btnReset:

			logout();
		// Reached from the dialog's back button or by falling through from reset; it has no break
		// of its own and continues into finish().
		case R.id.dialog_btn_back:
			dialog.dismiss();

			logout();
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is not passed on; PermissionUtils gets the activity and PERMISSIONS and
		// decides which SmsPermissionResult method runs.
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			// 请求多个权限
			PermissionUtils.onRequestMorePermissionsResult(this, PERMISSIONS, new SmsPermissionResult(this));
		}
	}

	static class VerifyWhenPermitted implements PermissionUtils.PermissionRequestSuccessCallBack {
		final RegisterActivity activity;

		VerifyWhenPermitted(RegisterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onHasPermission() {
			this.activity.Verification();
		}
	}

	static class CloseSettingsPrompt implements DialogInterface.OnClickListener {
		final RegisterActivity activity;

		CloseSettingsPrompt(RegisterActivity activity) {
			this.activity = activity;
		}

		/**
		 * Empty on purpose: an AlertDialog button press already dismisses the dialog, so cancel
		 * just closes the prompt.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	static class OpenAppSettings implements DialogInterface.OnClickListener {
		final RegisterActivity activity;

		OpenAppSettings(RegisterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PermissionUtils.toAppSetting(this.activity.mContext);
		}
	}

	/**
	 * Handles three outcomes: granted starts verification, refused shows a toast, and refused with
	 * don't-ask-again shows the same toast and then the settings dialog.
	 */
	static class SmsPermissionResult implements PermissionUtils.PermissionCheckCallBack {
		final RegisterActivity activity;

		SmsPermissionResult(RegisterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onHasPermission() {
			this.activity.Verification();
		}

		@Override
		public void onUserHasAlreadyTurnedDown(String... permission) {
			Toast.makeText(this.activity.mContext, "用户注册需要短信权限，获取注册设备信息,请允许权限，否则无法正常使用!", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
			Toast.makeText(this.activity.mContext, "用户注册需要短信权限，获取注册设备信息,请允许权限，否则无法正常使用!", Toast.LENGTH_SHORT).show();
			this.activity.showToAppSettingDialog();
		}
	}
}
