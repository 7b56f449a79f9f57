package com.obrevel.ces.app.view;

import android.content.DialogInterface;

/**
 * Cancel handler for the settings prompt; it does nothing, so the dialog simply closes.
 */
class RegisterActivity$2 implements android.content.DialogInterface.OnClickListener {
    final RegisterActivity activity;

    RegisterActivity$2(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
