/*
 * Tests of the actions on a request's form. Each test opens a form through the
 * TaskInfoActivityTest helpers and taps an action by its label. It then confirms the dialog,
 * unless the audit confirmation is off, and waits for the form to close. Results are checked on
 * the stub server's requests, sign logs and forwards, and in the local task lists.
 */
package com.obrevel.ces.app.view;

import android.app.Dialog;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.ces.app.entity.Task;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static com.obrevel.ces.app.view.TaskInfoActivityTest.button;
import static com.obrevel.ces.app.view.TaskInfoActivityTest.dialogTitle;
import static com.obrevel.ces.app.view.TaskInfoActivityTest.open;
import static com.obrevel.ces.app.view.TaskInfoActivityTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class TaskInfoActivityActionsTest extends JobTestCase {

	/** Taps the action, confirms the dialog with the title and waits for the form to close. */
	static void confirmed(final TaskInfoActivity form, String action, String title) throws Exception {
		// The action button is found by its label within the form's layout.
		button(form.mainlayout, action).performClick();
		assertEquals(title, dialogTitle());
		// Confirms the dialog through its submit view. The form closes once the action is done.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvSubmitWf).performClick();
		await(form, () -> form.isFinishing());
	}

	/** The request's last sign-log entry: node, user, action and opinion. */
	static String lastLog(String requestid) {
		// Later matches overwrite earlier ones, so the last entry wins. If no entry matches, log
		// stays null and the call throws NullPointerException.
		Map<String, String> log = null;
		for (Map<String, String> l : OfficeServer.logs)
			if (l.get("requestid").equals(requestid))
				log = l;
		return log.get("nodeid") + "|" + log.get("loginid") + "|" + log.get("action") + "|" + log.get("opinion");
	}

	static boolean inLocalList(String type, String requestid) {
		for (Object t : TaskDAO.queryTask(type))
			if (requestid.equals(((Task) t).getRequestid()))
				return true;
		return false;
	}

	@Test
	public void deleteAsksFirstAndTheRequestIsGone() throws Exception {
		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		confirmed(form, "删除", "是否删除该流程？");

		assertNull(OfficeServer.requests.get("1003"));
		assertFalse(inLocalList("todoTask", "1003"));
	}

	@Test
	public void aRemarkOnAForwardedRequestJoinsTheSignLogAndEndsTheForward() throws Exception {
		TaskInfoActivity form = open("wangwu", "111111", 1, 1);
		assertFalse(TaskInfoActivityTest.field(form.mainlayout, "911").isEnabled());
		// A remark sent without an opinion is refused with that message, and the form stays open.
		assertEquals("签字意见必须填写！", refused(form, "批注"));

		type(form, R.id.et_remark, "已阅，按期检查");
		confirmed(form, "批注", "是否提交该流程？");

		assertEquals("92|wangwu|remark|已阅，按期检查", lastLog("901"));
		// The remark also ends the forward of this request to the signed-in user.
		assertFalse(OfficeServer.forwards.contains("901|wangwu"));
		assertEquals("92", OfficeServer.requests.get("901").get("node"));
	}

	@Test
	public void aRejectedRequestGoesBackToThePreviousNode() throws Exception {
		TaskInfoActivity form = open("zhangsan", "123456", 1, 0);
		type(form, R.id.et_remark, "请补充证明");
		confirmed(form, "退回", "是否退回该流程？");

		assertEquals("51", OfficeServer.requests.get("1001").get("node"));
		assertEquals("52|zhangsan|reject|请补充证明", lastLog("1001"));
		assertFalse(inLocalList("todoTask", "1001"));
	}

	@Test
	public void aRetractTakesTheRequestBackIntoTheUsersToDo() throws Exception {
		MainActivity main = LoginActivityTest.signIn("wangwu", "111111", "wangwu(王五)");
		TaskInfoActivity form = TaskInfoActivityTest.tap(TaskListActivityTest.openList(main, 2), 0);
		confirmed(form, "收回", "是否收回该流程？");

		assertEquals("71", OfficeServer.requests.get("1004").get("node"));
		assertFalse(inLocalList("takenTask", "1004"));
		// Removing everything from the first date onward leaves only the row's fields joined by
		// "|".
		assertEquals("|1. 王五的工程联系单|王五|", TaskListActivityTest.row(TaskListActivityTest.openList(main, 1), 0)
				.replaceAll("\\d{4}-.*", ""));
	}

	@Test
	public void withTheAuditConfirmationOffADrawBackFinishesTheRequestAtOnce() throws Exception {
		final TaskInfoActivity form = open("wangwu", "111111", 2, 0);
		// With checkAudit off, the action runs without a confirmation dialog.
		form.settings.edit().putBoolean("checkAudit", false).commit();
		Dialog before = ShadowDialog.getLatestDialog();
		button(form.mainlayout, "强制归档").performClick();
		await(form, () -> form.isFinishing());

		// The latest dialog is unchanged, which proves that no confirmation appeared.
		assertEquals(before, ShadowDialog.getLatestDialog());
		// An empty node means the request was finished.
		assertEquals("", OfficeServer.requests.get("1004").get("node"));
		assertEquals("72|wangwu|drawback|", lastLog("1004"));
	}

	@Test
	public void anActionTheAppLacksIsLeftToThePc() throws Exception {
		TaskInfoActivity form = open("lisi", "654321", 1, 2);
		assertEquals("该操作尚未实现,请在pc端进行", refused(form, "打印"));
		// The unimplemented action only shows a toast, and the form stays open.
		assertFalse(form.isFinishing());
	}
}
