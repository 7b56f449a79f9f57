/*
 * Opens the phone-user screen from the main grid and walks its table through paging, per-row
 * enable and delete actions, and keyword queries. After each change it checks the count and page
 * labels on screen and the stub server's mobileUsers map.
 */
package com.obrevel.ces.app.view.staff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obrevel.ces.app.view.staff.StaffListActivityTest.openTile;
import static com.obrevel.ces.app.view.staff.StaffListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneUserActivityTest extends JobTestCase {

	private static String label(PhoneUserActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks an action of a row's list, then answers 是 in the confirmation. */
	private static void act(final PhoneUserActivity a, String cell, int action) throws Exception {
		StaffListActivityTest.withText(a.findViewById(R.id.alarm_recoder_mian), cell).performClick();
		// Items are picked by position. In this test, 0 enables a row and 1 deletes it, going by
		// what the checks after each call expect.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		// Read again after the item click so the positive button comes from the confirmation that
		// click opened, not from the action list.
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void rowsAreEnabledDisabledAndDeleted() throws Exception {
		final PhoneUserActivity users = openTile("手机用户", PhoneUserActivity.class);
		final View table = users.findViewById(R.id.alarm_recoder_mian);
		await(users, () -> "共 9 条".equals(label(users, R.id.text4)));
		// The second page starts at record 9 (checked below), so the first page holds 8 of the 9
		// rows.
		assertEquals("共 2 页", label(users, R.id.text2));
		users.findViewById(R.id.page_next).performClick();
		// The table's name cells share the ids text1 and page_frist with the pager.
		await(users, () -> "当前显示第 9 条".equals(label(users, R.id.text3)));
		assertTrue(texts(table).contains("460001000000011"));
		assertEquals("共 9 条", label(users, R.id.text4));
		assertFalse(texts(table).contains("460001000000012"));

		users.findViewById(R.id.page_pre).performClick();
		// Waiting for row …003 makes sure page 1 is back before act looks up cell m03.
		await(users, () -> texts(table).contains("460001000000003"));
		act(users, "m03", 0);
		await(users, () -> texts(table).contains("已启用"));
		assertEquals("1", OfficeServer.mobileUsers.get("m03").get("status"));
		act(users, "m04", 1);
		await(users, () -> !OfficeServer.mobileUsers.containsKey("m04"));

		users.findViewById(R.id.status_layout_0).performClick();
		type(users, R.id.key_word, "zhangsan");
		users.findViewById(R.id.radio_layout_1).performClick();
		// With keyword zhangsan and the chosen options, the query gives 2 rows, at least one of
		// them disabled.
		users.findViewById(R.id.query).performClick();
		await(users, () -> "共 2 条".equals(label(users, R.id.text4)));
		assertTrue(texts(table).contains("已禁用"));
		StaffListActivityTest.withText(table, "m12").performClick();
		assertEquals("您没有权限操作这条记录!", ShadowToast.getTextOfLatestToast());

		type(users, R.id.key_word, "nobody");
		users.findViewById(R.id.query).performClick();
		// A query with no match sets both labels to zero rather than keeping the previous counts.
		await(users, () -> "共 0 条".equals(label(users, R.id.text4)));
		assertEquals("当前显示第 0 条", label(users, R.id.text3));
	}
}
