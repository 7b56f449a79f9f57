/*
 * Runs the screens' server calls off the UI thread and hands each result back to the activity that
 * asked. Every public method wraps one ApiClient or ChooseApiClient call in a Job; thread() turns
 * it into a LoadingThread and post() delivers the result to advance with a code naming the call. A
 * thrown error is printed and shown as a toast built from its message, and nothing is advanced for
 * it. Saving and submitting a form first upload its pending files on one thread, then start the
 * main call from the UI thread after those uploads are posted. getMultiUsers and getSingleUsers
 * return their thread unstarted, leaving the start to the caller.
 */
package com.obrevel.ces.app.common;

import android.app.AlertDialog;
import android.net.Uri;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.api.ApiClient;
import com.obrevel.ces.app.api.ApiException;
import com.obrevel.ces.app.api.ChooseApiClient;
import com.obrevel.ces.app.db.NoticeDAO;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.ces.app.entity.TreeNode;
import com.obrevel.ces.app.model.Attachment;
import com.obrevel.ces.app.model.UnuploadAttachments;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.ces.app.view.MainActivity;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Toasts;
import com.obrevel.conn.LoadingThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs every server call of the screens on its own LoadingThread (the Connectionable handed to the
 * API layer) and gives the result back on the UI thread as activity.advance(result, code). A
 * failure reaches the user as a toast of its message.
 */
public class ClientController {

	/**
	 * Created eagerly; its only fields are the two final API clients, so calls from different
	 * screens share nothing else here.
	 */
	private static final ClientController instance = new ClientController();

	/**
	 * Both clients are looked up once, when the instance is built.
	 */
	private final ApiClient api = ApiClient.getApiClient();
	private final ChooseApiClient choose = ChooseApiClient.getChooseApiClient();

	/**
	 * One unit of background work; it gets the running LoadingThread so the API call can be handed
	 * that thread.
	 */
	private interface Job {
		Object call(LoadingThread t) throws Exception;
	}

	/**
	 * Private, so getInstance is the only way to reach the controller.
	 */
	private ClientController() {
	}

	public static ClientController getInstance() {
		return instance;
	}

	/** An unstarted thread that runs job and advances its result with code (none when code is null). */
	private LoadingThread thread(final BaseActivity a, final String code, final Job job) {
		return new LoadingThread() {
			@Override
			protected void load() {
				// Throwable, not just Exception, is caught, so even an Error ends the thread with
				// a toast instead of an uncaught crash.
				try {
					Object result = job.call(this);
					// A null code means the job posts its own results or has none to give, as in
					// afterUploads and getUsername.
					if (code != null) {
						post(a, result, code);
					}
				} catch (Throwable e) {
					// The stack trace is printed as well as toasted, so the cause is kept beyond
					// the short message.
					e.printStackTrace();
					toast(a, StringUtils.pickNotEmpty(e.getMessage(), "请求失败"));
				}
			}
		};
	}

	/**
	 * Starts the thread at once; callers of run never get the thread object.
	 */
	private void run(BaseActivity a, String code, Job job) {
		thread(a, code, job).start();
	}

	private void post(final BaseActivity a, final Object result, final String code) {
		// advance always runs on the UI thread, so screens may touch their views in it; posts from
		// one thread arrive in the order they were made.
		a.runOnUiThread(() -> a.advance(result, code));
	}

	private void toast(final BaseActivity a, final String msg) {
		// The toast is built with the application context, not with the activity itself.
		a.runOnUiThread(() -> Toasts.show(a.getApplicationContext(), msg));
	}

	/** Sub-tree results go to the trees as "nodeId@json". */
	private static String subTree(String nodeId, JSONObject json) {
		// For example, nodeId "dept_7_12" and the object {"d":[]} give the text
		// dept_7_12@{"d":[]}.
		return nodeId + "@" + json;
	}

