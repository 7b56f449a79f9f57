/*
 * Spinner with a fixed background drawable. When mandatory, it paints a "!" near its right edge:
 * red while position 0 is selected, another color otherwise, so position 0 counts as no choice.
 */
package com.obrevel.ces.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Spinner;

public class ModeSpinner extends Spinner {

	private Paint paint;
	private boolean mandatory;
	
    public ModeSpinner(Context context) {
        super(context);
        init();
    }

    public ModeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModeSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// Running after super in every constructor, this replaces any background given in XML
		// attributes.
		setBackgroundResource(com.obrevel.ces.app.R.drawable.mode_spinner_background);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	if (mandatory) {
    	    // The marker's text size is a third of the height plus 1, so a height of 48 gives 17.
    	    // With the default left alignment, the glyph starts 5px from the right edge, and its
    	    // baseline is 8px below the middle.
    	    paint.setTextSize(getHeight() / 3 + 1);
    	    if (getSelectedItemPosition() == 0) {
    	        paint.setColor(Color.RED);
    	    } else {
                paint.setColor(0xff008b45);
    	    }
    	    canvas.drawText("!", getWidth()-5, getHeight()/2+8, paint);
    	}
    }

	/**
	 * No invalidate is called, so the marker changes on the next redraw.
	 */
	public void setMandatory(boolean isMandatory) {
		this.mandatory = isMandatory;
	}

}
