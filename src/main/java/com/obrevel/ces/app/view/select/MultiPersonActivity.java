/*
 * Runs a screen for picking several people at once. It keeps two lists of JSONArray rows: people
 * who can be chosen and people already chosen. Each list is shown in its own ListView through one
 * adapter class. A department tree is requested in onResume, and people are loaded through
 * updateList. advance receives results by action name, fills the lists and the tree, and clears
 * the loading flag. Tapping a row moves it between the two lists, and done writes the chosen ids
 * and names into the shared content before finishing.
 */
package com.obrevel.ces.app.view.select;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.entity.TreeNode;
import com.obrevel.common.StringUtils;
import com.obrevel.conn.LoadingThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多人员选择页面
 */
public class MultiPersonActivity extends BaseSelectActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Both ListViews use this adapter class. getList picks selectedList or personList from
	 * showsSelected, and each row reads a JSONArray at index 1 for the name, 2 for the department
	 * and 3 for the extra text.
	 */
	private class DataAdapter extends BaseAdapter {

		/**
		 * Fixed at construction: adapter1 gets false (people who can be chosen) and adapter2 gets
		 * true (people already chosen).
		 */
		private boolean showsSelected;

		public DataAdapter(boolean showsSelected) {
			super();
			this.showsSelected = showsSelected;
		}

		/**
		 * Builds rows for the detailed layout and caches the text views in a ViewHolder tag so
		 * recycled rows skip findViewById. When the list is empty, getCount still reports one row,
		 * and position 0 is filled with a placeholder message instead of data.
		 */
		private View getFullView(int position, View convertView) {
			// 整理View对象集合
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = lInflater.inflate(
						R.layout.select_multi_person_item, null);
				holder = new ViewHolder();
				// showsSelected is copied into each holder so onItemClick knows which list the tapped
				// row belongs to, since both ListViews share one listener.
				holder.selected = showsSelected;

				holder.nameView = (TextView) convertView
						.findViewById(R.id.text1);
				holder.deptView = (TextView) convertView
						.findViewById(R.id.text2);
				holder.extraView = (TextView) convertView
						.findViewById(R.id.text3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 填充数据
			if (getList().isEmpty()) {
				holder.extraView.setGravity(Gravity.CENTER);

				holder.deptView.setText("");
				holder.nameView.setText("");
				// loadingThread is non-null between updateList and the getSingleUsers result, so
				// an empty list shows the loading text while a search runs and the no-people text
				// otherwise.
				holder.extraView.setText(loadingThread == null ? "无相关人员"
						: "正在加载...");
			} else {
				holder.extraView.setGravity(Gravity.RIGHT);

				JSONArray jsonArray = (JSONArray) getList().get(position);
				try {
					holder.item = jsonArray;
					holder.nameView.setText(jsonArray.getString(1));
					holder.deptView.setText(jsonArray.getString(2));
					holder.extraView.setText(jsonArray.getString(3));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		/**
		 * Builds rows for the compact two-field layout. With no third view, deptView carries the
		 * placeholder message, left-aligned, and is right-aligned again for real rows.
		 */
		private View getSimpleView(int position, View convertView) {
			// 整理View对象集合
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = lInflater.inflate(
						R.layout.select_multi_person_item2, null);
				holder = new ViewHolder();
				holder.selected = showsSelected;

				holder.nameView = (TextView) convertView
						.findViewById(R.id.text1);
				holder.deptView = (TextView) convertView
						.findViewById(R.id.text2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 填充数据
			if (getList().isEmpty()) {
				holder.deptView.setGravity(Gravity.LEFT);

				holder.deptView.setText("");
				holder.nameView.setText("");
				holder.deptView.setText(loadingThread == null ? "无相关人员"
						: "正在加载...");
			} else {
				holder.deptView.setGravity(Gravity.RIGHT);

				JSONArray jsonArray = (JSONArray) getList().get(position);
				try {
					holder.item = jsonArray;
					holder.nameView.setText(jsonArray.getString(1));
					holder.deptView.setText(jsonArray.getString(2));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Keeps at least one row so the placeholder shows. With an empty list the count is 1
			// and getItem(0) returns null.
			return Math.max(getList().size(), 1);
		}

		@Override
		public Object getItem(int position) {
			return position < getList().size() ? getList().get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0. onItemClick finds the row through the view tag, not through the id.
			return 0;
		}

		public List getList() {
			return showsSelected ? selectedList : personList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// simpleMode is read on every call. onMenuItemSelected flips it and sets the adapters
			// again, so the lists rebuild their rows in the other layout.
			return simpleMode ? getSimpleView(position, convertView)
					: getFullView(position, convertView);
		}
	}

	/**
	 * item is the row's data. selected records which list the row came from, because both
	 * ListViews share one click listener.
	 */
	private static class ViewHolder {
		JSONArray item;
		TextView nameView;
		TextView deptView;
		TextView extraView;
		boolean selected;
	}

	/**
	 * Non-null while a people search is running. It blocks a second updateList request and chooses
	 * the placeholder text.
	 */
	LoadingThread loadingThread;

	private LinearLayout mainLayout;

	/**
	 * Rows in these lists are JSONArrays: index 0 is the id, 1 the name, 2 the department and 3
	 * the extra text.
	 */
	List personList;
	List selectedList;
	private DataAdapter adapter1;
	private DataAdapter adapter2;
	LayoutInflater lInflater;
	private ListView listView1;
	private ListView listView2;

	private MenuInflater mInflater;
	private View topView;
	private View bottomView;
	private TextView textView1;
	private TextView textView2;
	private String tree_type;
	private String key;
	/**
	 * Set once the department tree result arrives, so onResume stops asking for it again.
	 */
	private boolean inited;
	private String selectedId;
	private DepartTree departTree;
	boolean simpleMode;
	/**
	 * 1 is browse, 2 is choose and 3 is split. onPrepareOptionsMenu hides the menu item whose
	 * index equals the current mode.
	 */
	private int mode;

	/**
	 * Resets the tree and both lists, then refreshes the counts and both adapters.
	 */
	private void clear() {
		departTree.clear();

		personList.clear();
		selectedList.clear();
		setCountText();
		adapter1.notifyDataSetChanged();
		adapter2.notifyDataSetChanged();
	}

	/**
	 * Publishes the choice: ids joined by commas and names joined by spaces, each with the
	 * trailing separator cut off. For example, rows ["7","A",…] and ["9","B",…] give fieldValue
	 * "7,9" and fieldShowValue "A B". With nothing chosen, both are empty strings.
	 */
	private void done() {
		// onCreate sets mark to null, so a non-null mark is only present after done has run.
		getContext().getContent().put("mark", "mark");
		getContext().getContent().put("fieldKey", key);

		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		try {
			for (Object item : selectedList) {
				sb.append(((JSONArray) item).getString(0));
				sb.append(",");
				sb2.append(((JSONArray) item).getString(1));
				sb2.append(" ");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String value = sb.toString();
		if (!StringUtils.isEmpty(value)) {
			value = value.substring(0, value.length() - 1);
		}
		String value2 = sb2.toString();
		if (!StringUtils.isEmpty(value2)) {
			value2 = value2.substring(0, value2.length() - 1);
		}
		getContext().getContent().put("fieldValue", value);
		getContext().getContent().put("fieldShowValue", value2);

		finish();
	}

	private void setCountText() {
		textView1.setText("可选人员  " + personList.size() + "  人");
		textView2.setText("已选人员  " + selectedList.size() + "  人");
	}

	@Override
	public void advance(Object data, String action) {
		// Each action name matches the controller request that produced the data.
		if (action.equals("getSingleUsers")) {
			// The fresh result replaces personList, then anyone already selected (the same id) is
			// removed so a person never shows in both lists.
			personList = (List) data;

			// Walks personList backwards so removing an entry does not shift the indexes still to
			// be checked. Every row whose id equals that of a chosen row is dropped, so a person
			// never shows in both lists.
			for (Object item : selectedList) {
				for (int i = personList.size() - 1; i >= 0; i--) {
					if (((JSONArray) personList.get(i)).optString(0).equals(((JSONArray) item).optString(0))) {
						personList.remove(i);
					}
				}
			}
			// Clearing the flag lets updateList run again and switches the empty-list text away
			// from the loading message.
			loadingThread = null;
			setCountText();
			adapter1.notifyDataSetChanged();
		} else if (action.equals("getDepartmentTree")) {
			// Set before parsing, so even a failed parse does not trigger another request on
			// resume.
			inited = true;
			JSONObject resobj = (JSONObject) data;

			try {
				JSONObject treeObj = resobj.getJSONObject("t");
				departTree = new DepartTree(this, mainLayout, treeObj, false);

				// The optional "s" array holds rows that are already chosen. They go straight into
				// selectedList.
				JSONArray selectedArr = resobj.optJSONArray("s");
				if (selectedArr != null) {
					for (int i = 0, l = selectedArr.length(); i < l; i++) {
						selectedList.add((JSONArray) selectedArr.get(i));
					}
				}
				setCountText();
				adapter2.notifyDataSetChanged();

				departTree.branchInit((String) null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action.equals("getDepartmentSubTree")) {
			// Relies on departTree having been built by an earlier getDepartmentTree result.
			departTree.branchUpdate((String) data);
		}
	}

	@Override
	public void getSubTree(TreeNode node) {
		// Asks the controller for the children of the tapped node within the current tree type.
		getContext().getController().getMultiSubTree(this, tree_type, node.getId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left_back:
			finish();
			break;
		case R.id.actionbar_btn_right:
			openOptionsMenu();
			break;
		case R.id.multi_person_btn_clear:
			// Clear and Done do nothing until the department tree has loaded and departTree
			// exists.
			if (departTree != null)
				clear();
			break;
		case R.id.multi_person_btn_done:
			if (departTree != null)
				done();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.select_multi_person);
		mainLayout = (LinearLayout) findViewById(R.id.linearLayout1);

		personList = new ArrayList();
		selectedList = new ArrayList();
		lInflater = LayoutInflater.from(this);
		mInflater = getMenuInflater();
		// Starts in split mode with both panes visible, which matches the menu_split case.
		mode = 0x03;
		simpleMode = false;

		topView = findViewById(R.id.multi_person_top);
		bottomView = findViewById(R.id.multi_person_scroll);
		listView1 = (ListView) findViewById(R.id.multi_person_list1);
		listView2 = (ListView) findViewById(R.id.multi_person_list2);
		textView1 = (TextView) findViewById(R.id.text1);
		textView2 = (TextView) findViewById(R.id.text2);
		adapter1 = new DataAdapter(false);
		listView1.setAdapter(adapter1);
		adapter2 = new DataAdapter(true);
		listView2.setAdapter(adapter2);
		listView1.setOnItemClickListener(this);
		listView2.setOnItemClickListener(this);

		loadingThread = null;
		inited = false;

		// type picks the tree, key names the field the result is written back to, and value is
		// sent with the tree request.
		tree_type = getIntent().getStringExtra("type");
		key = getIntent().getStringExtra("key");
		selectedId = getIntent().getStringExtra("value");

		getContext().getContent().put("mark", null);

		// title
		String title_name = getIntent().getStringExtra("name");
		TextView actionbar_title = (TextView) findViewById(R.id.actionbar_title);
		actionbar_title.setText(title_name);

		final View actionbar_btn_left_back = findViewById(R.id.actionbar_btn_left_back);
		actionbar_btn_left_back.setOnClickListener(this);
		actionbar_btn_left_back.setFocusable(true);

		final View actionbar_btn_right = findViewById(R.id.actionbar_btn_right);
		actionbar_btn_right.setOnClickListener(this);
		actionbar_btn_right.setFocusable(true);

		View button1 = findViewById(R.id.multi_person_btn_done);
		button1.setOnClickListener(this);
		button1.setFocusable(true);

		View button2 = findViewById(R.id.multi_person_btn_clear);
		button2.setOnClickListener(this);
		button2.setFocusable(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mInflater.inflate(R.menu.select_multi_person_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Rows without a ViewHolder tag are ignored.
		if (view.getTag() instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder.selected) {
				// org.json JSONArray does not override equals, so remove matches by reference. A
				// row moves only if it is really in the source list, which makes repeated taps on
				// a stale row harmless.
				if (selectedList.remove(holder.item)) {
					personList.add(holder.item);
				}
			} else {
				if (personList.remove(holder.item)) {
					selectedList.add(holder.item);
				}
			}

			setCountText();
			// A move changes both lists, so both adapters refresh.
			adapter1.notifyDataSetInvalidated();
			adapter2.notifyDataSetInvalidated();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_list:
			simpleMode = !simpleMode;
			listView1.setAdapter(adapter1);
			listView2.setAdapter(adapter2);
			break;
		case R.id.menu_choose:
			topView.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.GONE);
			mode = 0x02;
			break;
		case R.id.menu_browse:
			topView.setVisibility(View.GONE);
			bottomView.setVisibility(View.VISIBLE);
			mode = 0x01;
			break;
		case R.id.menu_split:
			topView.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.VISIBLE);
			mode = 0x03;
			break;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 0 switches the row layout, and its title names the style it switches to.
		menu.getItem(0).setTitle(simpleMode ? "详细列表" : "简洁列表");
		// Items 1 to 3 stand for modes 1 to 3. The item for the current mode is hidden, so only
		// the other two choices are offered.
		for (int i = 1; i < 4; i++) {
			menu.getItem(i).setVisible(!(i == mode));
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tree is requested on each resume until a result has set inited.
		if (!inited) {
			getContext().getController().getMultiTree(this, tree_type, selectedId);
		}
	}

	@Override
	public void updateList(String keyword, boolean all) {
		// Ignored while a search is running. Otherwise the old results are emptied at once, so the
		// list shows the loading placeholder until advance delivers getSingleUsers.
		if (loadingThread == null) {
			personList.clear();
			adapter1.notifyDataSetChanged();

			loadingThread = getContext().getController().getMultiUsers(this, keyword, all);
			loadingThread.start();
		}
	}

}
