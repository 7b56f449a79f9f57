/*
 * Robolectric tests of the notice list screen, plus the helpers that the other notice tests
 * import. openList signs in and taps a notice tile of the main grid. openDocument goes on from
 * there: it clicks the row whose title matches and waits for the detail screen. Lists fill
 * asynchronously, so each step that reloads a list is followed by await on something the screen
 * shows, and only then are the assertions made. Rows are read through the list's adapter, and
 * started services and dialogs are read from Robolectric shadows.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.db.NoticeDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NoticeActivityTest extends JobTestCase {

	/** Signs in as the user and opens the notice tile of the type (0-3) as the main grid does. */
	public static NoticeActivity openList(String[] user, int type) throws Exception {
		MainActivity main = LoginActivityTest.signIn(user[0], user[1], user[2]);
		// Notice tiles are tagged from 4 upward, so type 1 taps the tile tagged 5.
		main.findViewById(R.id.table).findViewWithTag(4 + type).performClick();
		final NoticeActivity list = started(main, NoticeActivity.class);
		// The wait ends only once the list holds a notice, so openList suits only types that have
		// at least one notice.
		await(list, () -> !list.noticeList.isEmpty());
		return list;
	}

	/** Opens the row of the list that has the title, and waits for the document's detail. */
	public static NoticeInfoActivity openDocument(String[] user, int type, String title) throws Exception {
		NoticeActivity list = openList(user, type);
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// The match uses endsWith because shown titles carry a numbering prefix such as "1. ".
		// Every matching row is clicked, not just the first.
		for (int i = 0; i < rows.getCount(); i++)
			if (text(row(list, i), R.id.tv_title).endsWith(title))
				rows.performItemClick(null, i, i);
		final NoticeInfoActivity info = started(list, NoticeInfoActivity.class);
		// The detail fills its title after the screen starts, and the title must equal the whole
		// searched title.
		await(info, () -> title.equals(text(info.findViewById(R.id.notice_title))));
		return info;
	}

	/**
	 * Each entry holds the login id, the password and the name that signIn expects to see, in the
	 * order signIn takes them.
	 */
	static final String[] ZHANGSAN = {"zhangsan", "123456", "zhangsan(张三)"};
	static final String[] LISI = {"lisi", "654321", "lisi(李四)"};

	static View row(NoticeActivity list, int i) {
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		// Builds a fresh row view from the adapter instead of reading a child of the ListView, so
		// it works even when the list has not been laid out.
		return rows.getAdapter().getView(i, null, rows);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static String text(View v, int id) {
		return text(v.findViewById(id));
	}

	/**
	 * Answers the latest alert dialog through its own OK view, so call it after the action that
	 * opens the dialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.global_ok).performClick();
	}

	@Test
	public void tileListsItsDocumentsAndARowOpensTheDetail() throws Exception {
		NoticeActivity list = openList(ZHANGSAN, 1);

		// The title is the category name with its document count in parentheses.
		assertEquals("制度文件(2)", text(list.findViewById(R.id.title)));
		View row = row(list, 0);
		assertEquals("1. 差旅费报销办法", text(row, R.id.tv_title));
		assertEquals("财务制度", text(row, R.id.tv_category));
		assertEquals("王五", text(row, R.id.tv_author));
		assertEquals("2026-11-25", text(row, R.id.tv_time));
		// The icon is checked by the resource it was created from: this row uses the unread
		// spreadsheet icon.
		assertEquals(R.drawable.icon_type_xls_unread, shadowOf(((android.widget.ImageView) row.findViewById(R.id.img_type))
				.getDrawable()).getCreatedFromResId());

		shadowOf(list).clearStartedServices(); // each server answer starts the daemon too
		((ListView) list.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
		// Because of the clear, the first queued service is the one that the row click started: a
		// request to remove the notification of document 201.
		Intent removal = shadowOf(list).getNextStartedService();
		assertEquals("REMOVE_NOTIFICATION", removal.getStringExtra("type"));
		assertEquals("201", removal.getStringExtra("id"));
		NoticeInfoActivity info = started(list, NoticeInfoActivity.class);
		// The detail receives the clicked document's id as "docid" and shows the category as its
		// label.
		assertEquals("201", info.getIntent().getStringExtra("docid"));
		assertEquals("制度文件", text(info.findViewById(R.id.notice_label)));
	}

	@Test
	public void searchMatchesTitleAuthorAndDatesButNotNothing() throws Exception {
		final NoticeActivity list = openList(ZHANGSAN, 1);
		list.findViewById(R.id.btnSearch).performClick();
		// A search with every condition empty is refused with a toast, so no await is needed.
		assertEquals("查询条件不能为空", ShadowToast.getTextOfLatestToast());

		type(list, R.id.sUser, "张三");
		list.findViewById(R.id.btnSearch).performClick();
		await(list, () -> text(list.findViewById(R.id.title)).equals("制度文件(1)"));
		assertEquals("1. 安全生产管理制度", text(row(list, 0), R.id.tv_title));

		list.findViewById(R.id.btn_reset).performClick();
		((TextView) list.findViewById(R.id.sDate1)).setText("2026-11-21");
		list.findViewById(R.id.btnSearch).performClick();
		await(list, () -> text(list.findViewById(R.id.title)).equals("制度文件(1)"));
		assertEquals("1. 差旅费报销办法", text(row(list, 0), R.id.tv_title));
		// An empty end date appears as "--" in the condition line.
		assertEquals("日期: 2026-11-21 到 --", text(list.findViewById(R.id.tv_condition)));

		((TextView) list.findViewById(R.id.sDate1)).setText("2026-11-25");
		((TextView) list.findViewById(R.id.sDate2)).setText("2026-11-25");
		list.findViewById(R.id.btnSearch).performClick();
		// The wait is on the condition line, not the title, because the title already reads "(1)"
		// from the previous search and would match at once.
		await(list, () -> text(list.findViewById(R.id.tv_condition)).equals("日期: 2026-11-25 到 2026-11-25"));
		assertEquals("1. 差旅费报销办法", text(row(list, 0), R.id.tv_title));
	}

	@Test
	public void clearEmptiesTheListAndSyncFillsItAgain() throws Exception {
		final NoticeActivity list = openList(ZHANGSAN, 0);
		shadowOf(list).clickMenuItem(R.id.list_clear);
		confirm();
		await(list, () -> text(list.findViewById(R.id.title)).equals("通知公告(0)"));
		// Clearing empties the local store for type 0 as well as the view.
		assertEquals(0, NoticeDAO.queryNotice(0).size());
		// An empty list still shows one placeholder row, so row 0 exists and carries the no-data
		// text.
		assertEquals("\n无相关数据!", text(row(list, 0), R.id.tv_title));

		// The attach button resyncs from the server after its own confirmation, which brings the
		// count back to 2.
		list.findViewById(R.id.attach).performClick();
		confirm();
		await(list, () -> text(list.findViewById(R.id.title)).equals("通知公告(2)"));
	}
}
