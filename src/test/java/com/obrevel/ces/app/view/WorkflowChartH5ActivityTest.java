/*
 * Opens zhangsan's form, taps its flowchart button and reads the page that the chart activity's
 * web view loaded. The page's address must name request 1001, and its body must list the three
 * nodes in order with the current one in bold.
 */
package com.obrevel.ces.app.view;

import android.webkit.WebView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class WorkflowChartH5ActivityTest extends JobTestCase {

	@Test
	public void theFlowchartPageListsTheNodesWithTheCurrentOneMarked() throws Exception {
		TaskInfoActivity form = TaskInfoActivityTest.open("zhangsan", "123456", 1, 0);
		TaskInfoActivityTest.button(form.mainlayout, "流程图").performClick();
		WorkflowChartH5Activity chart = started(form, WorkflowChartH5Activity.class);

		String page = ReportActivityTest.page((WebView) chart.findViewById(R.id.web));
		assertTrue(page, page.contains("/sofocus/flowchart/workflowPicture.jsp?requestid=1001&")
				&& page.contains("<ol><li>申请</li><li><b>部门审批（当前）</b></li><li>财务备案</li></ol>"));
	}
}
