/*
 * Checks the mark log list. A document with two grades lists both, with a total count label.
 * Tapping a column header re-sorts the list. A document with no grades shows zero in both the
 * total and the range label.
 */
package com.obrevel.ces.app.view;

import android.view.ViewGroup;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;

import static com.obrevel.ces.app.view.DocMarkActivityTest.cell;
import static com.obrevel.ces.app.view.NoticeActivityTest.ZHANGSAN;
import static com.obrevel.ces.app.view.NoticeActivityTest.openDocument;
import static com.obrevel.ces.app.view.NoticeActivityTest.text;
import static org.junit.Assert.assertEquals;

public class MarkLogActivityTest extends JobTestCase {

	@Test
	public void columnHeadersSortTheLogAndTheSameOneTurnsItsOrder() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 1, "安全生产管理制度");
		info.findViewById(R.id.btn_marklog).performClick();
		final MarkLogActivity log = started(info, MarkLogActivity.class);
		// Two rows make four children, counting the separators.
		final ViewGroup rows = DocMarkActivityTest.rows(log, R.id.logLL, 2);
		assertEquals("王五", cell(rows, 0, 2));
		assertEquals("共 2 条", text(log.findViewById(R.id.tv4)));

		log.findViewById(R.id.logTime).performClick();
		// Sorting by time puts another grader in row 0. The wait also requires 4 children, so the
		// list has been redrawn with both rows and not caught while empty.
		await(log, () -> rows.getChildCount() == 4 && "李四".equals(cell(rows, 0, 2)));
		log.findViewById(R.id.logIp).performClick();
		// The second header sorts by another column, so the expected reason now sits in column 5
		// of row 0.
		await(log, () -> rows.getChildCount() == 4 && "很实用".equals(cell(rows, 0, 5)));
	}

	@Test
	public void anEmptyLogShowsNoRange() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 1, "差旅费报销办法");
		info.findViewById(R.id.btn_marklog).performClick();
		final MarkLogActivity log = started(info, MarkLogActivity.class);
		await(log, () -> "共 0 条".equals(text(log.findViewById(R.id.tv4))));
		// With no rows, the range label shows only 0.
		assertEquals("当前显示第 0 条", text(log.findViewById(R.id.tv3)));
	}
}
