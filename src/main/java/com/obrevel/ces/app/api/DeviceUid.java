/*
 * Produces identifiers for the running device. getDeviceId falls back in three steps: the
 * telephony device id, then the Android id setting, then a UUID built from Build field lengths.
 * getSimId reads subscriber ids for two SIM slots by reflection. Both are static and look up the
 * TelephonyManager through TELEPHONY_SERVICE on every call.
 */
package com.obrevel.ces.app.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obrevel.common.StringUtils;

import java.lang.reflect.Method;
import java.util.UUID;

class DeviceUid {

	private static final String TELEPHONY_SERVICE = new String(new byte[] {112, 104, 111, 110, 101});
        private static final String MODEL = new String(new byte[] {72, 84, 67, 32, 88, 55, 50, 48, 100});
        private static final String MANUFACTURER = new String(new byte[] {72, 84, 67});
        private static final String HTCTELEPHONY_SERVICE = new String(new byte[] {104, 116, 99, 116, 101, 108, 101, 112, 104, 111, 110, 121});
        private static final String getSubscriberIdExt = new String(new byte[] {103, 101, 116, 83, 117, 98, 115, 99, 114, 105, 98, 101, 114, 73, 100, 69, 120, 116});
	private static final int PHONE_TYPE_CDMA = 2;
	private static Object htcTelephonyService = null;
	private static Method getSubscriberIdExtMethod = null;

	public static String getDeviceId(Context context) {
		// TELEPHONY_SERVICE is passed as the system service name and the result is cast to
		// TelephonyManager; without that service the method returns "".
		TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getDeviceId() != null) {
				return StringUtils.notNullValue(tm.getDeviceId());
			}
			if (Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
				return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			// Each Build field contributes the last digit of its length, so "msm8996" (7
			// characters) adds 7; a null field would throw here.
			String devIdShort = "35" + (Build.BOARD.length() % 10)

			+ (Build.BRAND.length() % 10)

			+ (Build.CPU_ABI.length() % 10)

			+ (Build.DEVICE.length() % 10)

			+ (Build.DISPLAY.length() % 10)

			+ (Build.HOST.length() % 10)

			+ (Build.ID.length() % 10)

			+ (Build.MANUFACTURER.length() % 10)

			+ (Build.MODEL.length() % 10)

			+ (Build.PRODUCT.length() % 10)

			+ (Build.TAGS.length() % 10)

			+ (Build.TYPE.length() % 10)

			+ (Build.USER.length() % 10); // 13 位

			String serial = "serial"; // 随便一个初始化

			// Only the high half of the UUID depends on the device, since the low half hashes a
			// constant; different devices with equal length digits get the same UUID.
			return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
		}
		return "";
	}

	@SuppressWarnings("rawtypes")
	public static String getSimId(Context context) {

		TelephonyManager tMan = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		// Stays "" if reflection fails, because exceptions are only printed, so callers cannot
		// tell a failure from a missing SIM.
		String imsi = "";
		try {

			Class c = Class.forName("android.telephony.TelephonyManager");

			Method m;
			// API levels above 21 look up the int parameter version, and 21 (where it takes a long)
			// or below the long one. Slot 1 comes first (empty when it has none), and slot 2 is
			// appended after ":" when present.
			if (android.os.Build.VERSION.SDK_INT > 21) {
				m = c.getMethod("getSubscriberId", int.class);

				// A null slot 1 result becomes "", so the value can start with ":" when only slot
				// 2 has an id.
				imsi = StringUtils.notNullValue((String) m.invoke(tMan, 1));

				if (m.invoke(tMan, 2) != null)
					imsi += ":" + m.invoke(tMan, 2);
			} else if (android.os.Build.VERSION.SDK_INT <= 21) {
				m = c.getMethod("getSubscriberId", long.class);

				imsi = StringUtils.notNullValue((String) m.invoke(tMan, 1L));

				if (m.invoke(tMan, 2L) != null)
					imsi += ":" + m.invoke(tMan, 2L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imsi;
	}

}
