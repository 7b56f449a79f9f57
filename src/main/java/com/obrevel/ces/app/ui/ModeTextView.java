/*
 * TextView that paints its own rounded box and a "!" marker at the right edge. When showBackground
 * is on and the view is enabled and focusable, it draws a grey-bordered box whose fill depends on
 * focus. A mandatory view then shows a red "!" while its text is empty and a "!" in another color
 * otherwise. On any other path no box is drawn, and a red "!" appears only after setEmpty(true).
 * Touches are ignored unless the view is enabled and focusable.
 */
package com.obrevel.ces.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obrevel.common.StringUtils;

public class ModeTextView extends TextView {

	private Paint paint = new Paint();
	private boolean mandatory;
	/**
	 * Defaults to true; false sends drawing down the no-box path, where only isEmpty decides the
	 * marker, even for a mandatory view.
	 */
	private boolean showBackground = true;
	private boolean isEmpty;

	public ModeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.RIGHT);
	}

	/**
	 * No invalidate is called, so the change shows on the next redraw.
	 */
	public void showBackground(boolean show) {
		showBackground = show;
	}

	@Override
	public void onDraw(Canvas canvas) {
		int color = Color.RED;
		if (showBackground && isEnabled() && isFocusable()) {
			paint.setColor(Color.LTGRAY);
		    canvas.drawRoundRect(new RectF(getScrollX(), getScrollY(),
		                getScrollX()+getWidth(), getScrollY()+getHeight()-1),
		                6, 6, paint);
		    paint.setColor(isFocused()?0xffff8c69:0xffeeeeee);
		    // The inner box is inset 1px inside the outer one, leaving a 1px grey border; both use
		    // corner radius 6.
		    canvas.drawRoundRect(new RectF(getScrollX()+1, getScrollY()+1,
		                getScrollX()+getWidth()-1, getScrollY()+getHeight()-2),
		                6, 6, paint);
		    if (!mandatory) {
		        super.onDraw(canvas);
		        return;
		    }
			paint.setTextSize(getTextSize()+2);
			// The text is not trimmed here, so spaces alone count as filled.
			if (StringUtils.isEmpty(getText().toString())) {
				color = Color.RED;
			} else {
				color = 0xff008b45;
			}
		} else {
			if (!isEmpty) {
	            super.onDraw(canvas);
	            return;
			}
			paint.setTextSize(getTextSize()+2);
			color = Color.RED;
		}
		paint.setColor(color);
		final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Right alignment puts the marker 4px in from the right edge, and the baseline is half the
		// height minus half of (ascent+descent), which centers the glyph vertically.
		canvas.drawText("!",
                getScrollX() + getWidth() - 4, 
                getScrollY() + (getHeight() / 2 
                              - (fontMetrics.ascent + fontMetrics.descent) / 2f), 
                paint);
		// The superclass draws last, so the text appears over the box and the marker.
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // 只有在启用并且可获取焦点的情况下才让其响应事件。
	    if (!isEnabled() || !isFocusable()) return false;
	    return super.onTouchEvent(event);
	}
	
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setEmpty(boolean empty) {
		this.isEmpty = empty;
	}
}
