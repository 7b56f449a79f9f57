/*
 * Shows a workflow chart as a web page. onCreate calls login with the stored user name and
 * password, then loads into a WebView the address that ApiClient builds from the intent's
 * requestid and workflowid. The back button only closes the screen.
 */
package com.obrevel.ces.app.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.api.ApiClient;

import java.util.Map;

/**
 * 流程图(H5页面)
 */
public class WorkflowChartH5Activity extends BaseActivity {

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
		((TextView) findViewById(R.id.web_title)).setText("流程图");
		findViewById(R.id.back).setOnClickListener(this);

		// 登录以取得网页会话
		Map map = getContext().getUserInfo();
		login("1", (String) map.get("loginid"), (String) map.get("password"));

		WebView webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		// Zoom controls, a wide viewport and overview mode let a large chart open fitted to the
		// screen and still be zoomed.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// A plain WebViewClient keeps link navigation inside this view instead of an outside
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(ApiClient.getApiClient().flowchartH5Url(getContext(),
				getIntent().getStringExtra("requestid"), getIntent().getStringExtra("workflowid")));
	}

}
