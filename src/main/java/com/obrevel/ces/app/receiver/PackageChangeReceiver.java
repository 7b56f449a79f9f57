/*
 * Reacts to package-change broadcasts by reading the action and the package name from the intent.
 * When the named package has just been added, it builds an intent with the START_CES_DEAMON
 * action, limited to that package.
 */
package com.obrevel.ces.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrevel.ces.app.AcegConstants;

/**
 * 用于监听package改变事件的广播接收者。
 * 
 * @FileName : PackageChangeReceiver.java
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The package name is the scheme-specific part of the data URI, so "package:a.b" gives
        // "a.b".
        String packageName = intent.getData().getSchemeSpecificPart();
        // 当守护程序被安装之后，构造启动守护服务的意图（不发送）。
        if("com.obrevel.ces.deamon".equals(packageName)
                && Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Intent newIntent = new Intent();
            newIntent.setAction(AcegConstants.START_CES_DEAMON);
            newIntent.setPackage("com.obrevel.ces.deamon");
        }
        
    }

}
