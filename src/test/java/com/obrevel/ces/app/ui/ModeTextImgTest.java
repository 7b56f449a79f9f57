/*
 * Checks that a ModeTextImg label with no text size measures as wide as one set to 18px, so 18px
 * is its default size.
 */
package com.obrevel.ces.app.ui;

import android.view.View;

import com.obrevel.ces.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeTextImgTest {

	/**
	 * Builds a label with fixed text, adding the size attribute only when one is given. It
	 * measures the label unconstrained, so the width depends on the text size alone.
	 */
	private static int width(String size) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tiText, "操作时间");
		if (size != null)
			attrs.addAttribute(R.attr.tiTextSize, size);
		View label = new ModeTextImg(RuntimeEnvironment.getApplication(), attrs.build());
		label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return label.getMeasuredWidth();
	}

	@Test
	public void aLabelWithoutASizeIsDrawnAtTheDefaultSize() {
		assertEquals(width("18px"), width(null));
	}
}
