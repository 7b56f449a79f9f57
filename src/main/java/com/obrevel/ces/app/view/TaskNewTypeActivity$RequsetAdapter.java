package com.obrevel.ces.app.view;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.model.NewRequests;

/**
 * Reads the activity's reqList on every call, so a new adapter must be set whenever reqList is
 * replaced.
 */
class TaskNewTypeActivity$RequsetAdapter extends BaseExpandableListAdapter {
	final TaskNewTypeActivity activity;

	public TaskNewTypeActivity$RequsetAdapter(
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

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored.
		LinearLayout ll = (LinearLayout) mInflater.inflate(
				com.obrevel.ces.app.R.layout.list_item, null);
		TextView tv = (TextView) ll
				.findViewById(com.obrevel.ces.app.R.id.listMainInfo);
		TextView tv1 = (TextView) ll
				.findViewById(com.obrevel.ces.app.R.id.listSubInfo);
		tv.setText((childPosition + 1) + ".  ");

		NewRequests.Request req = (NewRequests.Request) ((NewRequests) activity.reqList
				.get(groupPosition)).requests.get(childPosition);
		// A true preference stored under the request id greys the entry out; missing or false
		// draws it in blue.
		boolean enable = activity.unsupport.getBoolean(req.id, false);
		StringBuilder sb = new StringBuilder();
		enable = !enable;

		// Agent entries add agentName after the name; when enabled, only the name is blue and the
		// agent name stays grey.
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
		TextView tv = (TextView) mInflater.inflate(
				com.obrevel.ces.app.R.layout.expandablelistview_group,
				null);
		// getGroup returns null when reqList is null, but getGroupCount is 0 then, so this is not
		// reached.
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
