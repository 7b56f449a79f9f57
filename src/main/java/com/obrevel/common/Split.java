/*
 * Callback for StringUtils.split that converts each field; returning NULL skips the field.
 */
package com.obrevel.common;

import java.util.Vector;

public abstract class Split {

	public static final Object NULL = new Object();

	public abstract Object run(String text, int index, Vector temp);
}
