/*
 * Shows one report page in a WebView. onCreate sets up the WebView with JavaScript, zoom, wide
 * viewport, DOM storage and no caching. It calls login with the stored loginid and password, and
 * init then builds and loads the report URL from the intent. Links stay inside the WebView. Any
 * finished page whose URL contains Login.jsp closes the screen, and so does the back key on such a
 * page or on a URL without a query string.
 */
package com.obrevel.ces.app.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrevel.ces.app.R;

import java.util.Map;

public class ReportListActivity extends BaseActivity {

    @Override
    public void onClick(View view) {
    }

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);

        Map map = getContext().getUserInfo();

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        //支持内容重新布局
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        //支持自动打开窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //缓存模式：不使用缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


        // Passes "1" and the loginid and password from the user info map before init loads the
        // report.
        login("1", (String) map.get("loginid"), (String) map.get("password"));

        init();
    }

    private void init() {
        url = getIntent().getStringExtra("url");

        // Integer.valueOf throws NumberFormatException on a missing or non-numeric id. For
        // example, id "30" turns ".../r.jsp" into ".../r.jsp?reportId=30&ismobview=1", id "2670"
        // adds "&reportId=2670&ismobview=1", and id "12" leaves the URL unchanged.
        if (Integer.valueOf(getIntent().getStringExtra("id")) >= 25) {
            if (Integer.valueOf(getIntent().getStringExtra("id")) >= 2665 && Integer.valueOf(getIntent().getStringExtra("id")) <= 2678)
                url = url + "&";
            else
                url = url + "?";

            url = url + "reportId=" + getIntent().getStringExtra("id") + "&ismobview=1";
        }

        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new ReportPageClient(this));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                // On the login page or a URL without "?", the key gets default handling; otherwise
                // the WebView steps back in its history.
                if(webView.getUrl().contains("Login.jsp")||!webView.getUrl().contains("?"))
                    return super.onKeyDown(keyCode, event);
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private String url;

    static class ReportPageClient extends WebViewClient {
        final ReportListActivity activity;

        ReportPageClient(ReportListActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 载入资源
            view.loadUrl(url);
            // Loading in the same view and returning true keeps every link inside this WebView.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String s) {
            // The check uses the WebView's current URL, not the finished URL s.
            if (this.activity.webView.getUrl().contains("Login.jsp")) {
                this.activity.finish();
            }
        }
    }
}
