package com.obrevel.graphics;

/**
 * A width and a height in pixels.
 */
public class Dimension {
	/**
	 * Public mutable fields, both 0 until set.
	 */
	public int width;
	public int height;
}
