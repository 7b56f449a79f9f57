/*
 * Shows a Toast from a string resource id or from text, with long or short duration; each call
 * creates and shows a new Toast.
 */
package com.obrevel.common;

import android.content.Context;
import android.widget.Toast;

public class Toasts {

	
	
	public static void show(Context ctx ,int textId){
		Toast.makeText(ctx, textId, Toast.LENGTH_LONG).show();
	}
	
	public static void show(Context ctx ,CharSequence msg){
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}
	
	public static void showShort(Context ctx ,int textId){
		Toast.makeText(ctx, textId, Toast.LENGTH_SHORT).show();
	}
	
	public static void showShort(Context ctx ,CharSequence msg){
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
