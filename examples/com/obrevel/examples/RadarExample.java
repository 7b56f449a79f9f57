/*
 * Example of the nearby radar library (com.baidu.platform.comapi.nearby.NearbyManager), which no
 * screen calls: uploads three users' positions and prints who is within 1 km of a point, nearest
 * first, then clears them. Run: mvn test -Dtest=RadarExample
 */
package com.obrevel.examples;

import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.nearby.NearbyListener;
import com.baidu.platform.comapi.nearby.NearbyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner provides Android classes such as Looper on the JVM, so the library can be
 * driven from a plain JUnit test.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarExample {

	@Test
	public void run() {
		NearbyManager radar = NearbyManager.getInstance();
		// The listener is set before any upload or search, so each of their results has a receiver
		// to print through.
		radar.setListener(new NearbyListener() {
			// Error code 0 prints as ok; any other code is printed as the number itself.
			public void onGetUploadResult(int error) {
				System.out.println("upload: " + (error == 0 ? "ok" : "error " + error));
			}

			// Results of clearInfo are received but not printed.
			public void onGetClearInfoResult(int error) {
			}

			// The result is read as a JSON object whose "contents" array holds one object per user
			// found, each with user_id, comments and distance.
			public void onGetNearByResult(String data, int error) {
				try {
					JSONArray users = new JSONObject(data).getJSONArray("contents");
					for (int i = 0; i < users.length(); i++) {
						JSONObject u = users.getJSONObject(i);
						System.out.println(u.getString("user_id") + " (" + u.getString("comments") + "): "
								+ u.getLong("distance") + " m");
					}
				} catch (Exception e) {
					// Any parse failure, such as data that is not JSON or a user missing one of
					// the three keys, prints only the error code, possibly after some users were
					// already printed.
					System.out.println("search: error " + error);
				}
			}
		});
		// The third argument is a text label for the user; the search listener prints each
		// result's "comments" field beside its id.
		radar.uploadInfo("zhangsan", new LatLng(31.846313, 117.243610), "办公楼");
		radar.uploadInfo("lisi", new LatLng(31.852100, 117.260200), "滨湖工地");
		radar.uploadInfo("wangwu", new LatLng(31.849000, 117.246000), "食堂");
		// Draining the main looper runs whatever the uploads queued on it, so their results print
		// before the search is sent.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("within 1000 m of 31.8470, 117.2440:");
		// Searches around a point close to the first and third uploads with a radius of 1000, the
		// same radius the heading line prints in metres.
		radar.searchNearby("zhangsan", new LatLng(31.8470, 117.2440), 1000, 0, 10, 0, 0, null);
		// Drained again so the search result prints before any user is cleared.
		shadowOf(Looper.getMainLooper()).idle();
		// Clears each of the three uploaded ids, one call per id.
		for (String id : new String[] {"zhangsan", "lisi", "wangwu"})
			radar.clearInfo(id);
		// Called last, after every request of the run has been issued.
		radar.destroy();
	}
}
