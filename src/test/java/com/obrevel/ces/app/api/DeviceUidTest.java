/*
 * Expects DeviceUid.getSimId to return an empty string on the test device, which reports no
 * subscriber ids.
 */
package com.obrevel.ces.app.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceUidTest {

	@Test
	public void aDeviceWithoutSubscriberIdsHasAnEmptySimId() {
		assertEquals("", DeviceUid.getSimId(RuntimeEnvironment.getApplication()));
	}
}
