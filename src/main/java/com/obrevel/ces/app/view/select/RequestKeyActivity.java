/*
 * Shows a search form for request title, creator and creation date, prefilled from the launch
 * extras, and hands the values back to the caller. Done writes the fields into the launching
 * Intent and returns it with RESULT_OK, which MultiRequestActivity reads in onActivityResult. The
 * creator is picked in SinglePersonActivity, whose answer comes back through the shared content
 * map rather than as an activity result: onCreate clears its mark entry, and onResume reads
 * fieldValue and fieldShowValue only when mark is set.
 */
package com.obrevel.ces.app.view.select;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.ui.ModeEditText;
import com.obrevel.ces.app.ui.ModeTextView;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class RequestKeyActivity extends BaseActivity {
	
	private EditText titleEdit;
	private TextView creatorText;
	private TextView dateText;
	private View btn_clear;
	private LayoutInflater mInflater;
	private LinearLayout mainLayout;
	private LinearLayout select_layout;

	/**提交参数集*/
	private String requestName;
	/**
	 * creatorId and creatorName change only through the person picker or clear; title and date are
	 * read from their views when done is pressed.
	 */
	private String creatorId;
	private String creatorName;
	private String createDate;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		mainLayout=(LinearLayout) findViewById(R.id.mainLayout);
		mInflater=LayoutInflater.from(this);
		getContext().getContent().put("mark", null);
		View view = findViewById(R.id.backBtn);
		view.setOnClickListener(this);
		view.setFocusable(true);
		view = findViewById(R.id.done);
		view.setOnClickListener(this);
		view = findViewById(R.id.clear);
		view.setOnClickListener(this);
		Intent intent = getIntent();
		if(intent!=null){
			requestName=intent.getStringExtra("requestName");
			creatorId=intent.getStringExtra("creatorId");
			creatorName=intent.getStringExtra("creatorName");
			createDate=intent.getStringExtra("createDate");
		}
		init();
	}
	
	/**
	 * 初始化界面布局、组件
	 */
	private void init() {
		// Builds three rows from the same row layout and adds them to mainLayout in order: title,
		// creator, date.
		View titleRow=mInflater.inflate(R.layout.listitem_search1,null);
		TextView textView=(TextView) titleRow.findViewById(R.id.label1);
		LinearLayout linearLayout2=(LinearLayout) titleRow.findViewById(R.id.middleLayout);
		textView.setText("请求标题");
		titleEdit=(ModeEditText) mInflater.inflate(R.layout.edittext_mode_layout, null);
		if(null != requestName) titleEdit.setText(requestName);
		titleEdit.setPadding(8, 2, 16, 2);
		linearLayout2.addView(titleEdit);
		View creatorRow=mInflater.inflate(R.layout.listitem_search1,null);
		textView=(TextView) creatorRow.findViewById(R.id.label1);
		// The creator row's middle layout is kept in select_layout so onClick can recognise taps
		// on it by reference.
		linearLayout2 = select_layout=(LinearLayout) creatorRow.findViewById(R.id.middleLayout);
		textView.setText("创建人");
		View v=mInflater.inflate(R.layout.listitem_selected,null);
		((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.people2);
		creatorText=(TextView) v.findViewById(R.id.label2);
		creatorText.setText(StringUtils.isNotEmpty(creatorName)?
				Html.fromHtml("<u>"+creatorName+"</u>"):"");
		linearLayout2.addView(v);
		linearLayout2.setBackgroundResource(R.drawable.abs__list_selector_holo_light);
		linearLayout2.setFocusable(true);
		linearLayout2.setOnClickListener(this);
		
		View dateRow=mInflater.inflate(R.layout.listitem_search1,null);
		textView=(TextView) dateRow.findViewById(R.id.label1);
		linearLayout2 = (LinearLayout) dateRow.findViewById(R.id.middleLayout);
		linearLayout2.setPadding(0, 0, 0, 0);
		textView.setText("创建日期");
		v=mInflater.inflate(R.layout.listitem_date,null);
		dateText=(ModeTextView) v.findViewById(R.id.label1);
		dateText.setPadding(8, 2, 16, 2);
		if(null!=createDate)dateText.setText(createDate);
		btn_clear = v.findViewById(R.id.btn_clear);
		btn_clear.setFocusable(true);
		btn_clear.setOnClickListener(this);
		dateText.setOnClickListener(this);
		dateText.setFocusable(true);
		dateText.setEnabled(true);
		linearLayout2.addView(v);

		mainLayout.addView(titleRow);
		mainLayout.addView(creatorRow);
		mainLayout.addView(dateRow);
	}
	
	/**
	 * Used both to parse the date field for the picker and to write the picked date back.
	 */
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			return;
		case R.id.done:
			// The extras go onto the same Intent that launched this screen, which is then returned
			// as the result.
			Intent intent = getIntent();
			if(intent!=null){
				intent.putExtra("requestName", titleEdit.getText().toString());
				intent.putExtra("creatorId", creatorId);
				intent.putExtra("creatorName", creatorName);
				intent.putExtra("createDate", dateText.getText().toString());
				setResult(RESULT_OK, intent);
			}
			finish();
			return;
		case R.id.clear:
			// Clears the views as well as the fields, because done reads title and date from the
			// views.
			requestName=null;
			creatorId=null;
			creatorName=null;
			createDate=null;
			titleEdit.setText("");
			creatorText.setText("");
			dateText.setText("");
			return;
		}
		// The remaining cases compare view references, since these views are checked by identity
		// here rather than by id.
		if(v==btn_clear){
			dateText.setText("");
			return;
		}
		if(v==dateText){
			// Focus is moved to the date field through a brief focusable-in-touch-mode switch,
			// which is turned off again so later taps still arrive as clicks.
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			v.setFocusableInTouchMode(false);
			final TextView dateView = (TextView) v;
			Date date = null;
			try{
				// An empty or unparsable date field opens the picker on today.
				date=sdf.parse(dateView.getText().toString());
			}catch(Exception e){
				date=new Date();
			}
			new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Date's deprecated constructor counts years from 1900 and months from
							// 0, matching the picker's zero-based month, so only the year is
							// offset; getYear below likewise needs 1900 added back.
							String s = sdf.format(new Date(year - 1900,
									monthOfYear, dayOfMonth));
							dateView.setText(s);
						}
					}, date.getYear()+1900, date.getMonth(), date.getDate()).show();
			return;
		}
		else if(v==select_layout){
			// Started without a result request; the choice is read back in onResume through the
			// mark entry.
			Intent intent=new Intent(this,SinglePersonActivity.class);
			intent.putExtra("key", "");
			intent.putExtra("type", "165");
			intent.putExtra("value",creatorId);
			intent.putExtra("showValue",creatorName);
			intent.putExtra("name", "创建人");
			startActivity(intent);
			return;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Map map=getContext().getContent();
		// mark is cleared at once so a later resume does not apply the same answer twice; an empty
		// returned name empties the creator label.
		if(StringUtils.isNotEmpty((String) map.get("mark"))){
			map.put("mark", null);
			creatorId = (String) map.get("fieldValue");
			creatorName = (String) map.get("fieldShowValue");
			if(StringUtils.isNotEmpty(creatorName)){
				creatorText.setText(Html.fromHtml("<u>"+creatorName+"</u>"));
			}else{
				creatorText.setText("");
			}
		}
	}
	
}
