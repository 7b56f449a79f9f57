/*
 * ImageView that draws a tree-branch connector under its image. The connector is a vertical line
 * through the horizontal center over the full height, plus a horizontal line from that center to
 * the right edge at half height. Both are black strokes 2 pixels wide.
 */
package com.obrevel.ces.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 一个带有树形结构画线功能的ImageView。
 * 
 * @FileName : BranchImageView.java
 */
public class BranchImageView extends ImageView {
    
    private Paint paint;

    public BranchImageView(Context context) {
        super(context);
        init();
    }
    
    public BranchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Both constructors share this setup; stroke style with width 2 sets how thick drawLine draws.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        // 绘制竖线
        canvas.drawLine(getScrollX()+getWidth()/2, getScrollY(),
                getScrollX()+getWidth()/2, getScrollY()+getHeight(),
                paint);
        // 绘制横线
        canvas.drawLine(getScrollX()+getWidth()/2, getScrollY()+getHeight()/2,
                getScrollX()+getWidth(), getScrollY()+getHeight()/2,
                paint);
        // The superclass draws last, so the image is painted over the lines.
        super.onDraw(canvas);
    }

}
