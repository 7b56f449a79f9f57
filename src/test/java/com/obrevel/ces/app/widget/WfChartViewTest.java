/*
 * Fetches the chart of flow 1001 through ApiClient as zhangsan. It then checks the node list, the
 * colours WfChartView draws for each node's state, its zoom limits and the error for an unknown
 * flow. A second test checks that charts load again after 25 replies of 404.
 */
package com.obrevel.ces.app.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.api.ApiClient;
import com.obrevel.ces.app.api.ApiException;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.model.WfNode;
import com.obrevel.ces.app.model.WorkflowChart;
import com.obrevel.ces.app.view.LoginActivityTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * NATIVE graphics makes Robolectric rasterise the canvas for real, so getPixel returns drawn
 * colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WfChartViewTest extends JobTestCase {

	static int measure(View v) {
		// Specs of 0 mean UNSPECIFIED, so the width is the view's own wanted size.
		v.measure(0, 0);
		return v.getMeasuredWidth();
	}

	/** The strongest of a colour's red, green and blue. */
	static char hue(int c) {
		// Alpha is ignored and ties fall to the later letter: 0xFF333333 has r = g = b, so it
		// gives 'b'.
		int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
		return r > g && r > b ? 'r' : g > b ? 'g' : 'b';
	}

	@Test
	public void aRequestsChartShowsItsNodesByStateAndZoomsWithinLimits() throws Exception {
		AcegContext ctx = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)").getContext();
		WorkflowChart chart = ApiClient.getApiClient().flowchart(ctx, "1001", "5", null);
		StringBuilder nodes = new StringBuilder();
		for (WfNode n : chart.nodes)
			nodes.append(n.name).append(':').append(n.operators).append(':').append(n.color).append(' ');
		assertEquals("申请:李四:0 部门审批:张三:1 财务备案:王五:2 ", nodes.toString());

		WfChartView view = new WfChartView(ctx);
		view.setWorkflowChart(chart);
		assertEquals(chart.width, measure(view));
		view.layout(0, 0, chart.width, chart.height);
		Bitmap shown = Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Each box's title bar (left of its name) in its state's colour (green, red, blue), the arrowheads red on the way taken.
		assertEquals("grb", "" + hue(shown.getPixel(25, 25)) + hue(shown.getPixel(25, 155)) + hue(shown.getPixel(25, 285)));
		// Boxes sit 130 pixels apart (y 25, 155, 285). The arrowhead just above the second box is
		// pure red; the one above the third is dark grey.
		assertEquals(0xFFFF0000, shown.getPixel(82, 143));
		assertEquals(0xFF333333, shown.getPixel(82, 273));

		for (int i = 0; i < 5; i++)
			view.zoomIn();
		assertFalse(view.zoomInEnabled());
		// Five zoom-ins, but only four take effect: the width grows 1.25 times per step, to about
		// 2.44 times the chart's width.
		assertEquals(Math.round(chart.width * Math.pow(1.25, 4)), measure(view));
		for (int i = 0; i < 10; i++)
			view.zoomOut();
		assertFalse(view.zoomOutEnabled());
		assertTrue(measure(view) < chart.width / 2);

		try {
			ApiClient.getApiClient().flowchart(ctx, "9999", "5", null);
			// fail throws an AssertionError, which is an Error, so the catch of Exception does not
			// swallow it.
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ApiException && e.getMessage().equals("该流程不存在"));
		}
	}

	@Test
	public void chartsStillLoadAfterManyErrorReplies() throws Exception {
		AcegContext ctx = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)").getContext();
		String server = AcegConfig.baseUrl;
		// Every request under this base gets a 404 until the URL is restored.
		AcegConfig.baseUrl = server + "/gone";
		for (int i = 0; i < 25; i++) {
			try {
				ApiClient.getApiClient().flowchart(ctx, "1001", "5", null);
				fail();
			} catch (Exception e) {
				assertEquals("请求网络失败(响应码:404)", e.getMessage());
			}
		}
		AcegConfig.baseUrl = server;
		assertEquals(3, ApiClient.getApiClient().flowchart(ctx, "1001", "5", null).nodes.size());
	}
}
