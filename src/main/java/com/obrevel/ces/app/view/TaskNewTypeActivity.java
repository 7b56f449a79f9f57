/*
 * Shows the request types a user can start as an expandable list, where each group is a
 * NewRequests entry and each child is one of its Request items. Tapping a child opens
 * TaskInfoActivity in create mode. The list is read from a JSON string cached under "reqList" in
 * the "unsupport" shared preferences. When nothing is cached, or when the user confirms the
 * refresh dialog, update() asks the controller for fresh types. The result arrives through
 * advance(), which caches it with saveList() and binds a new RequestAdapter. The adapter reads the
 * activity's reqList field on every call, so here each replacement of that list is followed by
 * creating a new adapter.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.NewRequests;
import com.obrevel.ces.app.model.NewRequests.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskNewTypeActivity extends BaseActivity {

	/**
	 * Replaced with a new RequestAdapter each time the list is loaded or refreshed.
	 */
	private ExpandableListAdapter mAdapter;
	private AlertDialog mDialog;
	private ExpandableListView listView;
	/**
	 * Group of the last tapped child, or -1 before any tap; onResume uses it to redraw that group.
	 */
	int groupIndex = -1;

	private ExpandableListView.OnChildClickListener myChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Remembered so that onResume can re-expand this group after returning from
			// TaskInfoActivity.
			groupIndex = groupPosition;

			Intent intent = new Intent(TaskNewTypeActivity.this, TaskInfoActivity.class);
			intent.putExtra("isCreateMode", true);

			// reqList is a raw List, so both levels are cast; the positions come straight from the
			// adapter and index the same lists it displays.
			Request req = (Request) ((NewRequests) reqList.get(groupPosition)).requests.get(childPosition);
			intent.putExtra("type", req.id);
			intent.putExtra("isAgent", req.agent);
			// The same request id is sent under both "type" and "workflowid".
			intent.putExtra("workflowid", req.id);

			startActivity(intent);

			return true;
		}
	};

	/**
	 * Raw list of NewRequests; it is null until loaded, and the adapter treats null as an empty
	 * list.
	 */
	List reqList;
	/**
	 * Holds the cached "reqList" JSON and also per-request boolean flags keyed by request id,
	 * which getChildView reads to pick the text colour.
	 */
	SharedPreferences unsupport;

	/**
	 * When the key is absent this falls back to update() without touching the list view. If the
	 * JSON text itself is malformed, the JSONArray constructor throws before the adapter is
	 * replaced, so reqList is left as an empty new list.
	 */
	private void loadList() {
		String reqListStr = unsupport.getString("reqList", null);
		if (reqListStr == null) {
			update();
			return;
		}

		reqList = new ArrayList<NewRequests>();
		try {
			JSONArray ja = new JSONArray(reqListStr);
			int typeCount = ja.length();
			for (int i = 0; i < typeCount; i++) {
				NewRequests nr = new NewRequests();
				// Entries that are not objects are skipped without adding a group.
				JSONObject jo = ja.optJSONObject(i);
				if (jo != null) {
					nr.type = jo.optString("type");
					JSONArray jarr1 = jo.optJSONArray("requests");
					// A missing "requests" array yields a group with an empty, non-null list,
					// which getChildrenCount and getChildView rely on.
					int size1 = jarr1 == null ? 0 : jarr1.length();
					List<Request> requests = new ArrayList<NewRequests.Request>();
					for (int j = 0; j < size1; j++) {
						JSONObject jo1 = jarr1.optJSONObject(j);
						if (jo1 != null) {
							Request r1 = new Request();
							r1.id = jo1.optString("id");
							r1.name = jo1.optString("name");
							r1.agent = jo1.optBoolean("agent");
							r1.agentName = jo1.optString("agentName");
							requests.add(r1);
						}
					}
					nr.requests = requests;
					reqList.add(nr);
				}
			}

			mAdapter = new RequestAdapter(this, this);
			listView.setAdapter(mAdapter);

			listView.setOnChildClickListener(myChildClickListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the same shape that loadList reads, an array of {type, requests:[{id, name, agent,
	 * agentName}]}. With no list loaded, nothing is written and the previous cache stays.
	 */
	private void saveList() {
		if (reqList == null) {
			return;
		}
		try {
			JSONArray ja = new JSONArray();

			int typeCount = reqList.size();
			for (int i = 0; i < typeCount; i++) {
				JSONObject jo = new JSONObject();
				NewRequests nr = (NewRequests) reqList.get(i);
				jo.put("type", nr.type);
				JSONArray jarr1 = new JSONArray();
				// A null requests list is stored as an empty array, so a reload always gives a
				// non-null list.
				int size1 = nr.requests == null ? 0 : nr.requests.size();
				for (int j = 0; j < size1; j++) {
					JSONObject jo1 = new JSONObject();
					Request r1 = (Request) nr.requests.get(j);
					jo1.put("id", r1.id);
					jo1.put("name", r1.name);
					jo1.put("agent", r1.agent);
					jo1.put("agentName", r1.agentName);
					jarr1.put(jo1);
				}
				jo.put("requests", jarr1);
				ja.put(jo);
			}
			unsupport.edit().putString("reqList", ja.toString()).commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes this activity to the controller; the result is handled in advance() under the action
	 * "getNewRequestTypes".
	 */
	private void update() {
		getContext().getController().getNewRequestTypes(this);
	}

	@Override
	public void advance(Object pData, String pAction) {
		// Any other action is ignored.
		if (pAction.equals("getNewRequestTypes")) {
			// Replaces the whole list and caches it so that the next launch can show it before a
			// refresh completes.
			reqList = (List) pData;
			saveList();
			mAdapter = new RequestAdapter(this, this);
			listView.setAdapter(mAdapter);

			listView.setOnChildClickListener(myChildClickListener);
		}
	}

	@Override
	public void onClick(View v) {
		// The dialog's own buttons share this listener with the top bar; only confirming starts an
		// update.
		switch (v.getId()) {
		case R.id.itemTopBtn:
			finish();
			break;
		case R.id.itemSubTopBtn:
			mDialog.show();
			break;
		case R.id.dialog_btn:
			update();
			mDialog.dismiss();
			break;
		case R.id.dialog_cancel:
			mDialog.dismiss();
			break;

		default:
			break;
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.task_new_type);
		// Must be opened before update() and loadList(), which both use it.
		unsupport = getSharedPreferences("unsupport", MODE_PRIVATE);

		/* Top Buttons */
		View backButt = this.findViewById(R.id.itemTopBtn);
		backButt.setOnClickListener(this);
		backButt.setFocusable(true);

		AlertDialog.Builder buider = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.custom_dialog, null);
		buider.setView(v);
		mDialog = buider.create();
		mDialog.setTitle("是否更新流程列表?");
		v.findViewById(R.id.dialog_btn).setOnClickListener(this);
		v.findViewById(R.id.dialog_cancel).setOnClickListener(this);

		View showBtn = findViewById(R.id.itemSubTopBtn);
		showBtn.setOnClickListener(this);
		showBtn.setFocusable(true);

		listView = (ExpandableListView) findViewById(R.id.new_request_types);

		// Requests a fresh list and then shows the cached copy; loadList calls update() itself
		// when nothing is cached.
		update();

		loadList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_task_new, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// Numeric menu id; it opens the same refresh dialog as itemSubTopBtn.
		case 2131165349:
			mDialog.show();
			return true;

		default:
			break;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Collapsing and re-expanding makes getChildView run again, so the per-request flags are
		// re-read for that group.
		if (groupIndex >= 0) {
			listView.collapseGroup(groupIndex);
			listView.expandGroup(groupIndex);
		}
	};

	/**
	 * Keeps no copy of the data; every call reads activity.reqList.
	 */
	static class RequestAdapter extends BaseExpandableListAdapter {
		final TaskNewTypeActivity activity;

		public RequestAdapter(
				TaskNewTypeActivity activity, BaseActivity ctx) {
			super();
			this.activity = activity;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return activity.reqList == null ? null : ((NewRequests) activity.reqList
					.get(groupPosition)).requests
					.get(childPosition);
		}

		/**
		 * Ids are plain positions, which hasStableIds reports as stable.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every call and convertView is not reused.
			LinearLayout ll = (LinearLayout) mInflater.inflate(
					com.obrevel.ces.app.R.layout.list_item, null);
			TextView tv = (TextView) ll
					.findViewById(com.obrevel.ces.app.R.id.listMainInfo);
			TextView tv1 = (TextView) ll
					.findViewById(com.obrevel.ces.app.R.id.listSubInfo);
			tv.setText((childPosition + 1) + ".  ");

			NewRequests.Request req = (NewRequests.Request) ((NewRequests) activity.reqList
					.get(groupPosition)).requests.get(childPosition);
			// The stored flag is negated, so an absent or false flag gives blue text (#3355ee) and
			// a true flag gives grey (#666666). For example, with the flag false and agent set,
			// the markup is blue name followed by grey agentName.
			boolean enable = activity.unsupport.getBoolean(req.id, false);
			StringBuilder sb = new StringBuilder();
			enable = !enable;

			// agentName is appended directly after the name with no separator; when disabled, both
			// share one grey font tag.
			if (req.agent) {
				sb.append(
						enable ? "<font color=#3355ee>"
								: "<font color=#666666>").append(req.name);
				if (enable) {
					sb.append("</font><font color=#666666>");
				}
				sb.append(req.agentName).append("</font>");
			} else {
				sb.append(
						enable ? "<font color=#3355ee>"
								: "<font color=#666666>").append(req.name)
						.append("</font>");
			}
			tv1.setText(Html.fromHtml(sb.toString()));
			return ll;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return activity.reqList == null ? 0 : ((NewRequests) activity.reqList
					.get(groupPosition)).requests
					.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return activity.reqList == null ? null : (NewRequests) activity.reqList
					.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return activity.reqList == null ? 0 : activity.reqList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// The group row shows only the type string of its NewRequests.
			TextView tv = (TextView) mInflater.inflate(
					com.obrevel.ces.app.R.layout.expandablelistview_group,
					null);
			tv.setText(((NewRequests) getGroup(groupPosition)).type);
			return tv;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private LayoutInflater mInflater;
	}

	static class ViewHolder {
	}
}
