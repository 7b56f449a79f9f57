package com.obrevel.ces.app.view;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.model.Reports;
import com.obrevel.ces.app.model.Reports.Report;

class ReportActivity$1 implements ExpandableListView.OnChildClickListener {
    final ReportActivity activity;

    ReportActivity$1(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The group is remembered so onResume can refresh it when returning from the report page.
        this.activity.groupIndex = groupPosition;
        Reports.Report report = (Reports.Report) ((Reports) this.activity.repList.get(groupPosition)).reports.get(childPosition);
        // The report url is relative and is appended to the configured base URL.
        String url = AcegConfig.baseUrl + report.url;
        Intent intent = new Intent();
        intent.setClass(this.activity, ReportListActivity.class);
        intent.putExtra("url", url);
        // The id is passed as a string; ReportListActivity parses it as an integer.
        intent.putExtra("id", report.id);
        this.activity.startActivity(intent);
        return true;
    }
}
