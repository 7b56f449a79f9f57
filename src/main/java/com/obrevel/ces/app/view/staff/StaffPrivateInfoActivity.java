/*
 * Shows one staff member's private details: a list of name/value rows followed by a family-member
 * table. onAttachedToWindow requests the data for the userid intent extra from the controller.
 * advance then stores the result, clears the main layout and draws the info rows and the table in
 * that order. Column widths scale with the screen, since onCreate sets size to a fortieth of the
 * display width and each column is size times its TABLE_WIDTH weight.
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
import com.obrevel.ces.app.model.StaffPrivateInfo;
import com.obrevel.ces.app.view.BaseActivity;

import java.util.Map;

import org.apache.http.NameValuePair;

public class StaffPrivateInfoActivity extends BaseActivity {

	private static final String[] TABLE_TITLE = { "成员", "称谓", "工作单位", "职务", "地址" };

	/**
	 * Width weights in units of size, parallel to TABLE_TITLE; they total 75 units, about 1.9
	 * screen widths, so the table is placed in a horizontal scroll view.
	 */
	private static final int[] TABLE_WIDTH = { 12, 12, 15, 12, 24 };

	/**
	 * Pixel unit for column widths, set in onCreate; measureLines divides by it, so it must be set
	 * before any drawing.
	 */
	private int size;
	
	private LayoutInflater inflater;
	
	private LinearLayout mainLayout;

	private StaffPrivateInfo privateInfo;
	
	/**
	 * 绘制信息.
	 */
	private void drawInfo() {
		View info = inflater.inflate(R.layout.base_label, null);
		((TextView) info.findViewById(R.id.textview1)).setText("个人信息");
		mainLayout.addView(info);
		// One row per property: the name goes into the row's label, and the value into a
		// separately inflated text view appended to the row's inner layout.
		for (int i = 0, l = privateInfo.props.size(); i < l; i++) {
			NameValuePair p = (NameValuePair) privateInfo.props.get(i);
			View row = inflater.inflate(R.layout.staff_private_info, null);
			TextView name = (TextView) row.findViewById(R.id.textview1);
			LinearLayout layout = (LinearLayout) row.findViewById(R.id.layout);
			layout.setBackgroundResource(R.drawable.row_bg);
			layout.setFocusable(true);
			name.setText(p.getName());
			TextView content = (TextView) inflater.inflate(
					2131296360, null);
			content.setText(p.getValue());
			layout.addView(content);
			mainLayout.addView(row);
		}
	}

	private void drawTable() {
		View header = inflater.inflate(R.layout.base_label, null);
		((TextView) header.findViewById(R.id.textview1)).setText("家庭成员");
		mainLayout.addView(header);
		HorizontalScrollView view = (HorizontalScrollView) inflater.inflate(
				R.layout.horizontalscrollview, null);
		LinearLayout normalLayout = (LinearLayout) view
				.findViewById(R.id.layout);
		normalLayout.setOrientation(LinearLayout.VERTICAL);
		normalLayout.setPadding(0, 0, 0, 8);
		// rows starts at -1 so the first pass builds the header row; each later pass builds one
		// family member's row.
		for (int rows = -1, len1 = privateInfo.familyInfo.size(); rows < len1; rows++) {
			LinearLayout l = new LinearLayout(this);
			l.setOrientation(LinearLayout.HORIZONTAL);
			l.setPadding(1, 0, 1, 0);
			l.setGravity(Gravity.CENTER);
			Map map = null;
			if (rows >= 0) {
				map = (Map) privateInfo.familyInfo.get(rows);
			}
			int maxLine = 0;
			for (int i = 0, len2 = TABLE_TITLE.length; i < len2; i++) {
				TextView textView;
				if (rows < 0) {
					textView = (TextView) inflater.inflate(
							R.layout.base_textview, null);
					textView.setPadding(12, 2, 12, 2);
					textView.setWidth(size * TABLE_WIDTH[i]);
					textView.setBackgroundResource(R.drawable.style_head);
					textView.setText(TABLE_TITLE[i]);
				} else {
					textView = (TextView) inflater.inflate(
							R.layout.base_textview, null);
					textView.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);
					// Lines are measured once per row, using the first body cell's paint, and
					// applied to all five cells so they share one height.
					if (maxLine == 0) {
						maxLine = measureLines(textView.getPaint(), map);
					}
					textView.setWidth(size * TABLE_WIDTH[i]);
					textView.setLines(maxLine);
					textView.setPadding(8, 12, 8, 12);
					textView.setFocusable(true);
					if (rows % 2 == 0) {
						textView.setBackgroundResource(R.drawable.row_bg1);
					} else {
						textView.setBackgroundResource(R.drawable.row_bg2);
					}
					switch (i) {
					case 0:
						textView.setText((String) map
								.get("member"));
						break;
					case 1:
						textView.setText((String) map
								.get("title"));
						break;
					case 2:
						textView.setText((String) map
								.get("company"));
						break;
					case 3:
						textView.setText((String) map
								.get("jobtitle"));
						break;
					case 4:
						textView.setText((String) map
								.get("address"));
						break;
					default:
						break;
					}
				}
				l.addView(textView);
				// A 2-pixel spacer goes between cells but not after the last one.
				if (i<TABLE_TITLE.length-1) {
					TextView empty = (TextView) inflater.inflate(
							R.layout.base_textview, null);
					empty.setWidth(2);
					l.addView(empty);
				}
			}
			normalLayout.addView(l);
		}
		mainLayout.addView(view);
		mainLayout.addView(inflater.inflate(2131296360, null));
	}
	
	/**
	 * Estimates the lines a row needs as the largest value over the five fields of measured text
	 * pixels / weight / size + 1, using integer division and a minimum of 1. Example: size 12 and
	 * an address 600 px wide give 600 / 24 / 12 = 2, plus 1, so 3 lines.
	 */
	private int measureLines(Paint p, Map map) {
		int maxLine = 1;
		maxLine = Math.max(
				maxLine,
				(int) p.measureText((String) map.get("member"))
						/ TABLE_WIDTH[0] / size + 1);
		maxLine = Math.max(
				maxLine,
				(int) p.measureText((String) map.get("title"))
						/ TABLE_WIDTH[1] / size + 1);
		maxLine = Math.max(
				maxLine,
				(int) p.measureText((String) map.get("company"))
						/ TABLE_WIDTH[2] / size + 1);
		maxLine = Math.max(
				maxLine,
				(int) p.measureText((String) map.get("jobtitle"))
						/ TABLE_WIDTH[3] / size + 1);
		maxLine = Math.max(
				maxLine,
				(int) p.measureText((String) map.get("address"))
						/ TABLE_WIDTH[4] / size + 1);
		return maxLine;
	}
	
	@Override
	public void advance(Object obj, String method) {
		if (method.equals("getStaffPrivateInfo")) {
			privateInfo = (StaffPrivateInfo) obj;
			// Clearing first means a repeated result replaces the content instead of appending to
			// it.
			mainLayout.removeAllViews();
			drawInfo();
			drawTable();
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		String userid = getIntent().getStringExtra("userid");
		getContext().getController().getStaffPrivateInfo(this, userid);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.staff_private_list);
		inflater = LayoutInflater.from(this);
		mainLayout = (LinearLayout) findViewById(R.id.layout);
		View view = findViewById(R.id.btn_back);
		view.setOnClickListener(this);
		view.setFocusable(true);
		((TextView) findViewById(R.id.title_name)).setText("个人信息");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a display 480 px wide gives size 12.
		size = dm.widthPixels / 40;
	}
}
