/*
 * Shows the detail of a workflow task, or a blank form in create mode, and sends the user's
 * workflow operations to the controller. onCreate reads the intent extras and builds one shared
 * confirm dialog. onAttachedToWindow requests the detail, and replies come back through advance,
 * keyed by op. The "getTaskDetail" reply creates the TaskDetailParser that draws the form, and
 * back navigation, activity results, resume refreshes, validation and request parameters then go
 * through that parser. An "action" reply sets operate: doAction validates and may confirm, then
 * clientAction sends the request; htmlAction and htmlModelAction do the same for operations that
 * carry a JSON parameter string.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.TaskDetailParser;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.ces.app.model.AbstractTaskDetail;
import com.obrevel.ces.app.model.Attachment;
import com.obrevel.ces.app.model.FieldInfo;
import com.obrevel.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskInfoActivity extends BaseActivity {
	/**
	 * Null until the "getTaskDetail" reply arrives; each null check on it chooses between
	 * delegating to the parser and the activity's own fallback.
	 */
	TaskDetailParser parser;
	LinearLayout mainlayout;
	private String requestid;
	private String desrequestid;
	private String type;
	private String workflowid;
	private boolean isCreateMode;
	private AlertDialog dialog;// 提交流程确认窗口
	private LayoutInflater inflater;
	/**
	 * Holds a true flag, keyed by form id, for each form the server reports as unsupported;
	 * written in advance.
	 */
	private SharedPreferences unsupport;
	private TextView msgText;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private Handler handler = new Handler();
	/**
	 * Operation name from the latest "action" reply; doAction and clientAction both branch on it,
	 * so it must not change while the confirm dialog is open.
	 */
	private String operate;
	/**
	 * The loaded detail; its workflowInfo map supplies workflowid, formid and requestname for the
	 * screens opened from here.
	 */
	private AbstractTaskDetail absDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_task_info);
		// A missing isCreateMode extra means false; missing string extras stay null.
		isCreateMode = getIntent().getBooleanExtra("isCreateMode", false);
		type = getIntent().getStringExtra("type");
		requestid = getIntent().getStringExtra("requestid");
		desrequestid = getIntent().getStringExtra("desrequestid");
		workflowid = getIntent().getStringExtra("workflowid");
		unsupport = getSharedPreferences("unsupport", MODE_PRIVATE);
		TextView title = (TextView) findViewById(R.id.title);
		// Create mode takes priority over type; an unrecognised type leaves the layout's own title
		// text.
		if (isCreateMode) {
			title.setText("新建流程");
		} else if ("todoTask".equals(type)) {
			title.setText("待办事宜详情");
		} else if ("takenTask".equals(type)) {
			title.setText("已办事宜详情");
		} else if ("completeTask".equals(type)) {
			title.setText("办结事宜详情");
		} else if ("relatedTask".equals(type)) {
			title.setText("相关办结请示");
		}
		mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		msgText = (TextView) findViewById(R.id.msg_txt);

		View turnback = findViewById(R.id.imgBack);
		turnback.setOnClickListener(this);
		turnback.setFocusable(true);

		View menu = findViewById(R.id.menu);
		menu.setOnClickListener(this);
		menu.setFocusable(true);
		inflater = LayoutInflater.from(this);
		// Built once and reused: doAction only sets the title and shows it, and both buttons route
		// to onClick here, where tvSubmitWf runs clientAction with whatever operate holds at that
		// moment.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = inflater.inflate(R.layout.dialog_layout_wf_submit_validate,
				null);
		builder.setView(view);
		dialog = builder.create();
		view.findViewById(R.id.tvSubmitWf).setOnClickListener(this);
		view.findViewById(R.id.tvCancelSubmitWf).setOnClickListener(this);

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The detail is requested here rather than in onCreate; it arrives later through advance.
		getDetail();
	}

	@Override
	public void onBackPressed() {
		// Once a detail is loaded the parser's exit decides how to leave; before that the activity
		// simply finishes.
		if (parser != null) {
			parser.exit();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			// Same rule as onBackPressed, so the back icon and the back key behave alike.
			if (parser != null) {
				parser.exit();
			} else {
				finish();
			}
			break;
		case R.id.menu:
			startActivity(new Intent(TaskInfoActivity.this,
					SystemSetActivity.class));
			break;
		case R.id.tvSubmitWf:
			// The dialog is dismissed before the request is sent.
			dialog.dismiss();
			clientAction();
			break;
		case R.id.tvCancelSubmitWf:
			dialog.dismiss();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuSetting:
			startActivity(new Intent(TaskInfoActivity.this,
					SystemSetActivity.class));
			break;
		default:
			// Returning false lets other handlers process items this menu does not know.
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the detail has not loaded yet, so only later resumes, such as
		// returning from another screen, refresh the parser.
		if (parser != null) {
			parser.doUpdate();
		}
	}

	private void getDetail() {
		// An existing task is fetched by requestid plus the optional queryString extra; create
		// mode asks for a blank detail by type and the isAgent flag, false when absent.
		if (!isCreateMode) {
			String queryString = getIntent().getStringExtra("queryString");
			getContext().getController().getTaskDetail(this, requestid, queryString);
		} else {
			boolean isAgent = getIntent().getBooleanExtra("isAgent", false);
			getContext().getController().getNewTaskDetail(this, type, isAgent);
		}
	}

	/**
	 * A result arriving before the detail loads (no parser yet) goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parser gets the first chance; the superclass runs when no parser exists or the
		// parser returns false.
		boolean isHandledResult = parser != null && parser.onActivityResult(requestCode, resultCode,
				data);
		if (!isHandledResult) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void doAction() {
		// The checkAudit setting, true when never stored, decides whether a confirm dialog comes
		// before the request.
		boolean needConfirm = settings.getBoolean("checkAudit", true);
		// The chart and status screens open directly without validation. The chart takes
		// workflowid from the intent, while the status screen reads it from the loaded detail and
		// also gets desrequestid.
		if ("wfchart".equals(operate)) {
			Intent it = new Intent(TaskInfoActivity.this,
					WorkflowChartH5Activity.class);
			it.putExtra("requestid", requestid);
			it.putExtra("workflowid", workflowid);
			startActivity(it);
		} else if ("wfstatus".equals(operate)) {
			Intent it = new Intent(TaskInfoActivity.this,
					WorkflowStatusActivity.class);
			it.putExtra("requestid", requestid);
			it.putExtra("desrequestid", desrequestid);
			it.putExtra("workflowid",
					(String) absDetail.workflowInfo.get("workflowid"));
			it.putExtra("formid", (String) absDetail.workflowInfo.get("formid"));
			startActivity(it);
		} else if ("doSave_n".equals(operate)) {
			// Save validates but is never confirmed.
			if (parser.validate()) {
				clientAction();
			}
		} else if ("doSubmit".equals(operate) || "doAffirmance".equals(operate)) {
			// Failed validation stops here and nothing is sent.
			if (parser.validate()) {
				if (needConfirm) {
					dialog.setTitle("是否提交该流程？");
					dialog.show();
				} else {
					clientAction();
				}
			}
		} else if ("doDelete".equals(operate)) {
			// Delete, draw-back and retract skip validation; only the confirm setting applies.
			if (needConfirm) {
				dialog.setTitle("是否删除该流程？");
				dialog.show();
			} else {
				clientAction();
			}
		} else if ("doRemark_n".equals(operate)) {
			// Remark and reject check only the remark, through validateremark, not the full form.
			if (parser.validateremark()) {
				if (needConfirm) {
					dialog.setTitle("是否提交该流程？");
					dialog.show();
				} else {
					clientAction();
				}
			}
		} else if ("doDrawBack".equals(operate)) {
			if (needConfirm) {
				dialog.setTitle("是否将该流程强制归档？");
				dialog.show();
			} else {
				clientAction();
			}
		} else if ("doRetract".equals(operate)) {
			if (needConfirm) {
				dialog.setTitle("是否收回该流程？");
				dialog.show();
			} else {
				clientAction();
			}
		} else if ("doReject".equals(operate)) {
			if (parser.validateremark()) {
				if (needConfirm) {
					dialog.setTitle("是否退回该流程？");
					dialog.show();
				} else {
					clientAction();
				}
			}
		} else if ("doReview".equals(operate)) {// 传阅操作
			// Review is never validated or confirmed.
			clientAction();
		} else {
			// Any other operation name shows a toast saying it is not yet supported and should be
			// done on the PC.
			Toast.makeText(this, "该操作尚未实现,请在pc端进行", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the request named by operate; the controller gets this activity, so its replies come
	 * back through advance.
	 */
	private void clientAction() {
		if ("doSave_n".equals(operate)) {
			getContext().getController().saveTask(this, requestid, parser);
		} else if ("doSubmit".equals(operate)
				|| "doAffirmance".equals(operate)) {
			getContext().getController().submitTask(this, requestid, parser);
		} else if ("doDelete".equals(operate)) {
			// deleteAction runs on the parser before getPostParams is read for the delete request.
			parser.deleteAction();
			getContext().getController().deleteTask(this, requestid, parser.getPostParams());
		} else if ("doRemark_n".equals(operate)) {
			getContext().getController().remarkTask(this, requestid, parser.getPostParams());
		} else if ("doDrawBack".equals(operate)) {
			getContext().getController().drawBackTask(this, requestid);
		} else if ("doRetract".equals(operate)) {
			getContext().getController().retractTask(this, requestid);
		} else if ("doReject".equals(operate)) {
			// Reject is the only request that sends both log parameters and post parameters.
			getContext().getController().rejectTask(this, requestid, parser.getLogParams(),
					parser.getPostParams());
		} else if ("doReview".equals(operate)) {// 传阅操作
			Intent it = new Intent(TaskInfoActivity.this,
					TaskReviewActivity.class);
			it.putExtra("requestid", requestid);
			it.putExtra("workflowid",
					(String) absDetail.workflowInfo.get("workflowid"));
			it.putExtra("requestname",
					(String) absDetail.workflowInfo.get("requestname"));
			startActivity(it);
			// The review screen replaces this one, because the activity finishes right after
			// starting it.
			finish();
		}
	}

	/**
	 * Same dispatch as doAction, but for operations that carry a JSON params string. There is no
	 * validation step, and confirmation uses a new dialog from showChoiceDialog instead of the
	 * shared one.
	 */
	private void htmlAction(final WebView view, final String operate,
			final String params) {
		boolean needConfirm = settings.getBoolean("checkAudit", true);
		if ("wfchart".equals(operate)) {
			Intent it = new Intent(TaskInfoActivity.this,
					WorkflowChartH5Activity.class);
			it.putExtra("requestid", requestid);
			it.putExtra("workflowid", workflowid);
			startActivity(it);
		} else if ("wfstatus".equals(operate)) {
			Intent it = new Intent(TaskInfoActivity.this,
					WorkflowStatusActivity.class);
			it.putExtra("requestid", requestid);
			it.putExtra("workflowid",
					(String) absDetail.workflowInfo.get("workflowid"));
			it.putExtra("formid", (String) absDetail.workflowInfo.get("formid"));
			startActivity(it);
		} else {
			// Built up front but used only by the confirm branches, where it later calls
			// htmlModelAction with these same arguments.
			DialogInterface.OnClickListener listener = new HtmlActionConfirm(
					this, view, operate, params);

			if ("doSave_n".equals(operate)) {
				// Save and review run at once with no confirmation.
				htmlModelAction(view, operate, params);
			} else if ("doSubmit".equals(operate)
					|| "doAffirmance".equals(operate)) {
				if (needConfirm) {
					showChoiceDialog("是否提交该流程？", listener);
				} else {
					htmlModelAction(view, operate, params);
				}
			} else if ("doDelete".equals(operate)) {
				if (needConfirm) {
					showChoiceDialog("是否删除该流程？", listener);
				} else {
					htmlModelAction(view, operate, params);
				}
			} else if ("doRemark_n".equals(operate)) {
				if (needConfirm) {
					showChoiceDialog("是否提交该流程？", listener);
				} else {
					htmlModelAction(view, operate, params);
				}
			} else if ("doDrawBack".equals(operate)) {
				if (needConfirm) {
					showChoiceDialog("是否将该流程强制归档？", listener);
				} else {
					htmlModelAction(view, operate, params);
				}
			} else if ("doRetract".equals(operate)) {
				if (needConfirm) {
					showChoiceDialog("是否收回该流程？", listener);
				} else {
					htmlModelAction(view, operate, params);
				}
			} else if ("doReject".equals(operate)) {
				if (needConfirm) {
					showChoiceDialog("是否退回该流程？", listener);
				} else {
					htmlModelAction(view, operate, params);
				}
			} else if ("doReview".equals(operate)) {// 传阅操作
				htmlModelAction(view, operate, params);
			} else {
				Toast.makeText(this, "该操作尚未实现,请在pc端进行", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Package-private so HtmlActionConfirm can call it after confirmation.
	 */
	final void htmlModelAction(final WebView view, String operate,
			String params) {
		try {
			// params is parsed first for every operation. If it is not a JSON array, the exception
			// is caught and printed and nothing is sent, even for save or submit, which never use
			// values.
			JSONArray values = new JSONArray(params);
			if ("doSave_n".equals(operate)) {
				getContext().getController().saveTask(this, requestid, parser);
			} else if ("doSubmit".equals(operate)
					|| "doAffirmance".equals(operate)) {
				getContext().getController().submitTask(this, requestid, parser);
			} else if ("doDelete".equals(operate)) {
				parser.deleteAction();
				getContext().getController().deleteTask(this, requestid,
						parser.getPostParams(values));
			} else if ("doRemark_n".equals(operate)) {
				getContext().getController().remarkTask(this, requestid,
						parser.getPostParams(values));
			} else if ("doDrawBack".equals(operate)) {
				getContext().getController().drawBackTask(this, requestid);
			} else if ("doRetract".equals(operate)) {
				getContext().getController().retractTask(this, requestid);
			} else if ("doReject".equals(operate)) {
				getContext().getController().rejectTask(this, requestid,
						parser.getLogParams(values),
						parser.getPostParams(values));
			} else if ("doReview".equals(operate)) {// 传阅操作
				Intent it = new Intent(TaskInfoActivity.this,
						TaskReviewActivity.class);
				it.putExtra("requestid", requestid);
				it.putExtra("workflowid",
						(String) absDetail.workflowInfo.get("workflowid"));
				it.putExtra("requestname",
						(String) absDetail.workflowInfo.get("requestname"));
				// Unlike the review branch of clientAction, this one leaves the activity open.
				startActivity(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new dialog from the same layout as the shared one. One
	 * ChoiceButtonListener serves both buttons and turns a click into a positive or negative
	 * choice for the given listener.
	 */
	private AlertDialog showChoiceDialog(String title,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TaskInfoActivity.this);
		View fieldView = inflater.inflate(R.layout.dialog_layout_wf_submit_validate,
				null);
		builder.setView(fieldView);
		AlertDialog cfmdialog = builder.create();
		View yes = fieldView.findViewById(R.id.tvSubmitWf);
		View no = fieldView.findViewById(R.id.tvCancelSubmitWf);
		View.OnClickListener onBtnClickListener = new ChoiceButtonListener(this,
				listener, cfmdialog);
		yes.setOnClickListener(onBtnClickListener);
		no.setOnClickListener(onBtnClickListener);
		cfmdialog.setTitle(title);
		cfmdialog.show();
		return cfmdialog;
	}

	@Override
	public void advance(Object result, String op) {
		// Expects "formId@text". For example "12@note" shows "note" in msgText and stores true
		// under "12". Any value that does not split into exactly two parts, such as one with no
		// "@", is ignored.
		if (op.equals("unsupport")) {
			String value = (String) result;
			if (StringUtils.isNotEmpty(value)) {
				String[] arr = value.split("@");
				if (arr.length == 2) {
					String formId = arr[0];
					String text = arr[1];
					msgText.setVisibility(View.VISIBLE);
					msgText.setText(text);
					// commit writes the flag synchronously before returning.
					unsupport.edit().putBoolean(formId, true).commit();
				}
			}
		} else if (op.equals("relationRequest")) {
			// Asks the controller for the relation rule; the reply returns as
			// "getFieldRelationRule".
			FieldInfo fieldinfo = (FieldInfo) result;
			getContext().getController().getFieldRelationRule(this, fieldinfo.relation,
					fieldinfo.value);
		} else if (op.equals("taskFinish")) {
			String requestid = (String) result;
			// Removes the local record of the finished task under its type, then closes the
			// screen.
			TaskDAO.deleteTask(this, getContentResolver(), requestid, type);
			finish();
		} else if (op.equals("saveTask")) {
			finish();
		} else if (op.equals("action")) {
			operate = (String) result;
			doAction();
		} else if (op.equals("getTaskDetail")) {
			// From here the parser is non-null, so back, activity results and resume all delegate
			// to it.
			absDetail = (AbstractTaskDetail) result;
			parser = new TaskDetailParser(this, requestid, absDetail,
					isCreateMode);
			parser.drawTask(mainlayout);

			// A non-null web view means the form uses an HTML template; the toast warns that the
			// app does not support it, but the drawn layout stays.
			if (parser.getWebView() != null) {
				Toast.makeText(this, "你所点击的流程使用了HTML模板，在App中暂不支持!",
						Toast.LENGTH_LONG).show();
			}

			// Only existing tasks outside the related list are marked as seen locally.
			if (!isCreateMode && !type.equals("relatedTask")) {
				TaskDAO.setSeen(this, getContentResolver(), requestid, type);
			}
		} else if (op.equals("getFieldRelationRule")) {
			String rule = (String) result;
			// The rule is applied through the handler, so it runs after this callback returns.
			handler.post(new ApplyRelationRule(this, rule));
		} else if (op.equals("showOptions")) {
			JSONObject jobj = (JSONObject) result;
			// The remaining replies are forwarded to the parser and assume it already exists.
			parser.showOptions(jobj);
		} else if (op.equals("uploadAttachment")) {
			Attachment attachment = (Attachment) result;
			parser.onAttachmentUploaded(attachment);
		} else if (op.equals("getMarkCode")) {
			JSONArray dtjs = (JSONArray) result;
			parser.showMarkCode(dtjs);
		}
	}

	/**
	 * Reads activity.parser when it runs, not when it is posted, so it uses the parser current at
	 * that time.
	 */
	static class ApplyRelationRule
	implements Runnable {
		final TaskInfoActivity activity;
		final String rule;

		ApplyRelationRule(TaskInfoActivity taskInfoActivity, String rule) {
			this.activity = taskInfoActivity;
			this.rule = rule;
		}

		public void run() {
			this.activity.parser.doRelation(this.rule, this.activity.mainlayout);
		}
	}

	/**
	 * Captures the web view, operation and JSON params so the confirmed action runs with the
	 * values from when the dialog was shown.
	 */
	static class HtmlActionConfirm
	implements DialogInterface.OnClickListener {
		final TaskInfoActivity activity;
		final String operate;
		final String params;
		final WebView view;

		HtmlActionConfirm(TaskInfoActivity taskInfoActivity, WebView webView, String operate, String params) {
			this.activity = taskInfoActivity;
			this.view = webView;
			this.operate = operate;
			this.params = params;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// The dialog closes for any button before the choice is checked.
			dialogInterface.dismiss();
			// Only the confirm choice runs the action; any other button just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				this.activity.htmlModelAction(this.view, this.operate, this.params);
			}
		}
	}

	/**
	 * Adapts a button click to a DialogInterface listener, passing the dialog so the listener can
	 * dismiss it, as HtmlActionConfirm does.
	 */
	static class ChoiceButtonListener
	implements View.OnClickListener {
		final DialogInterface.OnClickListener listener;
		final AlertDialog yesOrNoDialog;
		final TaskInfoActivity activity;

		ChoiceButtonListener(TaskInfoActivity taskInfoActivity, DialogInterface.OnClickListener onClickListener, AlertDialog alertDialog) {
			this.activity = taskInfoActivity;
			this.listener = onClickListener;
			this.yesOrNoDialog = alertDialog;
		}

		public void onClick(View view) {
			// the confirm button maps to the positive choice, anything else to the negative one
			int which = view.getId() == 2131165235 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
			// This listener does not dismiss the dialog itself; the wrapped listener closes it.
			this.listener.onClick(this.yesOrNoDialog, which);
		}
	}
}
