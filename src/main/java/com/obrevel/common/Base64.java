package com.obrevel.common;

/**
 * Base64 decoding; flags as in android.util.Base64 (0 = DEFAULT).
 */
public class Base64 {
	/**
	 * Same flags as android.util.Base64, which throws IllegalArgumentException on malformed input.
	 */
	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
