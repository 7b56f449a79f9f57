/*
 * Shows a paged, sortable table of records for the docid passed in the launching intent's extras.
 * Each sort or page action calls the controller's getMarkLog with the shared state order, asc,
 * limit and start. advance takes the JSON result with data and totalCount, stores it, and runs
 * onResume to restyle the sort headers, rebuild the rows and update the pager. The pager fields
 * pageIndex and pageCount are kept across requests, and pageCount is recomputed from totalCount on
 * every render.
 */
package com.obrevel.ces.app.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.ui.ModeTextImg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: 记录页面</p>
 */
public class MarkLogActivity extends BaseActivity {
	private ModeTextImg logTime;//操作时间
	private ModeTextImg logOperator;//操作人员
	private ModeTextImg logType;//记录类型
	private ModeTextImg logIp;//IP
	private ModeTextImg logTitle;//文档标题
	private LinearLayout logLL;
	private ImageButton pageFirst;
	private ImageButton pagePrev;
	private ImageButton pageNext;
	private ImageButton pageLast;
	private TextView logButtom;
	private TextView rangeText;
	private TextView totalText;
	private JSONArray logArr;
	
	/**
	 * Read from the intent extras in onCreate and sent with every getMarkLog request.
	 */
	private String docid = "";
	private int limit = 25;//每页条数
	/**
	 * Row offset for the request, set by page() as (pageIndex - 1) * 25, for example 50 on page 3.
	 */
	private int start = 0;//从多少开始
	private int pageIndex = 1;//当前页数
	private int pageCount = 1;//共有多少页
	/**
	 * Starts at 1 until a result supplies the real count.
	 */
	private int totalCount = 1;
	/**
	 * Column key and direction sent to the controller; the first request sorts by markdate with
	 * asc false.
	 */
	private String order = "markdate";
	private boolean asc = false;
	/**
	 * flagMTI is the header now highlighted and indexMTI the one to highlight next; orderView
	 * moves the highlight from the first to the second.
	 */
	private ModeTextImg flagMTI = null;
	private ModeTextImg indexMTI = null;
	