	/** The user rows of a person picker: the arrays under "d". */
	private static List rows(JSONObject json) throws JSONException {
		// The list is raw; it stays empty when "d" is missing or not an array, because
		// optJSONArray then returns null.
		List list = new ArrayList();
		JSONArray d = json.optJSONArray("d");
		for (int i = 0; d != null && i < d.length(); i++) {
			// Each element under "d" must itself be an array; otherwise getJSONArray throws
			// JSONException and the whole job ends in a toast.
			list.add(d.getJSONArray(i));
		}
		return list;
	}

	/**
	 * Uploads the form's new files (each one advanced as "uploadAttachment" with the id the server
	 * returns), then runs next on the UI thread, after those advances.
	 */
	private void afterUploads(final BaseActivity a, TaskDetailParser parser, final Runnable next) {
		// The pending files are read on the calling thread, before the upload thread starts.
		final UnuploadAttachments u = parser.getUnuploadFiles();
		// The code is null because this job advances each attachment itself and returns nothing.
		run(a, null, t -> {
			for (Object o : u.attachments) {
				Attachment att = (Attachment) o;
				// The server id is written to both id and fid of the same Attachment that is then
				// posted. Files go one after another; if one upload throws, the remaining files
				// and next are skipped and only the toast appears.
				att.fid = att.id = api.uploadFile(a.getContext(), new File(att.localPath),
						u.workflowid, u.mainId, u.subId, u.secId, t);
				post(a, att, "uploadAttachment");
			}
			// Queued after the per-file posts, so the screen has every new id before next runs;
			// with no files, next is queued straight away.
			a.runOnUiThread(next);
			return null;
		});
	}

	// ---- login, user ----

	public void checkVersion(final BaseActivity a) {
		// Nothing is advanced; only a failure becomes visible, as a toast.
		run(a, null, t -> {
			api.checkVersion(a.getContext(), t);
			return null;
		});
	}

	/**
	 * An error that the server sends with a category ("N@text") means the device is not registered:
	 * it is shown and advanced as "userVerification", which opens the registration screen. An
	 * automatic fetch (auto) and one the user asked for are handled alike.
	 */
	public void getUsername(boolean auto, final BaseActivity a) {
		run(a, null, t -> {
			String username;
			try {
				username = api.retrieveUserName(a.getContext(), t);
			} catch (Exception e) {
				// Any other exception, and an ApiException without a category, is rethrown to the
				// generic toast with no advance.
				if (!(e instanceof ApiException) || ((ApiException) e).isUncategorized()) {
					throw e;
				}
				toast(a, e.getMessage());
				// The screen receives the error text itself as the result of "userVerification".
				post(a, e.getMessage(), "userVerification");
				return null;
			}
			// Success is advanced by hand, since the job returns null to a run started with a null
			// code.
			post(a, username, "getUsername");
			return null;
		});
	}

	public void doLogin(final BaseActivity a, final String username, final String password) {
		// The user info is stored on the background thread before the advance, so the screen finds
		// it already set when "doLogin" arrives.
		run(a, "doLogin", t -> {
			Map user = api.login(a.getContext(), username, password, t, "0");
			a.getContext().setUserInfo(user);
			return user;
		});
	}

	public void userChange(final MainActivity a, final String loginId) {
		// The password is read on the calling thread from the current user's info, so the switch
		// logs in as loginId with that stored password; it is null if none is stored.
		final String password = (String) a.getContext().getUserInfo().get("password");
		run(a, null, t -> {
			final Map user = api.login(a.getContext(), loginId, password, t, "1");
			a.getContext().setUserInfo(user);
			// The result goes to MainActivity.doLogin rather than through advance.
			a.runOnUiThread(() -> a.doLogin(user));
			return null;
		});
	}

	public void userVerification(final BaseActivity a, final String loginid, final String password, final String mobile) {
		run(a, "userVerification", t -> api.mobileUserVerification(a.getContext(), loginid, password, mobile, t));
	}

