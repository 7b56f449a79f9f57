/*
 * Checks the workflow status screen opened from a form's status button, which has a table of nodes
 * and a table of the sign log. rows flattens a table into text, one line per child row, so each
 * assertion compares a whole table at once. Before the form is opened, the stub's first log gets
 * an HTML opinion, so the test also shows that tags and line breaks are dropped from the displayed
 * text.
 */
package com.obrevel.ces.app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkflowStatusActivityTest extends JobTestCase {

	/** A table's rows, each its texts split by "|", one a line. */
	static String rows(View table) {
		StringBuilder s = new StringBuilder();
		// Each row's texts are gathered by texts and joined with |, so a row with fewer filled
		// cells, such as 部门审批 with no operation time, simply has fewer fields.
		for (int i = 0; i < ((ViewGroup) table).getChildCount(); i++)
			s.append(String.join("|", TaskInfoActivityTest.texts(((ViewGroup) table).getChildAt(i), new ArrayList<String>()))).append('\n');
		return s.toString();
	}

	@Test
	public void theStatusTablesShowTheNodesAndTheSignLogSizedToTheirColumns() throws Exception {
		OfficeServer.logs.get(0).put("opinion", "<p class=\"a\">请批准，</p>家中有急事<br/>");
		TaskInfoActivity form = TaskInfoActivityTest.open("zhangsan", "123456", 1, 0);
		TaskInfoActivityTest.button(form.mainlayout, "流程状态").performClick();
		final WorkflowStatusActivity status = started(form, WorkflowStatusActivity.class);
		// The root becomes visible only after the screen has its data, so waiting for it means
		// that both tables are filled.
		await(status, () -> status.findViewById(R.id.root).getVisibility() == View.VISIBLE);

		assertEquals("节点|操作人|操作状态|接收时间|操作时间|操作耗时\n申请|李四|已提交|2026-12-01 09:00|2026-12-01 09:05|5分钟\n"
				+ "部门审批|张三|已查看|2026-12-01 09:05\n", rows(status.findViewById(R.id.layout1)));
		View flow = status.findViewById(R.id.layout2);
		assertEquals("节点|意见|操作|接收人\n申请|请批准，家中有急事|工程部 / 李四|2026-12-01 09:05|提交|张三\n", rows(flow));
		// one line each for the person, the department and the opinion
		assertEquals(3, ((TextView) ((ViewGroup) ((ViewGroup) flow).getChildAt(1)).getChildAt(0)).getMaxLines());
	}
}
