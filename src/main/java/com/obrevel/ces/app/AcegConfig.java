/*
 * Holds one mutable static base URL that any code may assign.
 */
package com.obrevel.ces.app;

public class AcegConfig{
	
	public static String baseUrl;
}
