/*
 * Shared base for the app's activities: it keeps the signed-in user's info alive when an activity
 * is recreated, runs an update check on resume at most once a minute, and offers helpers for
 * login, logout, date picking and opening attachments. User info lives in the application object
 * returned by getContext. onSaveInstanceState copies it into the bundle as strings plus a hasLogin
 * flag, and restoreContext, called from both onCreate and onRestoreInstanceState, puts it back
 * only when the application has lost it. onCreate must run first, since it loads the preferences
 * and sets a thread policy that lets login make its blocking network call.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.common.ClientController;
import com.obrevel.ces.app.common.FileDownloader;
import com.obrevel.ces.app.common.PermissionUtils;
import com.obrevel.ces.app.model.Attachment;
import com.obrevel.ces.app.ui.DatePickerDialog;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 应用的Activity基类
 */
public abstract class BaseActivity extends NoScreenshotActivity implements View.OnClickListener {

	/** preferences */
	public SharedPreferences	settings;
	/**
	 * Last cookie line built by login, in name=value;domain=host form; it is overwritten for each
	 * cookie, so it keeps only the final one.
	 */
	private String				cookieString;

	/**
	 * Starts the launcher home screen as a new task; this activity itself is not finished.
	 */
	private void back2Home() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	/**
	 * 从bundle中复原context中的用户信息
	 * @param state
	 */
	private void restoreContext(Bundle state) {
		// Restoring happens only when the context has no user info and the bundle carries the
		// hasLogin flag written by onSaveInstanceState, so user info already in the context is
		// never overwritten.
		AcegContext ctx = getContext();
		ctx.init();
		@SuppressWarnings("unchecked")
		Map<String, String> uinfo = (Map<String, String>) ctx.getUserInfo();
		if (state != null && uinfo == null && state.getBoolean("hasLogin")) {
			// 恢复数据
			uinfo = new HashMap<String, String>();
			// Only String values are copied, so the boolean hasLogin flag and any non-string
			// entries the framework saved are left out; e.g. entries userid="42" and hasLogin=true
			// yield a map holding only userid.
			for (String k : state.keySet()) {
				Object val = state.get(k);
				if (val instanceof String)
					uinfo.put(k, (String) val);
			}
			ctx.setUserInfo(uinfo);
		}
	}

	/**
	 * 前进(由子类按情况实现)
	 * @param obj
	 * @param type 来源
	 */
	public void advance(Object obj, String type) {

	}

	/**
	 * 删除下载目录下的下载缓存文件
	 */
	public void delDownLoderFile() {
		// Only files directly inside the aceg folder under the downloader root are examined;
		// subfolders are not descended into.
		String dir = FileDownloader.root + "/aceg/";
		File folder = new File(dir);
		if (folder.isDirectory()) {
			Set<String> filter = new HashSet<String>();
			String suff = "txt,doc,docx,xls,xlsx,ppt,pptx,wps,et,dps,pdf";
			filter.addAll(Arrays.asList(suff.split(",")));
			File[] cached = folder.listFiles(new FileFilter() {
				public boolean accept(File file) {
					// The extension is the text after the last dot, matched case-sensitively:
					// "report.pdf" is deleted, while "report.PDF" and a name with no dot
					// (extension "") are kept.
					String ext = "";
					String name = file.getName();
					int i = name.lastIndexOf('.');
					if (i >= 0) {
						ext = name.substring(i + 1);
					}
					return filter.contains(ext);
				}
			});
			// A failed delete is skipped so the loop goes on with the remaining files.
			for (File file : cached) {
				try {
					file.delete();
				} catch (Exception e) {
				}
			}
			// The folder is removed only when nothing, including files that did not match, is left
			// in it.
			if (folder.list().length == 0) {
				folder.delete();
			}
		}
	}

	/**
	 * The cast only works when the application instance is an AcegContext.
	 */
	public final AcegContext getContext() {
		return (AcegContext) getApplication();
	}

