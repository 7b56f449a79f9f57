/*
 * Shows a WorkflowChart drawn by WfChartDrawer, with stepwise zoom. Each zoom step multiplies
 * scale by 1.25 or 0.8 and moves scaleCount by one, within -5..4. Each step requests layout, so
 * onMeasure resizes the view to the chart size times scale, and onDraw scales the canvas by the
 * same factor before drawing. mutex guards scale and scaleCount in the zoom methods.
 */
package com.obrevel.ces.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.obrevel.ces.app.api.WfChartDrawer;
import com.obrevel.ces.app.model.WorkflowChart;
import com.obrevel.widget.Zoomable;

public class WfChartView extends View implements Zoomable {

	private WorkflowChart chart;

	private float scale;
	private int scaleCount;
	private Object mutex;

	public WfChartView(Context context) {
		super(context);
		scale = 1;
		scaleCount = 0;
		mutex = new byte[0];
	}

	public WfChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = 1;
		scaleCount = 0;
		mutex = new byte[0];
	}

	public WfChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scale = 1;
		scaleCount = 0;
		mutex = new byte[0];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Reading the fields once into locals keeps one scale and one chart for the whole draw.
		final float scale = this.scale;
		canvas.save();
		if (scale != 1) {
			canvas.scale(scale, scale);
		}
		final WorkflowChart chart = this.chart;
		if (chart != null) {
			WfChartDrawer.drawChart(getContext(), canvas, chart);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (chart == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			final float scale = this.scale;
			if (scale != 1) {
				// For example, a chart 400 wide after one zoom-in (scale 1.25) measures 500 px.
				this.setMeasuredDimension((int) (chart.width * scale + 0.5),
						(int) (chart.height * scale + 0.5));
			} else {
				this.setMeasuredDimension(chart.width, chart.height);
			}
		}
	}

	public void setWorkflowChart(WorkflowChart chart) {
		this.chart = chart;
		requestLayout();
	}

	@Override
	public void zoomIn() {
		synchronized (mutex) {
			// The nested synchronized call in zoomInEnabled re-enters the same monitor, which Java
			// allows.
			if (zoomInEnabled()) {
				// Because 1.25 * 0.8 = 1, in and out steps cancel, so scale is about
				// 1.25^scaleCount, ranging from about 0.33 to about 2.44.
				scale *= 1.25;
				scaleCount++;
				requestLayout();
			}
		}
	}

	@Override
	public boolean zoomInEnabled() {
		synchronized (mutex) {
			return scaleCount < 4;
		}
	}

	@Override
	public void zoomOut() {
		synchronized (mutex) {
			if (zoomOutEnabled()) {
				scale *= 0.8;
				scaleCount--;
				requestLayout();
			}
		}
	}

	@Override
	public boolean zoomOutEnabled() {
		synchronized (mutex) {
			return scaleCount > -5;
		}
	}
}
