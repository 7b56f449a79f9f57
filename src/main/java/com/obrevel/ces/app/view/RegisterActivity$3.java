package com.obrevel.ces.app.view;

import android.content.DialogInterface;

import com.obrevel.ces.app.common.PermissionUtils;

/**
 * Confirm handler for the settings prompt; sends the user to this app's permission settings
 * screen.
 */
class RegisterActivity$3 implements android.content.DialogInterface.OnClickListener {
    final RegisterActivity activity;

    RegisterActivity$3(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionUtils.toAppSetting(this.activity.mContext);
    }
}
