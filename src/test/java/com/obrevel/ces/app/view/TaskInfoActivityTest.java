/*
 * Covers the request form end to end: opening rows from the to-do, handled and completed lists,
 * editing with formula totals and detail rows, saving, submitting and refusals. Tests reach the
 * form by signing in, opening a list and waiting until the form's parser is set. View-walking
 * helpers then pull texts, inputs and buttons out of its main layout. Outcomes are checked against
 * the stub OfficeServer's static maps of requests, values and logs, and against TaskDAO's local
 * task table.
 */
package com.obrevel.ces.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.ces.app.entity.Task;
import com.obrevel.ces.app.model.FieldInfo;

import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskInfoActivityTest extends JobTestCase {

	/** Signs in, opens the list of the tile (1 to-do, 2 handled, 3 completed) and taps its row. */
	public static TaskInfoActivity open(String loginid, String password, int tile, int row) throws Exception {
		// The expected greeting is the login id followed by the display name in parentheses.
		MainActivity main = LoginActivityTest.signIn(loginid, password, loginid + "(" + name(loginid) + ")");
		return tap(TaskListActivityTest.openList(main, tile), row);
	}

	/** Taps the list's row and waits for the form it opens. */
	public static TaskInfoActivity tap(TaskListActivity list, int row) throws Exception {
		ListView view = (ListView) list.findViewById(R.id.taskList);
		// getView builds a fresh row view for the click, and that row's position also serves as
		// its id.
		view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
		return loaded(started(list, TaskInfoActivity.class));
	}

	public static String name(String loginid) {
		// Only two login ids are matched. Any other id gets the third name, so a new test user
		// needs its own branch here.
		return loginid.equals("zhangsan") ? "张三" : loginid.equals("lisi") ? "李四" : "王五";
	}

	public static TaskInfoActivity loaded(final TaskInfoActivity form) throws Exception {
		// The parser is set only once the form has loaded. Reading the layout before then would
		// find it empty.
		await(form, () -> form.parser != null);
		return form;
	}

	/** The texts the form shows, in order; a spinner shows its chosen entry. */
	public static List<String> texts(View v, List<String> out) {
		// Empty texts are skipped so that blank labels do not pad the list.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		// Spinner is a ViewGroup and not a TextView. This branch records its selected item and
		// does not descend, so the selected row's view is not counted a second time.
		if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null)
			out.add(((Spinner) v).getSelectedItem().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static List<String> texts(Activity a) {
		// The walk starts from the layout that holds the form's fields, not from the whole window.
		return texts(a.findViewById(R.id.mainlayout), new ArrayList<String>());
	}

	/** The input view of field id (a detail cell is "<id>_<row>"). */
	public static View field(View v, String id) {
		// Only a leaf view with a matching FieldInfo counts, or a Spinner. A container row
		// carrying the same tag is skipped, and the search goes on into its children to find the
		// real input.
		if (v.getTag() instanceof FieldInfo && id.equals(((FieldInfo) v.getTag()).id) && !(v instanceof ViewGroup && !(v instanceof Spinner)))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = field(((ViewGroup) v).getChildAt(i), id);
			if (f != null)
				return f;
		}
		return null;
	}

	/** The form's button with the text. */
	public static Button button(View v, String text) {
		// The text must match exactly, and the first match in depth-first order is returned, or
		// null if there is none.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void aToDoRowOpensItsFormWithValuesLogAndActionsAndIsSeen() throws Exception {
		TaskInfoActivity form = open("zhangsan", "123456", 1, 0);

		List<String> shown = texts(form);
		assertEquals("待办事宜详情", ((TextView) form.findViewById(R.id.title)).getText().toString());
		for (String s : new String[] {"李四的请假申请", "请假事由", "家中有事", "事假", "2026-12-08", "王五", "工程部",
				"申请", "李四: 请批准 (2026-12-01 09:05)", "签字意见", "批准", "退回", "流程图", "流程状态"})
			assertTrue(s + " in " + shown, shown.contains(s));
		// A to-do form is editable.
		assertTrue(field(form.mainlayout, "501").isEnabled());
		// Opening the form marks the local task as seen.
		assertEquals(1, ((Task) TaskDAO.queryTask("todoTask").get(0)).getSeen());
	}

	@Test
	public void aHandledRequestOpensReadOnlyWithItsDetailRows() throws Exception {
		TaskInfoActivity form = open("zhangsan", "123456", 2, 0);

		List<String> shown = texts(form);
		for (String s : new String[] {"出差北京", "转账", "差旅费", "火车票", "住宿", "500.00", "1000", "1500", "主任审批"})
			assertTrue(s + " in " + shown, shown.contains(s));
		assertFalse(field(form.mainlayout, "601").isEnabled());
		// A handled request offers no action buttons, but the flow chart button stays.
		assertEquals(null, button(form.mainlayout, "审核"));
		assertTrue(button(form.mainlayout, "流程图") != null);
	}

	@Test
	public void aFinishedRequestOpensReadOnlyWithItsStatusTables() throws Exception {
		TaskInfoActivity form = open("zhangsan", "123456", 3, 0);

		assertEquals("办结事宜详情", ((TextView) form.findViewById(R.id.title)).getText().toString());
		List<String> shown = texts(form);
		for (String s : new String[] {"王五的请假申请", "年休", "年假", "财务备案", "王五: 已备案 (2026-11-21 09:00)", "流程图"})
			assertTrue(s + " in " + shown, shown.contains(s));
		assertFalse(field(form.mainlayout, "501").isEnabled());
		assertEquals(null, button(form.mainlayout, "备案"));
		button(form.mainlayout, "流程状态").performClick();
		final WorkflowStatusActivity status = started(form, WorkflowStatusActivity.class);
		await(status, () -> status.findViewById(R.id.root).getVisibility() == View.VISIBLE);
		// The last column of the final row is the time between its two timestamps, here 23 hours.
		assertTrue(WorkflowStatusActivityTest.rows(status.findViewById(R.id.layout1)).endsWith("\n财务备案|王五|已备案|2026-11-20 10:00|2026-11-21 09:00|23小时0分钟\n"));
	}

	static String text(TaskInfoActivity form, String id) {
		return ((TextView) field(form.mainlayout, id)).getText().toString();
	}

	static void set(TaskInfoActivity form, String id, String text) {
		((TextView) field(form.mainlayout, id)).setText(text);
	}

	static String dialogTitle() {
		// String.valueOf turns a missing title into "null" instead of failing.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	/** Taps the form's action button and waits for the toast it gives. */
	static String refused(TaskInfoActivity form, String action) throws Exception {
		// The earlier toast is remembered so that the wait ends only when this action shows a new
		// one.
		final Toast before = ShadowToast.getLatestToast();
		button(form.mainlayout, action).performClick();
		await(form, () -> ShadowToast.getLatestToast() != before);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void typedValuesRecomputeTheFormulasAndRowsCanBeAddedAndDeleted() throws Exception {
		TaskInfoActivity form = open("wangwu", "111111", 1, 0);
		set(form, "612_0", "600");
		// Typing 600 makes row 0's amount 1200 and the total 1700, so the other row contributes
		// 500.
		assertEquals("1200", text(form, "614_0"));
		assertEquals("1700", text(form, "602"));

		// addRow_0 adds a row to the first detail table, making it row 2.
		form.mainlayout.findViewWithTag("addRow_0").performClick();
		set(form, "611_2", "餐费");
		((View) form.mainlayout.findViewWithTag("^0_0").getParent()).performClick();
		assertEquals("确定要删除吗?", dialogTitle());
		// Confirming deletes row 0. The rows are renumbered, so the old row 1 becomes row 0 and
		// the added row becomes row 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertEquals("住宿", text(form, "611_0"));
		assertEquals("餐费", text(form, "611_1"));
		// With 1200 gone, the total is the remaining 500.
		assertEquals("500", text(form, "602"));

		form.onBackPressed();
		assertEquals("确定要退出当前界面吗?", dialogTitle());
		// Back asks for confirmation and does not finish the form on its own.
		assertFalse(form.isFinishing());
	}

	@Test
	public void aNewRequestIsSavedAndStandsInTheCreatorsToDo() throws Exception {
		MainActivity main = LoginActivityTest.signIn("lisi", "654321", "lisi(李四)");
		// Tile 0 opens the list of types the user may create.
		TaskNewTypeActivity types = TaskListActivityTest.openTile(main, 0, TaskNewTypeActivity.class);
		await(types, () -> !TaskNewTypeActivityTest.shown(types).isEmpty());
		ExpandableListView view = (ExpandableListView) types.findViewById(R.id.new_request_types);
		view.expandGroup(2);
		// With only group 2 expanded, flat positions 0 to 2 are the three groups and position 3 is
		// group 2's first child.
		view.performItemClick(null, 3, 0);
		final TaskInfoActivity form = loaded(started(types, TaskInfoActivity.class));
		assertEquals("新建流程", ((TextView) form.findViewById(R.id.title)).getText().toString());
		// The title is mandatory, so the empty form is refused.
		assertEquals("\"标题\"必须填写！", refused(form, "保存"));

		type(form, R.id.fi_value, "二号楼变更联系");
		set(form, "701", "二号楼设计变更");
		button(form.mainlayout, "保存").performClick();
		await(form, () -> form.isFinishing());

		Map<String, String> req = OfficeServer.requests.get("1007");
		// The stub gives the new request the next id, 1007, and records its creator and starting
		// node.
		assertEquals("二号楼变更联系|lisi|71", req.get("title") + "|" + req.get("creator") + "|" + req.get("node"));
		assertEquals("二号楼设计变更", OfficeServer.values.get("1007").get("701"));
		TaskListActivity todo = TaskListActivityTest.openList(main, 1);
		// A new request has no level mark, and the row shows its created time.
		assertEquals("|1. 二号楼变更联系|李四|" + req.get("created"), TaskListActivityTest.row(todo, 0));
	}

	@Test
	public void savedValuesAreKeptAndShownOnReopening() throws Exception {
		MainActivity main = LoginActivityTest.signIn("lisi", "654321", "lisi(李四)");
		TaskListActivity todo = TaskListActivityTest.openList(main, 1);
		// Row 1 of this user's to-do list is the expense request, numbered 1003 on the server.
		final TaskInfoActivity form = tap(todo, 1);
		set(form, "601", "购买打印纸和墨盒");
		set(form, "613_0", "5");
		button(form.mainlayout, "保存").performClick();
		await(form, () -> form.isFinishing());

		assertEquals("购买打印纸和墨盒", OfficeServer.values.get("1003").get("601"));
		// The total saved is the one the form recomputed, not one that was typed in.
		assertEquals("125", OfficeServer.values.get("1003").get("602"));
		TaskInfoActivity again = tap(todo, 1);
		assertEquals("购买打印纸和墨盒", text(again, "601"));
		// Reopening shows the saved value and the same recomputed row amount.
		assertEquals("125", text(again, "614_0"));
	}

	@Test
	public void aSubmittedRequestMovesToTheNextHandlerWithTheOpinionInItsLog() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		final TaskInfoActivity form = tap(TaskListActivityTest.openList(main, 1), 0);
		// Submitting without an opinion is refused, and the request stays at node 52.
		assertEquals("签字意见必须填写！", refused(form, "批准"));
		assertEquals("52", OfficeServer.requests.get("1001").get("node"));

		type(form, R.id.et_remark, "同意请假");
		button(form.mainlayout, "批准").performClick();
		assertEquals("是否提交该流程？", dialogTitle());
		// Submitting needs a second confirmation from the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvSubmitWf).performClick();
		await(form, () -> form.isFinishing());

		// The request moves on to node 53, and the last log entry records the old node, the action
		// and the opinion.
		assertEquals("53", OfficeServer.requests.get("1001").get("node"));
		Map<String, String> log = OfficeServer.logs.get(OfficeServer.logs.size() - 1);
		assertEquals("1001|52|zhangsan|submit|同意请假", log.get("requestid") + "|" + log.get("nodeid") + "|"
				+ log.get("loginid") + "|" + log.get("action") + "|" + log.get("opinion"));
		// The submitted request leaves the local to-do table, and the handled list gains it,
		// making two.
		assertTrue(TaskDAO.queryTask("todoTask").isEmpty());
		TaskListActivity taken = TaskListActivityTest.openList(main, 2);
		assertEquals("已办事宜(2)", TaskListActivityTest.title(taken));
	}

	@Test
	public void emptyMandatoryFieldsAndMissingDetailRowsAreRefused() throws Exception {
		// Row 1 of this user's to-do list is the expense request with one detail row.
		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		set(form, "601", "");
		assertEquals("\"报销事由\"必须填写！", refused(form, "保存"));

		set(form, "601", "购买文具");
		((View) form.mainlayout.findViewWithTag("^0_0").getParent()).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		// Deleting the only detail row makes saving fail, because at least one row is required.
		assertEquals("必需填写明细表数据！", refused(form, "保存"));
		// Neither refusal saved anything, so the server keeps the earlier value.
		assertEquals("购买办公用品", OfficeServer.values.get("1003").get("601"));
	}

	@Test
	public void aResultArrivingBeforeTheFormHasLoadedIsPassedOn() throws Exception {
		LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		Intent it = new Intent().putExtra("requestid", "1001").putExtra("type", "todoTask");
		ActivityController<TaskInfoActivity> screen = Robolectric.buildActivity(TaskInfoActivity.class, it).create();
		// The result reaches the activity after create but before start, while the form is still
		// unloaded.
		screen.get().onActivityResult(1, Activity.RESULT_OK, new Intent());
		// The form still loads normally once the lifecycle goes on.
		assertTrue(texts(loaded(screen.start().resume().visible().get())).contains("李四的请假申请"));
	}

	@Test
	public void aSecondDetailTableKeepsTheFirstOnesAmountsAndTotalAndGivesItsNewRowsTheirOptions() throws Exception {
		// The expense form gets a second detail table with a choice; its amounts take three decimals.
		String[] keys = {"workflowid", "id", "name", "label", "htmltype", "type", "mandatory", "table", "options", "dbtype"};
		// The options are key:label pairs, and field 621 belongs to detail table 2.
		String[] values = {"6", "621", "kind", "类别", "5", "1", "0", "2", "0:公务,1:个人", ""};
		Map<String, String> kind = new HashMap<String, String>();
		for (int i = 0; i < keys.length; i++)
			kind.put(keys[i], values[i]);
		for (Map<String, String> f : OfficeServer.fields)
			if (f.get("id").equals("614"))
				f.put("dbtype", "decimal(15,3)");
		OfficeServer.fields.add(kind);

		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		// addRow_1 adds a row to the second detail table, which holds the new choice field.
		form.mainlayout.findViewWithTag("addRow_1").performClick();
		// The count of 3 for two listed options means the spinner offers one more entry besides
		// them.
		assertEquals(3, ((Spinner) field(form.mainlayout, "621_0")).getCount());
		set(form, "612_0", "2.55");
		assertEquals("10.200|10.200", text(form, "614_0") + "|" + text(form, "602"));
	}

	@Test
	public void aNineDigitAmountIsTotalledAsAWholeNumber() throws Exception {
		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		set(form, "612_0", "25000000");
		// A nine-digit result is shown in full, with no decimals and no exponent.
		assertEquals("100000000|100000000", text(form, "614_0") + "|" + text(form, "602"));
	}
}
