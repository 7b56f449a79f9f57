/*
 * EditText that paints its own rounded box and a "!" marker at the right edge. When the view is
 * enabled and focusable, it draws a grey outer box and an inner fill whose color depends on focus.
 * A mandatory field then shows a red "!" while its trimmed text is empty, and a "!" in another
 * color once it is filled. When the view is disabled or not focusable, no box is drawn and a red
 * "!" appears only after setEmpty(true). Touches are ignored unless the view is enabled and
 * focusable.
 */
package com.obrevel.ces.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obrevel.common.StringUtils;

public class ModeEditText extends EditText {

	private Paint paint = new Paint();
	private boolean mandatory;
	private boolean isEmpty;

	public ModeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.RIGHT);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int color = Color.RED;
		if (isEnabled() && isFocusable()) {
			paint.setColor(Color.LTGRAY);
		    // The outer box ends 1px above the bottom, and the inner box is inset 1px more on
		    // every side, so the outer box shows as a 1px grey border; both use corner radius 6.
		    canvas.drawRoundRect(new RectF(getScrollX(), getScrollY(),
		                getScrollX()+getWidth(), getScrollY()+getHeight()-1),
		                6, 6, paint);
		    paint.setColor(isFocused()?0xffff8c69:0xffeeeeee);
		    canvas.drawRoundRect(new RectF(getScrollX()+1, getScrollY()+1,
		                getScrollX()+getWidth()-1, getScrollY()+getHeight()-2),
		                6, 6, paint);
		    if (!mandatory) {
		        super.onDraw(canvas);
		        return;
		    }
			// The marker is drawn 2px larger than the field's text.
			paint.setTextSize(getTextSize()+2);
			// The text is trimmed, so a whitespace-only entry still counts as empty.
			if (StringUtils.isEmpty(getEditableText().toString().trim())) {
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
		// Right alignment makes x the marker's right edge, 4px in from the view's edge. The
		// baseline is half the height minus half of (ascent+descent); ascent is negative, so
		// height 40, ascent -20 and descent 6 give 20+7=27, which centers the glyph.
		canvas.drawText("!",
                getScrollX() + getWidth() - 4, 
                getScrollY() + (getHeight() / 2 
                              - (fontMetrics.ascent + fontMetrics.descent) / 2f), 
                paint);
		// The superclass draws last, so the text and cursor sit over the painted box.
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // 只有在启用并且可获取焦点的情况下才让其响应事件。
	    if (!isEnabled() || !isFocusable()) return false;
	    return super.onTouchEvent(event);
	}
	
	/**
	 * Neither setter invalidates the view, so a change shows on the next redraw.
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setEmpty(boolean empty) {
		this.isEmpty = empty;
	}

}