	public void modifyPasswd(final BaseActivity a, final String userid, final String password) {
		run(a, null, t -> {
			// The server's reply text is shown as a toast.
			toast(a, api.userModifyPasswd(a.getContext(), userid, password, t));
			// The stored password changes only when the call returned without throwing; a failed
			// change leaves the old one.
			a.getContext().getUserInfo().put("password", password);
			return null;
		});
	}

	public void downloadApkIf(final BaseActivity a, final String apkPath, String prompt) {
		// The download starts only on confirm; apkPath is appended to AcegConfig.baseUrl with no
		// separator added.
		new AlertDialog.Builder(a).setTitle("提示").setMessage(prompt)
				.setPositiveButton("确定", (dialog, which) -> new FileDownloader(a, AcegConfig.baseUrl + apkPath).startDownloadIf())
				.setNegativeButton("取消", null).show();
	}

	/**
	 * Unlike the other calls, this one runs on the caller's thread, and an ApiException reaches
	 * the caller.
	 */
	public String getFullUrl(BaseActivity a, String query) throws ApiException {
		return api.getFullAttachmentUrl(a.getContext(), query);
	}

	// ---- notices, tasks ----

	public void getNotice(final BaseActivity a, final int type) {
		run(a, "getNotice", t -> {
			List list = api.getNotices(a.getContext(), type, null, t);
			// The fetched list is saved locally before it is advanced, so searchNotice, which only
			// queries that local store, sees it.
			NoticeDAO.saveNotice(a, a.getContentResolver(), type, list);
			return list;
		});
	}

	public void searchNotice(BaseActivity a, final int type, final String title, final String user, final String date1, final String date2) {
		// The search touches only the local store and never the server.
		run(a, "searchNotice", t -> NoticeDAO.queryNotice(type, title, user, date1, date2));
	}

	public void getTasks(final BaseActivity a, final String type) {
		run(a, "getTasks", t -> {
			List list = api.getTasks(a.getContext(), type, null, t);
			// The same save-then-advance order as for notices, feeding searchTasks' local query.
			TaskDAO.saveTask(a, a.getContentResolver(), list, type);
			return list;
		});
	}

	public void searchTasks(BaseActivity a, final String type, final String title, final String user, final String date1, final String date2) {
		run(a, "searchTasks", t -> TaskDAO.queryTask(type, title, user, date1, date2));
	}

	public void getNewRequestTypes(final BaseActivity a) {
		run(a, "getNewRequestTypes", t -> api.getNewRequestTypes(a.getContext(), t));
	}

	public void getNewReportTypes(final BaseActivity a) {
		// The result code is "getReportTypes", not the method's name.
		run(a, "getReportTypes", t -> api.getNewReportTypes(a.getContext(), t));
	}

	public void getTaskDetail(final BaseActivity a, final String requestid, final String queryString) {
		run(a, "getTaskDetail", t -> api.getTaskDetail(a.getContext(), requestid, queryString, t));
	}

	public void getNewTaskDetail(final BaseActivity a, final String workflowId, final boolean isAgent) {
		// The code is shared with getTaskDetail, so one screen handles both new and existing
		// forms.
		run(a, "getTaskDetail", t -> api.getNewTaskDetail(a.getContext(), workflowId, isAgent, t));
	}

	public void saveTask(final BaseActivity a, final String requestid, final TaskDetailParser parser) {
		afterUploads(a, parser, () -> {
			// Runs on the UI thread after the uploads were posted, so the params are built from
			// attachments that already carry server ids.
			final List params = parser.getPostParams();
			run(a, "saveTask", t -> api.doSave_n(a.getContext(), requestid, params, t));
		});
	}

	public void submitTask(final BaseActivity a, final String requestid, final TaskDetailParser parser) {
		afterUploads(a, parser, () -> {
			// The log and post params are both gathered on the UI thread, after the uploads.
			final List log = parser.getLogParams(), params = parser.getPostParams();
			finish(a, requestid, t -> api.doSubmit(a.getContext(), requestid, log, params, t));
		});
	}

