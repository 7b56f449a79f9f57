/*
 * Shows an alert dialog with a message above a WebView that loads url with uniqueId sent in the
 * X-UID request header and JavaScript turned on. Each call to show builds a new WebView and a new
 * dialog. Both the close button and cancelling the dialog go to onDialogClose, which dismisses it.
 */
package com.obrevel.ui.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A dialog that shows a message over a WebView loading url with the device's X-UID header. Its
 * close button, and cancelling it, call onDialogClose.
 */
public class LoadingDialog {
	private final String message;
	private final String uniqueId;
	private final String url;

	public LoadingDialog(String message, String uniqueId, String url) {
		this.message = message;
		this.uniqueId = uniqueId;
		this.url = url;
	}

	public void show(Context context) {
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps the pages that the loaded page navigates to inside this
		// WebView instead of handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-UID", uniqueId);
		webView.loadUrl(url, headers);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(message)
				.setView(webView)
				.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onDialogClose(dialog);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						onDialogClose(dialog);
					}
				})
				.create();
		dialog.show();
	}

	public void onDialogClose(DialogInterface dialog) {
		dialog.dismiss();
	}
}
