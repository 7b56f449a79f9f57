/*
 * Shows report types as groups in an expandable list, with their reports as children. The list is
 * cached as JSON in the private preferences file "unsupport". onCreate asks the controller for
 * fresh report types and then fills the list from the cache. When advance receives the
 * controller's list under "getReportTypes", it replaces repList, writes it back to the cache and
 * rebuilds the adapter. Tapping a report records its group and opens ReportListActivity with the
 * full URL and the report id. onResume re-expands that group so the colours of its children are
 * read again.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.Reports;
import com.obrevel.ces.app.model.Reports.Report;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends BaseActivity {

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.dialog_btn_delete:
                mDialog.dismiss();
                break;
            case R.id.dialog_btn_sure:
                // Only the confirm button refreshes; it requests the update and then dismisses.
                // The cancel button (dialog_btn_delete) just dismisses.
                update();
                mDialog.dismiss();
                break;
            // The update button and the action_settings menu item both show the confirmation
            // dialog and do not refresh at once.
            case R.id.btn_update:
                mDialog.show();
                break;
        }
    }

    private AlertDialog mDialog;
    private ExpandableListAdapter mAdapter;
    private ExpandableListView listView;

    /**
     * Holds the cached list under key "repList" and a boolean for each report id; getChildView
     * reads that boolean to choose the colour of the report name.
     */
    SharedPreferences unsupport;

    private String cookieString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        setContentView(R.layout.activity_report);

        unsupport=getSharedPreferences("unsupport",MODE_PRIVATE);

        View back = findViewById(R.id.btn_back);
        back.setOnClickListener(this);
        back.setFocusable(true);

        // 加载dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_report, null);
        builder.setView(view);

        mDialog = builder.create();
        mDialog.setTitle("是否更新报表列表?");
        //确定
        View sure = view.findViewById(R.id.dialog_btn_sure);
        sure.setOnClickListener(this);
        //取消
        View delete = view.findViewById(R.id.dialog_btn_delete);
        delete.setOnClickListener(this);

        //更新
        View update = findViewById(R.id.btn_update);
        update.setOnClickListener(this);
        update.setFocusable(true);
        
        listView = (ExpandableListView) findViewById(R.id.lv_report);

        // update asks the controller for fresh types, and advance saves its answer to the cache;
        // loadList then builds the list from the cache, or asks again when nothing is cached.
        this.update();
        this.loadList();


    }

    private void loadList() {
        // A null value means nothing has been saved yet, so a refresh is requested and repList and
        // the adapter stay as they are until advance fills them.
        String jsonStr=unsupport.getString("repList",null);
        if(jsonStr==null){
            this.update();
            return;
        }
        // The list is rebuilt from scratch; if the JSON is malformed, the exception is printed and
        // no adapter is set for this call.
        repList=new ArrayList();
        try {
            JSONArray array=new JSONArray(jsonStr);
            int size=array.length();
            for (int i=0;i<size;i++) {
                Reports reports = new Reports();
                // The opt* accessors skip entries that are not objects, treat a missing "reports"
                // array as zero children and turn missing strings into "". For example,
                // {"type":"A"} becomes group A with no reports.
                JSONObject obj=array.optJSONObject(i);
                if(obj!=null) {
                    reports.type = obj.optString("type");
                    JSONArray reportArr = obj.optJSONArray("reports");
                    int reportSize=reportArr==null?0:reportArr.length();
                    List<Reports.Report> list = new ArrayList();
                    for(int j=0;j<reportSize;j++) {
                        JSONObject reportObj=reportArr.optJSONObject(j);
                        if(reportObj!=null) {
                            Reports.Report report = new Reports.Report();
                            report.id=reportObj.optString("id");
                            report.name=reportObj.optString("name");
                            report.url=reportObj.optString("url");

                            list.add(report);
                        }
                    }
                    reports.reports=list;
                    repList.add(reports);
                }
            }
            mAdapter = new ReportAdapter(this, this);
            listView.setAdapter(mAdapter);
            listView.setOnChildClickListener(myChildClickListener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the shape loadList reads: [{"type":..,"reports":[{"id":..,"name":..,"url":..}]}].
     * JSONObject.put drops a key whose value is null, and loadList later reads that field back as
     * "".
     */
    private void saveList() {
        if(repList==null) return;
        try {
            JSONArray array=new JSONArray();
            int size=repList.size();
            for (int i=0;i<size;i++) {
                JSONObject obj=new JSONObject();
                // The casts assume each element is a Reports holding a list of Report, as loadList
                // builds and as advance must supply. Anything else throws ClassCastException,
                // which this catch does not handle.
                Reports reports= (Reports) repList.get(i);
                obj.put("type",reports.type);
                JSONArray reportArr=new JSONArray();
                int reportSize=reports.reports==null?0:reports.reports.size();
                for(int j=0;j<reportSize;j++) {
                    JSONObject reportObj=new JSONObject();
                    Reports.Report report= (Reports.Report) reports.reports.get(j);
                    reportObj.put("id",report.id);
                    reportObj.put("name",report.name);
                    reportObj.put("url",report.url);
                    reportArr.put(reportObj);
                }
                obj.put("reports",reportArr);
                array.put(obj);
            }
            // commit writes synchronously, so the cache is stored before advance rebuilds the
            // adapter.
            unsupport.edit().putString("repList",array.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void update(){
        getContext().getController().getNewReportTypes(this);
    }

    /**
     * A raw List shared with the adapter and the child listener, which both read it on every call.
     * Its elements are Reports.
     */
    List repList;

    @Override
    public void advance(Object result, String tag) {
        if (tag.equals("getReportTypes")) {
            repList=(List)result;
            this.saveList();
            // A new adapter is set instead of notifying the old one, and the child listener is
            // attached again together with it.
            mAdapter = new ReportAdapter(this, this);
            listView.setAdapter(mAdapter);
            listView.setOnChildClickListener(myChildClickListener);
        }
    }

    /**
     * Stays -1 until a report is opened, then holds the group of the last opened report for
     * onResume.
     */
    int groupIndex=-1;
    private ExpandableListView.OnChildClickListener myChildClickListener = new OpenReportListener(this);


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            mDialog.show();
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Collapsing and re-expanding the group makes getChildView run again for its children, so
        // each name's colour is taken from the preferences anew.
        if(groupIndex>=0) {
            listView.collapseGroup(groupIndex);
            listView.expandGroup(groupIndex);

        }
    }

    static class OpenReportListener implements ExpandableListView.OnChildClickListener {
        final ReportActivity activity;

        OpenReportListener(ReportActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            this.activity.groupIndex = groupPosition;
            Reports.Report report = (Reports.Report) ((Reports) this.activity.repList.get(groupPosition)).reports.get(childPosition);
            // Plain concatenation with no separator added. For example, baseUrl ending in "/app/"
            // plus "r.jsp" gives ".../app/r.jsp".
            String url = AcegConfig.baseUrl + report.url;
            Intent intent = new Intent();
            intent.setClass(this.activity, ReportListActivity.class);
            intent.putExtra("url", url);
            // The id travels as a String, and ReportListActivity parses it as an integer.
            intent.putExtra("id", report.id);
            this.activity.startActivity(intent);
            return true;
        }
    }

    /**
     * Reads activity.repList on every call and holds no copy, so a reassigned list only shows once
     * a new adapter is set.
     */
    static class ReportAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;
        final ReportActivity activity;

        public ReportAdapter(ReportActivity activity, BaseActivity context) {
            this.activity = activity;
            this.mInflater = LayoutInflater.from(context);
        }

        public int getGroupCount() {
            return this.activity.repList == null ? 0 : this.activity.repList.size();
        }

        public Object getGroup(int groupPosition) {
            return this.activity.repList == null ? null : this.activity.repList.get(groupPosition);
        }

        public long getGroupId(int groupPosition) {
            return (long) groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new item_report_type view is inflated on every call, with the TextView as its
            // root.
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
            return this.activity.repList == null ? 0 : ((Reports) this.activity.repList.get(groupPosition)).reports.size();
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout layout = (LinearLayout) this.mInflater.inflate(R.layout.item_report, null);
            TextView num = (TextView) layout.findViewById(R.id.tv_num);
            TextView reportName = (TextView) layout.findViewById(R.id.tv_reportName);
            // For example, childPosition 2 shows "3.  ".
            num.setText((childPosition + 1) + ".  ");
            Reports.Report report = (Reports.Report) ((Reports) this.activity.repList.get(groupPosition)).reports.get(childPosition);
            // The name is HTML-escaped before it is wrapped in the font tag, so "A<B" shows
            // literally. A true flag under the report id gives grey #666666; false or no flag
            // gives blue #3355ee.
            reportName.setText(Html.fromHtml((this.activity.unsupport.getBoolean(report.id, false) ? "<font color=#666666>" : "<font color=#3355ee>") + TextUtils.htmlEncode(report.name == null ? "" : report.name) + "</font>"));
            return layout;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    static class ViewHolder {
    }
}
