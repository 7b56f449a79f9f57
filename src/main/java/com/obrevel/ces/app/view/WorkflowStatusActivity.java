/*
 * Shows a workflow's status history and its node-by-node flow as two scrolling text tables in an
 * Android screen. The intent extras are read when the window attaches, and the request is passed
 * to the app controller. The controller calls back into advance, which stores the WorkflowStatus
 * and runs drawTable. drawTable builds one header row and one row per list entry for each table,
 * using the shared size unit to set column widths. It sizes each row's height with measureStatus
 * or measureNode, and then shows the two section titles.
 */
package com.obrevel.ces.app.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.WfStatus;
import com.obrevel.ces.app.model.WfStatusNode;
import com.obrevel.ces.app.model.WorkflowStatus;
import com.obrevel.common.StringUtils;

public class WorkflowStatusActivity extends BaseActivity {

    private LinearLayout layout1;
    private View mainLayout;
    private LinearLayout layout2;
    private LinearLayout titleLayout1;
    private LinearLayout titleLayout2;
    private LayoutInflater mInflater;
    /**
     * Width unit in pixels, set in onCreate to one fortieth of the screen width; all column widths
     * are multiples of it (an 800 px wide screen gives 20).
     */
    private int size;
    /**
     * Display density, used to turn dp padding into pixels for node cells.
     */
    private float scale;
    /**
     * Set only by advance; drawTable needs it to be non-null.
     */
    private WorkflowStatus status;

