/*
 * Shows one of three task lists, chosen by the "type" intent extra, from the copy stored through
 * TaskDAO, and draws it with DataAdapter, which reads this activity's taskList, loaded and type
 * fields directly. On creation it loads the stored list and registers a ContentObserver that
 * reloads it when data for that type changes. It then asks the controller to sync, and results
 * come back through advance(), keyed by operation name. A search replaces taskList with the
 * controller's results, and while searchMode is set under searchMutex the observer skips reloads
 * so those results stay on screen.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.DaemonNotificationTools;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.ces.app.entity.Task;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Toasts;

import java.util.ArrayList;
import java.util.Collections;

public class TaskListActivity extends BaseActivity {
	/**
	 * Reads taskList, loaded and type from this activity on every redraw, so any change to them
	 * needs notifyDataSetChanged afterwards.
	 */
	DataAdapter adapter;
	private AlertDialog dialog;// 同步数据对话框
	private AlertDialog dialog2;// 清空数据对话框
	private ListView listView;
	ArrayList taskList;
	/**
	 * True from doSearch until resetSearch; the observer checks it under searchMutex before
	 * reloading from the store.
	 */
	boolean searchMode;

	View ly_search;
	private TextView et_s_title;
	private TextView et_s_user;
	private TextView et_s_date1;
	private TextView et_s_date2;
	/**
	 * Trimmed field values from the last doSearch, read again in advance() to build the condition
	 * summary.
	 */
	private String sName;
	private String sUser;
	private String sDate1;
	private String sDate2;

	private TextView title;
	private View ly_condition;
	private TextView tv_condition;

	private ContentObserver contentObserver;

	final Object searchMutex = new Object();

	/**
	 * False only while a sync started by update() is pending; it picks the placeholder text.
	 */
	boolean loaded;

	String type; // 当前列表类型：todoTask(待办) takenTask(已办) completeTask(办结)

	/**
	 * Stores an empty list for this type but leaves taskList untouched, so the screen changes only
	 * if the observer reacts; resetSearch runs first so searchMode cannot block that.
	 */
	private void clearList() {
		ly_search.setVisibility(View.GONE);
		resetSearch();
		ArrayList list = new ArrayList();
		TaskDAO.saveTask(this, getContentResolver(), list, type);
	}

	/**
	 * Reloads from TaskDAO directly, because clearing searchMode raises no change event that would
	 * make the observer reload.
	 */
	private void doReset() {
		resetSearch();
		taskList = TaskDAO.queryTask(type);
		setTitle();
		adapter.notifyDataSetChanged();
		ly_search.setVisibility(View.GONE);
	}

	private void doSearch() {
		sName = et_s_title.getText().toString().trim();
		sUser = et_s_user.getText().toString().trim();
		sDate1 = et_s_date1.getText().toString().trim();
		sDate2 = et_s_date2.getText().toString().trim();
		// One non-empty field is enough; for example, with only the user field filled, the other
		// three are sent as empty strings.
		boolean pass = StringUtils.isNotEmpty(sName)
				|| StringUtils.isNotEmpty(sUser)
				|| StringUtils.isNotEmpty(sDate1)
				|| StringUtils.isNotEmpty(sDate2);
		if (pass) {
			synchronized (searchMutex) {
				// Set before the request so that a change event arriving during the search does
				// not overwrite its results.
				searchMode = true;
			}
			getContext().getController().searchTasks(this, type, sName, sUser,
					sDate1, sDate2);
		} else {
			Toasts.showShort(this, "查询条件不能为空");
		}
	}

	private void resetSearch() {
		synchronized (searchMutex) {
			searchMode = false;
		}
		et_s_title.setText("");
		et_s_user.setText("");
		et_s_date1.setText("");
		et_s_date2.setText("");
		ly_condition.setVisibility(View.GONE);
	}

	private void search() {
		boolean visible = ly_search.getVisibility() == View.VISIBLE;
		ly_search.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Appends the item count, so three to-do tasks give "待办事宜(3)". An unknown type leaves the
	 * title unchanged.
	 */
	final void setTitle() {
		String size = "(" + taskList.size() + ")";
		if ("todoTask".equals(type)) {
			title.setText("待办事宜" + size);
		} else if ("takenTask".equals(type)) {
			title.setText("已办事宜" + size);
		} else if ("completeTask".equals(type)) {
			title.setText("办结事宜" + size);
		}

	}

	// 异步更新
	private void update() {
		ly_search.setVisibility(View.GONE);
		// Search mode is cleared first so the observer accepts the reload caused by the sync.
		// loaded=false switches the empty placeholder to loading.
		resetSearch();
		loaded = false;
		getContext().getController().getTasks(this, type);
	}

	@Override
	public void advance(Object obj, String operation) {
		if (operation.equals("getTasks")) {
			// Set before notifying so that an empty list shows the no-data text instead of the
			// loading text.
			loaded = true;
			adapter.notifyDataSetChanged();
		} else if ("searchTasks".equals(operation)) {
			// 显示查询条件
			StringBuffer sb = new StringBuffer();
			if (StringUtils.isNotEmpty(sName)) {
				sb.append("流程标题: ").append(sName).append("\n");
			}
			if (StringUtils.isNotEmpty(sUser)) {
				sb.append("创建人: ").append(sUser).append("\n");
			}
			if (StringUtils.isNotEmpty(sDate1)) {
				if (StringUtils.isNotEmpty(sDate2)) {
					sb.append("日期: ").append(sDate1).append(" 到 ")
							.append(sDate2).append("\n");
				} else {
					sb.append("日期: ").append(sDate1).append(" 到 --\n");
				}
			} else if (StringUtils.isNotEmpty(sDate2)) {
				sb.append("日期: -- 到 ").append(sDate2).append("\n");
			}
			if (sb.length() > 0) {
				// Drops the trailing newline of the last line; with only a user "x" the text
				// becomes "创建人: x".
				sb.setLength(sb.length() - 1);
				ly_condition.setVisibility(View.VISIBLE);
				tv_condition.setText(sb);
			} else {
				ly_condition.setVisibility(View.GONE);
			}
			ArrayList list = (ArrayList) obj;
			// Reverses the list passed in, in place, so the controller's order is inverted before
			// it is shown.
			Collections.reverse(list);
			taskList = list;
			setTitle();
			adapter.notifyDataSetChanged();
			ly_search.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes an open search panel first and leaves the screen only on a second press.
		if (ly_search.getVisibility() == View.VISIBLE) {
			ly_search.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_log:
			// 确认同步或清空列表
			if (dialog.isShowing()) {
				update();
			} else if (dialog2.isShowing()) {
				clearList();
			}
			dialog.dismiss();
			dialog2.dismiss();
			break;
		case R.id.ly_cancel:
			dialog.dismiss();
			dialog2.dismiss();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.menu:
			// 选择菜单
			dialog.show();
			break;
		case R.id.ibt_search:
			search();
			break;
		case R.id.et_s_date1:
			showDatePicker(et_s_date1, "开始日期:");
			break;
		case R.id.et_s_date2:
			showDatePicker(et_s_date2, "结束日期:");
			break;
		case R.id.bt_search:
			doSearch();
			break;
		case R.id.bt_reset:
			doReset();
			break;
		default:
			break;
		}

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tasklist);

		// 确定列表类型
		type = getIntent().getStringExtra("type");

		title = (TextView) this.findViewById(R.id.title);
		if ("todoTask".equals(type)) {
			title.setText("待办事宜");
		} else if ("takenTask".equals(type)) {
			title.setText("已办事宜");
		} else if ("completeTask".equals(type)) {
			title.setText("办结事宜");
			// Only the completed list gets a visible search button.
			findViewById(R.id.ibt_search).setVisibility(View.VISIBLE);
		}

		// 配置菜单对话框
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View layout = factory.inflate(R.layout.dialog_list, null);

		builder1.setView(layout);
		dialog = builder1.create();
		dialog.setTitle("是否同步列表信息?");

		View ly_log = layout.findViewById(R.id.ly_log);
		ly_log.setOnClickListener(this);
		View ly_cancel = layout.findViewById(R.id.ly_cancel);
		ly_cancel.setOnClickListener(this);

		View layout2 = factory.inflate(R.layout.dialog_list, null);
		// The builder is reused: swapping its view before the second create() gives dialog2 its
		// own layout and buttons.
		builder1.setView(layout2);
		dialog2 = builder1.create();
		dialog2.setTitle("是否清空列表数据?");
		View ly_clear = layout2.findViewById(R.id.ly_log);
		ly_clear.setOnClickListener(this);
		View ly_cancel2 = layout2.findViewById(R.id.ly_cancel);
		ly_cancel2.setOnClickListener(this);

		View menuButton = this.findViewById(R.id.menu);
		menuButton.setOnClickListener(this);
		menuButton.setFocusable(true);
		View backButton = this.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		backButton.setFocusable(true);

		ly_search = findViewById(R.id.ly_search);
		et_s_title = (TextView) findViewById(R.id.et_s_title);
		et_s_user = (TextView) findViewById(R.id.et_s_user);
		et_s_date1 = (TextView) findViewById(R.id.et_s_date1);
		et_s_date2 = (TextView) findViewById(R.id.et_s_date2);

		listView = (ListView) this.findViewById(R.id.taskList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				ly_search.setVisibility(View.GONE);
				// An empty list still shows one placeholder row, and tapping it does nothing.
				if (taskList == null || taskList.isEmpty()) {
					return;
				}
				Intent intent = new Intent(TaskListActivity.this,
						TaskInfoActivity.class);
				// Positions match taskList indices because getView numbers rows by the same
				// position.
				String requestid = ((Task) taskList.get(position)).getRequestid();
				intent.putExtra("requestid", requestid);
				intent.putExtra("type", type);
				TaskListActivity.this.startActivity(intent);
				//移除待办事项提醒
				DaemonNotificationTools.removeNotification(TaskListActivity.this, "task", requestid);
			}
		});
		adapter = new DataAdapter(this, this);
		// The stored list is shown right away with loaded true; update() at the end then switches
		// to loading until the sync returns.
		taskList = TaskDAO.queryTask(type);
		setTitle();
		listView.setAdapter(adapter);
		loaded = true;
		adapter.notifyDataSetChanged();

		// 注册数据变化事件
		Uri uri = Uri.parse("content://com.obrevel.ces.app/" + type);
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				synchronized (searchMutex) {
					if (searchMode)
						return;
				}
				// Runs on the Handler made in onCreate, so the list is replaced and redrawn on
				// that thread.
				taskList = TaskDAO.queryTask(type);
				setTitle();
				adapter.notifyDataSetChanged();
			}
		};
		getContentResolver().registerContentObserver(uri, true, contentObserver);

		findViewById(R.id.ibt_search).setOnClickListener(this);

		ly_condition = findViewById(R.id.ly_condition);
		tv_condition = (TextView) findViewById(R.id.tv_condition);

		findViewById(R.id.et_s_date1).setOnClickListener(this);
		findViewById(R.id.et_s_date2).setOnClickListener(this);
		findViewById(R.id.bt_search).setOnClickListener(this);
		findViewById(R.id.bt_reset).setOnClickListener(this);

		// 自动更新一次
		update();
	}

	@Override
	protected void onDestroy() {
		// Without this, the observer would keep this activity reachable after it is destroyed.
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shadows the field of the same name; the chosen dialog is picked by menu item, and any
		// other item returns false so the platform handles it.
		AlertDialog dialog;
		switch (item.getItemId()) {
		case R.id.add_menu_item:
			dialog = this.dialog;
			break;
		case R.id.clear_menu_item:
			dialog = dialog2;
			break;
		default:
			return false;
		}
		dialog.show();
		return true;

	}

	static class ViewHolder {
		TextView levelView;
		TextView titleView;
		TextView timeView;
		TextView ownerView;
	}

	/**
	 * A stateless view over the activity's fields, with one placeholder row when the list is
	 * empty.
	 */
	static class DataAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		final TaskListActivity activity;

		public DataAdapter(TaskListActivity activity, Context context) {
			this.activity = activity;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// 初始时应至少显示一行
			return Math.max(activity.taskList.size(), 1);
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the placeholder row, whose position has no task.
			if (activity.taskList.size() > position) {
				return activity.taskList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, and a ViewHolder caches the four child views so findViewById runs
			// once per row view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.levelView = (TextView) convertView.findViewById(R.id.level);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.ownerView = (TextView) convertView.findViewById(R.id.owner);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (activity.taskList.isEmpty()) {
				// Every field is reset because a recycled view may still show a previous task.
				holder.levelView.setText("");
				holder.titleView.setTextColor(0xff666666);
				holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
				holder.timeView.setText("");
				holder.ownerView.setText("");
				// loaded is false only between update() and the "getTasks" callback in advance(), so
				// the placeholder reads loading until the sync returns and no-data after.
				if (activity.loaded) {
					holder.titleView.setText("\n无相关数据");
				} else {
					holder.titleView.setText("\n正在加载...");
				}
			} else {
				// Gravity is reset because a recycled row may have been the centered placeholder.
				holder.titleView.setGravity(Gravity.LEFT);
				Task entry = (Task) activity.taskList.get(position);
				// 设置缓急程度
				switch (entry.getLevel()) {
				case 1:
					holder.levelView.setText("!");
					break;
				case 2:
					holder.levelView.setText("!!");
					break;
				default:
					holder.levelView.setText("");
				}
				// 待办如果未读，级别显示成红色，标题加深
				if (entry.getSeen() == 0 && "todoTask".equals(activity.type)) {
					holder.levelView.setTextColor(Color.RED);
					holder.titleView.setTextColor(0xff111111);
				} else {
					holder.levelView.setTextColor(0xff666666);
					holder.titleView.setTextColor(0xff666666);
				}

				// Numbering is one-based, so position 0 reads "1. " followed by the title.
				holder.titleView.setText((position + 1) + ". "
						+ entry.getTitle());
				holder.timeView.setText(entry.getLasttime());
				holder.ownerView.setText(entry.getCuname());

			}

			return convertView;
		}
	}
}