	public void deleteTask(final BaseActivity a, final String requestid, final List params) {
		finish(a, requestid, t -> api.doDelete(a.getContext(), requestid, params, t));
	}

	public void remarkTask(final BaseActivity a, final String requestid, final List params) {
		finish(a, requestid, t -> api.doRemark_n(a.getContext(), requestid, params, t));
	}

	public void drawBackTask(final BaseActivity a, final String requestid) {
		finish(a, requestid, t -> api.doDrawBack(a.getContext(), requestid, t));
	}

	public void retractTask(final BaseActivity a, final String requestid) {
		finish(a, requestid, t -> api.doRetract(a.getContext(), requestid, t));
	}

	public void rejectTask(final BaseActivity a, final String requestid, final List log, final List params) {
		finish(a, requestid, t -> api.doReject(a.getContext(), requestid, log, params, t));
	}

	/** Runs a job that ends the request's part here; the screen gets the requestid as "taskFinish". */
	private void finish(BaseActivity a, final String requestid, final Job job) {
		// The job's own result is dropped; the screen receives the requestid instead.
		run(a, "taskFinish", t -> {
			job.call(t);
			return requestid;
		});
	}

	/** Circulates the request: the picked user ids go as the remark type (field5). */
	public void reviewTask(final BaseActivity a, final String requestid, final String workflowid, final String userids, final String remark) {
		run(a, "reviewTask", t -> api.doReview(a.getContext(), requestid, workflowid, userids, remark, t));
	}

	public void getWorkflowStatus(final BaseActivity a, final String requestid, final String desrequestid, final String workflowid, final String formid) {
		run(a, "getWorkflowStatus", t -> api.workflowStatus(a.getContext(), requestid, desrequestid, workflowid, formid, t));
	}

	public void getFieldRelationRule(final BaseActivity a, final String relation, final String value) {
		run(a, "getFieldRelationRule", t -> api.fieldRelationRule(a.getContext(), relation, value, t));
	}

	public void getMarkCode(final BaseActivity a, final String workflowId, final String isBill, final String fieldKey, final String value, final String showValue) {
		run(a, "getMarkCode", t -> api.getMarkCode(a.getContext(), workflowId, isBill, fieldKey, value, showValue, t));
	}

	public void getFnaLedger(final BaseActivity a) {
		// The ledger and secret-level lists both arrive as "showOptions", so the result code alone
		// does not tell them apart.
		run(a, "showOptions", t -> choose.fnaLedger(a.getContext(), t));
	}

	public void getSecretLevel(final BaseActivity a) {
		run(a, "showOptions", t -> choose.docSecretLevelBrowser(a.getContext(), t));
	}

	// ---- documents ----

	public void getNoticeDetail(final BaseActivity a, final String docid) {
		run(a, "getNoticeDetail", t -> api.getNoticeDetail(a.getContext(), docid, t));
	}

	public void getDocumentDetail(final BaseActivity a, final String docid, final String requestid) {
		// Documents arrive under the same code as notices.
		run(a, "getNoticeDetail", t -> api.getDocumentDetail(a.getContext(), docid, requestid, t));
	}

	public void docMark(final BaseActivity a, final String userid, final String docid, final String grade, final String reason) {
		run(a, null, t -> {
			// Only the reply text is shown, as a toast; nothing is advanced.
			toast(a, api.userDocMark(a.getContext(), userid, docid, grade, reason, t));
			return null;
		});
	}

	public void docReply(final BaseActivity a, final String userid, final String docid, final String title, final String reply) {
		run(a, null, t -> {
			toast(a, api.userDoReply(a.getContext(), userid, docid, title, reply, t));
			return null;
		});
	}

	public void getMarkLog(final BaseActivity a, final String docid, final String order, final boolean asc, final int limit, final int start) {
		// The API method takes asc before order, the reverse of this method's parameter order.
		run(a, "getMarkLog", t -> api.markLogList(a.getContext(), docid, asc, order, limit, start, t));
	}

