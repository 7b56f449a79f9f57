/*
 * Tests replying to a notice. The reply form prefills its title with "Re:" followed by the
 * document title. A saved reply appears first in the reply log beside the earlier reply. A blank
 * title is refused and the form stays open. replyScreen and replies are helpers that other tests
 * can reuse.
 */
package com.obrevel.ces.app.view;

import android.view.ViewGroup;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.obrevel.ces.app.view.NoticeActivityTest.ZHANGSAN;
import static com.obrevel.ces.app.view.NoticeActivityTest.openDocument;
import static com.obrevel.ces.app.view.NoticeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DocReplyActivityTest extends JobTestCase {

	static DocReplyActivity replyScreen() throws Exception {
		// Opens that notice as the first account and taps reply on its detail view.
		NoticeInfoActivity info = openDocument(ZHANGSAN, 0, "关于元旦放假的通知");
		info.findViewById(R.id.btn_reply).performClick();
		return started(info, DocReplyActivity.class);
	}

	/** Waits until the reply log shows the number of replies. */
	static ViewGroup replies(ReplyLogActivity log, int count) throws Exception {
		final ViewGroup rows = (ViewGroup) log.findViewById(R.id.reply_rows);
		// The wait also requires the page label to have text. That keeps a half-loaded list that
		// only happens to match the count from ending the wait.
		await(log, () -> rows.getChildCount() == count && text(log.findViewById(R.id.reply_page)).length() > 0);
		return rows;
	}

	@Test
	public void replyIsStoredAndTheReplyLogListsIt() throws Exception {
		final DocReplyActivity reply = replyScreen();
		assertEquals("Re:关于元旦放假的通知", text(reply.findViewById(R.id.RetitleInput)));
		type(reply, R.id.ReplyInput, "已阅，按时安排值班。");
		reply.findViewById(R.id.btn_save).performClick();
		await(reply, () -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));

		ViewGroup rows = replies(started(reply, ReplyLogActivity.class), 2);
		// Each reply row's text has three lines: the sender followed by a space and more text,
		// then the title, then the body.
		String[] newest = text(rows.getChildAt(0)).split("\n");
		assertEquals("张三", newest[0].split(" ")[0]);
		assertEquals("Re:关于元旦放假的通知", newest[1]);
		assertEquals("已阅，按时安排值班。", newest[2]);
	}

	@Test
	public void anEmptyTitleIsRefusedAndTheFormStays() throws Exception {
		DocReplyActivity reply = replyScreen();
		// A single space is refused the same as an empty title, so the title is trimmed before the
		// check.
		type(reply, R.id.RetitleInput, " ");
		reply.findViewById(R.id.btn_save).performClick();

		assertEquals("必要信息不完整！", ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
		assertNull(shadowOf(reply).getNextStartedActivity());
	}
}
