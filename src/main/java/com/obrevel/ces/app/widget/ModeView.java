/*
 * Places child views over a background bitmap, putting each child at the rectangle carried by its
 * ModeProperty tag, scaled by a factor chosen from screen size and density. onMeasure measures
 * tagged children and sizes the group to the bitmap plus a horizontal padding. onLayout then maps
 * each tag's coordinates to pixels. Children with no ModeProperty tag, or that are GONE, are
 * neither measured nor placed, and nothing is laid out while the bitmap is null. setImage swaps
 * the bitmap and background and requests a new layout pass.
 */
package com.obrevel.ces.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.obrevel.ces.app.model.ModeProperty;

public class ModeView extends ViewGroup {

	private Bitmap image;
	private float scale;

	private Paint paint;

	public ModeView(Context context, Bitmap image) {
		super(context);
		this.image = image;
		init();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// 高分辨率屏幕按屏幕密度缩放
		if (Math.max(dm.widthPixels, dm.heightPixels) < 1920) {
			scale = 1;
		} else {
			// Only screens whose longer side is at least 1920 px scale coordinates; for example,
			// densityDpi 480 gives a scale of 2.5.
			scale = dm.densityDpi / 192.0f;
		}

		setBackgroundDrawable(new BitmapDrawable(image));
	}

	private void init() {
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (image == null) {
			return;
		}
		final int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View v = this.getChildAt(i);
			Object obj = v.getTag();
			if (!(obj instanceof ModeProperty) || v.getVisibility() == View.GONE) {
				continue;
			}
			final ModeProperty material = (ModeProperty) obj;

			// 纵向坐标
			int top = (int) (material.y * scale + 0.5);
			int bottom = (int) ((material.y + material.h) * scale + 0.5);

			// 如果控件是不可以使用的，则须要进行上下定位
			if (!v.isEnabled()) {
				// A disabled child is centred vertically in its slot by measured height; for
				// example, slot 100..160 with measured height 40 gives top 110, and bottom grows
				// if the child is taller than the slot.
				top += (bottom - top - v.getMeasuredHeight()) / 2;
				bottom = Math.max(bottom, top + v.getMeasuredHeight());
			}

			// The x offset of PADDING is added before scaling, which matches the extra width that
			// onMeasure adds.
			int left = (int) ((material.x + PADDING) * scale + 0.5);
			int right = (int) ((material.x + PADDING + material.w) * scale + 0.5);
			v.layout(left, top, right, bottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (image == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// 调用每个子控件进行尺寸测试
		final int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View v = this.getChildAt(i);
			Object obj = v.getTag();
			if (!(obj instanceof ModeProperty) || v.getVisibility() == View.GONE) {
				continue;
			}
			// 调用每个控件的measure()方法完成对控件的测量
			final ModeProperty material = (ModeProperty) obj;
			// Width is forced to the tag's w and height is left unbounded, so the child reports
			// its natural height, which onLayout uses to centre disabled children.
			v.measure(MeasureSpec.makeMeasureSpec(material.w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(material.h, MeasureSpec.UNSPECIFIED));
		}

		// Rounds to the nearest pixel; for example, a bitmap 800 wide at scale 2.5 gives (810 *
		// 2.5 + 0.5), truncated to 2025.
		int w = (int) ((image.getWidth() + PADDING) * scale + 0.5F);
		int h = (int) (image.getHeight() * scale + 0.5);
		setMeasuredDimension(w, h);
	}

	public void setImage(Bitmap img) {
		this.image = img;
		setBackgroundDrawable(new BitmapDrawable(img));
		this.requestLayout();
	}

	private static final int PADDING = 10;
}
