// Stand-in for the Baidu radar SDK's NearbyHandler: passes radar messages to NearbyManager's dispatcher.
package com.baidu.platform.comapi.nearby;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class NearbyHandler extends Handler {

	NearbyHandler(NearbyManager manager) {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (NearbyManager.dispatcher != null) NearbyManager.dispatcher.dispatchMessage(msg);
	}
}
