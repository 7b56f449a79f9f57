package com.obrevel.ces.app.common;

/**
 * Callback for the signing tag the user picked.
 */
public interface Callback {
	public void onSigningTagSelected(String tag);
}
