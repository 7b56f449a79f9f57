package com.obrevel.widget;

/**
 * A view that zooms in and out in steps.
 */
public interface Zoomable {
	/**
	 * Each call moves one step; the enabled methods tell whether a further step in that direction
	 * exists.
	 */
	void zoomIn();

	boolean zoomInEnabled();

	void zoomOut();

	boolean zoomOutEnabled();
}
