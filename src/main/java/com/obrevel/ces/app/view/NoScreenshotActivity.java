/*
 * Subclasses get FLAG_SECURE on their window at creation, which blocks screenshots and capture on
 * non-secure displays.
 */
package com.obrevel.ces.app.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public abstract class NoScreenshotActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}
}
