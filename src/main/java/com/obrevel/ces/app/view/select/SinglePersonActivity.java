/*
 * Lets the user pick one person from a department tree and a filtered person list, then hands the
 * choice back through the shared context content. onResume asks the controller for the tree once.
 * Replies come back through advance, which builds the DepartTree, cuts a branch id out of the
 * returned "w" filter and expands that branch. updateList fetches people on a LoadingThread, one
 * fetch at a time, and DataAdapter draws personList in a full or simple row layout, checking the
 * row whose id equals selectedId. Tapping a row moves the selection, and the confirm button writes
 * key, id and name back and finishes.
 */
package com.obrevel.ces.app.view.select;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class SinglePersonActivity extends BaseSelectActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * onPrepareOptionsMenu hides the menu item whose index equals mode; the three layout items set
	 * it to 2, 1 and 3.
	 */
	private int mode;// 1,2,3：仅选择树,仅显示列表,显示树和列表
	private boolean simpleMode;
	LayoutInflater lInflater;
	private LinearLayout mainLayout;
	private View topView, bottomView;
	private ListView listView;
	private DataAdapter adapter;
	
	/**
	 * Holds JSONArray rows that DataAdapter reads by index: 0 is the id, 1 the name, 2 to 4 the
	 * detail text; advance replaces the whole list with the "getSingleUsers" reply.
	 */
	List personList;
	private TextView textView1;
	String selectedId;
	private String selectedName;
	private String key;
	private String tree_type;

	/**
	 * The "w" string from the tree reply, passed unchanged to every getSingleUsers request.
	 */
	private String where;
	/**
	 * Set as soon as the tree reply arrives, before parsing, so onResume never asks for the tree
	 * again, even if parsing threw.
	 */
	private boolean inited;
	private DepartTree departTree;
	/**
	 * Non-null while a person fetch runs: updateList then refuses to start another, and the
	 * placeholder row reads loading instead of no people.
	 */
	LoadingThread loadingThread;

	/**
	 * Empties the tree and the list and blanks the selection; callers check departTree for null
	 * first, since it exists only after the tree reply.
	 */
	private void clear() {
		departTree.clear();
		personList.clear();
		selectedId="";
		selectedName="";
		setCountText();
		adapter.notifyDataSetChanged();

	}

	/**
	 * "mark" is put as null in onCreate and set here only, so a non-null mark tells that this
	 * screen ended through confirm rather than back; the other three keys carry the choice.
	 */
	private void done() {
		getContext().getContent().put("mark", "mark");
		getContext().getContent().put("fieldKey", key);
		getContext().getContent().put("fieldValue", selectedId);
		getContext().getContent().put("fieldShowValue", selectedName);
		finish();
	}

	private void setCountText() {
		textView1.setText("可选人员  " + personList.size() + "  人");
	}

	@Override
	public void advance(Object obj, String action) {
		// Nulling the thread reference is what lets updateList start the next fetch; the adapter
		// then shows rows, or the no-people text if the reply was empty.
		if (action.equals("getSingleUsers")) {
			personList =(List)obj;
			loadingThread=null;
			adapter.notifyDataSetChanged();
		}else if (action.equals("getDepartmentTree")) {
			inited = true;
			JSONObject json = (JSONObject)obj;
			try {
				departTree = new DepartTree(this, mainLayout, json
						.getJSONObject("t"), false);
				where = json.optString("w");
				String whereId=null;
				// Takes the text between the last "(" and the final character: a w value ending
				// "(12,15)" gives "12,15". With an empty w, branchInit gets null.
				if (StringUtils.isNotEmpty(where))
					whereId = where.substring(where.lastIndexOf("(") + 1, where
							.length() - 1);
				departTree.branchInit(whereId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (action.equals("getDepartmentSubTree")) {
			departTree.branchUpdate((String)obj);
		}
		// Runs after every action, so the count follows personList after each reply.
		setCountText();
	}

	@Override
	public void getSubTree(TreeNode treenode) {
		// Asks for the children of the tapped node with the same tree_type that was used for the
		// whole tree.
		getContext().getController().getSingleSubTree(this, tree_type,
				treenode.getId());
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left: {
			finish();
			break;
		}
		case R.id.right: {
			openOptionsMenu();
			break;
		}
		// Both bottom buttons do nothing until the tree reply has created departTree.
		case R.id.gonglv_button2: {
			if (departTree != null)
				clear();
			break;
		}
		case R.id.gonglv_button1: {
			if (departTree != null)
				done();
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multi_select);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		personList = new ArrayList();
		lInflater = LayoutInflater.from(this);
        mInflater = getMenuInflater();
		listView = (ListView) findViewById(R.id.listView);
		textView1 = (TextView) findViewById(R.id.textView1);
		adapter = new DataAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadingThread=null;
		// Starts with the tree and list both shown and full rows.
		mode=3;
		simpleMode=false;
		topView=findViewById(R.id.topLayout);
		bottomView=findViewById(R.id.gonglv_bottom);
		inited = false;
		tree_type = getIntent().getStringExtra("type");
		key = getIntent().getStringExtra("key");
		// The caller's current value is the preselection, so its row shows checked once the list
		// loads.
		selectedId = getIntent().getStringExtra("value");
		selectedName = getIntent().getStringExtra("showValue");
		getContext().getContent().put("mark", null);
		String title = getIntent().getStringExtra("name");
		((TextView) findViewById(R.id.title_name1)).setText(title);
		View button = findViewById(R.id.left);
		button.setOnClickListener(this);
		button.setFocusable(true);
		button = findViewById(R.id.right);
		button.setOnClickListener(this);
		button.setFocusable(true);
		findViewById(R.id.gonglv_button1).setOnClickListener(this);
		findViewById(R.id.gonglv_button2).setOnClickListener(this);
	}

	/**
	 * Requests the department tree as long as it has not been received yet.
	 */
	protected void onResume() {
		super.onResume();
		if (!inited) {
			getContext().getController().getSingleTree(this, tree_type, key);
		}
	}

	private MenuInflater mInflater;
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		mInflater.inflate(R.menu.single_person, menu);
        return true;
    }

	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item=menu.getItem(0);
        // Item 0 toggles the row style; its title names the style it switches to.
        item.setTitle(simpleMode?"详细列表":"简洁列表");
		// Items 1 to 3 each pick a layout; the item at the index equal to mode is hidden, e.g.
		// mode 3 leaves items 1 and 2 visible.
		for (int i = 1; i < 4; i++) {
			MenuItem item1 = menu.getItem(i);
			item1.setVisible(i != mode);
		}
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.men110: {
			simpleMode=!simpleMode;
			// Setting the adapter again makes the ListView drop its recycled rows. Without it, a
			// simple row from people_select2, whose holder has no detailView2 or detailView3,
			// could be handed to getFullView and fail.
			listView.setAdapter(adapter);
			break;
		}
		case R.id.men111: {
			topView.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.GONE);
			mode=2;
			break;
		}
		case R.id.men112: {
			topView.setVisibility(View.GONE);
			bottomView.setVisibility(View.VISIBLE);
			mode=1;
			break;
		}
		case R.id.men113: {
			topView.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.VISIBLE);
			mode=3;
			break;
		}
		}
		return false;
	}

	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (!(view.getTag() instanceof ViewHolder))
			return;
		// While the list is empty the only row is the placeholder, whose holder never gets
		// rowData.
		if(personList.isEmpty())
			return;
		ViewHolder holder = (ViewHolder) view.getTag();
		try {
			selectedId = holder.rowData.getString(0);
			selectedName = holder.rowData.getString(1);
			// Redraws every row so the check icon moves; the count text does not depend on the
			// selection.
			adapter.notifyDataSetInvalidated();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void updateList(String condition, boolean locate) {
		// A call made while a fetch is running is dropped, not queued.
		if(loadingThread==null){
			personList.clear();
			adapter.notifyDataSetChanged();
			loadingThread= getContext().getController().getSingleUsers(this,
					tree_type, condition, where, locate);
			loadingThread.start();
		}
	}

	static class ViewHolder {
		TextView nameView, detailView1, detailView2, detailView3;
		ImageView icon;
		JSONArray rowData;
	}

	static class DataAdapter extends BaseAdapter {
		final SinglePersonActivity activity;

		DataAdapter(SinglePersonActivity activity) {
            super();
            this.activity = activity;
        } 

		public int getCount() {
			// Never below 1: with no people a single placeholder row is shown, its text chosen by
			// whether loadingThread is set.
			return Math.max(activity.personList.size(), 1);
		}

		public Object getItem(int position) {
			if (position < activity.personList.size())
				return activity.personList.get(position);
			else
				return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return activity.simpleMode?getSimpleView(position, convertView):getFullView(position, convertView);
		}

		private View getFullView(int position, View convertView) {
			ViewHolder holder;
			View v;
			if (convertView == null) {
				v = activity.lInflater.inflate(R.layout.people_select, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.nameView = (TextView) v.findViewById(R.id.textView1);
				holder.detailView1 = (TextView) v.findViewById(R.id.textView2);
				holder.detailView2 = (TextView) v.findViewById(R.id.textView3);
				holder.detailView3 = (TextView) v.findViewById(R.id.textView4);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			if(activity.personList.isEmpty()){
				holder.icon.setVisibility(View.GONE);
				holder.nameView.setTextColor(0xff666666);
				holder.nameView.setGravity(android.view.Gravity.RIGHT);
				holder.detailView1.setText("");
				holder.detailView2.setText("");
				holder.detailView3.setText("");
				holder.nameView.setText(activity.loadingThread==null?"\n无相关人员":"\n正在加载...");
			}else{
				holder.icon.setVisibility(View.VISIBLE);
				holder.nameView.setGravity(android.view.Gravity.LEFT);
				holder.nameView.setTextColor(0xff111111);
				JSONArray array = (JSONArray)activity.personList.get(position);
				try {
					holder.rowData = array;
					// Only the row whose id equals selectedId gets the check icon.
					if (array.getString(0).equals(activity.selectedId)) {
						holder.icon
								.setImageResource(R.drawable.holo_blue_bright_check);
					} else {
						holder.icon
								.setImageResource(R.drawable.holo_blue_bright_uncheck);
					}
					holder.nameView.setText(array.getString(1));
					holder.detailView1.setText(array.getString(2));
					holder.detailView2.setText(array.getString(3));
					holder.detailView3.setText(array.getString(4));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return v;
		}

		private View getSimpleView(int position, View convertView) {
			ViewHolder holder;
			View v;
			if (convertView == null) {
				v = activity.lInflater.inflate(R.layout.people_select2, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.nameView = (TextView) v.findViewById(R.id.textView1);
				holder.detailView1 = (TextView) v.findViewById(R.id.textView2);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			if(activity.personList.isEmpty()){
				holder.icon.setVisibility(View.GONE);
				holder.nameView.setTextColor(0xff666666);
				holder.nameView.setGravity(android.view.Gravity.RIGHT);
				holder.detailView1.setText("");
				holder.nameView.setText(activity.loadingThread==null?"\n无相关人员":"\n正在加载...");
			}else{
				holder.icon.setVisibility(View.VISIBLE);
				holder.nameView.setGravity(android.view.Gravity.LEFT);
				holder.nameView.setTextColor(0xff111111);
				JSONArray array = (JSONArray)activity.personList.get(position);
				try {
					holder.rowData = array;
					if (array.getString(0).equals(activity.selectedId)) {
						holder.icon
								.setImageResource(R.drawable.holo_blue_bright_check);
					} else {
						holder.icon
								.setImageResource(R.drawable.holo_blue_bright_uncheck);
					}
					holder.nameView.setText(array.getString(1));
					holder.detailView1.setText(array.getString(2));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return v;
		}
	}
}
