/*
 * Builds a form for forwarding a workflow request: a receiver row, a remark field with a picker of
 * common remarks, and submit and back buttons, all inflated in code into the task_info layout. The
 * receiver row opens MultiPersonActivity. onResume copies "fieldValue" and "fieldShowValue" from
 * the shared content map whenever its "mark" entry is non-null, then clears that entry. Submitting
 * checks that receivers and a remark are present, shows a confirmation dialog, and on confirm
 * passes requestid, workflowid, the user ids and the remark to the controller's reviewTask.
 * advance() then clears the mark and closes the activity.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.select.MultiPersonActivity;
import com.obrevel.common.StringUtils;

import java.util.Map;

public class TaskReviewActivity extends BaseActivity {
    /**
     * Confirmation shown before forwarding; its buttons are routed by id in onClick.
     */
    private AlertDialog dialog;
    private LinearLayout mainLayout;
    private String requestid;
    private String workflowid;
    private LayoutInflater inflater;
    /**
     * Space-separated display names, split in onResume for underlining.
     */
    private String usernames;
    /**
     * Receiver ids sent to reviewTask; an empty value blocks submission.
     */
    private String userids;
    private TextView receiverMark;
    private TextView receiverNames;
    EditText remark;
 
    /**
     * @Title: init
     * @Description: 表单模板初始化
     */
    private void init() {
        // Relies on inflater and mainLayout being set, so onCreate calls it last.
        Intent intent = getIntent();
        String requestname = intent.getStringExtra("requestname");
        // 主要
        View header = inflater.inflate(R.layout.header, null);
        TextView headerid = (TextView) header.findViewById(R.id.listMainInfo);
        headerid.setText(requestname);
        mainLayout.addView(header);

        // 转发接收人
        View receiver = inflater.inflate(R.layout.task_info_other, null);
        TextView tv = (TextView) receiver.findViewById(R.id.listMainInfo);
        // The row container is found by a numeric id and tagged "search", so onClick routes it by
        // tag rather than by id.
        LinearLayout ll = (LinearLayout) receiver.findViewById(2131165312);
        tv.setText("转发接收人");
        View item = inflater.inflate(R.layout.task_info_item, null);
        ImageView image = (ImageView) item.findViewById(R.id.listImageInfo);
        
        // Kept as fields so that onResume can update the marker and names after a selection.
        receiverMark = (TextView) item.findViewById(R.id.listMainInfo);
        receiverNames = (TextView) item.findViewById(R.id.listSubInfo);
        image.setImageResource(R.drawable.search_icon);
        ll.setBackgroundResource(R.drawable.selector_list);
		ll.setTag("search");
        ll.setOnClickListener(this);
        ll.setFocusable(true);
        ll.addView(item);
        mainLayout.addView(receiver);

        // 签字意见
        View remarkSelect = inflater.inflate(R.layout.task_info_other_2, null);
        TextView mainInfo = (TextView) remarkSelect
                .findViewById(R.id.listMainInfo);
        // This view has no tag, so its click reaches the id switch in onClick, where the same
        // numeric id opens the common remark picker.
        TextView subInfo = (TextView) remarkSelect.findViewById(2131165389);
        subInfo.setText(Html.fromHtml("<u>选择常用签字</u>"));
        subInfo.setBackgroundResource(R.drawable.selector_list_info_background);
		subInfo.setOnClickListener(this);
        subInfo.setFocusable(true);
        mainInfo.setText("审批意见");

        mainLayout.addView(remarkSelect);

        View textEdit = inflater
        		.inflate(R.layout.text_edit, null);
        remark = (EditText)textEdit.findViewById(R.id.textEditInfo);
                
        mainLayout.addView(textEdit);

        // 两个按钮
        LinearLayout button_ll = new LinearLayout(this);
        button_ll.setOrientation(LinearLayout.HORIZONTAL);
        button_ll.setGravity(Gravity.CENTER);
        Button button = new Button(this);
        button.setGravity(Gravity.CENTER);
        button.setPadding(32, 0, 32, 8);
        button.setText("提交");
        // onClick checks the "ok" and "cancel" tags before looking at view ids.
        button.setTag("ok");
        button.setOnClickListener(this);
        button_ll.addView(button);
        button = new Button(this);
        button.setGravity(Gravity.CENTER);
        button.setPadding(32, 0, 32, 8);
        button.setText("返回");
        button.setTag("cancel");
        button.setOnClickListener(this);
        button_ll.addView(button);
        mainLayout.addView(button_ll);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.task_info);
        inflater = LayoutInflater.from(this);
        mainLayout = (LinearLayout) this.findViewById(2131165312);

        /* Top Buttons */// 一个返回和一个设置
        View backButt = this.findViewById(R.id.itemTopBtn);
        backButt.setOnClickListener(this);
        backButt.setFocusable(true);
        View homeButt = this.findViewById(R.id.homeTopBtn);
        homeButt.setOnClickListener(this);
        homeButt.setFocusable(true);

        // 获取出入参数和实例参数
        Intent it = getIntent();
        requestid = it.getStringExtra("requestid");
        workflowid = it.getStringExtra("workflowid");
        Map content = getContext().getContent();
        // Clearing the mark here stops an old selection in the shared map from being read by the
        // first onResume.
        content.put("mark", null);
        // 转发提示信息
        AlertDialog.Builder buider = new AlertDialog.Builder(this);
        View v = inflater.inflate(R.layout.custom_dialog, null);
        buider.setView(v);
        dialog = buider.create();
        dialog.setTitle("是否转发该流程？");
        v.findViewById(R.id.dialog_btn).setOnClickListener(this);
        v.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_task_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        // Numeric menu id; it opens SystemSetActivity, as homeTopBtn does.
        case 2131165345:
            Intent intent = new Intent(this,
                    SystemSetActivity.class);
            startActivity(intent);
            return true;

        default:
            break;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Map content = getContext().getContent();
        String mark = (String) content.get("mark");
        // A non-null mark signals a new selection; it is cleared after copying, so later resumes
        // keep the fields without re-reading the map.
        if (mark != null) {
            userids = (String) content.get("fieldValue");
            usernames = (String) content.get("fieldShowValue");
            content.put("mark", null);
        }
        // Each space-separated name is underlined, so "A B" becomes underlined A, a space,
        // underlined B and a trailing space. With empty names, the previous text stays.
        if(!StringUtils.isEmpty(usernames)){
            String[] sarray = usernames.split(" ");
            SpannableStringBuilder ss = new SpannableStringBuilder();
            for(int i = 0, len = sarray.length; i < len; i++){
                ss.append(Html.fromHtml("<u>" + sarray[i] + "</u>")).append(" ");
            }
            receiverNames.setText(ss);
        }
        // The "!" marker is red while no ids are set and turns opaque green (ARGB 0xff008B45) once
        // ids exist.
        if(StringUtils.isEmpty(userids)){
            receiverMark.setTextColor(Color.RED);
            receiverMark.setText("!");
        }else{
            receiverMark.setTextColor(0xff008B45);
            receiverMark.setText("!");
        }
    }

    @Override
    public void advance(Object data, String action) {
        // Ignores data and action; any callback clears the mark and closes the form.
        Map content = getContext().getContent();
        content.put("mark", null);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Tags are checked first; untagged views fall through to the id switch.
        if ("search".equals(tag)) {
            Intent it = new Intent(this, MultiPersonActivity.class);
            it.putExtra("key", "field");
            it.putExtra("type", "17");
            it.putExtra("value", userids);
            it.putExtra("name", "转发接收人");
            startActivity(it);
        } else if ("ok".equals(tag)) {
            // Receivers are checked before the remark. A remark of only whitespace is rejected and
            // the field is cleared.
            if (StringUtils.isEmpty(userids)) {
                Toast.makeText(this, "\"转发接收人\"必须填写!", Toast.LENGTH_LONG).show();
                return;
            }
            if("".equals(remark.getText().toString().trim())){
            	Toast.makeText(this, "\"签字意见\"必须填写!", Toast.LENGTH_LONG).show();
            	remark.setText("");
            	return;
            }
            dialog.show();
        } else if ("cancel".equals(tag)) {
            this.finish();
        } else {
            switch (v.getId()) {
            case R.id.itemTopBtn:
                this.finish();
                break;
            case R.id.homeTopBtn:
                Intent intent = new Intent(this,
                        SystemSetActivity.class);
                startActivity(intent);
                break;
            case R.id.dialog_btn:
                // The remark is sent as typed, without trimming.
                String str = remark.getEditableText().toString();
                getContext().getController().reviewTask(
                        this, requestid, workflowid, userids, str);
                dialog.dismiss();
                break;
            case R.id.dialog_cancel:
                dialog.dismiss();
                break;
			case 2131165389:
				// The stored string is a list separated by "@~", with three entries by default.
				// "#" becomes an empty string, which split turns into a single blank item.
				String tagStr = settings.getString("tagStr", "同意@~已审核@~拟同意,请领导审示");
				if("#".equals(tagStr)){
					tagStr = "";
				}
				String[] tags = tagStr.split("@~");
				
				new AlertDialog.Builder(this)
						.setTitle("选择常用签字")
						.setItems(tags,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// Choosing an item replaces the whole remark text.
										remark.setText(tags[which]);
									}
								}).create().show();
				break;
            }
        }
    }
}
