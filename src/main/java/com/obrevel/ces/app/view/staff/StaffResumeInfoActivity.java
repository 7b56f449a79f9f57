/*
 * Shows a staff member's resume as a list of name/value work entries followed by eight
 * horizontally scrollable tables. onCreate sets up the base layout and the inflater, and derives
 * the pixel unit size from the screen width. onAttachedToWindow then asks the controller for the
 * resume of the intent's userid. When the controller calls advance with "getStaffResumeInfo", the
 * result is stored, the container is cleared, and drawInfo and then drawTable for each index run
 * in order. A table index ties TABLE_TITLE, a TABLE_WIDTH row and the ListInfo chosen in drawTable
 * together, so all three must stay aligned.
 */
package com.obrevel.ces.app.view.staff;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.StaffResumeInfo;
import com.obrevel.ces.app.view.BaseActivity;

import java.util.List;

import org.apache.http.NameValuePair;

public class StaffResumeInfoActivity extends BaseActivity {

    /**
     * Headings for the tables; the position is the table index used by TABLE_WIDTH and by
     * drawTable's switch, and advance draws one table per entry.
     */
    private final static String[] TABLE_TITLE = new String[]{
            "相关合同",
            "工作记录",
            "语言能力",
            "教育情况",
            "入职前工作简历",
            "入职前培训",
            "资格证书",
            "入职前奖惩"};

    // Column widths per table, in units of the screen-width-based cell size
    private final static int[][] TABLE_WIDTH = new int[TABLE_TITLE.length][];

    static {
        // Each row needs at least one width per label of its ListInfo, because drawTable indexes
        // it by column j. For example, table 2's columns are 15, 15 and 24 units, so with size 18
        // they are 270, 270 and 432 px wide.
        TABLE_WIDTH[0] = new int[]{24, 21, 21, 21};
        TABLE_WIDTH[1] = new int[]{24, 24, 21, 24};
        TABLE_WIDTH[2] = new int[]{15, 15, 24};
        TABLE_WIDTH[3] = new int[]{24, 24, 15, 15, 12, 21};
        TABLE_WIDTH[4] = new int[]{21, 24, 15, 15, 24, 24};
        TABLE_WIDTH[5] = new int[]{36, 15, 15, 15, 24};
        TABLE_WIDTH[6] = new int[]{24, 15, 15, 24};
        TABLE_WIDTH[7] = new int[]{36, 15, 24};
    }

    /**
     * Pixel value of one width unit, set in onCreate as screen width divided by 40; a 720 px
     * screen gives 18.
     */
    private int size;
    private LinearLayout mainLayout;
    private LayoutInflater inflater;
    /**
     * Set only by advance, so drawInfo and drawTable must not run before a result arrives.
     */
    private StaffResumeInfo resumeInfo;


    /**
     * Adds a section title, then one row per works pair in list order. The pair's name goes in the
     * row's title view and its value in an extra information view appended to the row's container.
     * An empty list leaves only the title.
     */
    private void drawInfo() {
        View titleView = inflater.inflate(R.layout.title, null);
        ((TextView) titleView.findViewById(R.id.title)).setText("工作信息");
        mainLayout.addView(titleView);
        View itemView;
        TextView textView;
        List<NameValuePair> works = resumeInfo.works;
        // This local size shadows the pixel-unit field for the rest of the method.
        int i, size = works.size();
        NameValuePair pair;
        for (i = 0; i < size; i++) {
            pair = works.get(i);
            itemView = inflater.inflate(R.layout.common, null);
            textView = (TextView) itemView.findViewById(R.id.title);
            LinearLayout container = (LinearLayout) itemView.findViewById(R.id.container);
            container.setBackgroundResource(R.drawable.shape_select_item);
            container.setFocusable(true);
            textView.setText(pair.getName());
            textView = (TextView) inflater.inflate(R.layout.information, null);
            textView.setText(pair.getValue());
            container.addView(textView);
            mainLayout.addView(itemView);
        }
    }

