/*
 * Builds and drives the editable form for one workflow request on Android. drawTask picks one of
 * three renderings from the detail object: a native field list with detail tables, input boxes
 * overlaid on a form image, or a WebView page. Each input it draws is registered under a string
 * key in a shared ViewContainer. Clicks come back through the single onClick, which dispatches on
 * the view id or on the type of the view's tag to pickers, selector activities, attachment
 * dialogs, row deletion or menu actions. Table edits rerun row formulas, column sums and replace
 * rules through tableAction, and the inited flag keeps the text watchers quiet while views are
 * being filled. Before submission validate checks and normalises values, and getPostParams turns
 * the container's keys into request parameters.
 */
package com.obrevel.ces.app.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.api.ApiClient;
import com.obrevel.ces.app.formula.Formula;
import com.obrevel.ces.app.model.AbstractTaskDetail;
import com.obrevel.ces.app.model.Attachment;
import com.obrevel.ces.app.model.Detail;
import com.obrevel.ces.app.model.DetailLabel;
import com.obrevel.ces.app.model.FieldInfo;
import com.obrevel.ces.app.model.ModeProperty;
import com.obrevel.ces.app.model.ModeTaskDetail;
import com.obrevel.ces.app.model.TaskDetail;
import com.obrevel.ces.app.model.UnuploadAttachments;
import com.obrevel.ces.app.model.ViewContainer;
import com.obrevel.ces.app.ui.ModeEditText;
import com.obrevel.ces.app.ui.ModeSpinner;
import com.obrevel.ces.app.ui.ModeTextView;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.ces.app.view.FilePickActivity;
import com.obrevel.ces.app.view.NoticeInfoActivity;
import com.obrevel.ces.app.view.TaskInfoActivity;
import com.obrevel.ces.app.view.select.BranchSelectActivity;
import com.obrevel.ces.app.view.select.CommonSelectActivity;
import com.obrevel.ces.app.view.select.DepartSelectActivity;
import com.obrevel.ces.app.view.select.MultiPersonActivity;
import com.obrevel.ces.app.view.select.MultiRequestActivity;
import com.obrevel.ces.app.view.select.SinglePersonActivity;
import com.obrevel.ces.app.view.select.SingleRequestActivity;
import com.obrevel.ces.app.widget.ModeView;
import com.obrevel.common.FileUtils;
import com.obrevel.common.NumberUtils;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Toasts;
import com.obrevel.common.Tools;
import com.obrevel.ui.dlg.LoadingDialog;
import com.obrevel.widget.FlowLayout;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDetailParser implements View.OnClickListener {
	
	/**
	 * Receiver for the calls a loaded form page makes through the bridge object that
	 * drawModeHtmlTaskDetail registers under the name "a_yy"; each bridge method forwards to the
	 * same-named method here when a callback is set.
	 */
	public static interface WebviewJsCallback {
		
		public void webviewSubmit(String submitparams);
		
		public void webviewSubmitWithoutCheck(String submitparams);
		
		public void webviewGetFormData();
		
		public void webviewGetAttachmentData();
		
		public void webviewUpload(String fieldkey);
		
		public void webviewSetFormData(String xml);

	}
	
	/**
	 * Field kinds returned by getType and switched on in drawField and onClick; the values only
	 * need to differ from each other, and 0 (TYPE_NUMBER) shares drawField's default branch.
	 */
	public static final int TYPE_ACCESS = 1;
	public static final int TYPE_MULTI_ACCESS = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_TIME = 4;
	public static final int TYPE_REQUEST = 5;
	public static final int TYPE_MULTI_REQUEST = 6;
	public static final int TYPE_SELECT = 7;
	public static final int TYPE_MULTI_SELECT = 8;
	public static final int TYPE_UPLOAD = 9;
	public static final int TYPE_RADIO_GROUP = 11;
	public static final int TYPE_NUMBER= 0;
	public static final int TYPE_TEXT = 10;
	public static final int TYPE_NUMBER_CHINESE= 12;
	
	/**
	 * Position picked in the single-choice dialog of showOptions; it is kept in a field because
	 * the item listener and the OK button are separate callbacks.
	 */
	int choice;
	/**
	 * View whose option list was requested from the controller for field types 14 and 54;
	 * showOptions reads its FieldInfo tag and its fl_value text back from here.
	 */
	View clickView;
	/**
	 * Table index and row of the deletion waiting for confirmation, -1 when none; set by a
	 * delete-link click, consumed by the OK button, cleared by cancel.
	 */
	private int delIndex = -1;
	private int delRow = -1;
	/**
	 * One list per detail table holding each row's server detail id as a String, in row order; new
	 * rows add "", deleted rows are removed, and calcSubmitdtlids copies the entries into
	 * "dtl_id_<table>_<row>".
	 */
	public List mulDeldtlids = new ArrayList();
	/**
	 * Column container (LinearLayout) of each drawn detail table, appended by drawTable in table
	 * order so the list position equals the table index.
	 */
	private List tableViewList = new ArrayList();
	
	/**
	 * The three priority images of create mode (normal, urgent, important); null in other modes,
	 * so onClick reads it only when isCreateMode is set.
	 */
	private ImageView[] radio;
	
	BaseActivity mActivity;
	/**
	 * Sign-opinion editor; it stays null when neither create mode nor a sign label nor (for image
	 * forms) a menu draws one.
	 */
	EditText remark;
	/**
	 * Set only by the HTML form rendering; validate uses a non-null value to skip native checks.
	 */
	WebView mWebView;
	/**
	 * Confirmation dialog shared by exit and row deletion; createDialog replaces it each time.
	 */
	private AlertDialog mDialog;
	
	private SharedPreferences settings;
	private LayoutInflater inflater;
	/**
	 * Key to view or value registry. Drawing code adds entries, formulas and sums write into it,
	 * and getPostParams turns every key into a posted parameter.
	 */
	ViewContainer container;
	/**
	 * Original editable and mandatory flags of each field touched by doRelation, saved on first
	 * touch so mode "-1" can restore them.
	 */
	private Map attrMap;
	
	/**
	 * Screen density for converting dp to pixels; a 40dp row at density 2 gives (int)(2 * 40 +
	 * 0.5) = 80 pixels.
	 */
	private float scale;
	/**
	 * Target file handed to the camera; onActivityResult reads it back for request code 8193.
	 */
	private File mAtachmentFile;
	/**
	 * Attachment add item last clicked; addNewAttachView takes the field from its tag and inserts
	 * into its parent.
	 */
	private View mAtachmentView;
	
	private String requestid;
	AbstractTaskDetail detail;
	/**
	 * Set by any user edit after drawing; exit asks for confirmation when it is true.
	 */
	boolean hasEdit;
	private boolean isCreateMode;
	/**
	 * False while a rendering fills its views, so text set during drawing neither marks the form
	 * edited nor starts recalculation.
	 */
	boolean inited;
	
	/**
	 * Patterns used for date and time fields when parsing the stored value for the picker; the
	 * picker writes its own unpadded text back.
	 */
	SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm");

	/**
	 * Index 0 to 2 of the selected priority image; radioAction keeps the images in step with it
	 * and getPostParams posts it as "requestlevel".
	 */
	private int requestlevel;
	/**
	 * Upload fields in drawing order; getUnuploadFiles walks their attachments.
	 */
	private List attachFieldList = new ArrayList();
	
	// Marks the form as edited and recalculates the mode formulas
	private TextWatcher modeTaskEditTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void afterTextChanged(Editable s) {
			// Edits made after drawModeTaskDetail has finished are the only ones counted; the
			// formulas write into read-only "sumvalue" overlays, which carry no watcher.
			if (inited) {
				hasEdit = true;
				calcModeFormula();
			}
		}
	};
	
	// Marks the form as edited once it has been drawn and recalculates the detail formulas
	private TextWatcher taskDetailEditTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void afterTextChanged(Editable s) {
			if (inited) {
				hasEdit = true;
				// Recalculation needs at least one drawn detail table, because tableAction works
				// on the tables' rows.
				if (!tableViewList.isEmpty()) {
					// The results written back must not start another pass.
					inited = false;
					tableAction();
					inited = true;
				}
			}
		}
	};
	
	/**
	 * Value of the "issignmustinput" hidden field; "1" makes the sign opinion mandatory in
	 * validate and validateremark.
	 */
	private String issignmustinput;
	
	WebviewJsCallback jsCallback;
	
	/**
	 * Stores the request and detail, then prepares density, preferences, inflater and the key
	 * registry. initDefList runs here so default detail rows are taken out of the detail before
	 * any table is drawn; in create mode this also empties each table's row list.
	 */
	public TaskDetailParser(BaseActivity activity, String reqId, AbstractTaskDetail detailObj, boolean isCreate) {
		mActivity = activity;

		requestid = reqId;
		detail = detailObj;
		isCreateMode = isCreate;
		
		scale = mActivity.getResources().getDisplayMetrics().density;
		settings = mActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		inflater = LayoutInflater.from(mActivity);
		container = new ViewContainer();
		attrMap = new HashMap();
		
		initDefList();
	}
	
	public void setJsCallback(WebviewJsCallback jsCallback) {
		// Without a callback the bridge calls from the page are dropped.
		this.jsCallback = jsCallback;
	}
	
	/**
	 * Turns a picked, photographed or recorded file into a new editable Attachment on the field of
	 * the add item last clicked. The extension is the text after the last dot, so "scan.pdf" gives
	 * "pdf", and a name without a dot yields the whole name.
	 */
	private void addNewAttachView(File file) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		Attachment info = new Attachment();
		
		// The add item was drawn with its FieldInfo as tag, so the new attachment joins that
		// field's list and later shows up in getUnuploadFiles.
		info.field = (FieldInfo) mAtachmentView.getTag();
		info.field.attachments.add(info);
		
		info.bytes = (int)file.length();
		info.size = FileUtils.getPrettyFileSize(info.bytes);
		info.localPath = file.getAbsolutePath();
		info.editable = true;
		info.name = file.getName();
		String fileName = file.getName();
		info.ext = fileName.substring(fileName.lastIndexOf('.')+1);
		info.mime = StringUtils.notNullValue(mime.getMimeTypeFromExtension(info.ext));
		info.lastModify = file.lastModified();
		
		View view = newAttachItemView(info);
		ViewGroup parent = (ViewGroup) mAtachmentView.getParent();
		// Inserted just before the last child so the add item stays at the end of the attachment
		// list.
		parent.addView(view, parent.getChildCount()-1);
	}
	
	/**
	 * Appends one empty or template-filled row to table index. Each column gets a new cell, the
	 * model lists grow by one, and the table is recalculated.
	 */
	private void addTableRow(int index) {
		TaskDetail taskDetail = (TaskDetail) detail;
		LinearLayout list = (LinearLayout) tableViewList.get(index);
		List fieldInfoList = taskDetail.multiDetailLabels.get(index);
		List detailList = (List) multiDefList.get(index);
		
		boolean requestfocus = false;
		
		for (int i = 0, len = list.getChildCount();i < len;i ++) {
			LinearLayout layoutLine = (LinearLayout) list.getChildAt(i);
			// Rows already shown: children minus the header, and minus the sum cell when it is
			// drawn. A column with header, three rows and sum cell has 5 children, so count is 3
			// and the new row gets number 3.
			int count = (taskDetail.showDetailSumRow) ? layoutLine.getChildCount()-2 : layoutLine.getChildCount()-1;
			
			FieldInfo field = new FieldInfo();
			field.label = "";
			
			// Column 0 holds the delete links; the value "^<table>_<row>" makes drawField draw a
			// clickable link whose text onClick parses back into delIndex and delRow.
			if (0 == i) {
				field.value = "^" + index + "_" + count;
				field.showValue = "删除";
			} else {
				DetailLabel label = (DetailLabel) fieldInfoList.get(i-1);
				field.type = label.type;
				field.htmltype = label.htmltype;
				field.dbtype = label.dbtype;
				// The row suffix gives the cell the key "field<label id>_<row>", the form
				// doFormula, doSum and validate read.
				field.id = label.id + "_" + count;
				field.name = label.label;
				field.editable = label.editable;
				field.mandatory = label.mandatory;
				
				// Template values come from the default row in multiDefList, taken by initDefList;
				// without one the cell starts empty.
				if (detailList != null && detailList.size() > 0) {
					field.value = ((Detail)detailList.get(i-1)).value;
					field.showValue = ((Detail)detailList.get(i-1)).showValue;
					field.options = ((Detail)detailList.get(i-1)).options;
				}
			}
			
			View view = drawField(field);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (scale * 40 + 0.5f)));
			view.setBackgroundResource(count % 2 == 0 ? R.drawable.field_bg0 : R.drawable.field_bg1);
			// Position count+1 skips the header at child 0, so the cell lands after the last row
			// and before the sum cell.
			layoutLine.addView(view, count+1);
			
			// Focus goes to the first cell in the new row whose inner view is focusable in touch
			// mode.
			if (!requestfocus && view instanceof LinearLayout) {
				View tv = ((LinearLayout)view).getChildAt(0);
				if (tv.isFocusableInTouchMode()) {
					tv.requestFocus();
					requestfocus = true;
				}
			}
		}
		
		// The model lists grow with the views so the row counts in doFormula, doSum and
		// calcSubmitdtlids include the new row; it has no server detail id yet, hence the empty
		// string.
		taskDetail.multiDetails.get(index).add(new ArrayList());
		((List)mulDeldtlids.get(index)).add("");
		tableAction();
	}

	/**
	 * Adds through BigDecimal built from the decimal text of each double, so add(0.1, 0.2) gives
	 * 0.3 where plain double addition gives 0.30000000000000004.
	 */
	public static double add(double v1,double v2) {     
		BigDecimal b1 = new BigDecimal(Double.toString(v1));     
		BigDecimal b2 = new BigDecimal(Double.toString(v2));     
		return b1.add(b2).doubleValue();     
	} 
	
	/**
	 * Evaluates each formula of the image-form detail against the container and writes the result,
	 * with two decimals, to the "sumvalue<dest>" overlay drawModeTaskDetail registered for virtual
	 * boxes.
	 */
	final void calcModeFormula() {
		ModeTaskDetail modeDetail = (ModeTaskDetail) detail;
		if (modeDetail.formulas != null) {
			for (Formula formula : modeDetail.formulas) {
				double calcValue = formula.calcMode(container);
				String destId = "sumvalue" + formula.getDestDetailFieldId();
				container.setValue(destId,TaskDetailParser.format(calcValue,2)); 
			}
		}
	}
	
	/**
	 * For each table, posts its row positions as "submitdtlid<i>" (three rows give "0,1,2", no
	 * rows give "") and copies the matching server detail id from mulDeldtlids into
	 * "dtl_id_<i>_<j>". Rows beyond that list leave their key unchanged.
	 */
	private void calcSubmitdtlids() {
		if (detail instanceof TaskDetail) {
			TaskDetail taskdetail = ((TaskDetail) detail);
			if (taskdetail.multiDetails != null) {
				for (int i = 0;i < taskdetail.multiDetails.size();i ++) {
					List rowList = taskdetail.multiDetails.get(i);
					StringBuffer submitlist = new StringBuffer();
					for (int j = 0, count = rowList.size();j < count;j ++) {
						submitlist.append(j).append(",");
						String dtlkey = "dtl_id_" + i + "_" + j;
						if (i < mulDeldtlids.size() && j < ((List)mulDeldtlids.get(i)).size())
						{
							String dtlid = (String) ((List)mulDeldtlids.get(i)).get(j);
							container.setValue(dtlkey,dtlid);
						}
					}
					// Drops the trailing comma added after the last position.
					if(submitlist.length() != 0){
						submitlist.setLength(submitlist.length()-1);
					}
					container.setValue("submitdtlid" + i,submitlist.toString());
				}
			}
			
		}
	}

	/**
	 * Counts non-overlapping occurrences of str2 by cutting str1 after each hit, so ("1.2.3", ".")
	 * gives 2. str2 must be non-empty, since an empty string is found at position 0 every time.
	 */
	public static int countStr(String str1, String str2) {

		int count;

		if (str1.indexOf(str2) == -1) {

			return 0;

		} else {

			count = 0;

			while (str1.indexOf(str2) != -1) {

				str1 = str1.substring(str1.indexOf(str2) + str2.length());

				count++;

			}

		}

		return count;

	}
	
	/**
	 * Builds the OK/Cancel dialog used for both exit and row deletion; both buttons are handled in
	 * onClick, where OK deletes the pending row when delRow is set and otherwise finishes the
	 * activity.
	 */
	private void createDialog(String title){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		View view = inflater.inflate(R.layout.dialog_task_submit,null);
		builder.setView(view);
		mDialog = builder.create();
		mDialog.setTitle(title);
		view.findViewById(R.id.okBtn).setOnClickListener(this);
		view.findViewById(R.id.cancelBtn).setOnClickListener(this);
	}
	
	/**
	 * Removes row delRow of table delIndex after confirmation. It records the row's server id for
	 * deletion, removes the row from the model, shifts the values of later rows up one cell in
	 * every column, drops the last cell of each column, and recalculates.
	 */
	private void deleteTableRow() {	
		TaskDetail taskDetail = (TaskDetail) detail;
		boolean requestfocus = false;
		
		// First pass only finds the deleted row's server detail id, if it has one.
		for (int index = 0;index < taskDetail.multiDetails.size();index ++)
		{	
			List rowList = taskDetail.multiDetails.get(index);
			for (int i = 0;i < rowList.size();i ++) {
				
				List delList = (List)mulDeldtlids.get(index);
				if (!(index == delIndex && i == delRow))
					continue;
				if (i < delList.size()) {
					String delValue = (String)delList.get(i);
					// Appends a comma and the row's id to "deldtlid<table>", so an existing "5"
					// and row id "9" give "5,9".
					String deldtlid = container.getValue("deldtlid" + delIndex)+",";
					deldtlid += delValue; 
					container.setValue("deldtlid"+ delIndex,deldtlid);
					break;
				}
			}
		}
		// Model entries go first so calcSubmitdtlids already sees the shorter row list.
		taskDetail.multiDetails.get(delIndex).remove(delRow);
		if (delIndex < mulDeldtlids.size() && delRow < ((List) mulDeldtlids.get(delIndex)).size()){
			((List)mulDeldtlids.get(delIndex)).remove(delRow);
		}
		calcSubmitdtlids();
		LinearLayout list = (LinearLayout) tableViewList.get(delIndex);
		List fieldInfoList = taskDetail.multiDetailLabels.get(delIndex);
		
		int count ;
		for (int i = 0, len = list.getChildCount();i < len;i ++) {
			LinearLayout layoutLine = (LinearLayout) list.getChildAt(i);
			// Row count before removal, computed as in addTableRow.
			count = (taskDetail.showDetailSumRow) ? layoutLine.getChildCount()-2 : layoutLine.getChildCount()-1;
			// The link column loses its last link; the remaining links still read "^<table>_0"
			// upwards and so still match their rows.
			if (0 == i) {
				layoutLine.removeViewAt(count);
			} else {
				DetailLabel label = (DetailLabel) fieldInfoList.get(i-1);
				
				// Each cell from the deleted row down takes the content of the cell below it, so
				// the view removed afterwards is the last one.
				for (int j = delRow; j < count; j ++) {
					String key = "field" + label.id + "_" + j;
					String nextKey = "field" + label.id + "_" + (j+1);
					View field = container.getView(key);
					View nextField = container.getView(nextKey);
					
					if (null == field || null == nextField) continue;
					
					// Text views, edit texts included, copy both the shown text and the FieldInfo
					// value, since the container may read either.
					if (field instanceof TextView) {
						((TextView)field).setText(((TextView)nextField).getText());
						FieldInfo fv = (FieldInfo) field.getTag();
						
						fv.value = ((FieldInfo)nextField.getTag()).value;
					} else if (field instanceof Spinner) {
						((Spinner)field).setSelection(((Spinner)nextField).getSelectedItemPosition());
					} else if (field instanceof EditText) {
						((EditText)field).setText(((EditText)nextField).getText());
					} else if (field instanceof LinearLayout) {
						TextView tv1 = (TextView) field.findViewById(R.id.fl_label);
						TextView tv2 = (TextView) field.findViewById(R.id.fl_value);
						TextView tv3 = (TextView) nextField.findViewById(R.id.fl_value);
						FieldInfo fv1 = (FieldInfo) field.getTag();
						FieldInfo fv2 = (FieldInfo) nextField.getTag();
						
						container.setValue(key, field);
						fv1.id = label.id + "_" + j;
						fv1.showValue = fv2.showValue;
						fv1.value = fv2.value;
						
						if (null == tv2 || null == tv3) continue;
						tv2.setText(tv3.getText());
						tv1.setTextColor(StringUtils.isEmpty(tv2.getText().toString().trim()) ? 0xFFFF0000 : 0xFF008B45);
					}
				}
				// Child count is the header plus the rows, so index count is the last row.
				layoutLine.removeViewAt(count);
				// Focus moves to the row above the deleted one (child delRow, the header being
				// child 0), or to the new first row when row 0 was deleted.
				if (!requestfocus && count > 1) {
					View child = (delRow == 0) ? layoutLine.getChildAt(delRow+1) : layoutLine.getChildAt(delRow);
					
					if (child instanceof LinearLayout) {
						View tv = ((LinearLayout) child).getChildAt(0);
						if (tv.isFocusableInTouchMode()) {
							tv.requestFocus();
							requestfocus = true;
						}
					}
				}
				// The container still maps the key of the old last row; its value is blanked so
				// that key carries no value when posted.
				View lastField = container.getView("field" + label.id + "_" + (count-1));
				if(lastField != null){
					FieldInfo fv = (FieldInfo) lastField.getTag();
					if (fv != null){ fv.value = "";}
					if (lastField instanceof EditText) {
						((EditText)lastField).setText("");
					} else if (lastField instanceof TextView) {
						((TextView)lastField).setText("");
					}
				}
			}
		}
		
		// Pending deletion is cleared before recalculating with the shorter table.
		delRow = -1;
		delIndex = -1;
		tableAction();
	}	
	
	/**
	 * Evaluates each row formula for every row of the detail table that holds its destination
	 * column. The result is written to "field<dest>_<row>" with the number of decimals taken from
	 * the destination column's dbtype, defaulting to 2.
	 */
	private void doFormula() {
		TaskDetail taskDetail = (TaskDetail) detail;
		
		for (int index = 0;index < taskDetail.multiDetails.size();index ++) {
			int rowCount = taskDetail.multiDetails.get(index).size();
			for (int row = 0;row < rowCount;row ++)	{
				
				for (int i = 0;i < taskDetail.rowFormulas.length;i ++)
				{
					double calcValue = taskDetail.rowFormulas[i].calc(container,row);
					
					// Two decimals unless the destination column's dbtype names others.
					int defaultPoint = 2;
					String destColumn = taskDetail.rowFormulas[i].getDestDetailFieldId();
					
					List labels = taskDetail.multiDetailLabels.get(index);
					
					boolean holds = false;
					// The scan both checks that this table holds the destination column and takes
					// its decimals; dbtype "decimal(12,4)" gives 4.
					for (Iterator label = labels.iterator(); label.hasNext();)
					{
						DetailLabel detailLabel = (DetailLabel) label.next();
						if (detailLabel.id.equals(destColumn))
						{
							holds = true;
							if (detailLabel.dbtype != null) {
								defaultPoint = getDecimal(detailLabel.dbtype);
							}
						}
					}
					// Row keys carry no table: another table's formula is left to that table.
					if (!holds) continue;

					String destId = "field" + taskDetail.rowFormulas[i].getDestDetailFieldId() + "_" + row;
					container.setValue(destId,TaskDetailParser.format(calcValue,defaultPoint));
				}
			}
		}
	}
	
	/**
	 * Applies replaceRules as [target, source] pairs: the rules {"7", "12"} copy the column total
	 * in "field12@" into field 7, into its edit text when it is one and into its FieldInfo value
	 * either way. Targets registered as anything else are skipped.
	 */
	private void doReplace() {
		TaskDetail taskDetail = (TaskDetail) detail;
		int i = 0;
		while (i < taskDetail.replaceRules.length) {
			String fromId = "field" + taskDetail.replaceRules[i+1] + "@";
			String fromValue = container.getValue(fromId);
			String toId = "field" + taskDetail.replaceRules[i];
			Object view = container.get(toId);
			
			FieldInfo field;
			if (view instanceof FieldInfo) {
				field = (FieldInfo) view;
			} else if (view instanceof EditText) {
				((EditText)view).setText(fromValue);
				field = (FieldInfo) ((View)view).getTag();
			} else {
				i += 2;
				continue;
			}
			field.value = fromValue;
			i += 2;
		}
	}
	
	/**
	 * Adds up every column in columnRules over all rows of the detail table that holds it and
	 * writes the total to the column's "field<id>@" key. A value with more than two fraction
	 * digits widens the decimals used for the total.
	 */
	private void doSum() {
		double sum = 0;
		TaskDetail taskDetail = (TaskDetail) detail;
		
		for (int i = 0;i < taskDetail.columnRules.length;i ++) {
			int defaultPoint = 2;
			for (int index = 0;index < taskDetail.multiDetails.size();index ++) {
				int rowCount = taskDetail.multiDetails.get(index).size();
				// Row keys carry no table, so only the table with this column is read.
				boolean holds = false;
				for (Object label : taskDetail.multiDetailLabels.get(index))
					holds |= ((DetailLabel) label).id.equals(taskDetail.columnRules[i]);
				if (!holds) continue;

				for (int row = 0;row < rowCount;row ++) {
					String key = "field" + taskDetail.columnRules[i] + "_" + row;
					String num = container.getValue(key);
					// Example: "1.2345" gives 6 - 1 > 3, so defaultPoint becomes 4. A value with
					// no dot keeps the decimals; format takes at most 8.
					if (num.indexOf(".") >= 0 && num.length()-num.indexOf(".")>3){
						defaultPoint = Math.min(num.length()-num.indexOf(".")-1, 8);
					}
					if (!StringUtils.isEmpty(num)) {
						sum = TaskDetailParser.add(sum,Double.parseDouble(num));
					}
				}
			}
			String sumId = "field" + taskDetail.columnRules[i] + "@";
			container.setValue(sumId,TaskDetailParser.format(sum,defaultPoint));
			sum = 0;
		}
	}

	private View drawField(FieldInfo field) {		
		int fieldType = getType(field);
		
		String id = null;
		View fieldView = null, rootView = null;
		LinearLayout fieldLayout;
		boolean signature = false;
		
		// Bare cell: the layout itself is the container the input is added to.
		if (StringUtils.isEmpty(field.label)) {
			signature = true;
			rootView = fieldView = inflater.inflate(R.layout.field_signature,null);
			fieldLayout = (LinearLayout) fieldView;
		} else {
			rootView = inflater.inflate(R.layout.field_layout,null);
			TextView label = (TextView) rootView.findViewById(R.id.fl_label);
			fieldLayout = (LinearLayout) rootView.findViewById(R.id.fl_layout);
			fieldLayout.setBackgroundResource(R.drawable.label_bg);
			String name = field.label;
			// Full-width brackets and the enumeration comma are shown as their ASCII forms.
			name = name.replaceAll("（","(");
			name = name.replaceAll("）",")");
			name = name.replaceAll("、",",");
			label.setText(name);
		}
		
		switch(fieldType) {
		// Date and time use the same layout. Tapping the text opens the picker through its
		// FieldInfo tag, while the right button carries the text view as tag, which onClick treats
		// as clearing the value.
		case TYPE_DATE: {
			String key = "field" + field.id;
			
			fieldView = inflater.inflate(R.layout.field_date, null);
			ModeTextView textView = (ModeTextView) fieldView.findViewById(R.id.fl_label);
			View btn = fieldView.findViewById(R.id.rightBtn);
			if (field.editable) {
				btn.setTag(textView);
				btn.setFocusable(true);
				btn.setOnClickListener(this);
				textView.setOnClickListener(this);
				textView.setFocusable(true);
			} else {
				// Read-only: the button is hidden and the placeholder view shown; the row itself
				// takes focus.
				btn.setVisibility(View.GONE);
				fieldLayout.setFocusable(true);
				View tv = fieldView.findViewById(R.id.fl_value_null);
				tv.setVisibility(View.VISIBLE);
			}
			
			String value = field.value;
			
			if (signature) {
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(24,0,24,0);
			} else {
				textView.setPadding(8,2,16,2);
			}
			textView.setEnabled(field.editable);
			textView.setFocusable(field.editable);
			textView.setMandatory(field.mandatory);
			textView.setText(value);
			textView.setTag(field);
			
			fieldLayout.setPadding(0, 0, 0, 0);
			fieldLayout.addView(fieldView);
			
			container.add(key,textView);
			}
			break;
		// Built exactly as the date case; onClick tells them apart through getType when the text
		// is tapped.
		case TYPE_TIME: {
			String key = "field" + field.id;
			
			fieldView = inflater.inflate(R.layout.field_date, null);
			ModeTextView textView = (ModeTextView) fieldView.findViewById(R.id.fl_label);
			View btn = fieldView.findViewById(R.id.rightBtn);
			if (field.editable) {
				btn.setTag(textView);
				btn.setFocusable(true);
				btn.setOnClickListener(this);
				textView.setOnClickListener(this);
				textView.setFocusable(true);
			} else {
				btn.setVisibility(View.GONE);
				fieldLayout.setFocusable(true);
				View tv = fieldView.findViewById(R.id.fl_value_null);
				tv.setVisibility(View.VISIBLE);
			}
			
			String value = field.value;
			
			if (signature) {
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(24,0,24,0);
			} else {
				textView.setPadding(8,2,16,2);
			}
			textView.setEnabled(field.editable);
			textView.setFocusable(field.editable);
			textView.setMandatory(field.mandatory);
			textView.setText(value);
			textView.setTag(field);
			
			fieldLayout.setPadding(0, 0, 0, 0);
			fieldLayout.addView(fieldView);
			
			container.add(key,textView);
			}
			break;
		case TYPE_MULTI_ACCESS:
		case TYPE_ACCESS: {
			id = "field" + field.id;
			
			// With no value, only an editable field draws anything: a grey, disabled hint text.
			if (StringUtils.isEmpty(field.value)) {
				if (field.editable) {
					fieldView = inflater.inflate(R.layout.field_label,null);
					ModeTextView tv = (ModeTextView) fieldView;
					tv.setTextColor(0xFF888888);
					String hint = "手机端暂不支持新建正文";
					tv.setText(hint);
					tv.setEnabled(false);
					fieldLayout.setFocusable(true);
					tv.setEmpty(field.mandatory);
					fieldLayout.addView(fieldView);
				}
			} else {
				fieldView = new LinearLayout(mActivity);
				LinearLayout accessView = (LinearLayout) fieldView;
				accessView.setOrientation(LinearLayout.VERTICAL);
				
				if (!StringUtils.isEmpty(field.value) && !StringUtils.isEmpty(field.showValue)) {
					// value lists ids by comma and showValue the names by "#`~`#" in the same
					// order, so "11,12" with "A#`~`#B" gives two links; showValue needs at least
					// as many parts as value.
					String[] arr1 = field.value.split(",");
					String[] arr2 = field.showValue.split("#`~`#");
					
					for (int i = 0;i < arr1.length;i ++) {
						ModeTextView textView = (ModeTextView) inflater.inflate(R.layout.field_label,null);
						textView.setPadding(0,8,0,8);
						String tip = "<u>" + arr2[i] + "</u>";
						textView.setText(Html.fromHtml(tip));
						textView.setTextColor(0xFF0000FF);
						textView.setBackgroundResource(R.drawable.label_bg);
						
						// Tagged with label and id, which onClick's String[] branch opens in
						// NoticeInfoActivity.
						textView.setTag(new String[]{field.label,arr1[i]});
						
						textView.setOnClickListener(this);
						
						textView.setFocusable(true);
						textView.showBackground(false);
						accessView.addView(textView);
					}
				}
				fieldView.setTag(field);
				fieldLayout.addView(fieldView);
			}
			}
			break;
		// Multi-request: linked requests are listed as links tagged with their id, which onClick
		// opens as a related request; the right button carries the FieldInfo so onClick starts the
		// selector for the field type.
		case TYPE_MULTI_REQUEST: {
			id = "field" + field.id;
			
			fieldView = inflater.inflate(2131296336, null);
			View btn = fieldView.findViewById(R.id.rightBtn);
			LinearLayout area = (LinearLayout) fieldView.findViewById(R.id.fl_area);
			TextView mark = (TextView) fieldView.findViewById(R.id.fl_label);
			if (field.editable) {
				btn.setFocusable(true);
				btn.setTag(field);
				btn.setOnClickListener(this);
				String red = "";
				// Mandatory mark "!" turns green once a value is present; doUpdate repaints it
				// after a selection.
				if (field.mandatory) {
					mark.setTextColor(StringUtils.isEmpty(field.value) ? 0xFFFF0000 : 0xFF008B45);
					red = "!";
				}
				mark.setText(red);
			} else {
				btn.setVisibility(View.GONE);
				fieldView.findViewById(R.id.fl_value_null).setVisibility(View.VISIBLE);
			}
			
			if (StringUtils.isNotEmpty(field.value) && StringUtils.isNotEmpty(field.showValue)) {
				String[] arr1 = field.value.split(",");
				String[] arr2 = field.showValue.split("#`~`#");
				
				for (int i = 0;i < arr1.length;i ++) {
					ModeTextView textView = (ModeTextView) inflater.inflate(R.layout.field_label,null);
					textView.setPadding(0,8,0,8);
					textView.setText(Html.fromHtml("<u>" + arr2[i] + "</u>"));
					textView.setTextColor(0xFF0000FF);
					textView.setBackgroundResource(R.drawable.label_bg);
					// A plain String tag sends the click to onClick's related-request branch.
					textView.setTag(arr1[i]);
					textView.setOnClickListener(this);
					textView.setFocusable(true);
					textView.showBackground(false);
					area.addView(textView);
				}
			}
			fieldView.setTag(field);
			fieldLayout.setPadding(0, 0, 0, 0);
			fieldLayout.addView(fieldView);
			}
			break;
		case TYPE_RADIO_GROUP:
		case TYPE_SELECT: {
			// Read-only select: shows the option text whose name equals the value, the stored
			// showValue when none matches, or nothing when the value is empty.
			if (!field.editable) {
				id = "field" + field.id;
				
				fieldView = inflater.inflate(R.layout.field_label,null);
				ModeTextView tv = (ModeTextView) fieldView;
				tv.setTextColor(0xFF000000);
				tv.setPadding(8,2,16,2);
				
				String value = field.showValue;
				
				if (StringUtils.isEmpty(field.value)) {
					value = "";
				} else if (field.options != null) {
					for (int j = 0, optionSize = field.options.size();j < optionSize;j ++) {
						BasicNameValuePair option = (BasicNameValuePair) field.options.get(j);
						if (field.value.equals(option.getName())) {
							value = option.getValue();
							break;
						}
					}
				}
				tv.setText(value);
				tv.setTag(field);
				tv.setEnabled(false);
				fieldLayout.setFocusable(true);
				fieldLayout.addView(fieldView);
			} else if (field.options == null) {
				fieldView = null;
			} else {
				String[] datas;
				int offset = 0;
				
				// Pseudo fields keyed with "@" list only their options, with no prompt entry.
				if (StringUtils.isNotEmpty(field.id) && field.id.startsWith("@")) {
					id = field.id.substring(1);
					
					datas = new String[field.options.size()];
					for (int i = 0;i < datas.length;i ++) datas[i] = ((BasicNameValuePair)field.options.get(i)).getValue();
				} else {
					id = "field" + field.id;
					// Other selects get a prompt entry at position 0, so option k sits at position
					// k+1.
					datas = new String[field.options.size()+1];
					
					datas[0] = "--请选择--";
					for (int i = 1;i <= field.options.size();i ++) datas[i] = ((BasicNameValuePair)field.options.get(i-1)).getValue();
					offset = 1;
				}
				
				fieldView = inflater.inflate(R.layout.field_spinner,null);
				ModeSpinner spinner = (ModeSpinner) fieldView;
				spinner.setMandatory(field.mandatory);
				ArrayAdapter adapter = new ArrayAdapter(mActivity, R.layout.multi_line_spinner_text,datas);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setPrompt(StringUtils.isEmpty(field.label) ? field.name : field.label);
				
				// The value is taken as an option position: "2" selects position 2, or 3 behind
				// the prompt.
				if (field.value != null && field.value.length() > 0) {
					int value = Integer.parseInt(field.value);
					value += (offset != 0) ? 1 : 0;
					spinner.setSelection(value);
				}
				final boolean hasPrompt = offset != 0;
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapterView,View view,int position,long id) 
					{
						// Position back to option index; the prompt gives -1 and requests no
						// relation rule.
						final int index = hasPrompt ? position-1 : position;
						// Spinners report a selection when the adapter is set, so only selections
						// after drawing count as edits.
						if (inited) hasEdit = true;
						if (index >= 0 && field.relation != null && !field.relation.equals(""))
						{
							mActivity.getContext().getController().getFieldRelationRule(mActivity,field.relation,((BasicNameValuePair)field.options.get(index)).getName());
						}
					}
					
					public void onNothingSelected(AdapterView<?> adapterView) {
						
					}
				});
				fieldView.setTag(field);
				fieldLayout.addView(fieldView);
			}
			}
			break;
		// Multi-select: the whole row carries the FieldInfo and a click listener, so onClick opens
		// the selector for the field type; read-only rows hide the icon.
		case TYPE_MULTI_SELECT: {
			id = "field" + field.id;
			
			fieldView = inflater.inflate(2131296354, null);
			ImageView icon = (ImageView) fieldView.findViewById(R.id.fl_img);
			if (field.editable) {
				icon.setImageResource(2131099836);
				fieldLayout.setFocusable(true);
				fieldLayout.setTag(field);
				fieldLayout.setOnClickListener(this);
			} else {
				icon.setVisibility(View.GONE);
				fieldLayout.setFocusable(true);
			}
			
			TextView mark = (TextView) fieldView.findViewById(R.id.fl_label);
			TextView tv = (TextView) fieldView.findViewById(R.id.fl_value);
			if (signature) {
				tv.setGravity(Gravity.CENTER);
			}
			
			String showValue = field.showValue;
			if (StringUtils.isNotEmpty(showValue)) {
				if (field.editable) {
					// Editable values are underlined word by word, "a b" becoming "a    b" with
					// each word underlined.
					String[] arr = showValue.split(" ");
					SpannableStringBuilder spb = new SpannableStringBuilder();
					for (int i = 0;i < arr.length;i ++) {
						if (i != 0) spb.append("    ");
						spb.append(Html.fromHtml("<u>" + arr[i] + "</u>"));
					}
					tv.setText(spb);
				} else {
					tv.setText(showValue);
				}
			}
			
			String red = "";
			if (field.mandatory) {
				mark.setTextColor(StringUtils.isEmpty(showValue) ? 0xFFFF0000 : 0xFF008B45);
				red = "!";
			}
			mark.setText(red);
			fieldView.setTag(field);
			fieldLayout.addView(fieldView);
			}
			break;
		// Upload field: lists each attachment and, when editable, an add item. Hidden bookkeeping
		// keys describe the attachments: "_id_<j>" each id, "_del_<j>" a "0" flag, "_idnum" the
		// count (two attachments give "2").
		case TYPE_UPLOAD: {
			if (field.attachments == null) field.attachments = new ArrayList();
			
			// Recorded for getUnuploadFiles.
			attachFieldList.add(field);
			Attachment info;
			int num = field.attachments.size();
			for (int j = 0;j < num;j ++) {
				info = (Attachment) field.attachments.get(j);
				// Each attachment inherits the field's edit and delete rights, which
				// onAttachFieldClick reads.
				info.editable = field.editable;
				info.candel = field.candel;
				info.creater = field.creater;
				
				if (field.editable) {
					container.add("field" + field.id + "_del_" + j,"0");
				}
				container.add("field" + field.id + "_id_" + j,info.id);
				
				fieldView = newAttachItemView(info);
				fieldLayout.addView(fieldView);
			}
			container.add("field" + field.id + "_idnum",String.valueOf(num));
			// The field key holds the server value; onAttachmentUploaded later replaces it with
			// the comma-joined ids of attachments not marked deleted.
			container.add("field" + field.id,field.value);
			
			if (field.editable) {
				container.add("field" + field.id + "_idnum_1",String.valueOf(num));
				container.add("field" + field.id + "_num","1");
				
				fieldView = inflater.inflate(R.layout.field_add_upload_item,null);
				fieldView.setBackgroundResource(R.drawable.label_bg);
				fieldView.setOnClickListener(this);
				fieldView.setFocusable(true);
				fieldView.setTag(field);
				fieldLayout.addView(fieldView);
				
				// The add item is also registered under the bare field id.
				container.add(field.id,fieldView);
			}
			}
			break;
		// Amount field: the edit text holds the number and a text view beside it its Chinese
		// capital form. The key follows the "@" rule of the text case, and a field without id is
		// not registered.
		case TYPE_NUMBER_CHINESE: {
			String key = StringUtils.isNotEmpty(field.id) ? (field.id.startsWith("@") ? field.id.substring(1) : "field" + field.id) : null;
			fieldView = inflater.inflate(R.layout.field_number_chinese,null);
			ModeEditText eText = (ModeEditText) fieldView.findViewById(R.id.et_value);
			eText.setPadding(8,2,16,2);
			if (!field.editable) 
			{
				fieldLayout.setFocusable(true);
			}
			eText.setEnabled(field.editable);
			eText.setFocusable(field.editable);
			eText.setMandatory(field.mandatory);
			// Element 1 is the number reduced to 12 integer and 2 fraction digits, element 0 the
			// Chinese text; "1234.567" gives "1234.56".
			String[] str = numberStrToChinese(field.value);
			eText.setText(str[1]);
			eText.setTag(field);
			
			TextView tv = (TextView) fieldView.findViewById(R.id.tv_value);
			tv.setText(str[0]);
			if (field.editable) eText.addTextChangedListener(new NumberToChineseTextWatch(eText,tv));
			fieldLayout.addView(fieldView);
			if (key != null) container.add(key,eText);
			}
			break;
		// Plain text field, drawn the same way as the default branch below; its TYPE_NUMBER check
		// does not apply here.
		case TYPE_TEXT: {
			// A leading "@" marks a pseudo field registered under its bare name; a field without
			// id is not registered.
			id = StringUtils.isNotEmpty(field.id) ? (field.id.startsWith("@") ? field.id.substring(1) : "field" + field.id) : null;
			
			fieldView = inflater.inflate(2131296350,null);
			
			ModeEditText eText = (ModeEditText) fieldView;
			String value = field.showValue;
			if (StringUtils.isEmpty(value)) value = field.value;
			
			if (fieldType == TYPE_NUMBER) {
				if (field.type.equals("2")) {
					eText.setKeyListener(DigitsKeyListener.getInstance("-0123456789"));
				} else if (value != null && value.length() > 1 && field.type.equals("3")) {
					eText.setKeyListener(DigitsKeyListener.getInstance("-.0123456789"));
					String suffix = ".";
					int dec = 0;
					if (value.contains(".")) {
						suffix = "";
						dec = value.length()-value.indexOf(".")-1;						
					} 
					int decLength = getDecimal(field.dbtype);
					for (int j = 0;j < decLength - dec;j ++) {
						suffix = suffix + "0";
					}
					value = value + suffix;
				}
			}
			
			if (signature) {
				eText.setGravity(Gravity.CENTER);
				eText.setSingleLine(true);
				// "#" is the value of the sum-row label cell, drawn with narrower padding.
				int pad = "#".equals(field.value) ? 8 : 24;
				eText.setPadding(pad,0,pad,0);
			} else {
				eText.setPadding(8,2,16,2);
			}
			
			if (!field.editable)
			{
				fieldLayout.setFocusable(true);
			}
			eText.setEnabled(field.editable);
			eText.setFocusable(field.editable);
			eText.setMandatory(field.mandatory);
			// Edits rerun the detail table calculation through taskDetailEditTextWatcher.
			if (field.editable) eText.addTextChangedListener(taskDetailEditTextWatcher);
			// A value starting with "^" is a delete link: not registered, shown underlined in blue
			// and tagged with its "^<table>_<row>" text. The surrounding layout, tagged with the
			// edit text, takes the click, and onClick's ModeEditText branch parses the text.
			if (field.value != null && field.value.startsWith("^")) {
				id = null;
				eText.setTextColor(0xFF0000FF);
				eText.setText(Html.fromHtml("<u>" + value + "</u>"));
				eText.setTag(field.value);
				
				fieldLayout.setTag(eText);
				fieldLayout.setOnClickListener(this);
			} else {
				eText.setText(value);
				eText.setTag(field);
			}
			
			fieldLayout.addView(fieldView);
			}
			break;
			
		// Numeric fields and unknown kinds: an edit text, restricted to digits for numbers.
		case TYPE_NUMBER:
		default: {
			id = StringUtils.isNotEmpty(field.id) ? (field.id.startsWith("@") ? field.id.substring(1) : "field" + field.id) : null;
			
			fieldView = inflater.inflate(2131296350,null);
			ModeEditText eText = (ModeEditText) fieldView;
			String value = field.showValue;
			if (StringUtils.isEmpty(value)) value = field.value;
			
			if (fieldType == TYPE_NUMBER) {
				// Type "2" accepts digits and minus only.
				if (field.type.equals("2")) {
					eText.setKeyListener(DigitsKeyListener.getInstance("-0123456789"));
				} else if (value != null && value.length() > 1 && field.type.equals("3")) {
					eText.setKeyListener(DigitsKeyListener.getInstance("-.0123456789"));
					String suffix = ".";
					int dec = 0;
					if (value.contains(".")) {
						suffix = "";
						dec = value.length()-value.indexOf(".")-1;						
					} 
					int decLength = getDecimal(field.dbtype);
					for (int j = 0;j < decLength - dec;j ++) {
						suffix = suffix + "0";
					}
					value = value + suffix;
				}
			}
			
			if (signature) {
				eText.setGravity(Gravity.CENTER);
				eText.setSingleLine(true);
				int pad = "#".equals(field.value) ? 8 : 24;
				eText.setPadding(pad,0,pad,0);
			} else {
				eText.setPadding(8,2,16,2);
			}
			
			if (!field.editable)
			{
				fieldLayout.setFocusable(true);
			}
			eText.setEnabled(field.editable);
			eText.setFocusable(field.editable);
			eText.setMandatory(field.mandatory);
			if (field.editable) eText.addTextChangedListener(taskDetailEditTextWatcher);
			if (field.value != null && field.value.startsWith("^")) {
				id = null;
				eText.setTextColor(0xFF0000FF);
				eText.setText(Html.fromHtml("<u>" + value + "</u>"));
				eText.setTag(field.value);
				
				fieldLayout.setTag(eText);
				fieldLayout.setOnClickListener(this);
			} else {
				eText.setText(value);
				eText.setTag(field);
			}
			
			fieldLayout.addView(fieldView);
			}
			break;
		}
		
		// The registered view is the inner input, not the returned row.
		if (id != null)
		{
			container.add(id,fieldView);
		}
		
		return rootView;
	}
	
	/**
	 * HTML form mode: configures a WebView with JavaScript and DOM storage, native dialogs for
	 * page alerts and confirms, a link policy and the "a_yy" bridge, then shows a loading dialog
	 * built with the device id and the form URL. The layout is returned as it came in, and the
	 * WebView is reachable through getWebView.
	 */
	private LinearLayout drawModeHtmlTaskDetail(LinearLayout layout, String url) {
		inited = false;
		
		mWebView = new WebView(mActivity);
		mWebView.setSaveEnabled(false);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		
		String uniqueId = ApiClient.getApiClient().getUniqueID(mActivity);
		LoadingDialog loading = new LoadingDialog("正在加载中...", uniqueId, url) {

			public void onDialogClose(DialogInterface dialog) {
				super.onDialogClose(dialog);
			}
		};
		
		final String formUrl = url;
		mWebView.setWebViewClient(new WebViewClient() {
			
			// Links on the same scheme, host and port as the current page or the form URL open
			// inside the WebView; others go to an external viewer, and a missing viewer is
			// ignored. Returning true means the WebView never follows a link on its own.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				if (isSameOrigin(view.getUrl(), url) || isSameOrigin(formUrl, url)) {
					view.loadUrl(url);
				} else {
					try {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				return true;
			}
			
			// The view is made visible when loading finishes or progress reaches 100, whichever
			// reports first.
			public void onPageFinished(WebView view,final String url2) {
				super.onPageFinished(view, url2);
				
				mActivity.runOnUiThread(new Runnable(){						
					public void run() {
						mWebView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			public void onProgressChanged(WebView view,int newProgress) {
				super.onProgressChanged(view,newProgress);
				
				if (newProgress == 100) {
					mActivity.runOnUiThread(new Runnable(){						
						public void run() {
							mWebView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			// Page alerts become native dialogs; confirm() must be called or the page's script
			// stays blocked.
			public boolean onJsAlert(WebView view,String url,String message,final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("提示").setMessage(message).setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which)
							{result.confirm();}
						}
				)
				;
				builder.create().show();
				return true;
			}
			// Confirm dialogs map OK to confirm() and Cancel to cancel(), which the page sees as
			// true and false.
			public boolean onJsConfirm(WebView view,String url,String message,final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("提示")
					.setMessage(message)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								result.confirm();
							}
					})
					.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						
							public void onClick(DialogInterface dialog,int which) {
								result.cancel();}
							
					});
				builder.create().show();
				
				 return true;
			}
		});
		mWebView.clearView();
		// Bridge exposed to the page; forwards the page's calls to the registered callback
		mWebView.addJavascriptInterface(new Object() {
			
			// The annotation exposes the method to page script on Android 4.2 and later.
			@JavascriptInterface
			public void webviewSubmit(String submitparams) {
				if (jsCallback != null) jsCallback.webviewSubmit(submitparams);
			}
			
			@JavascriptInterface
			public void webviewSubmitWithoutCheck(String submitparams) {
				if (jsCallback != null) jsCallback.webviewSubmitWithoutCheck(submitparams);
			}
			
			@JavascriptInterface
			public void webviewGetFormData() {
				if (jsCallback != null) jsCallback.webviewGetFormData();
			}
			
			@JavascriptInterface
			public void webviewGetAttachmentData() {
				if (jsCallback != null) jsCallback.webviewGetAttachmentData();
			}
			
			@JavascriptInterface
			public void webviewUpload(String fieldkey) {
				if (jsCallback != null) jsCallback.webviewUpload(fieldkey);
			}
			
			@JavascriptInterface
			public void webviewSetFormData(String xml) {
				if (jsCallback != null) jsCallback.webviewSetFormData(xml);
			}
		},"a_yy");
		
		loading.show(mActivity);
		return layout;
	}
	
	private static boolean isSameOrigin(String baseUrl, String targetUrl) {
		if (baseUrl == null || targetUrl == null) return false;
		Uri base = Uri.parse(baseUrl);
		Uri target = Uri.parse(targetUrl);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}
	
	/**
	 * Image form mode: lays input boxes over the form image at each ModeProperty position, keeps
	 * the field values and workflow data in the container, adds the sign opinion editor and the
	 * action buttons, and finally runs the form formulas once.
	 */
	private LinearLayout drawModeTaskDetail(LinearLayout layout) {
		inited = false;
		
		String requestname = detail.workflowInfo.get("requestname");
		
		View fieldView = inflater.inflate(2131296291,null);
		TextView textView = (TextView) fieldView.findViewById(R.id.fl_label);
		textView.setText(requestname);
		layout.addView(fieldView);
		
		// FieldInfo entries are registered first; the overlay loop looks them up by "field<id>".
		int count = detail.fields.size();
		for (int i = 0;i < count;i ++) {
			FieldInfo fieldInfo = (FieldInfo) detail.fields.get(i);
			container.add("field" + fieldInfo.id,fieldInfo);
		}
		
		count = detail.hiddens.size();
		for (int i = 0;i < count;i ++) {
			NameValuePair hidden = (NameValuePair) detail.hiddens.get(i);
			container.add(hidden.getName(),hidden.getValue());
			
			if (hidden.getName().equals("issignmustinput"))
			{
				issignmustinput = hidden.getValue();
			}
		}
		
		Iterator j = detail.workflowInfo.keySet().iterator();
		String key;
		
		while (j.hasNext()) {
			key = (String) j.next();
			container.add(key, detail.workflowInfo.get(key));
		}
		
		ModeTaskDetail entity = (ModeTaskDetail) detail;
		if (entity.modeImage != null) entity.modeImage.setDensity(0);
		
		ModeView modeView = new ModeView(mActivity,entity.modeImage);		
		View focusView = null;
		
		int minY = Integer.MAX_VALUE;
		for (ModeProperty mode : entity.mode) {
			// Boxes are at least 60 wide and 22 high.
			mode.h = Math.max(22,mode.h);
			mode.w = Math.max(60,mode.w);
			
			ModeEditText eText = (ModeEditText) inflater.inflate(2131296350,modeView,false);
			eText.setTextSize(12);
			eText.setPadding(2,0,10,0);
			eText.setTag(mode);
			
			// Virtual boxes show formula results: read-only and keyed "sumvalue<id>" for
			// calcModeFormula.
			if (mode.virtual) {
				eText.setFocusable(false);
				eText.setEnabled(false);
				container.add("sumvalue" + mode.id,eText);
				eText.setText(mode.value);
				
			} else {
				String id = "field" + mode.id;
				
				Object view = container.get(id);
				if (view instanceof FieldInfo) {
					FieldInfo field = (FieldInfo) view;
					
					// Numeric fields accept digits, minus and point, and rerun the formulas on
					// each edit.
					if (getType(field) == TYPE_NUMBER) {
						eText.setKeyListener(DigitsKeyListener.getInstance("-.0123456789"));
						eText.addTextChangedListener(modeTaskEditTextWatcher);
					}
					
					eText.setFocusable(field.editable);
					eText.setEnabled(field.editable);
					eText.setMandatory(field.mandatory);
					String name = (String) Tools.pickNotNull(field.showValue, field.value);
					eText.setText(name);
					
					eText.setTextSize(TypedValue.COMPLEX_UNIT_PT,6);
					// Editable fields replace their FieldInfo entry with the box, so the posted
					// value is the typed text; focus goes to the editable box with the smallest y,
					// the topmost one.
					if (field.editable) {
						if (mode.y < minY) {
							focusView = eText;
							minY = mode.y;
						}
						container.add(id,eText);
					} else {
						// Read-only boxes grow by one 6pt line in pixels and move up by half of
						// it, keeping them centred on the image position.
						int ls = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,6,mActivity.getResources().getDisplayMetrics());
						mode.h += ls;
						mode.y -= ls/2;
						
						container.add(id,field);
					}				   
				}		
			}
			
			modeView.addView(eText);
		}
		
		if (focusView != null) focusView.requestFocus();
		
		HorizontalScrollView hsv = new HorizontalScrollView(mActivity);
		hsv.addView(modeView);
		
		layout.addView(hsv);
		ViewGroup.LayoutParams lp = hsv.getLayoutParams();
		if (lp != null) lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		
		// The sign opinion editor is drawn only when the form has menus.
		if (!entity.menus.isEmpty()) {
			fieldView = inflater.inflate(R.layout.field_line_link,null);
			TextView label = (TextView) fieldView.findViewById(R.id.fl_label);
			TextView link = (TextView) fieldView.findViewById(R.id.fl_link);
			link.setText(Html.fromHtml("<u>选择常用签字</u>"));
			link.setBackgroundResource(R.drawable.fl_border_bg);
			link.setTag("remark");
			link.setOnClickListener(this);
			link.setFocusable(true);
			label.setText("审批意见");
	
			layout.addView(fieldView);
			
			fieldView = inflater.inflate(2131296351,null);
			remark = (EditText) fieldView.findViewById(2131165266);
			container.add("remark",remark);
			layout.addView(fieldView);
		}
		
		// One button per menu except "doback", then flow chart and flow status buttons; each is
		// tagged with a name/value pair, and onClick hands the value to the activity as the
		// action.
		FlowLayout flowLayout = (FlowLayout) inflater.inflate(R.layout.field_btn_layout,null);
		for (NameValuePair menu : (List<NameValuePair>) entity.menus) {
			if( !"doback".equalsIgnoreCase(menu.getValue()) ) {
				Button btn = new Button(mActivity);
				btn.setGravity(Gravity.CENTER);
				btn.setPadding(32, 0, 32, 8);
				btn.setText(menu.getName());
				btn.setTag(menu);
				btn.setOnClickListener(this);
				flowLayout.addView(btn);
			}
		}
		
		Button btn = new Button(mActivity);
	    btn.setGravity(Gravity.CENTER);
	    btn.setPadding(32, 0, 32, 8);
	    btn.setText("流程图");
	    btn.setTag(new BasicNameValuePair("流程图","wfchart"));
	    btn.setOnClickListener(this);
	    flowLayout.addView(btn);
	    
	    btn = new Button(mActivity);
	    btn.setGravity(Gravity.CENTER);
	    btn.setPadding(32, 0, 32, 8);
	    btn.setText("流程状态");
	    btn.setTag(new BasicNameValuePair("流程状态","wfstatus"));
	    btn.setOnClickListener(this);
	    flowLayout.addView(btn);
	    
		layout.addView(flowLayout);
		// Set only after all boxes have their text, so the watchers ignored the initial filling;
		// the formulas are then run once by hand.
		inited = true;
		
		calcModeFormula();
		return layout;
	}
	
	/**
	 * Draws detail table index as side-by-side columns, each a header followed by one cell per row
	 * and, when enabled, a sum cell. The extra first column holds the delete links and the sum
	 * row's label. The columns are stored for addTableRow and deleteTableRow before the first
	 * recalculation.
	 */
	private View drawTable(int index) {
		TaskDetail taskDetail = (TaskDetail) detail;
		List fieldInfoList = taskDetail.multiDetailLabels.get(index);
		HorizontalScrollView tableScroll = (HorizontalScrollView) inflater.inflate(R.layout.html_table, null);
		tableScroll.setHorizontalFadingEdgeEnabled(false);
		LinearLayout list = (LinearLayout) tableScroll.findViewById(R.id.fl_layout);
		list.removeAllViews();
		// Column -1 is the link and label column; columns 0 and up follow the table's labels.
		for (int i = -1, c = fieldInfoList.size();i < c;i ++) {
			
			// The link column is left out when there is no sum row, no create mode and neither
			// adding nor deleting rows is allowed.
			if (i == -1 && !taskDetail.showDetailSumRow && !isCreateMode && !"1".equals(detail.workflowInfo.get("dtladd")) && !"1".equals(detail.workflowInfo.get("dtldelete"))) continue;
			
			LinearLayout layoutLine = new LinearLayout(mActivity);
			layoutLine.setOrientation(LinearLayout.VERTICAL);
			layoutLine.setPadding(1,0,1,8);
			
			TextView tv = (TextView) inflater.inflate(2131296289,null);
			tv.setPadding(12,6,12,6);
			tv.setBackgroundResource(R.drawable.title_bg);
			tv.setGravity(Gravity.CENTER);
			
			DetailLabel label = null;
			if (i != -1) {
				layoutLine.setMinimumWidth(200);
				label = (DetailLabel) fieldInfoList.get(i);
				tv.setText(label.label);
			}
			
			layoutLine.addView(tv);			
			List rowList = taskDetail.multiDetails.get(index);
			
			// j runs one past the last row to draw the sum cell, which is skipped when the sum row
			// is off.
			for (int j = 0, count2 = rowList.size();j <= count2;j ++) {
				if (!taskDetail.showDetailSumRow && j == count2) continue;
				
				if (i < 0) {
					FieldInfo field = new FieldInfo();
					field.label = "";
					View view;
					
					if (j ==count2) {
						field.value = "#";
						field.showValue = "合计";
						view = drawField(field);
						view.setBackgroundColor(0xFFFF8247);
						view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (scale * 24 + 0.5f)));
					} else {
						// Delete links appear only in create mode or when dtldelete is "1";
						// otherwise the cell stays blank.
						if (isCreateMode || "1".equals(detail.workflowInfo.get("dtldelete"))) {
							field.value = "^" + index + "_" + j;
							field.showValue = "删除";
						}
						view = drawField(field);
						view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (scale * 40 + 0.5f)));
						view.setBackgroundResource(j % 2 == 0 ? R.drawable.field_bg0 : R.drawable.field_bg1);
					}
					
					layoutLine.addView(view);
				} else {
					if(j ==count2){
						FieldInfo field = new FieldInfo();
						field.type = label.type;
						field.htmltype = label.htmltype;
						field.dbtype = label.dbtype;
						// The "@" suffix gives the key "field<id>@", where doSum writes the column
						// total and getPostParams posts it as "sumvalue<id>".
						field.id = label.id + "@";
						field.label = "";
						View view = drawField(field);
						view.setBackgroundColor(0xFFFF8247);
						view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (scale * 24 + 0.5f)));
						layoutLine.addView(view);
					}else{
					
					// Cell value of row j, column i of the table's row data.
					Detail detail = (Detail) ((List) rowList.get(j)).get(i);
					FieldInfo field = new FieldInfo();
					field.value = detail.value;
					field.showValue = detail.showValue;
					
					field.type = label.type;
					field.htmltype = label.htmltype;
					field.dbtype = label.dbtype;
					field.id = label.id + "_" + j;
					
					// Select options come from the table's default row, since the row data carries
					// none.
					List detailList = (List) multiDefList.get(index);
					if (detailList != null && detailList.size() > 0) {
						field.options = ((Detail)detailList.get(i)).options;
					}
					field.name = label.label;
					field.editable = label.editable;					
					field.label = "";
					field.mandatory = label.mandatory;
					
					
					View view = drawField(field);
					view.setBackgroundResource(j % 2 == 0 ? R.drawable.field_bg0 : R.drawable.field_bg1);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (scale * 40 + 0.5f)));
					layoutLine.addView(view);
					}
				}
				
			}
			
			list.addView(layoutLine);
		}
		// Stored before tableAction so later edits can find this table's columns.
		tableViewList.add(list);
		tableAction();
		return tableScroll;
	}
	
	private List defList;
	private LinearLayout tableView;
	private List multiDefList;
	
	/**
	 * Native form mode: copies the hidden and workflow values into the container and draws the
	 * title, priority and SMS choice (create mode), the visible fields, each detail table with its
	 * add link and default rows, the sign opinion area and the action buttons.
	 */
	private LinearLayout drawTaskDetail(LinearLayout layout) {		
		inited = false;
		TaskDetail taskDetail = (TaskDetail) detail;
		Map hiddens = new HashMap();
		if (taskDetail.hiddens != null) {
			for (int i = 0,hiddensCount = taskDetail.hiddens.size();i < hiddensCount;i ++) {
				NameValuePair hidden = (NameValuePair) taskDetail.hiddens.get(i);
				// Server detail ids arrive as hidden fields named "dtl_id_<table>_<row>".
				if (hidden.getName().contains("dtl_id")) {
					hiddens.put(hidden.getName(),hidden.getValue());
				}
			}
		}
		
		if (taskDetail.multiDetails != null) {
			for (int i = 0;i < taskDetail.multiDetails.size();i ++) {
				List dtldeletes = new ArrayList();
				
				List rowList = taskDetail.multiDetails.get(i);
				for (int j = 0;j < rowList.size();j ++) {
					// Rows without such a hidden value add nothing to the table's id list.
					String dtlvalue = (String) hiddens.get("dtl_id_" + i + "_" + j);
					if (dtlvalue != null) {
						dtldeletes.add(dtlvalue);
					}
				}
				
				mulDeldtlids.add(dtldeletes);
			}
		}

		int count = taskDetail.hiddens.size();
		for (int i = 0;i < count;i ++) {
			NameValuePair hidden = (NameValuePair) taskDetail.hiddens.get(i);
			container.add(hidden.getName(),hidden.getValue());
			if (hidden.getName().equals("issignmustinput"))
			{
				issignmustinput = hidden.getValue();
			}
		}
		
		// The current year and month prefill fields of types 178 and 177 in create mode.
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH)+1);
		
		Iterator j = taskDetail.workflowInfo.keySet().iterator();
		String key;
		while (j.hasNext()) {
			key = (String) j.next();
			// In create mode these two values come from the priority images and the SMS spinner
			// instead.
			if (isCreateMode && 
					("requestlevel".equals(key) || "messageType".equals(key))) {
				continue;
			}
			container.add(key, taskDetail.workflowInfo.get(key));
		}
		
		String requestName = taskDetail.workflowInfo.get("requestname");
		if (isCreateMode) {
			View txtValue = inflater.inflate(R.layout.field_txt_layout,null);
			ModeEditText req = (ModeEditText) txtValue.findViewById(R.id.fi_value);
			// The title is mandatory; validate checks it in create mode.
			req.setMandatory(true);
			req.setText(requestName);
			container.add("requestname",req);
			
			radio = new ImageView[3];
			radio[0] = (ImageView) txtValue.findViewById(R.id.fi_rbNormal_img);
			radio[1] = (ImageView) txtValue.findViewById(R.id.fi_rbUrgent_img);
			radio[2] = (ImageView) txtValue.findViewById(R.id.fi_rbImportant_img);
			for (int i = 0;i < 3;i ++) {
				radio[i].setFocusable(true);
				radio[i].setOnClickListener(this);
			}
			
			// The text next to each image carries that image as tag, so onClick's View branch
			// clicks the image and the radio check selects it.
			View normal = txtValue.findViewById(R.id.fi_rbNormal);
			normal.setTag(radio[0]);
			normal.setOnClickListener(this);
			View urgent = txtValue.findViewById(R.id.fi_rbUrgent);
			urgent.setTag(radio[1]);
			urgent.setOnClickListener(this);
			View important = txtValue.findViewById(R.id.fi_rbImportant);
			important.setTag(radio[2]);
			important.setOnClickListener(this);
			
			String value = taskDetail.workflowInfo.get("requestlevel");
			// requestlevel still holds 0, the level that the drawn images show
			radioAction(StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value));
			layout.addView(txtValue);
			
			if (StringUtils.isNotEmpty(taskDetail.workflowInfo.get("messageType"))) {
				FieldInfo field = new FieldInfo();
				// The "@" id registers the spinner as "messageType"; option names equal their
				// positions, so value "0" selects the first option.
				field.id = "@messageType";
				field.htmltype = "5";
				field.label = "短信提醒";
				field.value = "0";
				field.editable = true;
				
				List options = new ArrayList();
				options.add(new BasicNameValuePair("0","不短信提醒"));
				options.add(new BasicNameValuePair("1","离线短信提醒"));
				options.add(new BasicNameValuePair("2","在线短信提醒"));
				field.options = options;
				
				txtValue = drawField(field);
				layout.addView(txtValue);
			}
		} else {
			View fieldView = inflater.inflate(2131296291,null);
			TextView textView = (TextView) fieldView.findViewById(R.id.fl_label);
			textView.setText(requestName);
			layout.addView(fieldView);
		}
		
		count = taskDetail.fields.size();
		for (int i = 0;i < count;i ++) {
			FieldInfo field = (FieldInfo) taskDetail.fields.get(i);
			if (!field.visible) {
				// Hidden fields are not drawn, but their FieldInfo is registered so their values
				// are still posted.
				container.add("field" + field.id, field);
			} else {
				if ("178".equals(field.type) && isCreateMode) {
					field.value = year;
					field.showValue = year;
				}
				
				if ("177".equals(field.type) && isCreateMode) {
					field.value = month;
					field.showValue = month;
				}
				
				View view = drawField(field);
				layout.addView(view);
			}
		}
		
		if (taskDetail.multiDetailLabels != null) {
			for (int i = 0,labelCount = taskDetail.multiDetailLabels.size();i < labelCount;i ++) {
				View fieldView = inflater.inflate(R.layout.field_line_link,null);
				TextView label = (TextView) fieldView.findViewById(R.id.fl_label);
				
				if (isCreateMode || "1".equals(detail.workflowInfo.get("dtladd"))) {
					TextView link = (TextView) fieldView.findViewById(R.id.fl_link);
					link.setText(Html.fromHtml("<u>添加明细行</u>"));
					link.setBackgroundResource(R.drawable.fl_border_bg);
					link.setTag("addRow_" + i);
					link.setOnClickListener(this);
					
					link.setFocusable(true);
				}
				
				label.setText("明细列表");	
				layout.addView(fieldView);
								
				layout.addView(drawTable(i));
				
				// Tables shorter than "defaultrows" are padded: 3 default rows with 1 existing row
				// add 2 rows; a count of zero or less adds none.
				int rows = NumberUtils.parseInt(taskDetail.workflowInfo.get("defaultrows"));
				int rowCount = taskDetail.multiDetails.get(i).size();
				int count2 = rows - rowCount;
				
				for (int k = 0;k < count2;k ++) addTableRow(i);
			}
		}			
		
		View fieldView;
		if (isCreateMode) {
			fieldView = inflater.inflate(R.layout.field_line_link,null);
			TextView textView = (TextView) fieldView.findViewById(R.id.fl_label);
			textView.setText("    签字    ");
			layout.addView(fieldView);
		} else if (StringUtils.isNotEmpty(taskDetail.signOpinionLabel)) {
			fieldView = inflater.inflate(R.layout.field_line_link,null);
			TextView label = (TextView) fieldView.findViewById(R.id.fl_label);
			TextView link = (TextView) fieldView.findViewById(R.id.fl_link);
			link.setText(Html.fromHtml("<u>选择常用签字</u>"));
			link.setBackgroundResource(R.drawable.fl_border_bg);
			link.setTag("remark");
			link.setOnClickListener(this);
			link.setFocusable(true);
			
			label.setText(taskDetail.signOpinionLabel);
			layout.addView(fieldView);
		}
		
		if (isCreateMode || StringUtils.isNotEmpty(taskDetail.signOpinionLabel)) {
			fieldView = inflater.inflate(2131296355,null);
			remark = (EditText) fieldView.findViewById(2131165266);
			
			// Any saved opinion is shown as parsed HTML.
			setRemarkText(taskDetail.signOpinion);
			
			container.add("remark",remark);
			layout.addView(fieldView);
		}
		
		FlowLayout flowLayout = (FlowLayout) inflater.inflate(R.layout.field_btn_layout,null);
		for (NameValuePair menu : (List<NameValuePair>) taskDetail.menus) {
			if( !"doback".equalsIgnoreCase(menu.getValue()) ) {
				Button btn = new Button(mActivity);
				btn.setGravity(Gravity.CENTER);
				btn.setPadding(32, 0, 32, 8);
				btn.setText(menu.getName());
				btn.setTag(menu);
				btn.setOnClickListener(this);
				flowLayout.addView(btn);
			}
		}
		
		Button btn = new Button(mActivity);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(32, 0, 32, 8);
        btn.setText("流程图");
        btn.setTag(new BasicNameValuePair("流程图","wfchart"));
        btn.setOnClickListener(this);
        flowLayout.addView(btn);
        
        // The flow status button is left out in create mode.
        if(!isCreateMode) {
	        btn = new Button(mActivity);
	        btn.setGravity(Gravity.CENTER);
	        btn.setPadding(32, 0, 32, 8);
	        btn.setText("流程状态");
	        btn.setTag(new BasicNameValuePair("流程状态","wfstatus"));
	        btn.setOnClickListener(this);
	        flowLayout.addView(btn);
        }
		
		layout.addView(flowLayout);
		// Drawing is done; from here on edits mark the form and rerun the table calculation.
		inited = true;
		return layout;
	}
	
	/**
	 * Rounds v to decimalNum fraction digits (0..8, else IllegalArgumentException), padded with
	 * zeros; whole values and decimalNum 0 return the integer part only. Example:
	 * format(2.345, 2) gives 2.35 and format(2.5, 2) gives 2.50.
	 */
	private static final String format(double v, int decimalNum) {
		if ((String.valueOf(v) == null) || (String.valueOf(v) == "")) {
			v = 0;
		}
		
		if ((decimalNum < 0) || (decimalNum > 8)) {
			throw new IllegalArgumentException("decimalNumber <0 or decimalNumber>8");
		}
		
		// The leading zeros of the fraction are carried by the separator itself
		String separator = ".";
		
		// The cast truncates toward zero, so -2.7 gives -2 and the fraction is taken separately
		// below.
		long vInt = (long) v;
		
		if ((decimalNum == 0) || (v == vInt)) return Long.toString(vInt);
		
		int n = 1;
		for (int i = 0;i < decimalNum;i ++) n *= 10;
		
		int vFraction = (int)((v-vInt)*n+0.5);
		// For negative values v - vInt is negative, so the fraction is taken as vInt - v to keep
		// vFraction positive.
		if (v < 0)
		{
			vFraction = (int)((vInt-v)*n+0.5);
		}
		// Rounding can carry into the integer part, away from zero. Example: 1.999 with two
		// decimals gives vFraction 100 = n, so vInt becomes 2 (-1.999 gives -2) and vFraction 0.
		if (vFraction >= n) {
			vInt += v < 0 ? -1 : 1;
			vFraction -= n;
		}
		
		// A fraction that rounds away leaves the integer alone: format(2.001, 2) gives "2".
		if (vFraction == 0) return Long.toString(vInt);
		
		String vStr = String.valueOf(vFraction);
		int lastIndex = vStr.length()-1;
		// A fraction shorter than decimalNum digits starts with zeros. Example: 1.005 with four
		// decimals gives vFraction 50, so the separator becomes ".00".
		for (int i = vStr.length();i < decimalNum;i ++) separator += "0";
		
		// Strips trailing zeros from the rounded fraction; the loop ends because vFraction is not
		// zero here, so at least one digit is non-zero.
		while (vStr.charAt(lastIndex) == '0')
			lastIndex --;
		int c = separator.length();
		StringBuilder buf = new StringBuilder();
		// Zeros stripped above are put back so the fraction fills decimalNum digits: decimalNum
		// minus the kept digits (lastIndex + 1) minus the leading zeros (separator length - 1).
		// format(2.5, 2) keeps "5" and adds one zero.
		for (int i2 = 0;i2 < decimalNum-lastIndex-c;i2 ++) {
			buf.append("0");
		}
		
		// When the integer part is 0, vInt has no sign of its own, so the minus is restored from
		// v. Example: -0.5 gives "-" + 0 + ".50".
		return (v < 0 && vInt == 0?"-":"") + vInt + separator + vStr.substring(0,lastIndex+1) + buf.toString();
	}
	
	/**
	 * Resolves a content URI to a file path through the MediaStore data column of its first row.
	 */
	private String getAudioFilePathFromUri(Uri uri) {
		Cursor cursor = mActivity.getContentResolver().query(uri,null,null,null,null);
		try {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Reads the decimals from a dbtype such as "decimal(15,3)": the text between the comma and the
	 * last character gives 3. A dbtype without a comma gives 2.
	 */
	final int getDecimal(String dbType) {
		int point = 2;
		int pos = dbType.indexOf(",");
		if (pos >= 0) point = Integer.parseInt(dbType.substring(pos+1,dbType.length()-1));
		return point;
	}
	
	/**
	 * Picks the attachment icon resource from the extension and the MIME type. The document
	 * extensions are tested first, so a "doc" file gets its icon whatever its MIME type; the
	 * image, video and audio extension checks apply only when the MIME type lacks the matching
	 * prefix.
	 */
	public static int getImgID(String ext, String mime) {
		if ("doc".equals(ext) || "docx".equals(ext)) return 2131099806;
		if ("xls".equals(ext) || "xlsx".equals(ext) || "csv".equals(ext)) return 2131099817;
		if ("txt".equals(ext)) return 2131099813;
		if ("html".equals(ext) || "htm".equals(ext)) return 2131099808;
		if ("pdf".equals(ext)) return 2131099810;
		if ("ppt".equals(ext) || "pptx".equals(ext)) return 2131099811;
		if (mime.startsWith("image/")) return 2131099809;
		if (mime.startsWith("audio/")) return 2131099805;
		if (mime.startsWith("video/")) return 2131099815;
		if ("rar".equals(ext) || "iso".equals(ext)) return 2131099812;
		if ("zip".equals(ext) || "7z".equals(ext) || "tar".equals(ext) || "z".equals(ext)) return 2131099818;
		if ("png".equals(ext) || "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext)
				|| "bmp".equals(ext) || "tiff".equals(ext)) return 2131099809;
		if ("mp4".equals(ext) || "avi".equals(ext) || "3gp".equals(ext) || "3g2".equals(ext)
				|| "wmv".equals(ext) || "rm".equals(ext) || "rmvb".equals(ext)) return 2131099815;
		if ("mp3".equals(ext) || "wav".equals(ext) || "mid".equals(ext)
				|| "midi".equals(ext) || "wma".equals(ext)) return 2131099805;
		return 2131099814;
	}
	
	/**
	 * A missing field is drawn as text.
	 */
	private int getType(FieldInfo field) {
		if (field == null) return TYPE_TEXT;
		return getType(field.type, field.htmltype);
	}
	
	/**
	 * Maps the server's htmltype and type to a field kind. htmltype "3" is a browse field
	 * subdivided by type ("2" date, "19" time, unknown types multi-select); "1" with type "2" or
	 * "3" is a number and with "4" an amount; htmltype "1" with type "1" falls through to text.
	 */
	private int getType(String type, String htmlType) {
		if ("3".equals(htmlType)) {
			if ("9".equals(type)) return TYPE_ACCESS;
			if ("37".equals(type)) return TYPE_MULTI_ACCESS;
			if ("2".equals(type)) return TYPE_DATE;
			if ("19".equals(type)) return TYPE_TIME;
			if ("16".equals(type) || "152".equals(type) || "171".equals(type)) return TYPE_MULTI_REQUEST;
			return TYPE_MULTI_SELECT;
		}
		if ("5".equals(htmlType)) return TYPE_SELECT;
		if ("6".equals(htmlType)) return TYPE_UPLOAD;
		if ("1".equals(htmlType)) {
			if ("2".equals(type) || "3".equals(type)) return TYPE_NUMBER;
			if ("4".equals(type)) return TYPE_NUMBER_CHINESE;
		} else if ("@".equals(htmlType)) {
			return TYPE_RADIO_GROUP;
		}
		return TYPE_TEXT;
	}
	
	/**
	 * Returns true when str reads as a signed decimal number ("-12", "3.", "4.5"); a lone "-" is
	 * also accepted as a partly typed number.
	 */
	final Boolean isNumber(String str)
	{
		Boolean match = str.matches("-?[0-9]+\\.?[0-9]*");
		if (countStr(str,".") > 1 || countStr(str,"-") > 1)
			match = false;
		if (str.equals("-")) match = true;
		return match;
	}

	
	/**
	 * Ids of the field's attachments that have an id and are not marked deleted, in list order.
	 */
	final List getValidAttachIds(FieldInfo field) {
		List attachments = field.attachments;
		List validAttachIds = new ArrayList();
		
		for (int i = 0, count = attachments.size();i < count;i ++) {
			Attachment info = (Attachment) attachments.get(i);
			
			if (!info.deleted && StringUtils.isNotEmpty(info.id)) {		
				validAttachIds.add(info.id);
			}
		}
		return validAttachIds;
	}
	
	/**
	 * Takes each table's default row into multiDefList by table index. In create mode it is the
	 * first row of the table's data, and the row list is then cleared so the table starts empty
	 * and gets its rows from defaultrows through addTableRow. Otherwise it comes from detailsDef.
	 */
	private void initDefList() {
		if (detail instanceof TaskDetail) {
			TaskDetail taskDetail = (TaskDetail) detail;
			multiDefList = new ArrayList();
			if (taskDetail.multiDetailLabels != null) {
				for (int i = 0,count = taskDetail.multiDetailLabels.size();i < count;i ++) {					
					
					List detailList = null;
					if (isCreateMode) {
						if (taskDetail.multiDetails != null && taskDetail.multiDetails.size() > 0) {
							detailList = taskDetail.multiDetails.get(i).get(0);
							taskDetail.multiDetails.get(i).clear();
						}
					} else {
						if (taskDetail.detailsDef != null && taskDetail.detailsDef.size() > 0) {
							detailList = taskDetail.detailsDef.get(i);
							// Cleared once the last table has taken its default row.
							if (i == count - 1) taskDetail.detailsDef.clear();
						}
					}
					multiDefList.add(detailList);
				}
			}
			
		}
	}

	/**
	 * Builds one attachment row; the Attachment tag sends clicks to onAttachFieldClick, and
	 * info.view links back to the row. The name is green when the attachment has no fid.
	 */
	private View newAttachItemView(Attachment info) {
		View view = inflater.inflate(R.layout.field_upload_item, null);
		TextView label = (TextView) view.findViewById(R.id.fl_label);
		ImageView icon = (ImageView) view.findViewById(R.id.fl_img);
		TextView size = (TextView) view.findViewById(R.id.fl_size);
		
		size.setText(info.size);
		label.setTextColor(StringUtils.isEmpty(info.fid) ? 0xFF008000 : 0xFF111111);
		icon.setImageResource(getImgID(info.ext, info.mime));
		label.setText(info.name);
				
		view.setTag(info);
		
		view.setBackgroundResource(R.drawable.label_bg);
		view.setOnClickListener(this);
		view.setFocusable(true);
		
		info.view = view;
		
		return view;
	}
	
	/**
	 * Null becomes "" so the regex groups of numberStrToChinese can be concatenated.
	 */
	public static String notNullValue(final String label){
		return label == null ? "" : label;
	}

	/**
	 * Groups: 1 the optional minus, 2 up to 12 integer digits, 3 the point with up to two digits,
	 * 4 those digits; further fraction digits are matched but dropped.
	 */
	private static final Pattern numberPattern = Pattern.compile("^(-?)(\\d{0,12})(?:(\\.(\\d{0,2}))\\d*)?$");
	private static final Pattern digitPattern = Pattern.compile("\\d");
	/**
	 * Converts a number string to Chinese capital amount text, returning {text, normalised
	 * number}. "-1234.5" gives "负壹仟贰佰叁拾肆圆伍角整" and "-1234.5"; "0" gives "零圆整"; text that does not
	 * match the pattern gives {"", input}; null or blank gives {"", ""}.
	 */
	public static final String[] numberStrToChinese(String numberStr){
		if(numberStr == null) numberStr = "";
		numberStr = numberStr.trim();
		if(numberStr.length() == 0) return new String[]{"",""};
		Matcher matcher = numberPattern.matcher(numberStr);
		if(!matcher.matches()) return new String[]{"",numberStr};
		String sign = notNullValue(matcher.group(1));
		String integerDigits = notNullValue(matcher.group(2));
		String fractionWithDot = notNullValue(matcher.group(3));
		String fractionDigits = notNullValue(matcher.group(4));
		String numberLabel = sign+integerDigits+fractionWithDot;
		boolean isNegative = "-".equals(sign);
		
		String chnNumberFormat[] = { "拾佰仟", "分角" };
		String chnNumberCode = "零壹贰叁肆伍陆柒捌玖";
		String chnPieceLabel[] = { "万亿万", "" };
		String numberPieceArr[] = { integerDigits, fractionDigits };
		for(int i = 0;i < 2;i++){
			String numberPiece = numberPieceArr[i];
			String numberPieceChn = "";
			int numberLength = numberPiece.length();
			// Splits each part into groups of four digits from the right, j = 0 being the lowest
			// group.
			for(int j = 0, pieceItemStart = 0;j * 4 < numberLength;j++){
				pieceItemStart = numberLength - ((j + 1) * 4);
				// For the first group of a short part the start is negative and clipped to 0: "56"
				// gives start -2, so substring(0, 2).
				String subStr = numberPiece.substring(Math.max(0, pieceItemStart),pieceItemStart+ 4);
				// Unit position of the first digit: integer groups count from their length minus
				// one; the fraction starts at 2, giving 角 then 分.
				int subStrNumberLength = i != 0 ? 2 : subStr.length() - 1;
				StringBuffer pieceItemResult = new StringBuffer();
				Matcher pieceItemMatcher = digitPattern.matcher(subStr);
				while(pieceItemMatcher.find()){
					pieceItemResult.append(chnNumberCode.charAt(Integer.parseInt(pieceItemMatcher.group())));
					if(subStrNumberLength % 4 != 0){
						int chnFormatLabelIndex = subStrNumberLength % 4 - 1;
						if(chnFormatLabelIndex >= 0){
							pieceItemResult.append(chnNumberFormat[i].charAt(chnFormatLabelIndex));
						}
					}
					subStrNumberLength--;
				}
				String resultStr = pieceItemResult.toString();
				// A run of zeros with their units collapses to one 零, and trailing zeros go.
				resultStr = resultStr.replaceAll("(零.)+", "零");
				resultStr = resultStr.replaceAll("零+$", "");
				// Higher groups get 万, 亿, 万 for j = 1, 2, 3; an all-zero group keeps only its
				// label.
				if(j > 0){
					resultStr += chnPieceLabel[i].charAt(j - 1);
				}
				numberPieceChn = resultStr + numberPieceChn;
			}
			numberPieceArr[i] = numberPieceChn;
		}
		// 圆 follows a non-empty integer part only.
		numberPieceArr[0] = numberPieceArr[0].length() != 0 ? numberPieceArr[0] + "圆" : numberPieceArr[0];
		// Leading zeros of the fraction go, so "0.05" gives "伍分" rather than "零伍分".
		numberPieceArr[1] = numberPieceArr[1].replaceAll("^零+", "");
		// Text without 分 ends in 整.
		numberPieceArr[1] = numberPieceArr[1].contains("分") ? numberPieceArr[1] : numberPieceArr[1] + "整";
		String unitPrice = numberPieceArr[0] + numberPieceArr[1];
		// An all-zero 万 group leaves "亿万", collapsed to "亿": 100000000 gives "壹亿圆整".
		unitPrice = unitPrice.replaceAll("(亿万)+", "亿");
		// Only "整" remains when integer and fraction are both zero or empty.
		if(unitPrice.equals("整")){
			unitPrice = "零圆整";
		}else if(isNegative){
			unitPrice = "负" + unitPrice;
		}
		return new String[]{unitPrice,numberLabel};
	}
	
	/**
	 * Offers the actions for a tapped attachment. Without fid: open or delete. Already deleted:
	 * restore. Otherwise download, plus delete when the attachment is editable and either carries
	 * no candel restriction or was created by the current user. Delete and restore only flip the
	 * flag and the row's visibility and mark the form edited.
	 */
	private void onAttachFieldClick(final View view, final Attachment info) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setMessage(info.name);
		
		if (StringUtils.isEmpty(info.fid)) {
			dialog.setTitle("打开/删除附件?");
			dialog.setPositiveButton("打开",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						mActivity.getContext().setAttachment(info);
						mActivity.openAttachment();
					}
			});
			dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
					}
			});
			
			SpannableStringBuilder sb = new SpannableStringBuilder("删除");
			sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			dialog.setNeutralButton(sb, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						info.deleted = true;
						
						view.setVisibility(View.GONE);
						hasEdit = true;
					}
			});
		} else if (info.deleted) {
			dialog.setTitle("恢复已删除附件?");
			dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
					}
			});
			
			SpannableStringBuilder sb = new SpannableStringBuilder("恢复删除");
			sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			dialog.setPositiveButton(sb, new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog,int which) {
						info.deleted = false;
						
						view.setVisibility(View.VISIBLE);
						hasEdit = true;
					}
			});
		} else {
			if (info.editable) {
				// The current user id comes from the activity context's user info and is compared
				// with the creator.
				if (!info.candel || (info.candel && 
						((String) mActivity.getContext().getUserInfo().get("userid")).equals(info.creater))) {
					
					dialog.setTitle("下载或者删除附件?");
					
					SpannableStringBuilder sb = new SpannableStringBuilder("删除");
					sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					dialog.setNeutralButton(sb, new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog,int which) {
							info.deleted = true;
							view.setVisibility(View.GONE);
							hasEdit = true;
						}
					});
				}
			} else {
				dialog.setTitle("确定下载?");
			}
			
			dialog.setPositiveButton("下载",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						mActivity.getContext().setAttachment(info);
						mActivity.openAttachment();
					}
			});
			dialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
					}
			});
		}
		dialog.show();
	}
	
	/**
	 * Returns the default for a missing key or a JSON null, where optString alone would give the
	 * text "null" for a null.
	 */
	private String optString(JSONObject object, String key) {
		return optString(object,key,"");
	}
	
	private String optString(JSONObject object, String key, String defaultValue) {
		if (object.isNull(key)) {
			return defaultValue;
		}
		return object.optString(key,defaultValue);
	}
	
	/**
	 * Moves the selected image from requestlevel to index; the images must show requestlevel as
	 * selected when this is called, and choosing the current index changes nothing.
	 */
	private void radioAction(int index) {
		int last = requestlevel;
		if (index != last) {
			radio[last].setImageResource(R.drawable.radio_blank_icon);
			radio[index].setImageResource(R.drawable.radio_selected_icon);
			requestlevel = index;
		}
	}
	
	/**
	 * Focuses the view that validate reports: spinners themselves, text views or else their parent
	 * when not focusable, other views when focusable or else their parent.
	 */
	private void setFocus(View view) {
		if (view == null) return;
		if (!(view instanceof Spinner)) {
			if (view instanceof TextView) {
				if (!view.isFocusable()) view = (View) view.getParent();
			} else if (view.isFocusable()) {
				view.requestFocus();
				return;
			} else {
				view = (View) view.getParent();
			}
		}
		// Touch-mode focusability is switched on just long enough for requestFocus to work while
		// the user is touching, then off again.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setFocusableInTouchMode(false);
	}
	
	/**
	 * Order matters: row formulas fill cells first so the sums include them, and the replace rules
	 * then copy the fresh totals.
	 */
	final void tableAction() {
		doFormula();
		
		doSum();
		
		doReplace();
    }
	
	/**
	 * Starts the camera with a temporary JPEG named from the elapsed time; the file is kept in
	 * mAtachmentFile for request code 8193 in onActivityResult. Without a camera app a toast is
	 * shown.
	 */
	final void takePhoto() {
		try { 
	    	Intent intent  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	File root = new File(FileDownloader.root + "/aceg/", "_temp");
	    	if (!root.exists()) root.mkdirs();
	    	
	    	mAtachmentFile = new File(root, "IMG_" + SystemClock.elapsedRealtime() + ".jpg");
	    	
	    	Uri theImage = Uri.fromFile(mAtachmentFile);
		    intent.putExtra("orientation", 0);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, theImage);

	    	mActivity.startActivityForResult(intent, 8193);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, "系统中没有照相机程序, 不能拍照", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the saved sign phrases ("tagStr", parts separated by "@~") as a list and passes the
	 * picked one to the callback. "#" means no phrases, which leaves a single empty entry.
	 */
	final void showTagChooser(Callback callback) {
		String s = settings.getString("tagStr", "同意@~已审核@~拟同意,请领导审示");
		if ("#".equals(s)) s = "";
		
		final String[] tags = s.split("@~");			
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("选择常用签字");
		builder.setItems(tags, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog,int which) {
				callback.onSigningTagSelected(tags[which]);
			}
		});
		builder.create().show();
	}
	
	/**
	 * Calls a page function with value quoted as a JSON string literal, or with null: callback "f"
	 * and value a"b give javascript:f("a\"b"). Evaluation is posted to the UI thread.
	 */
	final void callJavascript(String callback, Object value) {
		String return_value = (value == null) ? "null" : JSONObject.quote(value.toString());
		
		final String call = "javascript:"+callback+"("+return_value+")";
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.evaluateJavascript(call, null);
			}
		});
	}
	
	/**
	 * Appends a new line with the user's last name and today's date to the sign opinion.
	 */
	public void deleteAction() {
		String delremark = remark.getText().toString();
		delremark += "\n" + mActivity.getContext().getUserInfo().get("lastname")+" "+ sdf_date.format(new Date());
		remark.setText(delremark);
	}
	
	/**
	 * Applies a relation rule "<ids>$<mode>", e.g. "12,15_3$2": each listed field is made editable
	 * (mode "1"), mandatory (mode "2") or restored (mode "-1") and redrawn in place. The view is
	 * looked up under "field<id>", "field<id>$", and the forms without the "_" suffix, in that
	 * order.
	 */
	public void doRelation(String value, LinearLayout layout) {
		String ids = value.substring(0,value.indexOf("$"));
		String mode = value.substring(value.indexOf("$")+1);
		for (String id: ids.split(",")) {
			String key = "field" + id;
			
			View view = container.getView(key);
			if (view == null) {
				view = container.getView(key+"$");
			}
			if (view == null) {
				view = container.getView(key.split("_")[0]);
			}
			if (view == null) {
				view = container.getView(id.split("_")[0]);
			}
			if (view == null) {
				view = container.getView(key.split("_")[0]+"$");
			}
			
			if (view != null) {
				FieldInfo field = (FieldInfo) view.getTag();
				if (field == null) {
					continue;
				}
				
				// The first touch saves the field's own flags; later touches reuse them, so "-1"
				// restores the state before any rule.
				Boolean[] savedAttrs = new Boolean[]{field.editable, field.mandatory};
				if (attrMap.containsKey(id)) {
					savedAttrs = (Boolean[]) attrMap.get(id);
				} else {
					attrMap.put(id,savedAttrs);
				}
						
				if (mode.equals("-1")) {
					field.editable = savedAttrs[0];
					field.mandatory = savedAttrs[1];
				} else if (mode.equals("1")) {
					field.editable = true;
				} else if (mode.equals("2")) {
					field.mandatory = true;
				}
				
				while (!view.getParent().equals(layout)) view = (View) view.getParent();
				
				int index = layout.indexOfChild(view);
				layout.removeView(view);
				View view2 = drawField(field);
				
				layout.addView(view2,index);
			}
		}
	}
	
	/**
	 * Applies a selection another activity left in the shared content map ("mark" set, with
	 * "fieldKey", "fieldValue" and "fieldShowValue"). "mark" is cleared first so the same result
	 * is applied once. Multi-select rows are repainted and the controller is asked for the mark
	 * code; multi-request rows rebuild their links.
	 */
	public void doUpdate() {
		Map vals = mActivity.getContext().getContent();
		if (StringUtils.isNotEmpty((String) vals.get("mark"))) {
			vals.put("mark",null);
			hasEdit = true;
			
			String key = (String) vals.get("fieldKey");
			String value = (String) vals.get("fieldValue");
			String showValue = (String) vals.get("fieldShowValue");
			View view = container.getView(key);
			FieldInfo field = (FieldInfo) view.getTag();
			
			field.value = value;
			field.showValue = showValue;
			if (getType(field) == TYPE_MULTI_SELECT) {
				String workflowId = container.getValue("workflowid");
				String isBill = container.getValue("isbill");
				mActivity.getContext().getController().getMarkCode(mActivity,workflowId,isBill,key,value,showValue);
				
				TextView label = (TextView) view.findViewById(R.id.fl_label);
				TextView tv = (TextView) view.findViewById(R.id.fl_value);
				// A selection without display names shows its values.
				if (StringUtils.isEmpty(showValue)) showValue = value;
				
				String[] arr = showValue.split(" ");
				SpannableStringBuilder spb = new SpannableStringBuilder();
				
				for (String p: arr) {
					// Each part is underlined and followed by four spaces.
					spb.append(Html.fromHtml("<u>"+p+"</u>")).append("    ");
				}
				tv.setText(spb);
				
				String red = "";
				if (field.mandatory) {
					if (StringUtils.isEmpty(value)) {
						label.setTextColor(0xFFFF0000);
					} else {
						label.setTextColor(0xFF008B45);
					}
					red = "!";
				}
				label.setText(red);
			} else if (getType(field) == TYPE_MULTI_REQUEST) {
				TextView label = (TextView) view.findViewById(R.id.fl_label);
				LinearLayout area = (LinearLayout) view.findViewById(R.id.fl_area);		
				String red = "";
				
				if (field.mandatory) {
					if (StringUtils.isEmpty(field.value)) {
						label.setTextColor(0xFFFF0000);
					} else {
						label.setTextColor(0xFF008B45);
					}
					red = "!";
				}
				label.setText(red);
				area.removeAllViews();
				
				if (!StringUtils.isEmpty(field.value) && !StringUtils.isEmpty(field.showValue)) {
					String[] arr1 = field.value.split(",");
					String[] arr2 = field.showValue.split("#`~`#");
					
					for (int i = 0;i < arr1.length;i ++) {
						ModeTextView textView = (ModeTextView) inflater.inflate(R.layout.field_label,null);
						textView.setPadding(0,8,0,8);
						String tip = "<u>" + arr2[i] + "</u>";
						textView.setText(Html.fromHtml(tip));
						textView.setTextColor(0xFF0000FF);
						textView.setBackgroundResource(R.drawable.label_bg);
						
						textView.setTag(arr1[i]);
						
						textView.setOnClickListener(this);
						
						textView.setFocusable(true);
						textView.showBackground(false);
						area.addView(textView);
					}
				}
			}
		}
	}

	/**
	 * Chooses the rendering: a "##mode2" hidden field switches a native detail to the HTML form at
	 * that URL; image-form details get the overlay rendering; other details draw nothing. mWebView
	 * is reset first so only the HTML form leaves it set.
	 */
	public LinearLayout drawTask(LinearLayout layout) {
		mWebView = null;
		if (detail instanceof TaskDetail) {
			for (int i = 0, count = detail.hiddens.size();i < count;i ++) {
				NameValuePair hidden = (NameValuePair) detail.hiddens.get(i);
				if ("##mode2".equals(hidden.getName())) {
					return drawModeHtmlTaskDetail(layout, hidden.getValue());
				}
			}
				
			return drawTaskDetail(layout);
		} else if (detail instanceof ModeTaskDetail) {
			return drawModeTaskDetail(layout);
		} else {
			return layout;
		}
	}
	
	/**
	 * Asks before leaving an edited form; the dialog's OK finishes the activity because no row
	 * deletion is pending.
	 */
	public void exit() {
		if (hasEdit) {
			createDialog("确定要退出当前界面吗?");
			mDialog.show();
		} else {
			mActivity.finish();
		}
	}
	
	/**
	 * Log request parameters: each field's key with its name, plus the workflow identifiers from
	 * the container.
	 */
	public List getLogParams() {
		List params = new ArrayList();
		
		int count = detail.fields.size();
		for (int i = 0;i < count;i ++) {
			FieldInfo fieldInfo = (FieldInfo) detail.fields.get(i);
			params.add(new BasicNameValuePair("field" + fieldInfo.id, fieldInfo.name));
		}
		
		params.add(new BasicNameValuePair("workflowid", container.getValue("workflowid")));
		params.add(new BasicNameValuePair("nodeid", container.getValue("nodeid")));
		params.add(new BasicNameValuePair("isbill", container.getValue("isbill")));
		params.add(new BasicNameValuePair("billid", container.getValue("billid")));
		params.add(new BasicNameValuePair("formid", container.getValue("formid")));
		return params;
	}
	
	/**
	 * Same filter for a page's form data: only the five workflow identifiers and names starting
	 * with "field" are kept.
	 */
	public List getLogParams(JSONArray jsonArray) {
		List list = new ArrayList();
		Set set = new HashSet();
		
		set.addAll(Arrays.asList("workflowid,nodeid,isbill,billid,formid".split(",")));
		
		for (int i = 0,len = jsonArray.length();i < len;i ++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			String paramName = optString(jsonObject,"name");
			String paramValue = optString(jsonObject,"value");
			
			if (set.contains(paramName) || paramName.startsWith("field")) {
				list.add(new BasicNameValuePair(paramName,paramValue));
			}
		}
		
		return list;
	}

	public List getMenu() {
		return detail.menus;
	}
	
	/**
	 * Turns every container key into a parameter after refreshing the detail row lists. "field12@"
	 * becomes "sumvalue12" with the column total, "field9$" becomes "field9" with a null value,
	 * and other keys keep their name and value. The priority index is added at the end.
	 */
	public List getPostParams() {
		calcSubmitdtlids();
		List list = new ArrayList();
		Set set = container.keys();
		
		for (Iterator i = set.iterator();i.hasNext();) {
			String key = (String) i.next();
			BasicNameValuePair pair;
			
			if (key.endsWith("@")) {
				pair = new BasicNameValuePair(key.substring(0,(key.length()-1)).replaceAll("field","sumvalue"),container.getValue(key));
			} else if (key.endsWith("$")) {
				pair = new BasicNameValuePair(key.substring(0, key.length() - 1),null);
			} else {
				pair = new BasicNameValuePair(key, container.getValue(key));
			}
			
			list.add(pair);
		}		
		list.add(new BasicNameValuePair("requestlevel",""+requestlevel));
		
		return list;
	}
	
	/**
	 * Posts the page's form data as given, except that the remark comes from the native editor.
	 */
	public List getPostParams(JSONArray jsonArray) {
		List val = new ArrayList();
		
		for (int i = 0, len = jsonArray.length();i < len;i ++) {
			JSONObject jsonObj = jsonArray.optJSONObject(i);
			String paramName = optString(jsonObj,"name");
			
			if (!paramName.equals("remark")) {
				val.add(new BasicNameValuePair(paramName,optString(jsonObj,"value")));
			}
		}
		
		val.add(new BasicNameValuePair("remark",container.getValue("remark")));
		
		return val;
	}
	
	/**
	 * Collects the attachments not yet uploaded from every drawn upload field, together with the
	 * workflow and storage ids held in the container.
	 */
	public UnuploadAttachments getUnuploadFiles() {
		UnuploadAttachments uploads = new UnuploadAttachments();
		
		uploads.workflowid = container.getValue("workflowid");
		uploads.mainId = container.getValue("mainId");
		uploads.subId = container.getValue("subId");
		uploads.secId = container.getValue("secId");
		
		List list = uploads.attachments;
		if (attachFieldList != null) {
			for (Iterator i = attachFieldList.iterator();i.hasNext();) {
				FieldInfo field = (FieldInfo) i.next();
				
				if (field.attachments != null) {
					for (int c = 0,cc = field.attachments.size();c < cc;c ++) {
						Attachment info = (Attachment) field.attachments.get(c);
						
						if (info.isUnupload())
							list.add(info);
					}
				}
			}
		}
		
		return uploads;
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Handles the attachment sources and returns false for other request codes. 8192: a file from
	 * FilePickActivity, refused when empty or over 25 MiB (26214400 bytes). 8193: the photo in
	 * mAtachmentFile. 8194: a recording or chosen content, resolved from a file or content URI.
	 */
	public boolean onActivityResult(int requestCode,int resultCode,Intent data) {
		if (requestCode == 8192) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String filePath = data.getStringExtra("file");
				
				if (StringUtils.isNotEmpty(filePath)) {
					File file = new File(filePath);
					
						if (file.length() == 0) {
							Toasts.show(this.mActivity,"选择的文件大小为0字节");
						} else if (file.length() <= 25*1024*1024) {
							addNewAttachView(file);
						} else {
							Toasts.show(mActivity,"选择的文件太大了");
						}
					
				}
			}
		} else if(requestCode == 8193) {
			if (resultCode == Activity.RESULT_OK) {
				File file = mAtachmentFile;
				if (file.length() == 0) {
					Toasts.show(mActivity,"照片文件大小为0字节");
				} else {
					addNewAttachView(file);
				}
			}

		} else if (requestCode == 8194) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				try {
					Uri uri = data.getData();
					// File URIs give their path directly; other URIs are resolved through
					// MediaStore, and any failure shows a read error.
					String filePath = "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : getAudioFilePathFromUri(uri);
					File file = new File(filePath);
					
					if (file.length() == 0) {
						Toasts.show(mActivity,"录音文件大小为0字节");
						return true;
					} else {
						addNewAttachView(file);
					}
				} catch (Exception e) {
					Toasts.show(mActivity,"文件读取失败");
				}
			}
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * After upload the field's key holds the comma-joined ids of its attachments not marked
	 * deleted.
	 */
	public void onAttachmentUploaded(Attachment info) {
		String fname = "field" + info.field.id;
		
		container.setValue(fname,com.obrevel.common.Arrays.join(getValidAttachIds(info.field),","));
	}
	
	/**
	 * Single click handler for everything drawn here. View ids come first: dialog OK and Cancel,
	 * the attachment add item, and the fl_link links. Otherwise the type of the view's tag picks
	 * the action, so the tags set in drawField and the draw methods decide what a click does.
	 */
	@Override
	public void onClick(View view) {
		if (isCreateMode) {
			// Priority images are checked before the general dispatch; their own tag is unset, so
			// nothing further happens for them.
			for (int i = 0;i < 3;i ++) {
				if (radio[i].equals(view)) {
					radioAction(i);
					break;
				}
			}
		}
		
		int viewId = view.getId();
		Intent it = null;
		
		if (viewId == R.id.okBtn) {
			mDialog.dismiss();
			// OK either carries out the pending row deletion or, for the exit dialog, finishes.
			if (delRow >= 0){
				deleteTableRow();
			}else {
				mActivity.finish();
			}
		} else if (viewId == R.id.cancelBtn) {
			mDialog.dismiss();
			delRow = -1;
			delIndex = -1;
		} else if (viewId == R.id.leftBtn) {
			// Source chooser for a new attachment; each choice first asks for its permission. The
			// clicked add item is kept for addNewAttachView.
			final String[] items =new String[]{"拍照","录音","从手机中选择文件"};
			
			new AlertDialog.Builder(mActivity).setTitle("选择附件").setItems(items,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which) {					
					if (which == 0) {
						requestPermission(mActivity, Manifest.permission.CAMERA, "takePhoto()");
					} else if (which == 1) {
						requestPermission(mActivity, Manifest.permission.RECORD_AUDIO, "startAmr()");
					} else {
						requestPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE, "locateFile()");
					}
				}
			}).setNegativeButton("取消",null).show();
			
			mAtachmentView = view;
		} else if (viewId == R.id.fl_link) {
			final String tag = view.getTag().toString();
			// "addRow_<i>" adds a row to table i; any other tag is the sign phrase link, whose
			// choice is appended to the remark.
			if(tag.startsWith("addRow_")) {
				addTableRow(Integer.valueOf(tag.substring(tag.indexOf("_")+1)));
			} else {
				showTagChooser(new Callback() {
					public void onSigningTagSelected(String tag) {
						String content = remark.getText().toString();
						remark.setText(content + tag);
						remark.setSelection(remark.getText().length());
					}
				});
			}
			return;
		}

		Object tag = view.getTag();
		// A text view as tag is the date or time clear button.
		if (tag instanceof ModeTextView) {
			TextView tv = (TextView) tag;
			tv.setText("");
			
			Object tag2 = tv.getTag();
			if (tag2 instanceof FieldInfo) {
				((FieldInfo)tag2).value = "";
			}
		} else if (tag instanceof ModeEditText) {
			String t = ((ModeEditText)tag).getTag().toString();
			int i = t.indexOf("_");
			delIndex = Integer.valueOf(t.substring(1,i));
			delRow = Integer.valueOf(t.substring(i+1));
			
			createDialog("确定要删除吗?");
			mDialog.show();
        }else if (tag instanceof String) {
			String requestIdStr = (String) view.getTag();
			Intent intent = new Intent(mActivity, TaskInfoActivity.class);
			intent.putExtra("requestid", requestIdStr);
			intent.putExtra("desrequestid", requestid);
			intent.putExtra("type", "relatedTask");
			intent.putExtra("queryString", "isrequest=1&desrequestid=" + requestid);
			mActivity.startActivity(intent);
		} else if (tag instanceof String[]) {
			String[] strs = (String[]) view.getTag();
			Intent itx = new Intent(mActivity, NoticeInfoActivity.class);
			itx.putExtra("docid", strs[1]);
			itx.putExtra("label", strs[0]);
			itx.putExtra("requestid", requestid);
			mActivity.startActivity(itx);
		} else if (tag instanceof NameValuePair) {
			NameValuePair menu = (NameValuePair) tag;
			mActivity.advance(menu.getValue(), "action");
		} else if (tag instanceof Attachment) {
			onAttachFieldClick(view,(Attachment) tag);
		} else if (tag instanceof View) {
			((View) tag).performClick();
		} else if (tag instanceof FieldInfo) {
			FieldInfo field = (FieldInfo) tag;
			if (getType(field)==TYPE_DATE) {
				// Focus moves to the tapped date so the form scrolls to it before the picker
				// opens.
				view.setFocusableInTouchMode(true);
				view.requestFocus();
				view.setFocusableInTouchMode(false);
				Date d;
				try {
					// A missing or unparsable value opens the picker on today.
					d = sdf_date.parse(field.value);
				} catch (Exception e) {
					d = new Date();
				}
				
				DatePickerDialog dataPicker = new DatePickerDialog(mActivity,new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker datePicker,int year,int month,int day) {
							((ModeTextView)view).setText(year + "-" + (month + 1) + "-" + day);
							
							FieldInfo info = (FieldInfo) view.getTag();
							info.value = year + "-" + (month + 1) + "-" + day;
							hasEdit = true;
						}
				},d.getYear() + 1900,d.getMonth(),d.getDate());
				dataPicker.show();
			} else if (getType(field)==TYPE_TIME) {
				Date d;
				try {
					d = sdf_time.parse(field.value);
				} catch (Exception e) {
					d = new Date();
				}
				
				// The time is written back unpadded, 9:05 becoming "9:5".
				TimePickerDialog timePicker = new TimePickerDialog(mActivity,new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker timePicker,int hour,int minute)
						{
							((ModeTextView)view).setText(hour + ":" + minute);
							
							FieldInfo info = (FieldInfo) view.getTag();
							info.value = hour + ":" + minute;
							hasEdit = true;
						}
				},d.getHours(),d.getMinutes(),true);
				timePicker.show();
			} else if (getType(field)==TYPE_SELECT) {
				// Clicking a read-only select requests the relation rule for its current value.
				mActivity.getContext().getController().getFieldRelationRule(mActivity,field.relation,field.value);
			} else if (getType(field) == TYPE_MULTI_REQUEST) {
				// Type 152 and 171 open the multi-request selector, 16 the single-request
				// selector; the result returns through doUpdate.
				if ("152".equals(field.type)) {	
					String showName = StringUtils.isEmpty(field.label) ? field.name : field.label;
					it = new Intent(mActivity, MultiRequestActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("value", field.value);
					it.putExtra("showValue", field.showValue);
					it.putExtra("name", showName);
					it.putExtra("ftype", field.type);
					mActivity.startActivity(it);
				}else if ("16".equals(field.type)) {	
					String showName = StringUtils.isEmpty(field.label) ? field.name : field.label;
					it = new Intent(mActivity, SingleRequestActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("value", field.value);
					it.putExtra("showValue", field.showValue);
					it.putExtra("name", showName);
					it.putExtra("ftype", field.type);
					mActivity.startActivity(it);
				}else if ("171".equals(field.type)) {	
					String showName = StringUtils.isEmpty(field.label) ? field.name : field.label;
					it = new Intent(mActivity, MultiRequestActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("value", field.value);
					it.putExtra("showValue", field.showValue);
					it.putExtra("name", showName);
					it.putExtra("ftype", field.type);
					mActivity.startActivity(it);
				}				
				setFocus(container.getView("field" + field.id));
			} else if (getType(field) == TYPE_MULTI_SELECT) {
				String showName = StringUtils.isEmpty(field.label) ? field.name : field.label;
				
				// The field type chooses the selector: departments, branches, one or several
				// persons, common lists, or a controller-fetched option list (types 14 and 54)
				// shown by showOptions. Unknown types get a toast.
				if ("4".equals(field.type) || "57".equals(field.type) || "167".equals(field.type) || "168".equals(field.type) 
					|| "22".equals(field.type) ) {
					it = new Intent(mActivity, DepartSelectActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("type", field.type);
					it.putExtra("value", field.value);
					it.putExtra("name", showName);
				} else if ("164".equals(field.type) || "194".equals(field.type) || "169".equals(field.type) 
					|| "170".equals(field.type)) {
					it = new Intent(mActivity, BranchSelectActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("type", field.type);
					it.putExtra("value", field.value);
					it.putExtra("name", showName);
				} else if ("1".equals(field.type) || "165".equals(field.type)) {
					it = new Intent(mActivity, SinglePersonActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("type", field.type);
					it.putExtra("value", field.value);
					it.putExtra("showValue", field.showValue);						
					it.putExtra("name", field.label);
				} else if ("17".equals(field.type) || "166".equals(field.type)) {
					it = new Intent(mActivity, MultiPersonActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("type", field.type);
					it.putExtra("value", field.value);
					it.putExtra("name", showName);
				} else if ("177".equals(field.type) || "178".equals(field.type)) {
					it = new Intent(mActivity, CommonSelectActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("id", field.id);
					it.putExtra("type", field.type);
					// For types 177 and 178 the field type is passed as "dbtype".
					it.putExtra("dbtype", field.type);
					it.putExtra("value", field.value);
					it.putExtra("name", showName);
				} else if ("14".equals(field.type)) {
					// The tapped row is remembered for showOptions, which runs when the controller
					// delivers the list.
					this.clickView = view;
					mActivity.getContext().getController().getFnaLedger(mActivity);
				} else if ("54".equals(field.type)) {
					this.clickView = view;
					mActivity.getContext().getController().getSecretLevel(mActivity);
				} else if ("161".equals(field.type) || "162".equals(field.type)) {
					it = new Intent(mActivity, CommonSelectActivity.class);
					it.putExtra("key", "field" + field.id);
					it.putExtra("id", field.id);
					it.putExtra("type", field.type);
					it.putExtra("dbtype", field.dbtype);
					it.putExtra("value", field.value);
					it.putExtra("name", showName);
				} else {
					Toast.makeText(mActivity,"手机端暂不支持该种选择类别", Toast.LENGTH_LONG).show();
				}
				if (it != null) {
					mActivity.startActivity(it);
				}

				setFocus(container.getView("field" + field.id));
			}
		}
	}

	/**
	 * Requests permission and, once granted, runs the action named by action: the camera, the
	 * sound recorder (8194), or a content chooser (8194) that falls back to FilePickActivity
	 * (8192) when no app handles it.
	 */
	public void requestPermission(Context context, String permission, String action) {
		PermissionUtils.checkAndRequestPermission(context, permission, 1,
				new RequestPermissionCallBack(){
					@Override
					public void granted() {
						if("takePhoto()".equalsIgnoreCase(action)) {
							takePhoto();
						} else if("startAmr()".equalsIgnoreCase(action)) {
							try {
								mActivity.startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), 8194);
							} catch (ActivityNotFoundException e) {
							}
						} else if("locateFile()".equalsIgnoreCase(action)) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("*/*");
							try {
								mActivity.startActivityForResult(intent, 8194);
							} catch (ActivityNotFoundException e) {
								mActivity.startActivityForResult(new Intent(mActivity, FilePickActivity.class), 8192);
							}
						}
					}
				});
		PermissionUtils.checkPermission(context, permission, new RequestPermissionCallBack(){
			@Override
			public void granted() {
			}
		});
	}
	
	/**
	 * Shows the saved opinion as parsed HTML; nothing happens while no remark editor is drawn.
	 */
	public void setRemarkText(String remarkStr) {
		if (null != remark && null != remarkStr)
			remark.setText(Html.fromHtml(remarkStr));
	}

	/**
	 * Writes the values returned for a mark code request into the named fields, both into
	 * FieldInfo and into the shown text; each name must be registered with a FieldInfo tag.
	 */
	public void showMarkCode(JSONArray jsonArray) {
		for (int i = 0;i < jsonArray.length();i ++) {
			JSONObject jsonObj = jsonArray.optJSONObject(i);
			String key = optString(jsonObj,"name");
			String value = optString(jsonObj,"value");
			
			View view = container.getView(key);
			FieldInfo field = (FieldInfo) view.getTag();
			field.showValue = value;
			field.value = value;
			
			if (view instanceof ModeEditText) {
				((ModeEditText)view).setText(value);
			} else if (view instanceof ModeTextView) {
				((ModeTextView)view).setText(value);
			} else if (view instanceof TextView) {
				((TextView)view).setText(value);
			} else if (view instanceof EditText) {
				((EditText)view).setText(value);
			} else if (view instanceof Button) {
				((Button)view).setText(value);
			}
		}
	}
	
	/**
	 * Shows the option list fetched for a type 14 or 54 field as a single-choice dialog. "d" holds
	 * [value, label] pairs; OK stores the chosen pair, repaints the row and requests the mark
	 * code, and the negative button clears the field.
	 */
	public void showOptions(JSONObject obj) {
		final JSONArray options = (JSONArray) obj.opt("d");
		if (options == null) {
			return;
		}
		
		String[] names = new String[options.length()];
		for (int j = 0, len = options.length();j < len;j ++) {
			JSONArray o = options.optJSONArray(j);
			names[j] = o.optString(0) + "  " + o.optString(1);
		}
		
		FieldInfo field = (FieldInfo) clickView.getTag();
		if (field == null) return;
		
		String showName = (StringUtils.isEmpty(field.label)) ? field.name : field.label;
		int defaultChoice = -1;
		
		if (StringUtils.isNotEmpty(field.value)) {
			// Type 14 stores a 1-based position, so value "3" preselects item 2; type 54 is
			// matched by value.
			if ("14".equals(field.type)) {
				defaultChoice = Integer.parseInt(field.value)-1;
			}

			else if ("54".equals(field.type)) {

				for (int i = 0, count = options.length();i < count;i ++) {
					JSONArray o = options.optJSONArray(i);
					if (field.value.equals(o.optString(0))) {
						defaultChoice = i;
						break;
					}
				}
			}
		}

		choice = defaultChoice;

		new AlertDialog.Builder(mActivity).setTitle(showName).setSingleChoiceItems(names,defaultChoice,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						choice = which;
					}
		}).setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog,int which) {
					if (choice >= 0) {
						JSONArray option = options.optJSONArray(choice);
						field.value = option.optString(0);
						field.showValue = option.optString(1);
						hasEdit = true;
						
						TextView tv = (TextView) clickView.findViewById(R.id.fl_value);
						if (tv != null) tv.setText(field.showValue);
						
						String workflowId = container.getValue("workflowid");
						String isBill = container.getValue("isbill");
						mActivity.getContext().getController().getMarkCode(mActivity,workflowId,isBill,"field" + field.id,field.value,field.showValue);
					}
					
					dialog.dismiss();
				}
		}).setNegativeButton("清除", new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog,int which) {
						field.value = "";
						field.showValue = "";
						hasEdit = true;
						
						TextView tv = (TextView) clickView.findViewById(R.id.fl_value);
						if (tv != null) tv.setText("");
					}
		}).create().show();
	}
	
	/**
	 * Checks the native form before submission and shows a toast for the first missing value.
	 * Create mode needs a title and an SMS choice; mandatory editable visible fields, and
	 * mandatory detail cells in each row, need values; decimal fields are rounded to their dbtype
	 * decimals; the first table needs a row when "isneed" is "1"; the opinion is needed when
	 * issignmustinput is "1". The HTML form is not checked.
	 */
	public boolean validate() {
		calcSubmitdtlids();
		
		if (getWebView() != null) {
			return true;
		} else {
			if (isCreateMode) {
				EditText req = (EditText) container.getView("requestname");
				if (StringUtils.isEmpty(req.getEditableText().toString())) {
					setFocus(req);
					Toast.makeText(mActivity, "\"标题\"必须填写！", Toast.LENGTH_LONG).show();
					return false;
				}
				
				View smsView = container.getView("messageType");
				if (smsView != null) {
					String messageType = container.getValue("messageType");
					if (StringUtils.isEmpty(messageType)) {
						setFocus(smsView);
						Toast.makeText(mActivity, "\"短信提醒\"必须填写！", Toast.LENGTH_LONG).show();
						return false;
					}
				}
			}
			
			for (Iterator i = detail.fields.iterator();i.hasNext();) {
				FieldInfo field = (FieldInfo) i.next();
				
				// Read-only, hidden and optional fields are skipped, as are upload fields that
				// hold attachments; the decimal rounding below therefore reaches mandatory fields
				// only.
				if (!field.editable || !field.visible ||  !field.mandatory || ( (field.htmltype.equals("6") && field.attachments.size() > 0 )) ) continue;
				
				String value = container.getValue("field" + field.id);
				
				if (StringUtils.isEmpty(value)) {
					View view = container.getView("field" + field.id);
					if (view == null) view = container.getView("field" + field.id + "$");
					setFocus(view);
					Toast.makeText(mActivity, "\"" + field.label + "\"必须填写！", Toast.LENGTH_LONG).show();
					return false;
				}	
				if (field.editable 
						&& field.visible
						&& field.type.equals("3") 
						&& field.dbtype != null 
						&& field.dbtype.length() != 0) {
					String item = "field" + field.id;
					int point = getDecimal(field.dbtype);
					// Rounds to the dbtype decimals: "3.1" with "numeric(10,2)" becomes "3.10".
					container.setValue(item, TaskDetailParser.format(Double.parseDouble(container.getValue(item)),point));
				}
			}
			
			if (detail instanceof TaskDetail) {
				TaskDetail taskDetail = (TaskDetail) detail;
				
				if (taskDetail.multiDetailLabels != null) {
					for (int i = 0;i < taskDetail.multiDetailLabels.size();i ++) {
						List fieldlabel = taskDetail.multiDetailLabels.get(i);
						List rowList = taskDetail.multiDetails.get(i);
						
						if (fieldlabel != null) {
							for (Iterator k = fieldlabel.iterator();k.hasNext();) {
								DetailLabel label = (DetailLabel) k.next();
								if (label.editable && label.mandatory && label.visible) {
									int count = rowList.size();
									
									for (int j = 0;j < count;j ++) {
										String item = "field" + label.id + "_" + j;
										String value = container.getValue(item);
										
										if (StringUtils.isEmpty(value)) {
											View view = container.getView(item);
											
											setFocus(view);
											Toast.makeText(mActivity,"\"" + label.label + "\"必须填写！", Toast.LENGTH_LONG).show();
											return false;
										}
									}
								}
								if (label.editable 
										&& label.visible
										&& label.type.equals("3") 
										&& label.dbtype != null 
										&& label.dbtype.length() != 0) {
									int count = rowList.size();
									
									for (int j = 0;j < count;j ++) {
										String item = "field" + label.id + "_" + j;
										
										// Empty cells are left empty rather than parsed.
										if (container.getValue(item).equals("")){
											container.setValue(item, "");
										} else {		
											int point = getDecimal(label.dbtype);
											container.setValue(item, TaskDetailParser.format(Double.parseDouble(container.getValue(item)),point));
									    }
									}
								}
							}
						}
					}
				}
			}
			if ("1".equals(detail.workflowInfo.get("isneed"))){
				// "submitdtlid0" is empty when the first table has no rows.
				if(StringUtils.trimNotNull(container.getValue("submitdtlid0")).length() == 0) {
					Toast.makeText(mActivity, "必需填写明细表数据！", Toast.LENGTH_LONG).show();
					return false;
				}
			}
			
			if (issignmustinput.equals("1")){
				if("".equals(remark.getText().toString().trim()))
				{
					Toast.makeText(mActivity, "签字意见必须填写！", Toast.LENGTH_LONG).show();
					remark.setText("");
					return false;
				}
			}
						
			return true;
		}
	}

	/**
	 * The opinion check of validate on its own, for actions that need only that.
	 */
	public boolean validateremark() {
		if (issignmustinput.equals("1")){
			if("".equals(remark.getText().toString().trim()))
			{
				Toast.makeText(mActivity, "签字意见必须填写！", Toast.LENGTH_LONG).show();
				remark.setText("");
				return false;
			}
		}
		return true;
	}

	// Shows the amount in Chinese capital numerals while the number is typed
	static class NumberToChineseTextWatch implements TextWatcher {
		private final TextView chineseView;
		
		NumberToChineseTextWatch(EditText numberView, TextView chineseView) {
			this.chineseView = chineseView;
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void afterTextChanged(Editable s) {
			// Element 0 is the Chinese text; the typed number itself is not rewritten.
			chineseView.setText(numberStrToChinese(s.toString())[0]);
		}
	}

}