	/*初始化数据*/
	@Override
	public void advance(Object result, String type) {
		// The cast assumes the result is a JSONObject.
		JSONObject json = (JSONObject)result;
		try {
			logArr = json.getJSONArray("data");//记录详细信息

			totalCount = json.getInt("totalCount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		rangeText.setVisibility(View.VISIBLE);
		totalText.setVisibility(View.VISIBLE);
		
		// Called directly to rerun orderView, drawableView and pageView with the new data; this
		// also runs super.onResume.
		onResume();
	}
	
	/*绘制列表*/
	public void drawableView() {
		// Clearing first makes each result replace the list instead of appending to it.
		logLL.removeAllViews();
		if(logArr != null) {
			int size = logArr.length();
			for(int i = 0; i < size; i++) {
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				TextView indexTV = new TextView(this);
				TextView logTimeTV = new TextView(this);
				TextView logOperatorTV = new TextView(this);
				TextView logTypeTV= new TextView(this);
				TextView logTitleTV = new TextView(this);
				TextView logIpTV = new TextView(this);
				indexTV.setTypeface(Typeface.DEFAULT_BOLD);
				setType( indexTV );
				setType( logTimeTV );
				setType( logOperatorTV );
				setType( logTypeTV );
				setType( logTitleTV );
				setType( logIpTV );
				// Fixed dp widths, converted to pixels, make each row's cells form columns.
				indexTV.setWidth( dip2px(this, 35) );
				logTimeTV.setWidth( dip2px(this, 170) );
				logOperatorTV.setWidth( dip2px(this, 90) );
				logTypeTV.setWidth( dip2px(this, 90) );
				logTitleTV.setWidth( dip2px(this, 300) );
				logIpTV.setWidth( dip2px(this, 130) );
				try {
					JSONObject logInfo = logArr.getJSONObject(i);
					// The number counts within the page only, so the first row of page 2 also
					// shows 1.
					indexTV.setText((i + 1) + "");
					indexTV.setBackgroundColor(Color.rgb(0xff, 0xe7, 0xc6));
					logTimeTV.setText(logInfo.getString("markdate"));
					logOperatorTV.setText(logInfo.getString("username"));
					logTypeTV.setText(logInfo.getString("mark"));
					logTitleTV.setText(logInfo.getString("docname"));
					logIpTV.setText(logInfo.getString("remark"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				ll.addView(indexTV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(logTimeTV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(logOperatorTV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(logTypeTV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(logTitleTV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(logIpTV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				View line = new View(this);
				line.setBackgroundColor(Color.BLACK);
				logLL.addView(ll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 1-pixel black divider follows every row.
				logLL.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			}
		}
	}
	
	/**
	 * Scales by screen density and adds 0.5 before truncating to round: 35dp at density 1.5 gives
	 * 52.5 + 0.5 = 53 px.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dipValue * scale + 0.5f);  
	}
	
	/*窗口附加后加载记录*/
	@Override
	public void onAttachedToWindow() {
		// Highlights the time header to match the initial markdate order before the first request.
		indexMTI = logTime;
		getContext().getController().getMarkLog(this, docid,order,asc,limit,start);
	}
	
	//单击事件
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.pageFirst:
				page("pageFirst");break;
			case R.id.pagePrev:
				page("pagePrev");break;
			case R.id.pageNext:
				page("pageNext");break;
			case R.id.pageLast:
				page("pageLast");break;
			case R.id.logTime:
				order("markdate");break;
			case R.id.logOperator:
				order("username");break;
			case R.id.logType:
				order("mark");break;
			case R.id.logTitle:
				// The title header sorts by docid, not by docname.
				order("docid");break;
			case R.id.logIp:
				order("remark");break;
			case R.id.back:
				finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mark_log);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// docid is read before any request, since onAttachedToWindow sends it.
		docid = bundle.getString("docid");
		
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		back.setFocusable(true);
		
		logTime = (ModeTextImg) findViewById(R.id.logTime);
		logOperator = (ModeTextImg) findViewById(R.id.logOperator);
		logType = (ModeTextImg) findViewById(R.id.logType);
		logTitle = (ModeTextImg) findViewById(R.id.logTitle);
		logIp = (ModeTextImg) findViewById(R.id.logIp);
		logTime.setOnClickListener(this);
		logOperator.setOnClickListener(this);
		logType.setOnClickListener(this);
		logTitle.setOnClickListener(this);
		logIp.setOnClickListener(this);
		logLL = (LinearLayout) findViewById(R.id.logLL);
		pageFirst = (ImageButton) findViewById(R.id.pageFirst);
		pagePrev = (ImageButton) findViewById(R.id.pagePrev);
		pageNext = (ImageButton) findViewById(R.id.pageNext);
		pageLast = (ImageButton) findViewById(R.id.pageLast);
		logButtom = (TextView) findViewById(R.id.logBottom);
		pageFirst.setOnClickListener(this);
		pagePrev.setOnClickListener(this);
		pageNext.setOnClickListener(this);
		pageLast.setOnClickListener(this);
		// tv3 and tv4 show the row range and the total; advance makes them visible once a result
		// arrives.
		rangeText = (TextView) findViewById(R.id.tv3);
		totalText = (TextView) findViewById(R.id.tv4);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The order matters: pageView recomputes pageCount, which page("pageLast") uses next.
		orderView(); 	//调整排序按钮样式
		drawableView();	//绘制列表
		pageView(); 	//调整翻页按钮样式
	}
	
	/*排序事件*/
	public void order(String orderSy) {
		/*同一排序条件再次点击时切换升降序*/
		if(orderSy.equals("markdate")) {
			// Picking a new column keeps the current asc value; only a repeated click flips it.
			if(order.equals(orderSy)) {
				asc = !asc;
			}
			indexMTI = logTime;
			order = "markdate";
		} else if(orderSy.equals("username")) {
			if(order.equals(orderSy)) {
				asc = !asc;
			}
			indexMTI = logOperator;
			order = "username";
		} else if(orderSy.equals("mark")) {
			if(order.equals(orderSy)) {
				asc = !asc;
			}
			indexMTI = logType;
			order = "mark";
		} else if(orderSy.equals("docid")) {
			if(order.equals(orderSy)) {
				asc = !asc;
			}
			indexMTI = logTitle;
			order = "docid";
		} else if(orderSy.equals("remark")) {
			if(order.equals(orderSy)) {
				asc = !asc;
			}
			indexMTI = logIp;
			order = "remark";
		}
		// The header is restyled at once, before any reply; start is unchanged, so the same offset
		// is requested in the new order.
		orderView(); 	//调整排序按钮样式
		getContext().getController().getMarkLog(this, docid,order,asc,limit,start);
	}
	
	/*排序按钮样式调整*/
	public void orderView() {
		// The old header is reset before the new one is highlighted and remembered, so only one
		// header shows the sort mark.
		if(flagMTI != null){
			flagMTI.setBackgroundResource(R.drawable.login_typeface_button_back);
			flagMTI.changeFlag(false);
		}
		if(indexMTI != null) {
			indexMTI.setBackgroundResource(R.drawable.login_typeface_button_back_highlight);
			indexMTI.changeFlag(true,asc);
			flagMTI = indexMTI;
		}
	}
	
	/*翻页*/
	public void page(String pag) {
		// There is no bounds check here; pageView disables first and prev on page 1 and next and
		// last on the final page.
		if(pag.equals("pageFirst")) {
			pageIndex = 1;
		}else if(pag.equals("pagePrev")) {
			pageIndex--;
		}else if(pag.equals("pageNext")) {
			pageIndex++;
		}else if(pag.equals("pageLast")) {
			pageIndex = pageCount;
		}
		// For example, page 3 gives start 50.
		start = (pageIndex - 1)*25;
		getContext().getController().getMarkLog(this, docid,order,asc,limit,start);
	}
	
	/*翻页按钮样式调整*/
	public void pageView() {
		// Ceiling division: 51 rows at 25 per page give 2 remainder 1, so 3 pages; 50 rows give 2.
		// With 0 rows pageCount is 0, so next and last are disabled.
		if(totalCount % limit == 0) {
			pageCount = totalCount / limit;
		} else {
			pageCount = totalCount / limit + 1;
		}
		if(pageIndex > 1) {
			pageFirst.setImageResource(R.drawable.mark_pagefirst);
			pagePrev.setImageResource(R.drawable.mark_pageprev);
			pageFirst.setEnabled(true);
			pagePrev.setEnabled(true);
		}else {
			pageFirst.setImageResource(R.drawable.mark_pagefirst_disabled);
			pagePrev.setImageResource(R.drawable.mark_pageprev_disabled);
			pageFirst.setEnabled(false);
			pagePrev.setEnabled(false);
		}
		if(pageIndex < pageCount){
			pageNext.setImageResource(R.drawable.mark_pagenext);
			pageLast.setImageResource(R.drawable.mark_pagelast);
			pageNext.setEnabled(true);
			pageLast.setEnabled(true);
		}else {
			pageNext.setImageResource(R.drawable.mark_pagenext_disabled);
			pageLast.setImageResource(R.drawable.mark_pagelast_disabled);
			pageNext.setEnabled(false);
			pageLast.setEnabled(false);
		}
		logButtom.setText("第 " + pageIndex + "页 共 " + pageCount + " 页");
		// These locals hide the start field and only feed the range text.
		int start = 0;
		int end = 0;
		if(totalCount > 0) {
			// 1-based first row of the page, left at 0 when there are no rows.
			start = ((pageIndex - 1) * limit + 1);
		}
		end = pageIndex * limit;
		// On the last page the end is capped at totalCount: with 51 rows, page 3 gives start 51
		// and end 51, so the single-row text is shown.
		if(pageIndex >= pageCount) {
			end = totalCount;
		}
		if(end == start) {
			rangeText.setText("当前显示第 " + start + " 条");
		} else {
			rangeText.setText("当前显示第 " + start + " - " + end + " 条");
		}
		totalText.setText("共 " + totalCount + " 条");
	}
	
	/**
	 * Shared cell style: black 16dp text, centred, on one line and cut off with an ellipsis at the
	 * end.
	 */
	public void setType(TextView type) {
		type.setTextColor(Color.BLACK);
		type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		type.setGravity(Gravity.CENTER);
		type.setLines(1);
		type.setSingleLine(true);
		type.setEllipsize(TextUtils.TruncateAt.END);
	}
}
