/*
 * Shows one staff member and that member's subordinates as two column-built tables that scroll
 * sideways. onCreate prepares the layout, and onAttachedToWindow asks the controller for data on
 * the intent's userid. On "getStaffSubordinate", advance draws a one-row table for the member's
 * own userInfo, a heading with the subordinate count, and then a table of subordinates. Name and
 * manager cells carry a userid as their view tag. onClick opens StaffBasicInfoActivity for any
 * view with a String tag and otherwise lets the back view close the screen.
 */
package com.obrevel.ces.app.view.staff;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.StaffSubordinate;
import com.obrevel.ces.app.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StaffSubordinateActivity extends BaseActivity {

    /**
     * drawTable's switch relies on these positions: 0 userid, 1 name with icon, 2 manager, 3
     * department, 4 job.
     */
    private static final String[] TITLES = new String[]{"标识", "姓名", "直接上级", "部门", "职位"};
    private LinearLayout mainLayout;
    private LayoutInflater inflater;
    /**
     * Holds the latest controller result; advance reads userInfo and subordinates from it.
     */
    private StaffSubordinate subordinate;

    /**
     * Builds the table column by column. Each TITLES entry becomes a vertical LinearLayout holding
     * a header cell and then one cell per person, and these columns sit side by side in the scroll
     * view's container. Each element of data is treated as a Map of string keys to string values.
     */
    private void drawTable(List<?> data) {
        HorizontalScrollView scrollView = (HorizontalScrollView) inflater.inflate(R.layout.scroll, null);
        LinearLayout tableLayout = (LinearLayout) scrollView.findViewById(R.id.container);
        tableLayout.setPadding(0, 0, 0, 8);
        Map<String, String> person;
        // An empty list shows only a placeholder message, with no header row, and returns early.
        if (data.isEmpty()) {
            TextView textView = (TextView) inflater.inflate(R.layout.status, null);
            textView.setText("*无相关人员记录*");
            textView.setPadding(12, 2, 0, 0);
            tableLayout.addView(textView);
            mainLayout.addView(scrollView);
            return;
        }
        // One vertical column per title; row -1 is the header cell
        for (int i = 0, len = TITLES.length; i < len; i++) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(1, 0, 1, 0);
            for (int j = -1, sub = data.size(); j < sub; j++) {
                if (j < 0) {
                    TextView textView = (TextView) inflater.inflate(R.layout.status, null);
                    textView.setPadding(12, 2, 12, 2);
                    textView.setBackgroundResource(R.drawable.shape_title);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(TITLES[i]);
                    linearLayout.addView(textView);
                } else {
                    // An element that is not a Map throws ClassCastException at this cast.
                    person = (Map<String, String>) data.get(j);
                    // The name column uses an icon-and-title view. It is tagged with the person's
                    // userid and uses this activity as its listener, so tapping it opens that
                    // person's basic info.
                    if (i == 1) {
                        View view = inflater.inflate(R.layout.common_imageview, null);
                        view.setPadding(8, 12, 8, 12);
                        view.setFocusable(true);
                        // Rows alternate backgrounds, with the first person on the odd shape.
                        if (j % 2 == 0) {
                            view.setBackgroundResource(R.drawable.shape_select_odd);
                        } else {
                            view.setBackgroundResource(R.drawable.shape_select_even);
                        }
                        ImageView imageView = (ImageView) view.findViewById(R.id.image);
                        TextView textView = (TextView) view.findViewById(R.id.title);
                        String lastName = person.get("lastname");
                        textView.setTextColor(Color.BLUE);
                        // String concatenation turns a null lastname into the text "null" inside
                        // the underline.
                        textView.setText(Html.fromHtml("<u>" + lastName + "</u>"));
                        view.setTag(person.get("userid"));
                        view.setOnClickListener(this);
                        // A sex value of "0" gives the female icon; any other value, including
                        // null, gives the male icon.
                        imageView.setImageResource("0".equals(person.get("sex")) ? R.drawable.icon_female : R.drawable.icon_male);
                        linearLayout.addView(view);
                    } else {
                        TextView textView = (TextView) inflater.inflate(R.layout.status, null);
                        textView.setGravity(Gravity.LEFT);
                        textView.setPadding(8, 12, 8, 12);
                        textView.setFocusable(true);
                        if (j % 2 == 0) {
                            textView.setBackgroundResource(R.drawable.shape_select_odd);
                        } else {
                            textView.setBackgroundResource(R.drawable.shape_select_even);
                        }
                        // The cell is added to the column before its content is set; the switch
                        // below only fills in text, tag and listener.
                        linearLayout.addView(textView);
                        switch (i) {
                            case 0:
                                textView.setText(person.get("userid"));
                                break;
                            case 2:
                                String manager = person.get("manager");
                                textView.setTextColor(Color.BLUE);
                                textView.setText(Html.fromHtml("<u>" + manager + "</u>"));
                                // A null managerid leaves the cell untagged, so onClick skips the
                                // navigation branch and the tap does nothing.
                                textView.setTag(person.get("managerid"));
                                if (j % 2 == 0) {
                                    textView.setBackgroundResource(R.drawable.shape_select_odd);
                                } else {
                                    textView.setBackgroundResource(R.drawable.shape_select_even);
                                }
                                textView.setOnClickListener(this);
                                break;
                            case 3:
                                textView.setText(person.get("department"));
                                break;
                            case 4:
                                textView.setText(person.get("job"));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            tableLayout.addView(linearLayout);
        }
        mainLayout.addView(scrollView);
    }

    /**
     * The member's own userInfo is wrapped in a one-element list so the same drawTable renders it.
     * mainLayout is not cleared here, so each call appends another set of views.
     */
    @Override
    public void advance(Object info, String what) {
        if (what.equals("getStaffSubordinate")) {
            subordinate = (StaffSubordinate) info;
            List<Object> datas = new ArrayList<Object>();
            datas.add(subordinate.userInfo);
            drawTable(datas);
            TextView textView = (TextView) inflater.inflate(R.layout.information, null);
            // The heading shows the subordinate count in parentheses; for example, three
            // subordinates give a count of 3.
            textView.setText("下属(" + subordinate.subordinates.size()
                    + ")");
            textView.setPadding(5, 20, 0, 1);
            mainLayout.addView(textView);
            drawTable(subordinate.subordinates);
        }
    }

    /**
     * Sends the request each time the window is attached; the reply arrives through advance.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Intent intent = getIntent();
        String userid = intent.getStringExtra("userid");
        getContext().getController()
                .getStaffSubordinate(this, userid);
    }

    /**
     * The tag is checked first, so any view with a String tag navigates using that value as the
     * userid. The back id is reached only for untagged views.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null && v.getTag() instanceof String) {
            Intent intent = new Intent(this, StaffBasicInfoActivity.class);
            intent.putExtra("userid", (String) v.getTag());
            startActivity(intent);
            return;
        }
        if (v.getId() == R.id.back) {
            finish();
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
        View toolbar = findViewById(R.id.toolbar);
        // ARGB colour value: fully opaque light grey for this screen's toolbar.
        toolbar.setBackgroundColor(0xffeeeeee);
        View backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        backView.setFocusable(true);
        TextView title = (TextView) findViewById(R.id.info);
        title.setText("下属员工信息");
    }

}
