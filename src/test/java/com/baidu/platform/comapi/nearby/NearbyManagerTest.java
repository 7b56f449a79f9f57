/*
 * Tests NearbyManager, reached through its shared instance, with the test class itself as the
 * listener. Each callback is recorded in heard as its kind and error code, and the data of the
 * last search is kept in found. found(total) runs the main looper before it parses that data, so
 * callbacks still waiting there arrive first. After each test the three users are cleared and the
 * manager is destroyed, because every test uses the same instance.
 */
package com.baidu.platform.comapi.nearby;

import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyManagerTest implements NearbyListener {
	private final List<String> heard = new ArrayList<String>();
	private String found;
	private final NearbyManager radar = NearbyManager.getInstance();
	private final LatLng here = new LatLng(31.8470, 117.2440);

	public void onGetUploadResult(int error) {
		heard.add("upload " + error);
	}

	public void onGetClearInfoResult(int error) {
		heard.add("clear " + error);
	}

	public void onGetNearByResult(String data, int error) {
		heard.add("search " + error);
		found = data;
	}

	@After
	public void destroy() {
		// All three ids are cleared, whichever of them the test uploaded.
		for (String id : new String[] {"a", "b", "c"})
			radar.clearInfo(id);
		radar.destroy();
	}

	/** The ids of the users that the last search handed to the listener, after checking its total. */
	private List<String> found(int total) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject result = new JSONObject(found);
		assertEquals(total, result.getInt("total"));
		JSONArray contents = result.getJSONArray("contents");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < contents.length(); i++)
			ids.add(contents.getJSONObject(i).getString("user_id"));
		return ids;
	}

	@Test
	public void searchFindsTheKeptUsersWithinTheRadiusNearestFirstAndPaged() throws Exception {
		radar.setListener(this);
		assertTrue(radar.uploadInfo("a", new LatLng(31.8463, 117.2436), "在办公楼"));
		assertTrue(radar.uploadInfo("b", new LatLng(31.8471, 117.2441), "在工地"));
		assertTrue(radar.uploadInfo("c", new LatLng(31.9000, 117.3000), "在外地"));

		// User "c" lies outside the 1000 radius, so the total is 2, and "b" comes first because it
		// is nearer to here.
		assertTrue(radar.searchNearby("a", here, 1000, 0, 10, 0, 0, null));
		assertEquals(Arrays.asList("b", "a"), found(2));
		// Page 1 with one entry per page holds only the second nearest user, "a", while the total
		// stays 2.
		radar.searchNearby("a", here, 1000, 1, 1, 0, 0, null);
		assertEquals(Arrays.asList("a"), found(2));
		assertTrue(radar.clearInfo("b"));
		radar.searchNearby("a", here, 1000, 0, 10, 0, 0, null);
		assertEquals(Arrays.asList("a"), found(1));
		// Each accepted call produced exactly one callback with error 0, in the order the calls
		// were made.
		assertEquals(Arrays.asList("upload 0", "upload 0", "upload 0", "search 0", "search 0", "clear 0", "search 0"), heard);
	}

	@Test
	public void anEmptyUserOrAZeroRadiusIsRefused() {
		radar.setListener(this);
		// Calls that are refused return false at once; even after the looper runs, no callback is
		// heard.
		assertFalse(radar.uploadInfo("", here, "在工地"));
		assertFalse(radar.clearInfo(""));
		assertFalse(radar.searchNearby("a", here, 0, 0, 10, 0, 0, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
	}

	@Test
	public void aDestroyedRadarRefusesCalls() {
		// After destroy, each kind of call returns false.
		radar.destroy();
		assertFalse(radar.uploadInfo("a", here, "在工地"));
		assertFalse(radar.searchNearby("a", here, 1000, 0, 10, 0, 0, null));
		assertFalse(radar.clearInfo("a"));
	}
}