    private static final String[] STATUS_TITLE = {"节点", "操作人", "操作状态", "接收时间", "操作时间", "操作耗时"};
    /**
     * Column widths in size units, in the same order as STATUS_TITLE; measureStatus indexes it by
     * column position.
     */
    private static final int[] STATUS_WIDTH = {15, 12, 12, 21, 21, 21};
    private static final String[] NODE_TITLE = {"节点", "意见", "操作", "接收人"};
    /**
     * Parallel to NODE_TITLE; index 1 is the combined remark/user cell, which is doubled when any
     * node has a second user or department.
     */
    private static final int[] NODE_WIDTH = {15, 21, 12, 15};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.workflow_status_layout);
        mInflater = LayoutInflater.from(this);
        mainLayout = findViewById(R.id.root);
        layout1 = (LinearLayout) findViewById(R.id.layout1);
        layout2 = (LinearLayout) findViewById(R.id.layout2);
        titleLayout1 = (LinearLayout) findViewById(R.id.title1);
        titleLayout2 = (LinearLayout) findViewById(R.id.title2);
        
        // Both title bars stay hidden until drawTable has filled them.
        titleLayout1.setVisibility(View.GONE);
        titleLayout2.setVisibility(View.GONE);
        
        View backBtn=findViewById(R.id.btnBack);
        backBtn.setOnClickListener(this);
        backBtn.setFocusable(true);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division, so the remainder of the screen width is dropped; a 1080 px screen
        // gives size 27.
        size = dm.widthPixels / 40;
        scale = dm.density;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        String requestid = getIntent().getStringExtra("requestid");
        String desrequestid = getIntent().getStringExtra("desrequestid");
        String workflowid = getIntent().getStringExtra("workflowid");
        String formid = getIntent().getStringExtra("formid");
        // Runs on every attach to a window; the reply arrives asynchronously through advance under
        // the action name getWorkflowStatus.
        getContext().getController().getWorkflowStatus(this, requestid, desrequestid, workflowid, formid);
    }

    @Override
    public void advance(Object result, String action) {
        // Results for any other action are ignored.
        if (action.equals("getWorkflowStatus")) {
            status = (WorkflowStatus) result;
            drawTable();
            // The root is made visible only after both tables and titles have been added.
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    private void drawTable() {
        int len = status.statusList.size();
        // Index -1 produces the header row, and indexes 0 to len-1 produce the data rows, so an
        // empty list still gives a header.
        for (int i = -1; i < len; i++) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(1, 0, 1, 0);
            layout.setGravity(Gravity.CENTER);
            WfStatus s = null;
            if (i >= 0) {
                s = status.statusList.get(i);
            }

            // Row height is shared by every cell in the row so the columns line up; 0 means it has
            // not been measured yet.
            int lines = 0;	// 文本行数

            for (int j = 0; j < STATUS_TITLE.length; j++) {
                TextView view;
                if (i < 0) {
                    view = (TextView) mInflater.inflate(R.layout.text, null);
                    view.setPadding(12, 2, 12, 2);
                    view.setWidth(size * STATUS_WIDTH[j]);
                    view.setBackgroundResource(R.drawable.text_bg_title);
                    view.setGravity(Gravity.CENTER);
                    view.setText(STATUS_TITLE[j]);
                } else {

                    view = (TextView) mInflater.inflate(R.layout.text, null);
                    // Measured on the first data cell only, using that TextView's Paint, then
                    // reused for the other five cells.
                    if (lines == 0) {	// 计算文本行数 只计算一遍
                        lines = measureStatus(view.getPaint(), s);
                    }
                    view.setWidth(size * STATUS_WIDTH[j]);
                    view.setLines(lines);
                    view.setPadding(8, 12, 8, 12);
                    view.setFocusable(true);
                    // Alternates the two backgrounds by row index, giving striped rows.
                    if (i % 2 == 0) {
                        view.setBackgroundResource(R.drawable.text_bg_1);
                    } else {
                        view.setBackgroundResource(R.drawable.text_bg_2);
                    }

                    switch (j) {
                        case 0:
                            view.setText(s.node);
                            break;
                        case 1:
                            view.setText(s.operator);
                            break;
                        case 2:
                            view.setText(s.status);
                            // Only type values 3 and 2 recolor the status text; every other type
                            // keeps the layout's default color.
                            if (s.type == 3) {
                                view.setTextColor(Color.RED);
                            } else if (s.type == 2) {
                                view.setTextColor(0xFFFF34B3);
                            }
                            break;
                        case 3:
                            view.setText(s.receiveTime);
                            break;
                        case 4:
                            view.setText(s.operateTime);
                            break;
                        case 5:
                            view.setText(s.elapsedTime);
                            break;
                    }
                }

                layout.addView(view);
                // A 2 px blank TextView follows every column, the last one included, and acts as a
                // column divider.
                TextView sep = (TextView) mInflater.inflate(R.layout.text, null);
                sep.setWidth(2);
                layout.addView(sep);
            }
            layout1.addView(layout);
        }

        // Starts at -2 and adds each column's width plus its 2 px divider; with size 20 this gives
        // 102*20 + 6*2 - 2 = 2050 px.
        int width = -2;
        for (int w : STATUS_WIDTH) {
            width += (w * size) + 2;
        }
        layout1.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        // True when any node has a second user or department; the whole node table then widens
        // column 1 so every row lines up.
        boolean moreUser = false;
        for (WfStatusNode node : status.statusNodeList) {
            if (!StringUtils.isEmpty(node.user2) || !StringUtils.isEmpty(node.department2)) {
               moreUser = true;
               break;
            }
        }
        len = status.statusNodeList.size();
        for (int i = -1; i < len; i++) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(1, 0, 1, 0);
            layout.setGravity(Gravity.CENTER);
            WfStatusNode s = null;
            if (i >= 0) {
                s = status.statusNodeList.get(i);
                // 去除节点意见的html标签
                s.remark = s.remark.replaceAll("</?[a-zA-Z][^>]*>", "");
            }

            int lines = 0;	// 文本行数

            for (int j = 0; j < NODE_TITLE.length; j++) {
                TextView view;
                if (i < 0) {
                    view = (TextView) mInflater.inflate(R.layout.text, null);
                    view.setPadding(12, 2, 12, 2);
                    // The header cell for column 1 doubles its width to match the wider user cells
                    // below.
                    if(j==1 && moreUser){
                    	view.setWidth(size * NODE_WIDTH[j]*2);
                    }else{
                    	view.setWidth(size * NODE_WIDTH[j]);
                    }
                    view.setBackgroundResource(R.drawable.text_bg_title);
                    view.setGravity(Gravity.CENTER);
                    view.setText(NODE_TITLE[j]);
                    layout.addView(view);
                } else {
                	// Column 1 is a compound view holding the remark, the first user with time,
                	// and an optional second user.
                	if(j==1){
                		View user = mInflater.inflate(R.layout.workflow_status_user_layout, null);
                        user.setFocusable(true);
                        if (i % 2 == 0) {
                            user.setBackgroundResource(R.drawable.text_bg_1);
                        } else {
                            user.setBackgroundResource(R.drawable.text_bg_2);
                        }
                        if(moreUser){
                        	// Sized through layout params rather than setWidth because this is an
                        	// inflated layout, not a TextView.
                        	user.setLayoutParams(new FrameLayout.LayoutParams(NODE_WIDTH[1] * size * 2, FrameLayout.LayoutParams.WRAP_CONTENT));
                        }else{
                        	user.setLayoutParams(new FrameLayout.LayoutParams(NODE_WIDTH[1] * size, FrameLayout.LayoutParams.WRAP_CONTENT));
                        }
                        TextView tv1 = (TextView) user.findViewById(R.id.text1);
                        TextView tv2 = (TextView) user.findViewById(R.id.text2);
                        TextView tv3 = (TextView) user.findViewById(R.id.text3);
                        TextView tv4 = (TextView) user.findViewById(R.id.text4);
                        TextView tv5 = (TextView) user.findViewById(R.id.text5);
                        tv1.setText(s.remark);
                        tv2.setText(s.department+" / "+s.user);
                        tv3.setText(s.time);
                        // The second entry is shown only when both department2 and user2 are
                        // non-empty, and it reuses the node's single time value.
                        if (!StringUtils.isEmpty(s.department2) && !StringUtils.isEmpty(s.user2)) {
                        	user.findViewById(R.id.split1).setVisibility(View.VISIBLE);
                        	tv4.setText(s.department2 + " / " + s.user2);
                            tv5.setText(s.time);
                        }else{
                        	user.findViewById(R.id.split1).setVisibility(View.GONE);
                        }
                        layout.addView(user);
                	}else{
                		view = (TextView) mInflater.inflate(R.layout.text, null);
                        if (lines == 0) {	// 计算文本行数 只计算一遍
                            // Rows with a wide user column measure that column at double width, so
                            // they need fewer lines.
                            lines = measureNode(view.getPaint(), s, moreUser);
                        }
                        view.setLines(lines);
                        view.setWidth(size * NODE_WIDTH[j]);
                        // Three dp rounded to the nearest pixel; a density of 2 gives (int)6.5 = 6
                        // px.
                        int pad = (int) (scale*3+0.5f);
                        view.setPadding(8, pad, 8, pad);
                        view.setFocusable(true);
                        if (i % 2 == 0) {
                            view.setBackgroundResource(R.drawable.text_bg_1);
                        } else {
                            view.setBackgroundResource(R.drawable.text_bg_2);
                        }
                        layout.addView(view);
                        switch (j) {
                            case 0:
                                view.setText(s.node);
                                break;
                            case 2:
                                view.setText(s.operation);
                                break;
                            case 3:
                                view.setText(s.receiveUser);
                                break;
                        }
                	}
                    
                }

                TextView sep = (TextView) mInflater.inflate(R.layout.text, null);
                sep.setWidth(2);
                layout.addView(sep);
            }
            layout2.addView(layout);
        }

        width = -2;
        for (int w : NODE_WIDTH) {
            width += (w * size) + 2;
        }
        // Adds one more column-1 width to match the doubled user column.
        if(moreUser){
        	width += (NODE_WIDTH[1] * size);
        }
        layout2.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
        View title = mInflater.inflate(R.layout.workflow_title2, null);
        TextView tv = (TextView)title.findViewById(R.id.text1);
        tv.setText("流程状态");
        titleLayout1.addView(title);
        titleLayout1.setVisibility(View.VISIBLE);
        
        title = mInflater.inflate(R.layout.workflow_title2, null);
        tv = (TextView)title.findViewById(R.id.text1);
        tv.setText("流转");
        titleLayout2.addView(title);
        titleLayout2.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the row height in lines for a flow node as the largest of the plain columns'
     * estimates and the stacked user cell's estimate.
     */
    private int measureNode(Paint p, WfStatusNode node, boolean moreUser) {
        int lines = 1;
        lines = Math.max(lines, (int) p.measureText(node.node) / NODE_WIDTH[0] / size + 1);
        lines = Math.max(lines, (int) p.measureText(node.operation) / NODE_WIDTH[2] / size + 1);
        lines = Math.max(lines, (int) p.measureText(node.receiveUser) / NODE_WIDTH[3] / size + 1);

        // Width in size units used for every text in the user cell.
        int len = NODE_WIDTH[1];
        if(moreUser){
        	len = NODE_WIDTH[1]*2;
        }
        
        // lines of the first and second user/department pair, whichever is taller
        int offset = (int) p.measureText(node.user) / len / size + 1;
        offset += (int) p.measureText(node.department) / len / size + 1;
        // Appending "" makes the string passed to measureText non-null even when the field is
        // null.
        int offset2 = (int) p.measureText(node.user2+"") / len / size + 1;
        offset2 += (int) p.measureText(node.department2+"") / len / size + 1;
        offset = Math.max(offset, offset2);
        // The remark sits above the user entries, so its lines are added to the taller of the two
        // user/department stacks rather than compared with them.
        offset += (int) p.measureText(node.remark) / len / size + 1;
        
        lines = Math.max(lines, offset);
        
        return lines;
    }

    /**
     * Estimates the line count of a status row as the largest, over all six columns, of measured
     * text width divided by column pixel width plus one. For example, 500 px of text in the
     * 15-unit column with size 20 gives 500/15 = 33, 33/20 = 1, so 2 lines.
     */
    private int measureStatus(Paint p, WfStatus status) {
        int lines = 1;
        // Integer division truncates at each step, and the +1 makes even empty text count as one
        // line.
        lines = Math.max(lines, (int) p.measureText(status.node) / STATUS_WIDTH[0] / size + 1);
        lines = Math.max(lines, (int) p.measureText(status.operator) / STATUS_WIDTH[1] / size + 1);
        lines = Math.max(lines, (int) p.measureText(status.status) / STATUS_WIDTH[2] / size + 1);
        lines = Math.max(lines, (int) p.measureText(status.receiveTime) / STATUS_WIDTH[3] / size + 1);
        lines = Math.max(lines, (int) p.measureText(status.operateTime) / STATUS_WIDTH[4] / size + 1);
        lines = Math.max(lines, (int) p.measureText(status.elapsedTime) / STATUS_WIDTH[5] / size + 1);
        return lines;
    }
}
