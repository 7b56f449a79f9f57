package com.obrevel.ces.app.view;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.Reports;
import com.obrevel.ces.app.model.Reports.Report;

/**
 * Reads the activity's repList live, so every count and lookup reflects the current list.
 */
class ReportActivity$RepusetAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    final ReportActivity activity;

    public ReportActivity$RepusetAdapter(ReportActivity activity, BaseActivity context) {
        this.activity = activity;
        this.mInflater = LayoutInflater.from(context);
    }

    public int getGroupCount() {
        // A null list shows zero groups.
        return this.activity.repList == null ? 0 : this.activity.repList.size();
    }

    public Object getGroup(int groupPosition) {
        return this.activity.repList == null ? null : this.activity.repList.get(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Views are inflated fresh each time, with convertView ignored, so no recycled state leaks
        // between rows.
        TextView groupText = (TextView) this.mInflater.inflate(R.layout.item_report_type, null);
        groupText.setText(((Reports) getGroup(groupPosition)).type);
        return groupText;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return this.activity.repList == null ? null : (Reports.Report) ((Reports) this.activity.repList.get(groupPosition)).reports.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        // A group whose reports list is null would throw here; loadList always sets a list.
        return this.activity.repList == null ? 0 : ((Reports) this.activity.repList.get(groupPosition)).reports.size();
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) this.mInflater.inflate(R.layout.item_report, null);
        TextView num = (TextView) layout.findViewById(R.id.tv_num);
        TextView reportName = (TextView) layout.findViewById(R.id.tv_reportName);
        // Numbering is one-based within each group, e.g. the third child shows "3.  ".
        num.setText((childPosition + 1) + ".  ");
        Reports.Report report = (Reports.Report) ((Reports) this.activity.repList.get(groupPosition)).reports.get(childPosition);
        // Reports flagged true under their id in the preferences are grey and the others blue; the
        // name is HTML-escaped so markup in it shows as text.
        reportName.setText(Html.fromHtml((this.activity.unsupport.getBoolean(report.id, false) ? "<font color=#666666>" : "<font color=#3355ee>") + TextUtils.htmlEncode(report.name == null ? "" : report.name) + "</font>"));
        return layout;
    }

    /**
     * Ids are positions, so they stay stable only while repList is unchanged.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }
}
