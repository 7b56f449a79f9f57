/*
 * Lets the user pick one request from a paged, filterable list and returns it through the shared
 * context content. DataAdapter drives paging: when it binds the extra row past the loaded items it
 * calls update, which bumps currentPage and asks the controller, and advance appends the returned
 * "data" objects and reads "hasNext". Filters come back from RequestKeyActivity into
 * onActivityResult, where reset rebuilds the filter chips and empties the list so that paging
 * restarts from page 1. needUpdate allows one page request in flight at a time, and tapping a row
 * toggles the selection shown in textView2.
 */
package com.obrevel.ces.app.view.select;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.StringUtils;
import com.obrevel.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleRequestActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private String key;
	private FlowLayout flowLayout;
	private String creatorId;
	private String createDate;
	private String ftype;
	private String creatorName;
	private String requestName;
	LayoutInflater lInflater;
	private View topView;
	private TextView textView2;
	boolean inited;
	List requestList;
	String selectedId;
	private String selectedName;
	private DataAdapter adapter1;
	private ListView listView1;
	/**
	 * Adds the loading row to getCount; it starts true in onCreate so the first bind fetches page
	 * 1.
	 */
	boolean hasNext;
	/**
	 * True from update until advance accepts a reply, so getView, which runs on every redraw, does
	 * not ask for the same page again. reset leaves it set, so a reply already in flight still
	 * arrives and is handled.
	 */
	boolean needUpdate;
	Handler mHandler=new Handler();
	
	/**
	 * The page last requested; 0 means nothing has been asked since reset.
	 */
	private int currentPage;

	/**
	 * Drops only the selection; the list and the filters stay.
	 */
	private void clear() {
		selectedId = null;
		selectedName = null;
		setCountText();
		adapter1.notifyDataSetChanged();
	}

	private void done() {
		getContext().getContent().put("mark", "mark");
		getContext().getContent().put("fieldKey", key);
		getContext().getContent().put("fieldValue", selectedId);
		getContext().getContent().put("fieldShowValue", selectedName);
		finish();
	}

	private void reset() {
		// The top bar is hidden when name, creator id and date are all empty; otherwise it gets
		// one chip for each non-empty value of creator name, date and title, in that order.
		if (StringUtils.isEmpty(requestName)&&StringUtils.isEmpty(creatorId)&&StringUtils.isEmpty(createDate)) {
			topView.setVisibility(View.GONE);
		} else {
			topView.setVisibility(View.VISIBLE);
			flowLayout.removeAllViews();
			if(StringUtils.isNotEmpty(creatorName)){
				TextView textView = new TextView(this);
				textView.setPadding(4, 0, 4, 0);
				textView
						.setText(Html
								.fromHtml("<font color=gray>(创建人)</font><font color=#093870>"
										+ creatorName + "</font>&nbsp;&nbsp;"));
				flowLayout.addView(textView);
			}
			if(StringUtils.isNotEmpty(createDate)){
				TextView textView = new TextView(this);
				textView.setPadding(4, 0, 4, 0);
				textView
						.setText(Html
								.fromHtml("<font color=gray>(创建日期)</font><font color=#093870>"
										+ createDate + "</font>&nbsp;&nbsp;"));
				flowLayout.addView(textView);
			}
			if(StringUtils.isNotEmpty(requestName)){
				TextView textView = new TextView(this);
				textView.setPadding(4, 0, 4, 0);
				textView
						.setText(Html
								.fromHtml("<font color=gray>(请求标题)</font><font color=#093870>"
										+ requestName + "</font>&nbsp;&nbsp;"));
				flowLayout.addView(textView);
			}
		}
		// With the list empty and inited false, getCount is at least 1 and row 0 binds as the
		// loading row, which calls update for page 1 unless a request is still out.
		requestList.clear();
		currentPage=0;
		inited=false;
		adapter1.notifyDataSetChanged();
	}

	private void setCountText() {
		// Shows "(id)name", e.g. id 42 and name X give "(42)X"; it is empty, and not clickable,
		// when nothing is selected.
		textView2.setText(StringUtils.isEmpty(selectedId) ? ""
				: ("(" + selectedId + ")" + selectedName));
		textView2.setClickable(StringUtils.isNotEmpty(selectedId));
	}

	final void update(){
		needUpdate=true;
		// Pre-increment: the first call after reset asks for page 1, the next for page 2.
		getContext().getController().getRequestList(this,requestName,
				creatorId,createDate,ftype,++currentPage);
	}

	@Override
	public void advance(Object obj, String action) {
		if (action.equals("getRequestList")) {
			// Page 0 means reset() came while this page was on its way: the reply is for the
			// old filters, so it is dropped and page 1 is asked with the new ones.
			if (currentPage == 0) {
				update();
				return;
			}
			inited=true;
			needUpdate=false;
			JSONObject jsObj = (JSONObject) obj;
			JSONArray array = jsObj.optJSONArray("data");
			// Only a hasNext of 1 keeps the loading row; a missing or other value ends paging.
			hasNext=jsObj.optInt("hasNext",0)==1;
			for (int i = 0, count = array.length(); i < count; i++) {
				// Items are appended, so pages build up in the order they were requested.
				requestList.add(array.optJSONObject(i));
			}
			adapter1.notifyDataSetChanged();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// requestCode is not checked, and both launch paths use 1. The title text is trimmed; the
		// other values are used as given.
		if (RESULT_OK == resultCode) {
 			requestName=intent.getStringExtra("requestName");
			requestName=requestName!=null?requestName.trim():requestName;
			creatorId=intent.getStringExtra("creatorId");
			creatorName=intent.getStringExtra("creatorName");
			createDate = intent.getStringExtra("createDate");
			reset();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left: {
			finish();
			break;
		}
		case R.id.gonglv_button2: {
				clear();
			break;
		}
		case R.id.gonglv_button1: {
				done();
			break;
		}
		case R.id.right: {
			Intent intent = new Intent(this, RequestKeyActivity.class);
			intent.putExtra("requestName", requestName);
			intent.putExtra("creatorId", creatorId);
			intent.putExtra("creatorName", creatorName);
			intent.putExtra("createDate", createDate);
			startActivityForResult(intent, 1);
			break;
		}
		// Tapping the selection text clears it, as tapping the selected row again does.
		case R.id.textView2: {
			selectedId = null;
			selectedName = null;
			setCountText();
			adapter1.notifyDataSetInvalidated();
			break;
		}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.request_select);
		requestList=new ArrayList();
		key = getIntent().getStringExtra("key");
		String value = getIntent().getStringExtra("value");
		String showValue = getIntent().getStringExtra("showValue");
		ftype = getIntent().getStringExtra("ftype");
		// A preselection is taken only when both the id and its display text are given.
		if (StringUtils.isNotEmpty(value)&&StringUtils.isNotEmpty(showValue)) {
			selectedId = value;
			selectedName = showValue;
		}
		lInflater = LayoutInflater.from(this);
		listView1 = (ListView) findViewById(R.id.listView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		topView=findViewById(R.id.top_bottom_bar_bg);
		flowLayout=(FlowLayout)findViewById(R.id.flowlayout); 
		setCountText();
		textView2.setOnClickListener(this);
		hasNext=true;
		adapter1 = new DataAdapter(this);
		listView1.setAdapter(adapter1);
		listView1.setOnItemClickListener(this);
		getContext().getContent().put("mark", null);
		String title = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.title_name1)).setText(title);
		View button = findViewById(R.id.left);
		button.setOnClickListener(this);
		button.setFocusable(true);
		button = findViewById(R.id.right);
		button.setOnClickListener(this);
		button.setFocusable(true);
		button = findViewById(R.id.gonglv_button1);
		button.setOnClickListener(this);
		button.setFocusable(true);
		button = findViewById(R.id.gonglv_button2);
		button.setOnClickListener(this);
		button.setFocusable(true);
	}

	@Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        getMenuInflater().inflate(R.menu.single_request, menu); 
        return true; 
    } 
   
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 
        // Same launch as the right title button, carrying the current filters so the filter screen
        // opens with them filled in.
        case R.id.search_request: { 
			Intent intent = new Intent(this, RequestKeyActivity.class);
			intent.putExtra("requestName", requestName);
			intent.putExtra("creatorId", creatorId);
			intent.putExtra("creatorName", creatorName);
			intent.putExtra("createDate", createDate);
			startActivityForResult(intent, 1);
            return true; 
        }
        default: 
            return false; 
        } 
    } 
	/**
	 * 点击事件处理
	 */
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Skips the loading row and the no-results row, which sit at or past the list size and
		// carry null rowData.
		if(position>=requestList.size())
			return;
		if (!(view.getTag() instanceof ViewHolder))
			return;
		ViewHolder holder = (ViewHolder) view.getTag();
		String holderId=holder.rowData.optString("id");
		String holderName=holder.rowData.optString("name");
		// Tapping the selected row again deselects it; any other row becomes the selection.
		if(StringUtils.isNotEmpty(holderId)&&holderId.equals(selectedId)){
			selectedId = null;
			selectedName = null;
		}else{
			selectedId = holderId;
			selectedName = holderName;
		}
		setCountText();
		adapter1.notifyDataSetInvalidated();
	}

	static class ViewHolder {
		TextView titleView, creatorView, dateView, checkView;
		ImageView icon;
		JSONObject rowData;
	}

	static class DataAdapter extends BaseAdapter {
		final SingleRequestActivity activity;

		DataAdapter(SingleRequestActivity activity) {
            super();
            this.activity = activity;
        }

		public int getCount() {
			int count = getList().size();
			// E.g. 20 items with hasNext give 21 rows, the last being the loading row; no items
			// and no next page still give 1 row, for the no-results text.
			return Math.max(activity.hasNext ? count + 1 : count, 1);
		}

		public Object getItem(int position) {
			if (position < getList().size())
				return getList().get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public List getList() {
			return activity.requestList;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = activity.lInflater.inflate(
						R.layout.project_search_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.creatorView = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.textView3);
				holder.checkView = (TextView) convertView
						.findViewById(R.id.textView4);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An empty list counts as no results only after a reply; before that, row 0 falls
			// through to the loading branch.
			if (getList().isEmpty()&&activity.inited) {
				convertView.setBackgroundColor(0xffe0fbdf);
				holder.rowData = null;
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(0);
				holder.titleView.setText("*无相关请求*");
				holder.creatorView.setVisibility(View.GONE);
				holder.dateView.setVisibility(View.GONE);
				holder.checkView.setVisibility(View.GONE);
			} else if (position == getList().size()) {
				convertView.setBackgroundColor(0xffe0fbdf);
				holder.rowData = null;
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.loading78);
                final AnimationDrawable drawable = (AnimationDrawable) holder.icon.getDrawable();
				// Posted to the handler so start() runs after getView returns and the row is
				// attached.
				activity.mHandler.post(new Runnable() {
					public void run() {
						drawable.start();
					}
				});
				holder.titleView.setText("正在获取数据...");
				holder.creatorView.setVisibility(View.GONE);
				holder.dateView.setVisibility(View.GONE);
				holder.checkView.setVisibility(View.GONE);
				// Binding the loading row is what fetches the next page, so scrolling to the end
				// drives paging.
				if (!activity.needUpdate)
					activity.update();
			} else {
				holder.icon.setVisibility(View.GONE);
				JSONObject item = (JSONObject) getItem(position);
				holder.rowData = item;
				String holderId=item.optString("id");
				// The selected row gets its own background and the check view; recycled rows are
				// reset in the else branch.
				if(StringUtils.isNotEmpty(holderId)&&holderId.equals(activity.selectedId)){
					convertView.setBackgroundColor(0xfff9fbdf);
					holder.checkView.setVisibility(View.VISIBLE);
				}else{
					convertView.setBackgroundColor(0xffe0fbdf);
					holder.checkView.setVisibility(View.GONE);
				}
				holder.titleView.setText("(" + holderId + ")"
						+ item.optString("name"));
				holder.creatorView.setVisibility(View.VISIBLE);
				holder.dateView.setVisibility(View.VISIBLE);
				holder.creatorView.setText(item.optString("creater"));
				holder.dateView.setText(item.optString("createdate"));
			}
			return convertView;
		}
	}
}
