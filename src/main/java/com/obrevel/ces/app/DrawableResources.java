/*
 * Copies two drawable resource IDs from R into static fields.
 */
package com.obrevel.ces.app;

public class DrawableResources{
	
	public static int ic_group = R.drawable.ic_group;
	public static int ic_person = R.drawable.ic_person;
}
