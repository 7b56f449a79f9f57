package com.obrevel.ces.app.common;

/**
 * Single-method callback that takes one untyped result.
 */
public interface Callback {
	public void run(Object obj);
}
