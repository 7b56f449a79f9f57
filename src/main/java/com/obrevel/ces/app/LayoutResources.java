/*
 * Exposes one layout resource ID from R as a static field.
 */
package com.obrevel.ces.app;

public class LayoutResources{
	
	public static int date_picker_dialog = R.layout.date_picker_dialog;
}