	public void getNoticeLog(final BaseActivity a, final String docid, final String order, final boolean asc, final int limit, final int start) {
		run(a, "getNoticeLog", t -> api.noticeLogList(a.getContext(), docid, asc, order, limit, start, t));
	}

	public void getReplyLog(final BaseActivity a, final String docid, final String order, final boolean asc, final int limit, final int start) {
		run(a, "getReplyLog", t -> api.replyLogList(a.getContext(), docid, asc, order, limit, start, t));
	}

	public void deleteReply(final BaseActivity a, final String replyId) {
		run(a, "deleteReply", t -> api.deleteReply(a.getContext(), replyId, t));
	}

	// ---- pickers ----

	public void getBranchTree(final BaseActivity a, final String type, final String value) {
		run(a, "getBranchTree", t -> choose.branchTree(a.getContext(), type, value, t));
	}

	public void getBranchSubTree(final BaseActivity a, final String type, final String nodeId) {
		// The result is tagged with nodeId by subTree, so the tree can tell which node the
		// children belong to.
		run(a, "getBranchSubTree", t -> subTree(nodeId, choose.branchSubTree(a.getContext(), type, nodeId, t)));
	}

	public void getBudgetTree(final BaseActivity a) {
		run(a, "getBudgetTree", t -> choose.budgetfeeTypeTree(a.getContext(), t));
	}

	/** The children of node: the next level (as the root query asks level 0) under the node's id. */
	public void getBudgetSubTree(final BaseActivity a, final TreeNode node) {
		// For example, a root node (level 0) with id "com_7" gives level 1 and the params
		// "type=L1&level=1&feetype=0&id=com_7"; Uri.encode escapes characters such as '&' in the
		// id.
		final int level = node.getLevel() + 1;
		final String params = "type=L" + level + "&level=" + level + "&feetype=0&id=" + Uri.encode(node.getId());
		run(a, "getBudgetSubTree", t -> subTree(node.getId(), choose.budgetfeeTypeSubTree(a.getContext(), params, t)));
	}

	public void getDepartmentTree(final BaseActivity a, final String type, final String value) {
		run(a, "getDepartmentTree", t -> choose.departmentTree(a.getContext(), type, value, t));
	}

	public void getDepartmentSubTree(final BaseActivity a, final String type, final String nodeId) {
		run(a, "getDepartmentSubTree", t -> subTree(nodeId, choose.departmentSubTree(a.getContext(), type, nodeId, t)));
	}

	public void getMultiTree(final BaseActivity a, final String type, final String selectedIds) {
		// The multi and single trees reuse the department codes, so one tree screen handles all
		// three.
		run(a, "getDepartmentTree", t -> choose.multiResourceTree(a.getContext(), type, selectedIds, t));
	}

	public void getMultiSubTree(final BaseActivity a, final String type, final String nodeId) {
		run(a, "getDepartmentSubTree", t -> subTree(nodeId, choose.multiResourceSubTree(a.getContext(), type, nodeId, t)));
	}

	public LoadingThread getMultiUsers(final BaseActivity a, final String nodeId, final boolean all) {
		// Returned unstarted, so the caller must call start(); both user lists arrive as
		// "getSingleUsers".
		return thread(a, "getSingleUsers", t -> rows(choose.multiResourceUsers(a.getContext(), nodeId, all, t)));
	}

	public void getSingleTree(final BaseActivity a, final String type, final String key) {
		run(a, "getDepartmentTree", t -> choose.singleResourceTree(a.getContext(), type, key, t));
	}

	public void getSingleSubTree(final BaseActivity a, final String type, final String nodeId) {
		run(a, "getDepartmentSubTree", t -> subTree(nodeId, choose.singleResourceSubTree(a.getContext(), type, nodeId, t)));
	}

	public LoadingThread getSingleUsers(final BaseActivity a, final String type, final String nodeId, final String where, final boolean locate) {
		// Also unstarted; the rows come from the "d" arrays, the same as for the multi picker.
		return thread(a, "getSingleUsers", t -> rows(choose.singleResourceUsers(a.getContext(), type, nodeId, where, locate, t)));
	}