    /**
     * Builds one table under its title inside a horizontal scroll view: a header row from the
     * labels, then one horizontal row per data entry. Every cell in column j is
     * TABLE_WIDTH[index][j] times size wide, so columns line up across rows.
     */
    private void drawTable(int index) {
        View titleView = inflater.inflate(R.layout.title, null);
        ((TextView) titleView.findViewById(R.id.title)).setText(TABLE_TITLE[index]);
        mainLayout.addView(titleView);
        HorizontalScrollView scrollView = (HorizontalScrollView) inflater.inflate(R.layout.scroll, null);
        LinearLayout tableLayout = (LinearLayout) scrollView.findViewById(R.id.container);
        tableLayout.setOrientation(LinearLayout.VERTICAL);
        tableLayout.setPadding(0, 0, 0, 8);
        LinearLayout linearLayout;
        List<String> data = null;
        StaffResumeInfo.ListInfo listInfo = null;
        // Case order matches TABLE_TITLE, so index i draws the data described by TABLE_TITLE[i].
        switch (index) {
            case 0:
                listInfo = resumeInfo.contract;
                break;
            case 1:
                listInfo = resumeInfo.workHistory;
                break;
            case 2:
                listInfo = resumeInfo.languageAbility;
                break;
            case 3:
                listInfo = resumeInfo.educationInfo;
                break;
            case 4:
                listInfo = resumeInfo.workResume;
                break;
            case 5:
                listInfo = resumeInfo.preserviceTraining;
                break;
            case 6:
                listInfo = resumeInfo.credential;
                break;
            case 7:
                listInfo = resumeInfo.preserviceReward;
                break;
            default:
                break;
        }
        int i, j, size = listInfo.data.size();
        // Row -1 is the header row built from the labels
        for (i = -1; i < size; i++) {
            linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(1, 0, 1, 0);
            linearLayout.setGravity(Gravity.CENTER);
            if (i >= 0) {
                data = listInfo.data.get(i);
            }
            TextView textView;
            // The column count comes from the labels, so each data row must have at least that
            // many entries. maxLines is reset for every row.
            int maxLines = 0, ssize = listInfo.labels.size();
            for (j = 0; j < ssize; j++) {
                if (i < 0) {
                    textView = ((TextView) inflater.inflate(R.layout.status, null));
                    textView.setPadding(12, 2, 12, 2);
                    textView.setWidth(this.size * TABLE_WIDTH[index][j]);
                    textView.setBackgroundResource(R.drawable.shape_title);
                    textView.setText(listInfo.labels.get(j));
                    linearLayout.addView(textView);
                } else {
                    textView = ((TextView) inflater.inflate(R.layout.status, null));
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // Computed once, on a row's first cell, from the whole row, so every cell in
                    // the row gets the same line count and height.
                    if (maxLines == 0) {
                        maxLines = measureLines(textView.getPaint(), data, index);
                    }
                    textView.setWidth(this.size * TABLE_WIDTH[index][j]);
                    textView.setLines(maxLines);
                    textView.setPadding(8, 12, 8, 12);
                    textView.setFocusable(true);
                    // Data rows alternate backgrounds, with row 0 using the odd shape.
                    textView.setBackgroundResource(i % 2 == 0 ? R.drawable.shape_select_odd : R.drawable.shape_select_even);
                    textView.setText(data.get(j));
                    linearLayout.addView(textView);
                }
                // Spacers go only between cells, so n columns get n-1 spacers, each 2 px wide.
                if (j < ssize - 1) {
                    textView = (TextView) inflater.inflate(R.layout.status, null);
                    textView.setWidth(2);
                    linearLayout.addView(textView);
                }
            }
            tableLayout.addView(linearLayout);
        }
        mainLayout.addView(scrollView);
        // An information view with no text set follows each table.
        mainLayout.addView(inflater.inflate(R.layout.information, null));
    }

    /**
     * Estimates the lines the longest cell in a row needs. Text width is divided by the column's
     * width factor, then by size. For example, 500 px of text in a 15-unit column with size 27
     * gives 500/15 = 33 and 33/27 = 1, so 2 lines. Integer division can undercount by one line.
     * cells must have no more entries than the table's widths.
     */
    private int measureLines(Paint paint, List<String> cells, int tableIndex) {
        // lines starts at 1, so an empty row or short text still gets one line.
        int i, len = cells.size(), lines = 1, maxLength;
        String name;
        for (i = 0; i < len; i++) {
            name = cells.get(i);
            // The cast applies before the division, so the measured float width is truncated
            // first.
            maxLength = (int) paint.measureText(name) / TABLE_WIDTH[tableIndex][i];
            lines = Math.max(lines, (maxLength / size) + 1);
        }
        return lines;
    }

    /**
     * Controller callback. Only the resume result is handled, and the container is cleared first
     * so that a repeated result replaces the earlier views rather than adding to them.
     */
    @Override
    public void advance(Object info, String what) {
        if (what.equals("getStaffResumeInfo")) {
            resumeInfo = (StaffResumeInfo) info;
            mainLayout.removeAllViews();
            drawInfo();
            for (int i = 0, len = TABLE_TITLE.length; i < len; i++) {
                drawTable(i);
            }
        }
    }

    /**
     * Requests the data once the window is attached, passing this activity so the reply comes back
     * through advance. getStringExtra gives null when the intent has no userid extra.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        String userid = getIntent().getStringExtra("userid");
        getContext().getController()
                .getStaffResumeInfo(this, userid);
    }

    /**
     * Only the back view finishes the activity; any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.base);
        inflater = LayoutInflater.from(this);
        mainLayout = (LinearLayout) findViewById(R.id.container);
        View backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        backView.setFocusable(true);
        TextView title = (TextView) findViewById(R.id.info);
        title.setText("个人信息");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // With widthPixels 720, size is 18, so a 36-unit column is 648 px; forty units span the
        // full screen width.
        size = (displayMetrics.widthPixels / 40);
    }

}
