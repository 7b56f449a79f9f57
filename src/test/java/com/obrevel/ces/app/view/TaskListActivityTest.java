/*
 * Exercises the request lists reached from the main grid: titles with counts, row texts and
 * colours, ordering, refresh, search, clearing and the intent a tapped row starts. A list is
 * opened by tapping a grid cell found by its position tag, then waiting for the list's loaded flag
 * before any row is read. Rows are compared as a single joined string of four texts. Data comes
 * from the stub OfficeServer, which some tests empty before refreshing.
 */
package com.obrevel.ces.app.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskListActivityTest extends JobTestCase {

	/** Taps the main grid's tile at position and returns the screen it opens. */
	public static <T extends Activity> T openTile(MainActivity main, int position, Class<T> cls) throws Exception {
		// Cells are tagged with their Integer position, and findViewWithTag matches the tag by
		// equals.
		main.findViewById(R.id.table).findViewWithTag(position).performClick();
		return started(main, cls);
	}

	/** Opens the list of the tile (1 to-do, 2 handled, 3 completed) and waits for its sync. */
	public static TaskListActivity openList(MainActivity main, int tile) throws Exception {
		final TaskListActivity list = openTile(main, tile, TaskListActivity.class);
		// The loaded flag marks the end of the list's sync with the server. Rows read before it
		// would be stale or missing.
		await(list, () -> list.loaded);
		return list;
	}

	/** The texts of the list's row at position: level, title, creator, time. */
	static String row(TaskListActivity list, int position) {
		ListView view = (ListView) list.findViewById(R.id.taskList);
		// A null convertView makes the adapter build a new row each time, so its texts reflect the
		// current data.
		View v = view.getAdapter().getView(position, null, view);
		return text(v, R.id.level) + "|" + text(v, R.id.item_title) + "|" + text(v, R.id.owner) + "|" + text(v, R.id.time);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String title(Activity a) {
		// The title is looked up from the decor view, so it is found anywhere in the window.
		return text(a.getWindow().getDecorView(), R.id.title);
	}

	@Test
	public void eachListShowsTheRequestsOfTheUserAsTheServerHoldsThem() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");

		TaskListActivity todo = openList(main, 1);
		// The count in parentheses is the number of rows.
		assertEquals("待办事宜(1)", title(todo));
		assertEquals("!!|1. 李四的请假申请|李四|2026-12-01 09:05", row(todo, 0));
		View v = ((ListView) todo.findViewById(R.id.taskList)).getAdapter().getView(0, null, null);
		// A two-mark level is drawn in opaque red.
		assertEquals(0xffff0000, ((TextView) v.findViewById(R.id.level)).getCurrentTextColor());

		TaskListActivity taken = openList(main, 2);
		assertEquals("已办事宜(1)", title(taken));
		assertEquals("!|1. 张三的费用报销|张三|2026-12-02 15:00", row(taken, 0));

		TaskListActivity complete = openList(main, 3);
		assertEquals("办结事宜(1)", title(complete));
		assertEquals("|1. 王五的请假申请|王五|2026-11-21 09:00", row(complete, 0));
	}

	@Test
	public void newestRowsComeFirstAndASyncWithoutRowsShowsNoData() throws Exception {
		MainActivity main = LoginActivityTest.signIn("lisi", "654321", "lisi(李四)");
		final TaskListActivity todo = openList(main, 1);
		assertEquals("|1. 王五的工程联系单|王五|2026-12-04 14:10", row(todo, 0));
		// Newer rows come first and are numbered from 1.
		assertEquals("|2. 李四的费用报销|李四|2026-12-03 11:00", row(todo, 1));

		// With the server's requests cleared, a refresh from the menu must leave the list empty.
		OfficeServer.requests.clear();
		todo.findViewById(R.id.menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ly_log).performClick();
		// Waiting on both conditions keeps the check from passing on the emptiness before the sync
		// ends.
		await(todo, () -> todo.loaded && todo.taskList.isEmpty());
		assertEquals("待办事宜(0)", title(todo));
		// The placeholder row has an empty level, owner and time, and a title that starts with a
		// newline.
		assertEquals("|\n无相关数据||", row(todo, 0));
		// the placeholder the list shows, not only the one its adapter would make now
		assertEquals("\n无相关数据", text(((ListView) todo.findViewById(R.id.taskList)).getChildAt(0), R.id.item_title));
	}

	@Test
	public void searchShowsTheMatchesWithTheirConditionsAndNeedsOne() throws Exception {
		MainActivity main = LoginActivityTest.signIn("wangwu", "111111", "wangwu(王五)");
		final TaskListActivity complete = openList(main, 3);
		assertEquals("办结事宜(2)", title(complete));
		complete.findViewById(R.id.ibt_search).performClick();

		complete.findViewById(R.id.bt_search).performClick();
		// An empty search is refused at once with a toast, before any request is made.
		assertEquals("查询条件不能为空", ShadowToast.getTextOfLatestToast());

		type(complete, R.id.et_s_title, "施工");
		complete.findViewById(R.id.bt_search).performClick();
		// The condition bar appears only once the filtered result has arrived.
		await(complete, () -> complete.findViewById(R.id.ly_condition).getVisibility() == View.VISIBLE);
		assertEquals("流程标题: 施工", text(complete.getWindow().getDecorView(), R.id.tv_condition));
		assertEquals("办结事宜(1)", title(complete));
		assertEquals("!|1. 王五的施工联系单|王五|2026-11-26 16:00", row(complete, 0));

		complete.findViewById(R.id.bt_reset).performClick();
		// Reset drops the condition and restores the full count of 2.
		assertEquals("办结事宜(2)", title(complete));
		type(complete, R.id.et_s_user, "王五");
		((TextView) complete.findViewById(R.id.et_s_date1)).setText("2026-11-20");
		((TextView) complete.findViewById(R.id.et_s_date2)).setText("2026-11-26");
		complete.findViewById(R.id.bt_search).performClick();
		// A user and date range that both rows satisfy bring the count back to 2, so the wait is
		// on the title.
		await(complete, () -> "办结事宜(2)".equals(title(complete)));
		assertEquals("!|2. 王五的施工联系单|王五|2026-11-26 16:00", row(complete, 1));
	}

	@Test
	public void clearEmptiesTheLocalList() throws Exception {
		MainActivity main = LoginActivityTest.signIn("wangwu", "111111", "wangwu(王五)");
		final TaskListActivity todo = openList(main, 1);
		// Clearing asks for confirmation through the same dialog button as refresh.
		shadowOf(todo).clickMenuItem(R.id.clear_menu_item);
		ShadowDialog.getLatestDialog().findViewById(R.id.ly_log).performClick();
		await(todo, () -> todo.taskList.isEmpty());
		// Clearing empties the local table as well as the shown list.
		assertTrue(TaskDAO.queryTask("todoTask").isEmpty());
		assertEquals("待办事宜(0)", title(todo));
	}

	@Test
	public void aTappedRowOpensTheRequestAndDropsItsNotification() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		TaskListActivity todo = openList(main, 1);
		ListView view = (ListView) todo.findViewById(R.id.taskList);
		shadowOf(todo).clearStartedServices(); // each server answer starts the daemon too
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);

		Intent next = shadowOf(todo).getNextStartedActivity();
		assertEquals(TaskInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("requestid"));
		assertEquals("todoTask", next.getStringExtra("type"));
		// The tap also starts a service that removes the notification for the request's id.
		Intent service = shadowOf(todo).getNextStartedService();
		assertEquals("REMOVE_NOTIFICATION", service.getStringExtra("type"));
		assertEquals("1001", service.getStringExtra("id"));
	}
}
