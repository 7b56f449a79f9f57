/*
 * Shows mobile users in a paged table that can be filtered by search field (name, login id or
 * mobile) and by status, and lets the user change or delete a row's access after a confirmation.
 * Each query goes through the controller's getMobileUserList with pageSize as the limit and a row
 * offset. The reply comes back in advance, which stores the rows and total, then redraws the
 * labels, page buttons and table. The filter of the last query is kept apart from the radio
 * selections, so paging reuses it even if the radios change later. Every table cell is tagged with
 * its row index, so clicks open the action menu and touches drive the row highlight.
 */
package com.obrevel.ces.app.view.staff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.ClientController;
import com.obrevel.ces.app.model.MobileUserResult;
import com.obrevel.ces.app.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhoneUserActivity extends BaseActivity implements View.OnKeyListener, View.OnTouchListener {
	/**
	 * Column headers; their count sets the width of gridView and how many cells the handler
	 * repaints per row.
	 */
	static final String[]	TITLES		= {"姓名","用户状态","手机号","用户标记","IMSI"};
	/**
	 * Map key for each column index; getChild reads it for columns 1 and up, while column 0 is
	 * built from lastname and loginid.
	 */
	private static final String[]	KEYNAME		= {"loginid","status","mobile","muid","imsi_a"};
	/**
	 * Search field sent as the type argument, indexed by the selected radio position 0..2.
	 */
	private static final String[]	TYPENAME	= {"name","loginid","mobile"};
	/**
	 * Status filter value indexed by statusRadio position 0..3, so it must keep the same length as
	 * statusRadio.
	 */
	private static final String[]	STATUS_TYPE_NAME	= {"", "2", "1","0"};

	private LayoutInflater			inflater;
	/**
	 * Rows of the last list result as Map<String,String>; a row's index matches its gridView row
	 * and its view tag.
	 */
	private List 					userList;
	private View 					searchLayout;
	private EditText				editText;
	private TextView 				pageText, totalPageText, rangeText, countText;
	private ImageButton 			firstButton, previousButton, nextButton, lastButton;
	private ImageView[] 			radio 		= new ImageView[3];
	private ImageView[] 			statusRadio = new ImageView[4];
	private LinearLayout 			mainLayout;

	/**
	 * False until the first list result has been drawn.
	 */
	private boolean inited;

	private View 					btn_query;
	private ImageView 				searchToggle;
	/**
	 * Tracks whether the search panel is visible; the title toggle flips it.
	 */
	private boolean					showSearchLayout;

	/**
	 * count is the server total, page is 1-based, and type and statusType are the current radio
	 * picks, which only become the filter when a query runs.
	 */
	private int 					count, page, totalPage, type, statusType;
	/**
	 * Rows per page; it is also the request limit and the number of rows drawn, filled or not.
	 */
	private int 					pageSize = 8;

	private String					queryCondition;
	/**
	 * Filter of the last query, reused by the page buttons; changedRow is the row whose status
	 * change is awaiting its reply.
	 */
	private int 					queryType,queryStatusType,changedRow;
	private Handler 				mHandler;
	/**
	 * Cells of the current page as [row][column], rebuilt on each drawTable.
	 */
	View[][] gridView;
	@Override
	protected void onCreate( Bundle params) {
		super .onCreate(params);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView (R.layout. phone_manager);

		// msg.what is a row index; obj "down" paints the pressed background, otherwise the
		// even/odd stripe is restored, as in createGridView (row 3 gets list_odd).
		mHandler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				int resid =  "down".equals( msg.obj) ? R.drawable. list_down_show: msg. what %2==0? R.drawable. list_even: R.drawable. list_odd;
				for ( int i = 0; i < TITLES. length; i++) {
					 gridView[msg. what][i].setBackgroundResource(resid);
				}
			}
		};
		((TextView)findViewById(R.id.title_text)).setText("手机用户");
		mainLayout = (LinearLayout) findViewById(R.id. alarm_recoder_mian);
		searchLayout = findViewById(R.id.search_layout);
		showSearchLayout = true;
		inflater = LayoutInflater.from( this);
		userList = new ArrayList();

		editText 			= (EditText)findViewById(R.id. key_word);
		editText.setOnKeyListener(this);

		radio[0] 			= (ImageView)findViewById(R.id. radio_0);
		radio[1] 			= (ImageView)findViewById(R.id. radio_1);
		radio[2] 			= (ImageView)findViewById(R.id. radio_2);
		// Focusable with a key listener so the Enter key can select a radio through onKey.
		for (ImageView v : radio) {
			v.setFocusable(true);
			v.setOnKeyListener(this);
		}
		statusRadio[0] 		= (ImageView)findViewById(R.id.raido_status_0);
		statusRadio[1] 		= (ImageView)findViewById(R.id.raido_status_1);
		statusRadio[2] 		= (ImageView)findViewById(R.id.raido_status_2);
		statusRadio[3] 		= (ImageView)findViewById(R.id.raido_status_3);

		pageText 			= (TextView)findViewById(R.id. text1);
		totalPageText 			= (TextView)findViewById(R.id. text2);
		rangeText 			= (TextView)findViewById(R.id. text3);
		countText 			= (TextView)findViewById(R.id. text4);

		firstButton 			= (ImageButton)findViewById(R.id. page_frist);
		previousButton 			= (ImageButton)findViewById(R.id. page_pre);
		nextButton 			= (ImageButton)findViewById(R.id. page_next);
		lastButton 			= (ImageButton)findViewById(R.id. page_last);

		firstButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		lastButton.setOnClickListener(this);

		View btn_back = findViewById(R.id. bt_back);
		btn_back.setOnClickListener(this);
		btn_back.setFocusable(true);

		btn_query = findViewById(R.id. query);
		btn_query.setOnClickListener(this);
		searchToggle = (ImageView)findViewById(R.id. title_img_con);
		searchToggle.setOnClickListener(this);
		searchToggle.setFocusable(true);

		findViewById(R.id. radio_layout_0).setOnClickListener(this);
		findViewById(R.id. radio_layout_1).setOnClickListener(this);
		findViewById(R.id. radio_layout_2).setOnClickListener(this);
		findViewById(R.id. status_layout_0).setOnClickListener(this);
		findViewById(R.id. status_layout_1).setOnClickListener(this);
		findViewById(R.id. status_layout_2).setOnClickListener(this);
		findViewById(R.id. status_layout_3).setOnClickListener(this);

		count 				= 1;
		page 				= 1;
		totalPage 			= 1;
		type 				= 0;
		statusType 			= 1;
		// Fixed at pageSize rows by TITLES.length columns; getChild writes each cell into it.
		gridView = new View[pageSize][TITLES.length];
		// The first load uses search type 0 and status position 1 with an empty condition; the
		// page buttons read queryType, queryStatusType and queryCondition, so they start from the same
		// filter.
		queryStatusType 		= statusType;
		queryCondition 		= "";
		getList(TYPENAME[type], STATUS_TYPE_NAME[statusType], "", page);
	}

	/**
	 * The Yes button runs the runnable and No only dismisses; the caller must still call show on
	 * the returned builder.
	 */
	private AlertDialog.Builder createDialog(String title, final Runnable runnable){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("确定操作");
        dialog.setMessage(title);
        dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				runnable.run();
			}
        });
        dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
        return dialog;
	}

	/**
	 * The confirm text follows action and current status: for change, "1" asks to forbid, "0" asks
	 * to allow and any other value asks to authorize; any other action asks to delete.
	 */
	final void changeStatus(final int position, final String action,final String muid, final String status, final String loginId){
		String title = "";
		if("change".equals(action)){
			if("1".equals(status)){
				title = "禁止该用户访问?";
			}else if("0".equals(status)){
				title = "允许该用户访问?";
			}else{
				title = "授权该用户访问?";
			}
		}else{
			title = "删除该用户申请信息?";
		}
		createDialog(title, new Runnable() {
			@Override
			public void run() {
				// Set only on confirmation, just before the request, so advance updates the row
				// that was confirmed.
				changedRow = position;
				getContext().getController().changeMobileUserStatus(PhoneUserActivity.this, action, muid, status, loginId);
			}
		}).show();
	}

	@Override
	public void onClick( View v) {
		Object tag = v.getTag();
		if(tag instanceof Integer){
			final int position = ((Integer) tag).intValue();
			final Map map = (Map<String,String>)userList.get(position);
			if("1".equals(map.get("self"))){
				Toast.makeText(this, "您没有权限操作这条记录!", Toast.LENGTH_LONG).show();
				return;
			}
			final String status = (String)map.get("status");
			final String muid = (String)map.get("muid");
			final String loginId = (String)map.get("loginid");
			final String name = (String)map.get("lastname");
			// The first item's label follows the same status rule as changeStatus.
			String titles[] = {"1".equals(status)?"禁止该用户访问":"0".equals(status)?"允许该用户访问":"授权该用户访问","删除该用户申请信息"};
			new AlertDialog.Builder(this).setTitle("对"+name+"("+loginId+")"+"的操作").setItems(titles
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String action = "";
							if(which==0){
								action = "change";
							}else if(which==1){
								action = "del";
							}
							changeStatus(position, action, muid, status, loginId);
						}
					}).create().show();
		}

		switch(v.getId()){
			case R.id. bt_back: finish();break;
			// Copies the current radios and text into the query fields, then always loads page 1.
			case R.id. query:{ 
				Editable edit = editText.getEditableText();
				String condition = edit.toString();
				queryType 	= type;
				queryStatusType = statusType;
				queryCondition     = condition;
				getList(TYPENAME[queryType], STATUS_TYPE_NAME[queryStatusType], condition, 1);
				return;
			}
			// Page buttons reuse the stored filter; drawButton disables first and previous on page
			// 1 and next and last on the last page.
			case R.id. page_frist: getList(TYPENAME[queryType], STATUS_TYPE_NAME[queryStatusType], queryCondition, 1); break;
			case R.id. page_pre: getList(TYPENAME[queryType], STATUS_TYPE_NAME[queryStatusType], queryCondition, page-1); break;
			case R.id. page_next: getList(TYPENAME[queryType], STATUS_TYPE_NAME[queryStatusType], queryCondition, page+1); break;
			case R.id. page_last: getList(TYPENAME[queryType], STATUS_TYPE_NAME[queryStatusType], queryCondition, totalPage); break;
			case R.id. title_img_con:
				// Hiding shows the slide-down icon and showing shows the slide-up one.
				if( showSearchLayout) {
					searchToggle.setImageResource(R.drawable.btn_slide_down);
					searchLayout.setVisibility( View.GONE );
				} else {
					searchToggle.setImageResource(R.drawable.btn_slide_up);
					searchLayout.setVisibility( View.VISIBLE );
				}
				 showSearchLayout = !showSearchLayout;
				 return;

			case R.id. radio_layout_0: radioAction(0); break;
			case R.id. radio_layout_1: radioAction(1); break;
			case R.id. radio_layout_2: radioAction(2); break;
			case R.id. status_layout_0: statusRadioAction(0); break;
			case R.id. status_layout_1: statusRadioAction(1); break;
			case R.id. status_layout_2: statusRadioAction(2); break;
			case R.id. status_layout_3: statusRadioAction(3); break;
		}
	}

	/**
	 * Does nothing when the position is already selected; it only swaps the radio images, and the
	 * pick takes effect at the next query.
	 */
	private void statusRadioAction( int statusType){
		if( statusType !=  this.statusType){
				 statusRadio[  statusType].performClick();
				 statusRadio[this.statusType].setImageResource(R.drawable. img_radio_unselect); 
				 statusRadio[  statusType].setImageResource(R.drawable. img_radio_select); 
				 this.statusType =   statusType;
		}
	}

	/**
	 * Same pattern as statusRadioAction, for the search-field radios.
	 */
	private void radioAction( int type){
		if( type !=  this.type){
				 radio[  type].performClick();
				 radio[this.type].setImageResource(R.drawable. img_radio_unselect); 
				 radio[  type].setImageResource(R.drawable. img_radio_select); 
				 this.type =   type;
		}
	}

	/**
	 * The offset is the rows before the page, so page 3 sends limit 8 and offset 16. page is
	 * stored at request time, and drawLabel and drawButton read it once the result is drawn.
	 */
	private void getList(String type, String statusType, String condition, int page) {//  name loginid mobile
		ClientController controller = getContext().getController(); 
		controller.getMobileUserList(this, type, statusType, condition, pageSize, (page - 1) * pageSize);
		this.page = page;
	}

	/**
	 * Handles controller replies by method name. For a status change, data is the new status:
	 * column 1 of changedRow and its map are updated so the next menu shows the new state. Values
	 * other than "1" and "0" leave the text unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void advance(Object data,String method) {
		if("changeMobileUserStatus".equals(method)){
			String newStatus = (String)data;
			TextView tv = (TextView) gridView[changedRow][1];
			if("1".equals(newStatus)){
				tv.setText("已启用");
				tv.setTextColor(Color.BLACK);
			}else if("0".equals(newStatus)){
				tv.setText("已禁用");
				tv.setTextColor(Color.RED);
			}
			Map map = (Map<String,String>)userList.get(changedRow);
			map.put("status", newStatus);
		}else if("getMobileUserList".equals(method)){
			if(!inited){
				findViewById(R.id. loading_full).setVisibility(View.VISIBLE);
			}
			MobileUserResult result = (MobileUserResult)data;
			userList = result.users;
			count = result.total;
			// Rounds up: 17 users give (17+7)/8 = 3 pages, and 0 users give 0.
			totalPage = (count+pageSize-1)/pageSize;
			// Labels and buttons read page and totalPage, so both are set before drawing.
			drawLabel();
			drawButton();
			drawTable();
			inited = true;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
			if(v.equals(editText)){
				btn_query.performClick();
				return true;
			}
			if(v.equals(radio[0])){
				radioAction(0);
			}else if(v.equals(radio[1])){
				radioAction(1);
			}else if(v.equals(radio[2])){
				radioAction(2);
			}else if(v.equals(statusRadio[0])){
				statusRadioAction(0);
			}else if(v.equals(statusRadio[1])){
				statusRadioAction(1);
			}else if(v.equals(statusRadio[2])||v.equals(statusRadio[2])){
				statusRadioAction(2);
			}else{
				v.performClick();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final Object tag = v.getTag();
		if(tag instanceof Integer){
			int i = ((Integer) tag).intValue();
				Message msg = new Message();
				msg.what = i;
				msg.obj = "down";
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mHandler.sendMessageDelayed(msg, 100);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					mHandler.sendMessage(msg);
					mHandler.sendEmptyMessageDelayed(i, 150);
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					mHandler.removeMessages(i);
					mHandler.sendEmptyMessage(i);
				}
		}
		return false;
	}

	/**
	 * An empty list shows a single notice. Otherwise it builds one vertical layout per column,
	 * each with a header (y = -1) and pageSize cells, so 9 views per column.
	 */
	private void drawTable() { 
		mainLayout.removeAllViews();
		if( userList.isEmpty()) {
			TextView label = (TextView) inflater.inflate(R.layout.title_item, null);
			label.setText("*无相关人员记录*");
			label.setPadding(12, 2, 0, 0);
			mainLayout.addView(label);
			return;
		}
		for(int x = 0; x < TITLES.length; x++) {
			LinearLayout holder = new LinearLayout(this);
			holder.removeAllViews();
			holder.setOrientation( LinearLayout.VERTICAL);
			holder.setPadding( 1, 0, 1, 0);
			for( int y = -1; y < pageSize; y++) {
				holder.addView(getChild(y, x));
			} 

			mainLayout.addView(holder);
		}
	}

	/**
	 * Creates a fresh cell each call. Rows beyond the list are INVISIBLE rather than GONE, so
	 * every column keeps pageSize rows of space and stays aligned.
	 */
	private View getChild(int y, int x) {
		int listSize = userList.size();
		if( y < 0) {
			TextView label = (TextView) inflater.inflate(R.layout.title_item, null);
			label.setPadding(12, 2, 12, 2);
			label.setBackgroundResource(R.drawable.table_title);
			label.setGravity( Gravity.CENTER);
			label.setText(TITLES[x]);
			return label;
		}
		if(x == 0) {
			gridView[y][x] = createGridView(R.layout.list_item_new, y);
			if( y >= listSize) {
				 gridView[y][x].setVisibility( View.INVISIBLE );
				 return  gridView[y][x];
			}
			 gridView[y][x].setVisibility( View.VISIBLE );
			Map map = (Map<String,String>)userList.get(y);
			ImageView iv = (ImageView) gridView[y][x].findViewById(R.id. page_frist);
			TextView tv = (TextView) gridView[y][x].findViewById(R.id. text1);
			tv.setText((String)map.get("lastname")+"("+(String)map.get("loginid")+")");
			// Sex "0" gets the female icon; any other value, including a missing one, gets the
			// male icon.
			if( "0".equals(map.get("sex"))) {
				iv.setImageResource(R.drawable. operator_female);
			} else {
				iv.setImageResource(R.drawable. operator_male);
			}
		}else{
			gridView[y][x] = createGridView(R.layout.title_item, y);
			if( y >= listSize) {
				 gridView[y][x].setVisibility( View.INVISIBLE );
				 return  gridView[y][x];
			}
			 gridView[y][x].setVisibility( View.VISIBLE );
			Map map = (Map<String,String>)userList.get(y);
			TextView tv = (TextView)  gridView[y][x];
			tv.setGravity(Gravity.LEFT);
			String content = (String) map.get(KEYNAME[x]);
			// The status column shows "1" as enabled in black and "0" as disabled in red, and any
			// other value shows blank.
			if(x==1){
				if("1".equals(content)){
					content = "已启用";
					tv.setTextColor(Color.BLACK);
				}else if("0".equals(content)){
					content = "已禁用";
					tv.setTextColor(Color.RED);
				}else{
					content = "";
				}
			}
			tv.setText(content);
		}
		return  gridView[y][x];
	}

	private View createGridView( int layoutId, int position) {
		View view = inflater.inflate( layoutId, null);
		view.setPadding( 8, 12, 8, 12);
		view.setFocusable(true);
		view.setOnTouchListener(this);
		view.setOnClickListener(this);
		// The tag is the row index that onClick and onTouch use to find the row and its gridView
		// cells.
		view.setTag( Integer.valueOf( position));
		// Even/odd striping matches the background the handler restores.
		view.setBackgroundResource( position % 2 == 0 ? R.drawable. list_even :
			R.drawable. list_odd);
		return view;
	}

	private void drawButton() { 
		// First and previous are enabled only past page 1, and next and last only before
		// totalPage, each with its matching icon.
		if( page > 1) {
			firstButton.setEnabled( true);
			previousButton.setEnabled( true);
			firstButton.setImageResource(R.drawable. frist);
			previousButton.setImageResource(R.drawable. pre);
		} else { 
			firstButton.setEnabled( false);
			previousButton.setEnabled( false);
			firstButton.setImageResource(R.drawable. frist_dis);
			previousButton.setImageResource(R.drawable. pre_dis);
		}
		if( page < totalPage) {
			nextButton.setEnabled( true);
			lastButton.setEnabled( true);
			nextButton.setImageResource(R.drawable. next);
			lastButton.setImageResource(R.drawable. last);
		} else {
			nextButton.setEnabled( false);
			lastButton.setEnabled( false);
			nextButton.setImageResource(R.drawable. next_dis);
			lastButton.setImageResource(R.drawable. last_dis);
		}
	}

	/**
	 * Writes the page, page-count and total labels, then the range of row numbers shown.
	 */
	private void drawLabel() { 
		pageText.setText( "第 " + page + " 页");
		totalPageText.setText( "共 " + totalPage + " 页");
		countText.setText( "共 " + count + " 条");
		// On page 3 of 17 users, start is 17 and end is cut back to count, 17, so the label shows
		// a single row number; with no users both are 0.
		int start = count > 0 ? (page - 1) * pageSize + 1: 0;
		// On a full page, such as page 1 of 17, the range is 1 to 8.
		int end =  page * pageSize;
		if( page >= totalPage) {
			end = count;
		}
		rangeText.setText(end ==start ? "当前显示第 " + start + " 条" : "当前显示第 " + start + " - " + end + " 条"); 
	}
}
