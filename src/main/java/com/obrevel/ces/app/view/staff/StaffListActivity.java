/*
 * Shows a paged, searchable staff table whose five columns are built as side-by-side vertical
 * strips. A search or paging action calls getList, which asks the controller for one page of
 * PAGESIZE rows and records the page number. advance then takes the getStaffList result, stores
 * rows and total, derives totalPage and redraws the labels, buttons and table. When the screen
 * opens, or a search is submitted empty, only the current user's own record is shown as a one-row
 * page. Tapping an underlined name or manager opens that person's basic-info screen, using the
 * user id held in the view's tag.
 */
package com.obrevel.ces.app.view.staff;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.StaffUserResult;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StaffListActivity extends BaseActivity implements View.OnKeyListener {
	
	/**
	 * Rows per page; used for the request limit and offset, the row-range label, the page count,
	 * and the number of body cells drawn per column, filler included.
	 */
	private static final int PAGESIZE = 8;
	
	/**
	 * Column headers in display order; drawTable's column-index checks rely on it, with index 1
	 * the name cell carrying the gender icon and index 2 the manager link.
	 */
	private static final String[] TITLES = { "标识", "姓名", "直接上级", "部门", "职位" };
	
	/**
	 * Indexed by the selected radio (type/queryType), so its order must match radio1..radio3.
	 */
	private static final String[] TYPENAME = { "name", "loginid", "mobile" };
	
	private LayoutInflater inflater;
	
	private LinearLayout mainLayout;
	
	private EditText editText;

	private View searchLayout, btn_query;

	/**
	 * radio holds the three search-type images; the array is created in the constructor and filled
	 * in onCreate, and type indexes the selected one.
	 */
	private ImageView searchToggle, radio[];

	/**
	 * Whether the search panel is visible; starts true in onCreate and is flipped on each img_con
	 * click.
	 */
	private boolean showSearchLayout;

	private TextView pageText, totalPageText, rangeText, countText;

	private ImageButton firstButton, previousButton, nextButton, lastButton;

	/**
	 * Rows drawn by drawTable; each element is cast to Map there and read by keys such as userid,
	 * lastname, sex, manager, managerid, department and job.
	 */
	private List staffList;

	/**
	 * Index into radio and TYPENAME of the selected search field; changed only by radioAction.
	 */
	private int type;
	
	/**
	 * Value of the ckname intent extra; when non-empty it becomes the first search, run from
	 * onCreate.
	 */
	private String ckname;
	
	/**
	 * queryCondition and queryType hold the last submitted search so paging reuses it even if the
	 * text box or radio changes afterwards.
	 */
	private String queryCondition;
	
	/**
	 * count is the total reported for the query, page the 1-based current page, and totalPage is
	 * derived from count; paging clicks compute their target page from page and totalPage.
	 */
	private int queryType, count, page, totalPage;
	
	public StaffListActivity() {
		radio = new ImageView[3];
	}

	/**
	 * First and previous are enabled only past page 1, next and last only before totalPage, with
	 * greyed images otherwise, so paging clicks stay within 1..totalPage. With count 0, totalPage
	 * is 0 and page 1 is neither above 1 nor below 0, so all four are disabled.
	 */
	private void drawButton() {
		if (page > 1) {
			firstButton.setImageResource(R.drawable.firsts);
			previousButton.setImageResource(R.drawable.previous);
			firstButton.setEnabled(true);
			previousButton.setEnabled(true);
		} else {
			firstButton.setImageResource(R.drawable.firsts_g);
			previousButton.setImageResource(R.drawable.previous_g);
			firstButton.setEnabled(false);
			previousButton.setEnabled(false);
		}
		if (page < totalPage) {
			nextButton.setImageResource(R.drawable.next);
			lastButton.setImageResource(R.drawable.last);
			nextButton.setEnabled(true);
			lastButton.setEnabled(true);
		} else {
			nextButton.setImageResource(R.drawable.next_dis);
			lastButton.setImageResource(R.drawable.last_g);
			nextButton.setEnabled(false);
			lastButton.setEnabled(false);
		}
	}

	/**
	 * Range shown is 1-based. Example: count 19, page 3, totalPage 3 gives start 17 and end 19. On the
	 * last page end is clamped to count; with count 0 both are 0 and a single number is printed.
	 */
	private void drawLabel() {
		pageText.setText("第 " + page + " 页");
		totalPageText.setText("共 " + totalPage + " 页");
		countText.setText("共 " + count + " 条");
		int start = count > 0 ? (page - 1) * PAGESIZE + 1 : 0;
		int end = page * PAGESIZE;
		// Uses >= rather than == so a page at or past the end ends at count, e.g. page 1 with
		// totalPage 0 gives end 0.
		end = page >= totalPage ? count : end;
		// Example: count 17 on page 3 gives start 17 and end 17, so only one number is shown.
		if (end == start) {
			rangeText.setText("当前显示第 " + start + " 条");
		} else {
			rangeText.setText("当前显示第 " + start + " - " + end + " 条");
		}
	}

	/**
	 * One vertical LinearLayout per column, each with a header cell and exactly PAGESIZE body
	 * cells, keeps the columns aligned row by row. An empty list instead shows a single
	 * placeholder message with no headers.
	 */
	private void drawTable() {
		mainLayout.removeAllViews();
		if (staffList.isEmpty()) {
			TextView empty = (TextView) inflater.inflate(R.layout.base_textview,
					null);
			empty.setText("*无相关人员记录*");
			empty.setPadding(12, 2, 0, 0);
			mainLayout.addView(empty);
			return;
		}
		for (int i = 0, len1 = TITLES.length; i < len1; i++) {
			LinearLayout normalLayout = new LinearLayout(this);
			normalLayout.setOrientation(LinearLayout.VERTICAL);
			normalLayout.setPadding(1, 0, 1, 0);
			// rows starts at -1 so the first pass adds the header cell; passes 0 to PAGESIZE-1 add
			// body cells.
			for (int rows = -1; rows < PAGESIZE; rows++) {
				if (rows < 0) {
					TextView titleView = (TextView) inflater.inflate(
							R.layout.base_textview, null);
					titleView.setPadding(12, 2, 12, 2);
					titleView.setBackgroundResource(R.drawable.style_head);
					titleView.setGravity(Gravity.CENTER);
					titleView.setText(TITLES[i]);
					normalLayout.addView(titleView);
				} else {
					// Pads short pages: 3 records give 5 filler cells in each column, keeping
					// every column at PAGESIZE + 1 cells.
					if (rows >= staffList.size()) {
						TextView fillview = (TextView) inflater.inflate(
                                R.layout.base_textview, null);
						fillview.setPadding(8, 12, 8, 12);
						fillview.setBackgroundResource(R.drawable.fill_bg);
						normalLayout.addView(fillview);
						continue;
					}
					Map map = (Map) staffList.get(rows);
					if (i == 1) {
                        View viewStaffInfo = inflater.inflate(
                                R.layout.base_textview_icon, null);
                        viewStaffInfo.setFocusable(true);
                        viewStaffInfo.setPadding(8, 12, 8, 12);
                        // Every column applies the same even/odd rule, so the stripes line up
                        // across columns.
                        if (rows % 2 == 0) {
                            viewStaffInfo
                                    .setBackgroundResource(R.drawable.row_bg1);
                        } else {
                            viewStaffInfo
                                    .setBackgroundResource(R.drawable.row_bg2);
                        }
                        ImageView iconImage = (ImageView) viewStaffInfo
                                .findViewById(R.id.imagebutton1);
                        TextView nameView = (TextView) viewStaffInfo
                                .findViewById(R.id.textview1);
                        String name = (String) map.get("lastname");
                        nameView.setTextColor(Color.BLUE);
                        nameView.setText(Html.fromHtml("<u>" + name + "</u>"));
                        // onClick opens the detail screen only for a String tag, so this id is
                        // what links the cell to the person.
                        viewStaffInfo.setTag(map.get("userid"));
                        viewStaffInfo.setOnClickListener(this);

                        // A sex of "0" shows the male icon; any other value, including a missing
                        // one, shows the female icon.
                        iconImage.setImageResource(!("0"
                                .equals((String) map.get("sex"))) ? R.drawable.female
                                : R.drawable.male);
                        normalLayout.addView(viewStaffInfo);
                    } else {
                        TextView textView = (TextView) inflater.inflate(
                                R.layout.base_textview, null);
                        textView.setGravity(Gravity.LEFT);
                        textView.setFocusable(true);
                        textView.setPadding(8, 12, 8, 12);
                        if (rows % 2 == 0) {
                            textView.setBackgroundResource(R.drawable.row_bg1);
                        } else {
                            textView.setBackgroundResource(R.drawable.row_bg2);
                        }
                        normalLayout.addView(textView);
                        switch (i) {
                        case 0:
                            textView.setText((String) map.get("userid"));
                            break;
                        case 2:
                            String managerName = (String) map.get("manager");
                            textView.setTextColor(Color.BLUE);
                            textView.setText(Html.fromHtml("<u>" + managerName
                                    + "</u>"));
                            // Same link mechanism as the name cell, but it opens the manager's
                            // record through managerid.
                            textView.setTag(map.get("managerid"));
                            textView.setOnClickListener(this);
                            break;
                        case 3:
                            textView.setText((String) map.get("department"));
                            break;
                        case 4:
                            textView.setText((String) map.get("job"));
                            break;
                        default:
                            break;
                        }
                    }
				}
			}
			mainLayout.addView(normalLayout);
		}
	}

	/**
	 * Requests one page with limit PAGESIZE and offset (page - 1) * PAGESIZE, e.g. page 3 gives
	 * offset 16, then records page as current; the rows are drawn when advance receives the
	 * getStaffList result.
	 */
	private void getList(String key, String text, int page) {
		getContext().getController().getStaffList(this, key, text, PAGESIZE,
				(page - 1) * PAGESIZE);
		this.page = page;
	}

	/**
	 * Choosing the already-selected index does nothing; otherwise the selected image moves from
	 * the old radio to the new one and type is updated. The choice only affects the next submitted
	 * search.
	 */
	private void radioAction(int index) {
		if (index == type) {
			return;
		}
		radio[index].performClick();
		radio[type].setImageResource(R.drawable.radio);
		radio[index].setImageResource(R.drawable.radio_select);
		type = index;
	}
	
	@Override
	public void advance(Object resultObj, String method) {
		if (method.equals("getStaffList")) {
			StaffUserResult result = (StaffUserResult) resultObj;
			staffList = result.users;
			count = result.total;
			// Ceiling division: count 17 gives (17 + 7) / 8 = 3 pages; count 0 gives 0.
			totalPage = (count + PAGESIZE - 1) / PAGESIZE;
			drawLabel();
			drawButton();
			drawTable();
		} else if (method.equals("init")) {
			staffList = new ArrayList();
			staffList.add(getContext().getUserInfo());
			count = 1;
			page = 1;
			totalPage = 1;
			drawLabel();
			drawButton();
			drawTable();
		}
	}

	@Override
	public void onClick(View v) {
		// A clicked view with a String tag is a name or manager cell from drawTable; it opens the
		// basic-info screen and skips the id switch.
		if (null != v.getTag() && (v.getTag() instanceof String)) {
            Intent intent = new Intent(this, StaffBasicInfoActivity.class);
            intent.putExtra("userid", (String) v.getTag());
            startActivity(intent);
            return;
		}

		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			return;
		case R.id.btn_menu:
			this.openOptionsMenu();
			return;
		// The four paging buttons go to page 1, page - 1, page + 1 and totalPage; drawButton's
		// enabling keeps these targets in range.
		case R.id.imagebutton1:
			getList(TYPENAME[queryType], queryCondition, 1);
			return;
		case R.id.imagebutton2:
			getList(TYPENAME[queryType], queryCondition, page - 1);
			return;
		case R.id.imagebutton3:
			getList(TYPENAME[queryType], queryCondition, page + 1);
			return;
		case R.id.imagebutton4:
			getList(TYPENAME[queryType], queryCondition, totalPage);
			return;
		case R.id.btn_query:
			// Stores the field and text of the submitted search for later paging; empty text
			// restores the single-user view instead of querying.
			String key = editText.getEditableText().toString();
			queryType = type;
			queryCondition = key;
			if (StringUtils.isEmpty(key)) {
				advance(null, "init");
			} else {
				getList(TYPENAME[type], key, 1);
			}
			return;
		case R.id.img_con:
			if (showSearchLayout) {
				searchToggle.setImageResource(R.drawable.tk);
				searchLayout.setVisibility(View.GONE);
			} else {
				searchToggle.setImageResource(R.drawable.sq);
				searchLayout.setVisibility(View.VISIBLE);
			}
			showSearchLayout = !showSearchLayout;
			return;
		// clickable areas around the three search-type radio images
		case 2131165384:
			radioAction(0);
			return;
		case 2131165385:
			radioAction(1);
			return;
		case 2131165386:
			radioAction(2);
			return;
		default:
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.staff_list);

		mainLayout = (LinearLayout) findViewById(2131165329);
		findViewById(2131165364).setVisibility(View.VISIBLE);
		searchLayout = findViewById(R.id.condition);
		showSearchLayout = true;
		inflater = LayoutInflater.from(this);
		staffList = new ArrayList();
		staffList.add(getContext().getUserInfo());

		type = 0;
		editText = (EditText) findViewById(R.id.edittext);
		editText.setOnKeyListener(this);
		radio[0] = (ImageView) findViewById(R.id.radio1);
		radio[1] = (ImageView) findViewById(R.id.radio2);
		radio[2] = (ImageView) findViewById(R.id.radio3);
		radio[0].setFocusable(true);
		radio[1].setFocusable(true);
		radio[2].setFocusable(true);
		radio[0].setOnKeyListener(this);
		radio[1].setOnKeyListener(this);
		radio[2].setOnKeyListener(this);

		pageText = (TextView) findViewById(R.id.textview1);
		totalPageText = (TextView) findViewById(R.id.textview2);
		rangeText = (TextView) findViewById(R.id.textview3);
		countText = (TextView) findViewById(R.id.textview4);

		firstButton = (ImageButton) findViewById(R.id.imagebutton1);
		previousButton = (ImageButton) findViewById(R.id.imagebutton2);
		nextButton = (ImageButton) findViewById(R.id.imagebutton3);
		lastButton = (ImageButton) findViewById(R.id.imagebutton4);

		firstButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		lastButton.setOnClickListener(this);

		View back = findViewById(R.id.btn_back);
		back.setOnClickListener(this);
		back.setFocusable(true);
		View menu = findViewById(R.id.btn_menu);
		menu.setOnClickListener(this);
		menu.setFocusable(true);

		btn_query = findViewById(R.id.btn_query);
		btn_query.setOnClickListener(this);
		searchToggle = (ImageView) findViewById(R.id.img_con);
		searchToggle.setOnClickListener(this);
		searchToggle.setFocusable(true);

		findViewById(2131165384).setOnClickListener(this);
		findViewById(2131165385).setOnClickListener(this);
		findViewById(2131165386).setOnClickListener(this);
		
		ckname = getIntent().getStringExtra("ckname");
		// With a ckname extra, a search on the default field (type 0) is issued and stored for
		// paging.
		if (StringUtils.isNotEmpty(ckname)) {
			queryType = type;
			queryCondition = ckname;
			getList(TYPENAME[type], ckname, 1);
		}
		
		// The single-row defaults are then drawn with the current staffList.
		count = 1;
		page = 1;
		totalPage = 1;
		drawButton();
		drawLabel();
		drawTable();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.activity_menu, menu);
      return true;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter on key release submits the search from the text box, selects a radio image, or
		// clicks any other view using this listener; the key is consumed, and every other key
		// passes through.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			if (v.equals(editText)) {
				btn_query.performClick();
			} else if (v.equals(radio[0])) {
				radioAction(0);
			} else if (v.equals(radio[1])) {
				radioAction(1);
			} else if (v.equals(radio[2])) {
				radioAction(2);
			} else {
				v.performClick();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the address tree with a label extra and closes this screen.
		switch (item.getItemId()) {
		case R.id.menu_staff:
			Intent intent = new Intent(this, AddressTreeActivity.class);
			intent.putExtra("label", "人员信息");
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}
}
