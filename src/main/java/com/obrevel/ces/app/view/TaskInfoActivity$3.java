package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Adapts the custom dialog buttons to a DialogInterface listener, using the standard positive and
 * negative button codes.
 */
class TaskInfoActivity$3
implements View.OnClickListener {
    final DialogInterface.OnClickListener listener;
    final AlertDialog yesOrNoDialog;
    final TaskInfoActivity activity;

    TaskInfoActivity$3(TaskInfoActivity taskInfoActivity, DialogInterface.OnClickListener onClickListener, AlertDialog alertDialog) {
        this.activity = taskInfoActivity;
        this.listener = onClickListener;
        this.yesOrNoDialog = alertDialog;
    }

    public void onClick(View view) {
        // the confirm button maps to the positive choice, anything else to the negative one
        int n = view.getId() == 2131165235 ? -1 : -2;
        // The listener gets the dialog so it can dismiss it itself.
        this.listener.onClick(this.yesOrNoDialog, n);
    }
}
