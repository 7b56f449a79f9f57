package com.obrevel.ces.app.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ReportListActivity$1 extends WebViewClient {
    final ReportListActivity activity;

    ReportListActivity$1(ReportListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 载入资源
        view.loadUrl(url);
        // Every navigation is loaded inside this WebView rather than handed to an outside browser.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String s) {
        // Reaching the login page means the session is not valid, so the activity closes.
        if (this.activity.webView.getUrl().contains("Login.jsp")) {
            this.activity.finish();
        }
    }
}
