/*
 * Tests of the notice detail screen, opened through NoticeActivityTest.openDocument. One seeded
 * notice shows its read count, body and single attachment and offers both rating and replies;
 * another notice allows neither and hides those buttons. The read check counts the unseen notices
 * of type 0 in the local store after the detail has been opened.
 */
package com.obrevel.ces.app.view;

import android.view.View;
import android.widget.LinearLayout;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.db.NoticeDAO;

import org.junit.Test;

import static com.obrevel.ces.app.view.NoticeActivityTest.ZHANGSAN;
import static com.obrevel.ces.app.view.NoticeActivityTest.openDocument;
import static com.obrevel.ces.app.view.NoticeActivityTest.text;
import static org.junit.Assert.assertEquals;

public class NoticeInfoActivityTest extends JobTestCase {

	@Test
	public void detailShowsTheDocumentAndMarksItRead() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 0, "关于元旦放假的通知");

		assertEquals("阅读次数：1", text(info.findViewById(R.id.notice_readcount)));
		assertEquals("元旦放假三天，1月1日至3日。", text(info.findViewById(R.id.notice_content)).trim());
		LinearLayout attachs = (LinearLayout) info.findViewById(R.id.notice_attachs);
		assertEquals(1, attachs.getChildCount());
		assertEquals("附件：放假安排.doc", text(attachs.getChildAt(0)));
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_mark).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_reply).getVisibility());
		// Type 0 lists two notices, so a single unseen notice left means that opening this one
		// marked it read.
		assertEquals(1, NoticeDAO.countUnSeen(0));
	}

	@Test
	public void aDocumentThatAllowsNeitherHidesRatingAndReplies() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 0, "年终总结会议安排");

		// All four rating and reply buttons, including their log buttons, are gone, while the
		// read-log button stays.
		for (int id : new int[] {R.id.btn_mark, R.id.btn_marklog, R.id.btn_reply, R.id.btn_replylog})
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_noticelog).getVisibility());
	}
}
