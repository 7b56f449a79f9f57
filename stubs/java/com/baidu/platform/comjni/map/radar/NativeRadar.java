// Stand-in for the Baidu SDK's native radar module (no native code, no network): it keeps the
// uploaded users in memory as the radar server would, and answers each request through the handler
// that MessageCenter holds for 30000, with the operation (30001 upload, 30002 search, 30003 clear)
// in arg1 and the status (0: done) in arg2. A search's result is JSON: the total within the radius
// and the asked page of users, nearest first, each with its id, point, comments and distance in metres.
package com.baidu.platform.comjni.map.radar;

import android.os.Bundle;

import com.baidu.platform.comjni.engine.MessageCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NativeRadar {
	/** user id -> the uploaded longitude, latitude and comments. */
	private static final Map<String, Object[]> users = new LinkedHashMap<String, Object[]>();

	private String result;

	/**
	 * A fixed handle where the native module gives its own; release() frees nothing.
	 */
	public long create() {
		return 1L;
	}

	public boolean clear(Bundle para) {
		synchronized (users) {
			users.remove(para.getString("user_id"));
		}
		MessageCenter.sendMessage(30000, 30003, 0);
		return true;
	}

	public boolean search(Bundle para) {
		final double x = para.getDouble("locx"), y = para.getDouble("locy");
		List<Map.Entry<String, Object[]>> near = new ArrayList<Map.Entry<String, Object[]>>();
		synchronized (users) {
			for (Map.Entry<String, Object[]> u : users.entrySet())
				if (distance(x, y, u.getValue()) <= para.getInt("radius"))
					near.add(u);
		}
		Collections.sort(near, new Comparator<Map.Entry<String, Object[]>>() {
			public int compare(Map.Entry<String, Object[]> a, Map.Entry<String, Object[]> b) {
				return Double.compare(distance(x, y, a.getValue()), distance(x, y, b.getValue()));
			}
		});
		int count = para.getInt("count"), from = Math.min(para.getInt("pagenum") * count, near.size());
		try {
			JSONArray contents = new JSONArray();
			for (Map.Entry<String, Object[]> u : near.subList(from, Math.min(from + count, near.size())))
				contents.put(new JSONObject().put("user_id", u.getKey()).put("locx", u.getValue()[0])
						.put("locy", u.getValue()[1]).put("comments", u.getValue()[2])
						.put("distance", Math.round(distance(x, y, u.getValue()))));
			result = new JSONObject().put("total", near.size()).put("pagenum", para.getInt("pagenum"))
					.put("contents", contents).toString();
		} catch (JSONException e) {
			return false;
		}
		MessageCenter.sendMessage(30000, 30002, 0);
		return true;
	}

	public boolean upload(Bundle para) {
		synchronized (users) {
			users.put(para.getString("user_id"), new Object[] {para.getDouble("locx"), para.getDouble("locy"),
					para.getString("comments")});
		}
		MessageCenter.sendMessage(30000, 30001, 0);
		return true;
	}

	public String getResult(int type) {
		return type == 30002 ? result : null;
	}

	public void release() {
	}

	/** Metres between a point and a user's uploaded point, on a sphere of the earth's radius. */
	private static double distance(double x, double y, Object[] user) {
		double lat1 = Math.toRadians(y), lat2 = Math.toRadians((Double) user[1]);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
				* Math.pow(Math.sin(Math.toRadians((Double) user[0] - x) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
