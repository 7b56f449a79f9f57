/*
 * Routes engine messages of type 30000 to the listener, choosing the callback by the result code
 * in arg1 and passing arg2 as the status. A finished search reads its text back through the
 * manager, so setManager must come before such messages.
 */
package com.baidu.platform.comapi.nearby;

import android.os.Message;

class ResultDispatcher {

	private NearbyListener listener = null;
	private NearbyManager manager = null;

	public void clearListener() {
		listener = null;
	}

	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 30000:
			// With no listener set, results are dropped, not queued.
			if (listener == null)
				return;
			switch (msg.arg1) {
			case 30001:
				listener.onGetUploadResult(msg.arg2);
				break;
			case 30003:
				listener.onGetClearInfoResult(msg.arg2);
				break;
			case 30002:
				// Only status 0 fetches the result text; any other status reports null data.
				if (msg.arg2 == 0) {
					String data = manager.getNearbyInfo();
					listener.onGetNearByResult(data, msg.arg2);
				} else {
					listener.onGetNearByResult(null, msg.arg2);
				}
				break;
			default:
				break;
			}
		}
	}

	public void setManager(NearbyManager m) {
		manager = m;
	}

	public void setListener(NearbyListener l) {
		listener = l;
	}

	public void clearManager() {
		manager = null;
	}
}
