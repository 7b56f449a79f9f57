/*
 * Tests of the read log screen. The first test reaches it from a notice's detail and reads one
 * row. The second test starts it directly for a document with no entries and checks the range
 * texts. Rows are read through the rows and cell helpers of DocMarkActivityTest.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.view.ViewGroup;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.obrevel.ces.app.view.DocMarkActivityTest.cell;
import static com.obrevel.ces.app.view.NoticeActivityTest.ZHANGSAN;
import static com.obrevel.ces.app.view.NoticeActivityTest.openDocument;
import static com.obrevel.ces.app.view.NoticeActivityTest.text;
import static org.junit.Assert.assertEquals;

public class NoticeLogActivityTest extends JobTestCase {

	@Test
	public void readLogListsWhoReadTheDocument() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 0, "关于元旦放假的通知");
		info.findViewById(R.id.btn_noticelog).performClick();
		NoticeLogActivity log = started(info, NoticeLogActivity.class);

		// Waits for one row. Cells are addressed by row and then column, both counted from zero.
		// Columns 2 to 5 hold the reader, the action, the title and the address.
		ViewGroup rows = DocMarkActivityTest.rows(log, R.id.noticelog_ll, 1);
		assertEquals("通知公告日志", text(log.findViewById(R.id.titlebar_title)));
		assertEquals("张三", cell(rows, 0, 2));
		assertEquals("查看", cell(rows, 0, 3));
		assertEquals("关于元旦放假的通知", cell(rows, 0, 4));
		assertEquals("127.0.0.1", cell(rows, 0, 5));
	}

	@Test
	public void anEmptyLogShowsNoRange() throws Exception {
		LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		// After signing in, the log is built directly with a document id whose log is empty, so no
		// detail screen is involved.
		final NoticeLogActivity log = Robolectric.buildActivity(NoticeLogActivity.class, new Intent().putExtra("docid", "102")).setup().get();
		// With no entries the total shows 0, and the range line shows 0 instead of a from-to
		// range.
		await(log, () -> "共 0 条".equals(text(log.findViewById(R.id.responsibly_personal_tv_cancel))));
		assertEquals("当前显示第 0 条", text(log.findViewById(R.id.responsibly_personal_btn_cancel)));
	}
}
