/*
 * Holds compile-time trial flags; the expiry value is epoch milliseconds held as a long.
 */
package com.obrevel.ces.app;

public class VersionConfig{
	
	//是否为试用版
	public static final boolean TRAIL_VERSION = false;
	
	//试用版过期时间
	public static final long TRAIL_EXPIRED = 1343268000000l;
}
