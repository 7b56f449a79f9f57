package com.obrevel.ces.app.view;

import android.widget.Toast;

import com.obrevel.ces.app.common.PermissionUtils;

/**
 * Outcome of the SEND_SMS request: granted starts verification, denied shows a warning.
 */
class RegisterActivity$4 implements PermissionUtils.PermissionCheckCallBack {
    final RegisterActivity activity;

    RegisterActivity$4(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHasPermission() {
        this.activity.Verification();
    }

    @Override
    public void onUserHasAlreadyTurnedDown(String... permission) {
        Toast.makeText(this.activity.mContext, "用户注册需要短信权限，获取注册设备信息,请允许权限，否则无法正常使用!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
        Toast.makeText(this.activity.mContext, "用户注册需要短信权限，获取注册设备信息,请允许权限，否则无法正常使用!", Toast.LENGTH_SHORT).show();
        this.activity.showToAppSettingDialog();
    }
}
