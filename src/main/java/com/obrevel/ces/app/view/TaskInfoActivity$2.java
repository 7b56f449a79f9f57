package com.obrevel.ces.app.view;

import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Confirmation callback for HTML-template operations; it keeps the web view, operation and params
 * so the action can run later.
 */
class TaskInfoActivity$2
implements DialogInterface.OnClickListener {
    final TaskInfoActivity activity;
    final String operate;
    final String params;
    final WebView view;

    TaskInfoActivity$2(TaskInfoActivity taskInfoActivity, WebView webView, String string, String string2) {
        this.activity = taskInfoActivity;
        this.view = webView;
        this.operate = string;
        this.params = string2;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
        // -1 is DialogInterface.BUTTON_POSITIVE, so only the confirm choice runs the action; any
        // other button just closes the dialog.
        if (n == -1) {
            this.activity.htmlModelAction(this.view, this.operate, this.params);
        }
    }
}