	public void getRequestList(final BaseActivity a, final String name, final String creatorId, final String createDate, final String ftype, final int page) {
		run(a, "getRequestList", t -> choose.requestList(a.getContext(), name, creatorId, createDate, ftype, page, t));
	}

	public void getCommonSelect(final BaseActivity a, final String label, final String dbtype, final String fieldId) {
		// The result arrives as "gotData".
		run(a, "gotData", t -> choose.commonBrowser(a.getContext(), label, dbtype, fieldId, t));
	}

	// ---- staff, address book, mobile users, maps ----

	public void getAddressList(final BaseActivity a, final String type, final String condition, final int limit, final int start) {
		run(a, "getAddressList", t -> api.addressList(a.getContext(), type, condition, limit, start, t));
	}

	public void getTreeAddressList(final BaseActivity a, final String nodeid, final String param, final boolean isRoot) {
		run(a, "getTreeAddressList", t -> api.treeAddressList(a.getContext(), nodeid, param, isRoot, t));
	}

	public void getStaffList(final BaseActivity a, final String key, final String text, final int limit, final int start) {
		run(a, "getStaffList", t -> api.staffUserList(a.getContext(), key, text, limit, start, t));
	}

	public void getStaffBasicInfo(final BaseActivity a, final String userid) {
		run(a, "getStaffBasicInfo", t -> api.staffBasicInfo(a.getContext(), userid, t));
	}

	public void getStaffPrivateInfo(final BaseActivity a, final String userid) {
		run(a, "getStaffPrivateInfo", t -> api.staffPrivateInfo(a.getContext(), userid, t));
	}

	public void getStaffResumeInfo(final BaseActivity a, final String userid) {
		run(a, "getStaffResumeInfo", t -> api.staffResumeInfo(a.getContext(), userid, t));
	}

	public void getStaffSubordinate(final BaseActivity a, final String userid) {
		run(a, "getStaffSubordinate", t -> api.staffSubordinate(a.getContext(), userid, t));
	}

	public void modifyUserInfo(final BaseActivity a, final String userid, final String workroom, final String telephone,
			final String mobile, final String mobilecall, final String nS, final String email) {
		// The parameters are passed on in the same order the API method takes them.
		run(a, "modifyUserInfo", t -> api.userModifyInfo(a.getContext(), userid, workroom, telephone, mobile, mobilecall, nS, email, t));
	}

	public void uploadUserPhoto(final BaseActivity a, final File file) {
		// The file is passed as given; the result is whatever the upload returns.
		run(a, "uploadUserPhoto", t -> api.uploadUserPhoto(a.getContext(), file, t));
	}

	public void getMobileUserList(final BaseActivity a, final String type, final String statusType, final String condition, final int limit, final int start) {
		// The result code matches the method name, as with most calls here.
		run(a, "getMobileUserList", t -> api.mobileUserList(a.getContext(), type, statusType, condition, limit, start, t));
	}

	public void changeMobileUserStatus(final BaseActivity a, final String action, final String muid, final String status, final String loginId) {
		run(a, "changeMobileUserStatus", t -> api.changeMobileUserStatus(a.getContext(), action, muid, status, loginId, t));
	}

	public void getProjectList(final BaseActivity a, final String ssdw, final String xmlb, final String xmmc, final String xmzt, final int limit, final int start) {
		// The project and party lists take the same filter parameters but call different API
		// methods.
		run(a, "getProjectList", t -> api.projectList(a.getContext(), ssdw, xmlb, xmmc, xmzt, limit, start, t));
	}

	public void getPartyList(final BaseActivity a, final String ssdw, final String xmlb, final String xmmc, final String xmzt, final int limit, final int start) {
		run(a, "getPartyList", t -> api.partyList(a.getContext(), ssdw, xmlb, xmmc, xmzt, limit, start, t));
	}
}
