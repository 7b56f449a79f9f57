/*
 * Example of the workflow chart view (com.obrevel.ces.app.widget.WfChartView), which no screen
 * calls: fetches the chart of the stand-in server's request 1001 (ApiClient.flowchart), draws it
 * about twice as large and saves it as target/screens/workflow-chart.png. Run: mvn test -Dtest=WorkflowChartExample
 */
package com.obrevel.examples;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.api.ApiClient;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.model.WorkflowChart;
import com.obrevel.ces.app.widget.WfChartView;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so the saved PNG shows the chart rather
 * than an empty image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkflowChartExample {

	@Test
	public void run() throws Exception {
		// The local server is started first and the API base URL pointed at it, so the flowchart
		// request below goes there.
		AcegConfig.baseUrl = OfficeServer.start();
		// The test application is cast to AcegContext, so the application class configured for
		// tests has to be AcegContext.
		AcegContext ctx = (AcegContext) RuntimeEnvironment.getApplication();
		// A user map holding only userid "1" is installed on the context before the request is
		// made.
		Map<String, String> user = new HashMap<String, String>();
		user.put("userid", "1");
		ctx.setUserInfo(user);
		WorkflowChart chart = ApiClient.getApiClient().flowchart(ctx, "1001", "5", null);
		// The server is stopped as soon as the chart is fetched; drawing it needs no network.
		OfficeServer.stop();

		WfChartView view = new WfChartView(ctx);
		view.setWorkflowChart(chart);
		// Three zoom steps are applied before measuring, so the measured size is that of the
		// enlarged chart.
		view.zoomIn();
		view.zoomIn();
		view.zoomIn();
		// A measure spec of 0 is UNSPECIFIED mode with size 0, so the view chooses its own width
		// and height from the chart.
		view.measure(0, 0);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// The bitmap takes the laid-out size; a width or height of 0 would make createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// A white fill first, so areas the view leaves transparent do not show up dark in the PNG.
		bitmap.eraseColor(Color.WHITE);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/workflow-chart.png");
		// Creates target/screens when it does not exist yet; mkdirs does nothing if it already
		// does.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(chart.nodes.size() + " nodes, " + chart.lines.size() + " lines: " + file);
	}
}
