/*
 * Tests of deleting a reply from a notice's reply log. Both tests open the same seeded notice and
 * long-press its one reply, which was written by the LISI user, then confirm the deletion. Signed
 * in as LISI, the reply is deleted. Signed in as ZHANGSAN, the deletion is refused with a toast
 * and the row stays.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obrevel.ces.app.view.DocReplyActivityTest.replies;
import static com.obrevel.ces.app.view.NoticeActivityTest.LISI;
import static com.obrevel.ces.app.view.NoticeActivityTest.ZHANGSAN;
import static com.obrevel.ces.app.view.NoticeActivityTest.openDocument;
import static org.junit.Assert.assertEquals;

public class ReplyLogActivityTest extends JobTestCase {

	/** Opens the reply log of the seeded notice with lisi's reply, and asks to delete that reply. */
	private static ReplyLogActivity deleteLisisReply(String[] user) throws Exception {
		NoticeInfoActivity info = openDocument(user, 0, "关于元旦放假的通知");
		info.findViewById(R.id.btn_replylog).performClick();
		ReplyLogActivity log = started(info, ReplyLogActivity.class);
		// The replies helper waits for one row. A long press on that row opens the delete
		// confirmation, and its positive button confirms it.
		replies(log, 1).getChildAt(0).performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return log;
	}

	@Test
	public void ownReplyIsDeletedFromTheLogAndTheServer() throws Exception {
		ReplyLogActivity log = deleteLisisReply(LISI);
		await(log, () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// After the success toast the log must fall to zero rows.
		replies(log, 0);
	}

	@Test
	public void anotherUsersReplyIsNotDeleted() throws Exception {
		final ReplyLogActivity log = deleteLisisReply(ZHANGSAN);
		await(log, () -> "只能删除自己的回复".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the reply row is still in the log.
		assertEquals(1, ((ViewGroup) log.findViewById(R.id.reply_rows)).getChildCount());
	}
}
