/*
 * Shows the internal mail inbox page in the shared web layout. onCreate first calls login with the
 * user name and password from the stored user info, then loads the inbox address into a WebView.
 * onKeyDown lets the back key walk the page history before the activity itself handles it.
 */
package com.obrevel.ces.app.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.R;

import java.util.Map;

/**
 * 内部邮件: 登录后在WebView中打开服务器的收件箱页面
 */
public class EmailActivity extends BaseActivity {

	/**
	 * Kept as a field because onKeyDown needs it to step back through page history.
	 */
	private WebView	webView;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_web);
		((TextView) findViewById(R.id.web_title)).setText("内部邮件");
		findViewById(R.id.back).setOnClickListener(this);

		// 登录以取得网页会话
		Map map = getContext().getUserInfo();
		login("1", (String) map.get("loginid"), (String) map.get("password"));

		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of an outside
		// browser, so the history that canGoBack checks builds up here.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(AcegConfig.baseUrl + "/email/MailInbox.jsp");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先在邮件页面间后退
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// Once the page has no history left, the back key gets the default handling.
		return super.onKeyDown(keyCode, event);
	}

}
