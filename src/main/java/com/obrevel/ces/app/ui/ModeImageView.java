/*
 * ImageView that draws a number badge at its top-right corner, over the image, whenever
 * badgeNumber is positive. The badge is an outer rounded rectangle, an inner one inset 1px in the
 * inner color, and the number centered in the outer color. Its unit size comes from 12dp, and its
 * width grows by half that unit for each digit.
 */
package com.obrevel.ces.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrevel.common.TextUtils;

public class ModeImageView extends ImageView {

	private int outerColor;
	private int innerColor;
	private int size;
	private int badgeNumber = 0;
	private Paint paint = new Paint();

	public ModeImageView(Context context, AttributeSet attr) {
		super(context, attr);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// This 12dp value in pixels serves both as the text size and as the unit for every badge
		// dimension.
		size = TextUtils.dip2px(context, 12);
		outerColor = Color.WHITE;
		innerColor = Color.RED;
	}

	public ModeImageView setColor(final int outerColor, final int innerColor) {
		this.outerColor = outerColor;
		this.innerColor = innerColor;
		// Returns this so calls can be chained.
		return this;
	}

	public void setBadgeNumber(int number) {
		// No invalidate is called; zero or a negative number hides the badge on the next draw.
		badgeNumber = number;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The image is drawn first so the badge sits on top.
		super.onDraw(canvas);
		if (badgeNumber > 0) {
			String showStr = badgeNumber + "";
			int digits = showStr.length();
			paint.setTextSize(size);
			// outer frame
			paint.setColor(outerColor);
			// For example, size 24, two digits and width 100 with no padding or scroll give
			// left=100-24-24=52, right=100, bottom=32 and corner radius 8.
			int left = getScrollX() + this.getWidth() - getPaddingRight() - size
			        - digits * size / 2;
			int right =  getScrollX() + this.getWidth() - getPaddingRight();
			int top = getScrollY();
			int bottom = this.getScrollY() + size * 4 / 3;
			canvas.drawRoundRect(new RectF(left, top, right, bottom), size / 3, size / 3, paint);
			// inner frame
			paint.setColor(innerColor);
			left =  getScrollX() + this.getWidth() - getPaddingRight() - size 
			     - digits * size / 2 + 1;
			right = getScrollX() + this.getWidth() - getPaddingRight() - 1;
			top =  getScrollY() + 1;
			bottom =  getScrollY() + size * 4 / 3 - 1;
			canvas.drawRoundRect(new RectF(left, top, right, bottom), size / 3, size / 3, paint);
			// number
			paint.setColor(outerColor);
			paint.setTextAlign(Paint.Align.CENTER);
			// With center alignment, x is the badge's midpoint: (2*24/2+24)/2=24 in from the right
			// gives 76, which is (52+100)/2. The baseline is 32-8=24.
			canvas.drawText(showStr, 
			                getScrollX() + this.getWidth() 
			                          - getPaddingRight() 
			                          - (digits * size / 2 + size) / 2,
			                getScrollY() + size * 4 / 3 - size / 3 ,
			                paint);
		}
	}
}
