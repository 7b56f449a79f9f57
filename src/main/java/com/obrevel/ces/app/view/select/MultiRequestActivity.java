/*
 * Lets the user pick several requests from a paged server list and returns the picked ids and
 * names. onCreate seeds selectedList from the launch extras. Two ListViews share DataAdapter, one
 * showing the fetched requestList and the other selectedList, and tapping a row in either changes
 * selectedList. Fetching is driven by the adapter: showing the trailing loading row calls
 * update(), which asks the controller for the next page, and advance() appends the reply. Filters
 * come back from RequestKeyActivity through onActivityResult, and reset() then empties the list so
 * paging restarts. done() writes the result into the shared content map before finishing.
 */
package com.obrevel.ces.app.view.select;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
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
import org.json.JSONException;
import org.json.JSONObject;

public class MultiRequestActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private String key;
	private String ftype;
	
	/**
	 * Rows fetched so far for the current filters, in page order; emptied by reset().
	 */
	List requestList;
	/**
	 * Picked rows as JSONObjects carrying id and name; shown by adapter2 and joined into strings
	 * by done().
	 */
	List selectedList;
	/**
	 * Last page asked for; 0 means nothing has been asked since the last reset, so the next
	 * update() requests page 1.
	 */
	private int currentPage;
	LayoutInflater lInflater;
	private DataAdapter adapter1;
	private DataAdapter adapter2;
	Handler mHandler=new Handler();
	
	/**
	 * True while a page request is out, which keeps the loading row from sending a second request.
	 */
	boolean needUpdate;
	/**
	 * Whether the last reply reported more pages; while true the request list shows an extra
	 * loading row.
	 */
	boolean hasNext;
	/**
	 * Set once a page has arrived for the current filters, so an empty list shows the no-results
	 * row instead of the loading row.
	 */
	boolean inited;
	
	/**提交参数集*/
	private String requestName;
	private String creatorId;
	private String creatorName;
	private String createDate;
	private TextView textView1;
	private FlowLayout flowLayout;
	private View topView;
	private ListView listView1;
	private ListView listView2;
	private AlertDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_multi_request);
		
		mDialog=createDialog();
		requestList=new ArrayList();
		selectedList=new ArrayList();
		
		key= getIntent().getStringExtra("key");
		String inited_value= getIntent().getStringExtra("value");
		String inited_showValue= getIntent().getStringExtra("showValue");
		ftype=getIntent().getStringExtra("ftype");
		// The value extra holds comma-separated ids and showValue holds names separated by #`~`#,
		// paired by index up to the shorter list: value 3,7,9 with showValue A#`~`#B seeds only
		// (3,A) and (7,B).
		if(StringUtils.isNotEmpty(inited_value) && StringUtils.isNotEmpty(inited_showValue)){
			String[]vals=inited_value.split(",");
			String[]vns=inited_showValue.split("#`~`#");
			int _mx=Math.min(vals.length, vns.length);
			for(int i=0;i<_mx;i++){
				JSONObject vm=new JSONObject();
				try {
					vm.put("id", vals[i]);
					vm.put("name", vns[i]);
					selectedList.add(vm);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		lInflater=LayoutInflater.from(this);
		listView1=(ListView) findViewById(R.id.requestList);
		listView2=(ListView) findViewById(R.id.selectedList);
		textView1=(TextView) findViewById(R.id.label1);
		
		topView=findViewById(R.id.labelbar);
		flowLayout=(FlowLayout) findViewById(R.id.flowlayout);
		
		setCountText();
		// Starting with hasNext true makes the request list show its loading row, and displaying
		// that row triggers the first fetch.
		hasNext=true;
		adapter1=new DataAdapter(false);
		listView1.setAdapter(adapter1);
		adapter2=new DataAdapter(true);
		listView2.setAdapter(adapter2);
		listView1.setOnItemClickListener(this);
		listView2.setOnItemClickListener(this);
		// Clears the result marker, so leaving by the back button, which never calls done(),
		// leaves no marker set.
		getContext().getContent().put("mark", null);
		
		String title=getIntent().getStringExtra("name");
		((TextView)findViewById(R.id.name)).setText(title);
		View v=findViewById(R.id.backBtn);
		v.setOnClickListener(this);
		v.setFocusable(true);
		v=findViewById(R.id.searchBtn);
		v.setOnClickListener(this);
		v.setFocusable(true);
		v=findViewById(R.id.done);
		v.setOnClickListener(this);
		v.setFocusable(true);
		v=findViewById(R.id.clear);
		v.setOnClickListener(this);
		v.setFocusable(true);
	}
	
	/**
	 * Builds the clear-all confirmation once; its ok and unok buttons report to this activity's
	 * onClick, which dismisses it and, for ok, calls clear().
	 */
	private AlertDialog createDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		View view=LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_laout, null);
		builder.setView(view).setTitle("是否清空所有已选项?");
		AlertDialog dialog=builder.create();
		view.findViewById(R.id.ok).setOnClickListener(this);
		view.findViewById(R.id.unok).setOnClickListener(this);
		return dialog;
	}
	
	/**
	 * Matches by id string rather than object identity, so a row fetched again after a reset still
	 * shows as selected; an empty id never matches.
	 */
	final boolean isContain(List list, JSONObject item){
		String id=item.optString("id");
		if(StringUtils.isEmpty(id)) return false;
		if(list==null) return false;
		for(Object obj:list){
			JSONObject rel=(JSONObject) obj;
			if(rel!=null && id.equals(rel.optString("id")))
				return true;
		}
		return false;
	}
	
	/**
	 * Removes only the first entry whose id equals the item's and reports whether one was removed;
	 * returns false for an empty id or a null list.
	 */
	private boolean deleteFromList(List list,JSONObject item){
		boolean ret=false;
		String id=item.optString("id");
		if(StringUtils.isEmpty(id)||list==null) return false;
		int _find=-1;
		int mx=list.size();
		for(int i=0;i<mx;i++){
			JSONObject rel=(JSONObject) list.get(i);
			if(rel!=null && id.equals(rel.optString("id"))){
				_find=i; break;
			}
		}
		if(_find>=0){
			list.remove(_find);
			ret=true;
		}
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_multi_person, menu);
		return true;
	}
	
	/**
	 * Rebuilds the selected-count label; needs to run after every change to selectedList.
	 */
	private void setCountText(){
		textView1.setText(Html.fromHtml("已选请求(<font color=#3355ee>"
				+selectedList.size()+"</font>)"));
	}
	
	private void clear(){
		selectedList.clear();
		setCountText();
		// Both adapters are refreshed because the request list also marks selected rows.
		adapter1.notifyDataSetChanged();
		adapter2.notifyDataSetChanged();
	}
	
	private void done(){
		// Sets the marker alongside fieldKey, fieldValue and fieldShowValue in the shared content
		// map.
		getContext().getContent().put("mark", "mark");
		getContext().getContent().put("fieldKey", key);
		StringBuilder sb=new StringBuilder();
		StringBuilder sb2=new StringBuilder();
		for(Object obj:selectedList){
			JSONObject model=(JSONObject) obj;
			sb.append(model.optString("id"));
			sb.append(",");
			sb2.append(model.optString("name"));
			sb2.append("#`~`#");
		}
		// Ids are joined with commas and names with the five-character #`~`# separator, then the
		// trailing separator is cut: ids 3 and 7 named A and B give 3,7 and A#`~`#B, the format
		// onCreate parses.
		String ids=sb.toString();
		if(!StringUtils.isEmpty(ids)){
			ids=ids.substring(0, ids.length()-1);
		}
		String names=sb2.toString();
		if(!StringUtils.isEmpty(names)){
			names=names.substring(0, names.length()-5);
		}
		getContext().getContent().put("fieldValue", ids);
		getContext().getContent().put("fieldShowValue", names);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Same as the search button: opens RequestKeyActivity with the current filters under
		// request code 1.
		case R.id.addPerson:
			Intent intent=new Intent(this,RequestKeyActivity.class);
			intent.putExtra("requestName", requestName);
			intent.putExtra("creatorId", creatorId);
			intent.putExtra("creatorName", creatorName);
			intent.putExtra("createDate", createDate);
			startActivityForResult(intent,1);
			return true;
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RequestKeyActivity sets RESULT_OK when the user finishes the search.
		if(RESULT_OK==resultCode){
			requestName=data.getStringExtra("requestName");
			creatorId=data.getStringExtra("creatorId");
			creatorName=data.getStringExtra("creatorName");
			createDate=data.getStringExtra("createDate");
			reset();
		}
	}
	
	/**
	 * Shows the filter bar with one label per non-empty creator name, date and title, or hides it
	 * when title, creator id and date are all empty. It then empties the list and zeroes paging,
	 * so the adapter's loading row at position 0 starts a fresh fetch; if a page is still pending,
	 * advance() reissues the request instead.
	 */
	private void reset(){
		if(StringUtils.isEmpty(requestName) && StringUtils.isEmpty(creatorId)
				&&StringUtils.isEmpty(createDate)){
			topView.setVisibility(View.GONE);
		}
		else{
			topView.setVisibility(View.VISIBLE);
			flowLayout.removeAllViews();
			if(StringUtils.isNotEmpty(creatorName)){
				TextView tv=new TextView(this);
				tv.setPadding(4, 0, 4, 0);
				tv.setText(Html.fromHtml("<font color=gray>(创建人)</font><font color=#093870>"
						+creatorName
						+"</font>&nbsp;&nbsp;"));
				flowLayout.addView(tv);
			}
			if(StringUtils.isNotEmpty(createDate)){
				TextView tv=new TextView(this);
				tv.setPadding(4, 0, 4, 0);
				tv.setText(Html.fromHtml("<font color=gray>(创建日期)</font><font color=#093870>"
						+createDate
						+"</font>&nbsp;&nbsp;"));
				flowLayout.addView(tv);
			}
			if(StringUtils.isNotEmpty(requestName)){
				TextView tv=new TextView(this);
				tv.setPadding(4, 0, 4, 0);
				tv.setText(Html.fromHtml("<font color=gray>(请求标题)</font><font color=#093870>"
						+requestName
						+"</font>&nbsp;&nbsp;"));
				flowLayout.addView(tv);
			}
		}
		requestList.clear();
		currentPage=0;
		inited=false;
		adapter1.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn:
			finish();
			return;
		case R.id.searchBtn:
			Intent intent=new Intent(this,RequestKeyActivity.class);
			intent.putExtra("requestName", requestName);
			intent.putExtra("creatorId", creatorId);
			intent.putExtra("creatorName", creatorName);
			intent.putExtra("createDate", createDate);
			startActivityForResult(intent,1);
			return;
		case R.id.done:
			done();
			return;
		case R.id.clear:
			// Asks for confirmation only when something is selected.
			if(!selectedList.isEmpty()){
				mDialog.show();
			}
			return;
		// ok and unok are the buttons of the confirmation dialog built in createDialog.
		case R.id.unok:
			mDialog.dismiss();
			return;
		case R.id.ok:
			mDialog.dismiss();
			clear();
			return;
		}
	}
	
	final void update(){
		// needUpdate is set before the request goes out, so getView sends no second request while
		// this page is pending.
		needUpdate=true;
		++currentPage;
		getContext().getController().getRequestList(this,
				requestName, creatorId, createDate,ftype, currentPage);
	}
	
	@Override
	public void advance(Object data ,String method) {
		// Controller replies arrive here by method name; only getRequestList is handled.
		if(method.equals("getRequestList")){
			// Page 0 means reset() came while this page was on its way: the reply is for the
			// old filters, so it is dropped and page 1 is asked with the new ones.
			if(currentPage==0){
				update();
				return;
			}
			inited=true;
			needUpdate=false;
			JSONObject json=(JSONObject) data;
			JSONArray array=json.optJSONArray("data");
			// hasNext is true only when the reply's hasNext is 1; a missing field counts as 0 and
			// removes the loading row.
			hasNext=json.optInt("hasNext", 0)==1;
			int mx=array.length();
			for(int i=0;i<mx;i++){
				requestList.add(array.optJSONObject(i));
			}
			adapter1.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows without a ViewHolder tag are ignored. A tap in the selected list removes that exact
		// object. A tap in the request list toggles by id, and the position check skips the
		// loading and no-results rows, whose item is null.
		if(view.getTag() instanceof ViewHolder){
			ViewHolder viewHolder=(ViewHolder) view.getTag();
			if(viewHolder.selectedView){
				selectedList.remove(viewHolder.item);
			}
			else{
				if(position<requestList.size()){
					if(!deleteFromList(selectedList, viewHolder.item))
						selectedList.add(viewHolder.item);
				}
			}
			setCountText();
			// Both lists are refreshed because a toggle changes the count, the selected list and
			// the marks in the request list.
			adapter1.notifyDataSetInvalidated();
			adapter2.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * One class serves both lists; showsSelected picks selectedList or requestList and changes the
	 * row count and how rows are drawn.
	 */
	class DataAdapter extends BaseAdapter{
		
		private boolean showsSelected;//true--selectedList
		final MultiRequestActivity activity;
		
		public DataAdapter(boolean selectedView){
			super();
			activity = MultiRequestActivity.this;
			showsSelected=selectedView;
		}

		@Override
		public int getCount() {
			if(showsSelected)
				return getList().size();
			else{
				// The request list gets one extra loading row while hasNext is true, and at least
				// one row so an empty result can show the no-results row: 20 rows with hasNext
				// give 21, and none without hasNext give 1.
				int mx=getList().size();
				if(activity.hasNext) ++mx;
				return Math.max(mx, 1);
			}
		}

		@Override
		public Object getItem(int position) {
			if(position<getList().size())
			return getList().get(position);
			else return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; every row reports 0.
			return 0;
		}
		
		public List getList(){
			if(showsSelected)
				return selectedList;
			else return requestList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled views come from the same ListView, so selectedView, set only when the view
			// is created, stays correct.
			if (convertView == null) {
				convertView = activity.lInflater.inflate(R.layout.listitem_person, null);
				viewHolder = new ViewHolder();
				viewHolder.selectedView=showsSelected;
				viewHolder.icon=(ImageView) convertView.findViewById(R.id.icon);
				viewHolder.titleText=(TextView) convertView.findViewById(R.id.label1);
				viewHolder.creatorText=(TextView) convertView.findViewById(R.id.label2);
				viewHolder.dateText=(TextView) convertView.findViewById(R.id.label3);
				viewHolder.selectedMark=(TextView) convertView.findViewById(R.id.text_selected);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// An empty request list shows the no-results row only after a page has arrived; before
			// that, position 0 equals size 0 and falls to the loading row.
			if(getList().isEmpty() && !showsSelected && activity.inited){
				convertView.setBackgroundColor(0xffe0fbdf);
				viewHolder.item=null;
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.icon.setImageResource(0);
				viewHolder.titleText.setTextColor(0xff666666);
				viewHolder.titleText.setText("*无相关请求*");
				viewHolder.creatorText.setVisibility(View.GONE);
				viewHolder.dateText.setVisibility(View.GONE);
			}
			else if(position==getList().size()){
				convertView.setBackgroundColor(0xffe0fbdf);
				viewHolder.item=null;
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.icon.setImageResource(R.drawable.ic_loading);
				final AnimationDrawable anim=(AnimationDrawable) viewHolder.icon.getDrawable();
				// The animation start is posted so it runs after getView returns and the row is in
				// place.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						anim.start();
					}
				});
				viewHolder.titleText.setTextColor(0xff666666);
				viewHolder.titleText.setText("正在获取数据...");
				viewHolder.creatorText.setVisibility(View.GONE);
				viewHolder.dateText.setVisibility(View.GONE);
				viewHolder.selectedMark.setVisibility(View.GONE);
				if(!activity.needUpdate)
				update();
				return convertView;
			}
			else{
				viewHolder.icon.setVisibility(View.GONE);
				JSONObject item=(JSONObject) getItem(position);
				viewHolder.item=item;
				if(showsSelected)
				{
					viewHolder.titleText.setTextColor(Color.BLACK);
					viewHolder.titleText.setText("("+item.optString("id")+")"+item.optString("name"));
					viewHolder.creatorText.setVisibility(View.GONE);
					viewHolder.dateText.setVisibility(View.GONE);
				}
				else
				{
					viewHolder.titleText.setTextColor(0xff666666);
					viewHolder.titleText.setText("("+item.optString("id")+")"+item.optString("name"));
					viewHolder.creatorText.setVisibility(View.VISIBLE);
					viewHolder.dateText.setVisibility(View.VISIBLE);
					viewHolder.creatorText.setText(item.optString("creater"));
					viewHolder.dateText.setText(item.optString("createdate"));
					// Selected rows get the other background and a visible mark, and return early
					// so the mark is not hidden below.
					if(activity.isContain(activity.selectedList, item)){
						convertView.setBackgroundColor(0xfff9fbdf);
						viewHolder.selectedMark.setVisibility(View.VISIBLE);
						return convertView;
					}
					else convertView.setBackgroundColor(0xffe0fbdf);
				}
			}
			viewHolder.selectedMark.setVisibility(View.GONE);
			return convertView;
		}
	}
	
	/**
	 * item is the row's JSONObject, or null for the loading and no-results rows; selectedView
	 * records which list the row belongs to for onItemClick.
	 */
	static class ViewHolder{
		ImageView icon;
		JSONObject item;
		TextView titleText;
		TextView creatorText;
		TextView dateText;
		TextView selectedMark;
		boolean selectedView;
	}

}
