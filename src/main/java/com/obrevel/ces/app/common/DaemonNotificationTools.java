/*
 * Asks a companion app's service to remove the notification with the given tag and id, which are
 * passed as intent extras.
 */
package com.obrevel.ces.app.common;

import android.content.Context;
import android.content.Intent;

public class DaemonNotificationTools {
	public static void removeNotification(Context context,String tag,String ntfId){
        Intent intent = new Intent("com.obrevel.ces.deamon.START_ACEGCESDEAMON");  
        // setPackage makes the service intent explicit, which startService requires from Android 5
        // on.
        intent.setPackage("com.obrevel.ces.deamon");
        intent.putExtra("type", "REMOVE_NOTIFICATION");  
        intent.putExtra("tag", tag);  
        intent.putExtra("id", ntfId);  
        context.startService(intent); 
	}
}
