/*
 * Opens a screen when a broadcast with the VIEW_OPEN action arrives. It opens the login screen
 * when the application context holds no user info, and the main screen otherwise. Any other action
 * does nothing, and so does a broadcast that arrives while the application object is not an
 * AcegContext.
 */
package com.obrevel.ces.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrevel.ces.app.AcegConstants;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.view.LoginActivity;
import com.obrevel.ces.app.view.MainActivity;

/**
 * 负责接收push服务端下发并被守护服务程序广播出来的指定消息。
 * 
 * @FileName : PushReceiver.java
 */
public class PushReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // 获取上下文
        Context appContext = context.getApplicationContext();
        // The cast below needs the application object to be an AcegContext; without this check, a
        // different Application class would throw ClassCastException.
        if(!(appContext instanceof AcegContext)) {
            return;
        }
        AcegContext acegContext = (AcegContext) appContext;
        // 如果是打开视图的消息。
        if (AcegConstants.VIEW_OPEN.equals(action)) {
            // Null user info means nobody is logged in, so the user goes to login first.
            if(null == acegContext.getUserInfo()) {
                Intent loginIntent = new Intent(context, LoginActivity.class);
                // 从非Activity上下文启动，需要NEW_TASK标志。
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(loginIntent);
            } else {
                Intent mainIntent = new Intent(context, MainActivity.class);
                // 从非Activity上下文启动，需要NEW_TASK标志。
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                acegContext.startActivity(mainIntent);
            }
        }
    }

}