	/**
	 * Opens the context's current attachment: a local file at once, otherwise after a download.
	 */
	public void openAttachment() {
		// Expects an attachment to have been set on the context beforehand.
		Attachment attachment = getContext().getAttachment();
		if (attachment.localPath != null) {
			FileDownloader.openFile(attachment.localPath, this, true);
		} else {
			new FileDownloader(this, attachment).startDownload();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are loaded here so settings is ready for onResume, which reads
		// lastCheckUpdate from it.
		settings = getSharedPreferences("settings", MODE_PRIVATE);
		restoreContext(savedInstanceState);

		// 允许使用网络
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the grant results are forwarded; the request code and permission names are not
		// passed on.
		PermissionUtils.onRequestPermissionsResult(grantResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// restore context
		restoreContext(savedInstanceState);
	}

	/**
	 * 默认情况下检查新版本
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// elapsedRealtime counts from boot, and Math.abs lets a reboot (now smaller than last)
		// trigger a check too; e.g. last 100000 and now 150000 gives 50000 ms and no check, while
		// now 170000 gives 70000 and checks.
		long now = SystemClock.elapsedRealtime();
		long last = settings.getLong("lastCheckUpdate", 0l);
		if (Math.abs(now - last) > 1 * 60 * 1000) { // 每1分钟检查一次
			// The timestamp is saved before the check starts, so resuming again within the minute
			// does not start a second one.
			settings.edit().putLong("lastCheckUpdate", now).commit();
			ClientController.getInstance().checkVersion(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each user info entry is stored under its own key next to hasLogin, which restoreContext
		// reads back when the activity is recreated.
		AcegContext context = getContext();
		Map<String, String> userInfo = (Map<String, String>) context.getUserInfo();
		if (userInfo != null) {
			outState.putBoolean("hasLogin", true);
			for (String k : userInfo.keySet()) {
				outState.putString(k, userInfo.get(k));
			}
		}
	}

	/**
	 * 选择日期
	 */
	protected final void showDatePicker(final TextView view, CharSequence title) {
		// The picker opens on the date in the view when it parses as yyyy-MM-dd, otherwise on
		// today: empty text skips parsing and unparsable text leaves the calendar at today.
		String datestr = view.getText().toString();

		Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (datestr != null && datestr.length() != 0) {
			try {
				calendar.setTime(sdf.parse(datestr));
			} catch (ParseException e) {
				// nothing to do
			}
		}
		// A chosen date is written back in the same yyyy-MM-dd format; the clear action empties
		// the view.
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.BaseOnDateSetListener(sdf) {
			@Override
			protected final void onDateFormatted(String dateString) {
				view.setText(dateString);
			}

			@Override
			public void onDateClear(DatePicker picker) {
				view.setText("");
			}
		}, true, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		// title must not be null; an empty title keeps the dialog's default title.
		if (title.length() != 0)
			dialog.setTitle(title);
		dialog.show();
	}

	/**
	 * 登录系统并将会话cookie同步到WebView
	 */
	protected final void login(String logintype, String loginid, String pwd) {
		// Posts the login form; on HTTP 200 the client's cookies replace the WebView's cookies so
		// WebView pages share the new session. Another status leaves WebView cookies as they were,
		// and exceptions are only printed, not reported to the caller.
		String url = AcegConfig.baseUrl + "/login/VerifyLogin.jsp";
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginfile", "/login/Login.jsp?logintype=1&gopage="));
		params.add(new BasicNameValuePair("logintype", logintype));
		params.add(new BasicNameValuePair("loginid", loginid));
		params.add(new BasicNameValuePair("userpassword", pwd));
		params.add(new BasicNameValuePair("dosubmit", ""));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == 200) {
				List<Cookie> cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
				if (cookies.size() > 0) {
					// All WebView cookies are cleared first so none from an earlier session
					// remain; each cookie is then set under its own domain, e.g. name n, value v,
					// domain d gives n=v;domain=d.
					CookieSyncManager.createInstance(this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					cookieManager.setAcceptCookie(true);
					for (int i = 0; i < cookies.size(); i++) {
						cookieString = cookies.get(i).getName() + "=" + cookies.get(i).getValue() + ";domain=" + cookies.get(i).getDomain();
						// 为url设置cookie
						cookieManager.setCookie(cookies.get(i).getDomain(), cookieString);
					}
					// Moves the cookies from memory to persistent storage.
					CookieSyncManager.getInstance().sync();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the connection, whose answer is never read.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 注销当前用户, 清理下载缓存并返回桌面
	 */
	protected final void logout() {
		// With user info cleared, a later onSaveInstanceState writes no hasLogin flag.
		getContext().setUserInfo(null);
		// Cached files are deleted only while external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			delDownLoderFile();
		}
		// Goes to the home screen without finishing this activity.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

}
