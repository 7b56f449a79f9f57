/*
 * Collects the app's fixed storage paths, server address, intent action names, preset replies and
 * size limits as static constants. sdPath is computed once when the class loads, so it reflects
 * the external storage directory at that moment.
 */
package com.obrevel.ces.app;

import android.os.Environment;

public class AcegConstants{
	public static final String sdPath = Environment.getExternalStorageDirectory()+"/";
	public static final String path = "appfiles/";
	public static final String dtgUrl = "/vendor/android/apks/wpsoffice.apk";
	
	/**
	 * Preset reply texts are joined by "@~"; splitting on that token yields three entries.
	 */
	public static final String replys = "同意@~已审核@~拟同意,请领导审示";
	
	public final static String baseUrl = "http://server.example:8018";

	public static final String AUTOHORITY = "com.obrevel.ces.app";
	public static final String START_CES_DEAMON = "com.obrevel.ces.deamon.START_ACEGCESDEAMON";
	
	public static final String VIEW_OPEN = AUTOHORITY+".VIEW_OPEN";
	
	public static final String TYPE_UNREGISTER = "UNREGISTER";
	public static final String TYPE_REGISTER = "REGISTER";
	public static final String TYPE_REMOVE_NOTIFICATION = "REMOVE_NOTIFICATION";
	
	public static final int DB_MAX_SIZE = 100000;
}
