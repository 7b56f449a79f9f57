/*
 * Exposes one view ID from R as a static field.
 */
package com.obrevel.ces.app;

public class IdResources{

	public static int datePicker = R.id.datePicker;
}
