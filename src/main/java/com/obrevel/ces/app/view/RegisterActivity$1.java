package com.obrevel.ces.app.view;

import com.obrevel.ces.app.common.PermissionUtils;

/**
 * Granted-permission callback: starts verification as soon as SEND_SMS is available.
 */
class RegisterActivity$1 implements PermissionUtils.PermissionRequestSuccessCallBack {
    final RegisterActivity activity;

    RegisterActivity$1(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHasPermission() {
        this.activity.Verification();
    }
}
