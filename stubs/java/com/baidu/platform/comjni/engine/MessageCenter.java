// Stand-in for the Baidu SDK's native MessageCenter: no engine runs here, so nothing is ever
// sent to a registered handler.
package com.baidu.platform.comjni.engine;

import android.os.Handler;

public class MessageCenter {
	public static void registerHandler(int what, Handler handler) {
	}

	public static void unregisterHandler(int what, Handler handler) {
	}
}
