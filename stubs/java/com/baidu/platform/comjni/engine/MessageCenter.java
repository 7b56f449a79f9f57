// Stand-in for the Baidu SDK's native MessageCenter: it keeps the handlers registered for each message
// id and hands them the answers of the stand-in engine (NativeRadar).
package com.baidu.platform.comjni.engine;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCenter {
	private static final Map<Integer, List<Handler>> handlers = new HashMap<Integer, List<Handler>>();

	public static synchronized void registerHandler(int what, Handler handler) {
		if (!handlers.containsKey(what))
			handlers.put(what, new ArrayList<Handler>());
		handlers.get(what).add(handler);
	}

	public static synchronized void unregisterHandler(int what, Handler handler) {
		if (handlers.containsKey(what))
			handlers.get(what).remove(handler);
	}

	/** Sends a message to each handler registered for what. */
	public static synchronized void sendMessage(int what, int arg1, int arg2) {
		if (handlers.containsKey(what))
			for (Handler h : handlers.get(what))
				h.obtainMessage(what, arg1, arg2).sendToTarget();
	}
}
