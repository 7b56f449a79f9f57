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

public class NoticeLogActivityTest extends JobTestCase {

	@Test
	public void readLogListsWhoReadTheDocument() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 0, "关于元旦放假的通知");
		info.findViewById(R.id.btn_noticelog).performClick();
		NoticeLogActivity log = started(info, NoticeLogActivity.class);

		ViewGroup rows = DocMarkActivityTest.rows(log, R.id.noticelog_ll, 1);
		assertEquals("通知公告日志", text(log.findViewById(R.id.titlebar_title)));
		assertEquals("张三", cell(rows, 0, 2));
		assertEquals("查看", cell(rows, 0, 3));
		assertEquals("关于元旦放假的通知", cell(rows, 0, 4));
		assertEquals("127.0.0.1", cell(rows, 0, 5));
	}
}
