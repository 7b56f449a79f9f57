/*
 * View that draws one line of centered text with an optional sort-arrow bitmap at its right. Text,
 * color and size come from XML attributes. onMeasure sizes the view to the text plus padding
 * unless the parent fixes the size, and it stores the width and height that onDraw then uses to
 * place everything. changeFlag and changeOrder choose whether an arrow shows and whether it is the
 * upward or the downward one.
 */
package com.obrevel.ces.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obrevel.ces.app.R;

public class ModeTextImg extends View {

	private Paint paint;
	private int width;
	private int height;
	private int mAscent;
	/**
	 * Empty text measures 0 wide, so the view is then as wide as its padding.
	 */
	private String text = "";
	private boolean sorted = false;
	/**
	 * True selects the upward triangle and false the downward one.
	 */
	private boolean order = true;

	/**
	 * These bitmaps are static, so they are decoded once on first draw and shared by all
	 * instances.
	 */
	private static Bitmap ascBit;
	private static Bitmap descBit;

	public ModeTextImg(Context context) {
		super(context);
		init();
	}

	public ModeTextImg(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// Attributes are read by index: 0 is text, 1 is color (default white) and 2 is size in
		// pixels. A missing size keeps the default of 18.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextImg);
		CharSequence s = a.getString(0);
		if (s != null) {
			setText(s.toString());
		}
		setTextColor(a.getColor(1, Color.WHITE));
		int textSize = a.getDimensionPixelOffset(2, 18);
		setTextSize(textSize);
		a.recycle();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(18);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		// This 3px top and bottom padding is part of the measured height.
		this.setPadding(0, 3, 0, 3);
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Ascent is negative, so -mAscent plus descent gives the line height.
		mAscent = (int) paint.ascent();
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// For example, ascent -17 and descent 4 with 3+3 padding give 27; an AT_MOST limit of
			// 20 cuts that to 20.
			result = (int) (-mAscent + paint.descent()) + getPaddingTop()
					+ getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Without an exact size, the width is the text width plus side padding, so text 50px
			// wide with no side padding gives 50.
			result = (int) paint.measureText(text) + getPaddingLeft()
					+ getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Text and size change the measured size, so they request layout; a color change only needs
	 * invalidate.
	 */
	private void setText(String string) {
		text = string;
		requestLayout();
		invalidate();
	}

	private void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	private void setTextSize(int textSize) {
		paint.setTextSize(textSize);
		requestLayout();
		invalidate();
	}

	/**
	 * None of the flag setters invalidates the view; the caller must trigger a redraw for the
	 * arrow to change.
	 */
	public void changeFlag(boolean sorted) {
		this.sorted = sorted;
	}

	public void changeFlag(boolean sorted, boolean order) {
		this.sorted = sorted;
		this.order = order;
	}

	public void changeOrder() {
		this.order = !this.order;
	}

	@Override
	// 实现具体绘图
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Placement uses the width and height from the last onMeasure. The baseline centers the
		// top-to-bottom font box: height 30, font height 24 and bottom 5 give 30-3-5=22. Center
		// alignment puts x at (paddingLeft+width)/2.
		Paint.FontMetrics fm = paint.getFontMetrics();
		// 计算文字高度
		float fontHeight = fm.bottom - fm.top;
		// 计算文字垂直向上的偏移量
		float textBaseY = height - (height - fontHeight) / 2 - fm.bottom;
		// 计算文字左右偏移量
		float textLeftX = (0 + this.getPaddingLeft() + (width))/2.0f;
		// 绘制文字
		canvas.drawText(text, textLeftX, textBaseY, paint);
		
		// Decoding needs a view's Resources, so it happens lazily here instead of in a static
		// initializer.
		if (ascBit == null) {
			ascBit = BitmapFactory.decodeResource(getResources(), com.obrevel.ces.app.R.drawable.common_upward_triangle);
		}
		if (descBit == null) {
			descBit = BitmapFactory.decodeResource(getResources(), com.obrevel.ces.app.R.drawable.common_downward_triangle);
		}
		
		if (sorted) {
			Bitmap bmp = order ? ascBit : descBit;
			// The arrow box is 20px wide, ends at width+paddingLeft and is 6px taller than the
			// bitmap; vertical centering uses the actual getHeight.
			float imgTopY = (getHeight() - bmp.getHeight()) / 2;
			canvas.drawBitmap(bmp, null, new RectF(width + 0 + this.getPaddingLeft() - 20, 
					imgTopY,
					width + 0 + this.getPaddingLeft(), 
					bmp.getHeight() + imgTopY + 6), paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// These stored values are what onDraw reads for placement.
		width = measureWidth(widthMeasureSpec);
		height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}
}
