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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.DaemonNotificationTools;
import com.obrevel.ces.app.db.NoticeDAO;
import com.obrevel.ces.app.entity.Notice;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Toasts;

import java.util.ArrayList;
import java.util.Collections;

public class NoticeActivity extends BaseActivity
{

	final Object searchMutex = new Object();
	boolean searchMode;
	private ListView listView;
	private AlertDialog dialog,dialog2;
	TextView tvTitle;
	String titlePrefix;
	private ContentObserver contentObserver;

	View ly_search;

	ArrayList noticeList;

	DataAdapter adapter;

	private TextView et_s_title, et_s_user, et_s_date1, et_s_date2;

	private String sName, sUser, sDate1, sDate2;
	private View ly_condition;
	private TextView tv_condition;

	int type;

	@Override
	public void advance(Object result, String action)
	{
		if ("searchNotice".equals(action))
		{
			StringBuffer sb = new StringBuffer();
			if (StringUtils.isNotEmpty(sName))
			{
				sb.append("标题: ").append(sName).append("\n");
			}
			if (StringUtils.isNotEmpty(sUser))
			{
				sb.append("发布人: ").append(sUser).append("\n");
			}
			// Either end of the date range may be missing; the missing end is shown as "--".
			if (StringUtils.isNotEmpty(sDate1))
			{
				if (StringUtils.isNotEmpty(sDate2))
				{
					sb.append("日期: ").append(sDate1).append(" 到 ").append(sDate2).append("\n");
				}
				else
				{
					sb.append("日期: ").append(sDate1).append(" 到 --").append("\n");
				}
			}
			else
			{
				if (StringUtils.isNotEmpty(sDate2))
				{
					sb.append("日期: -- 到 ").append(sDate2).append("\n");
				}

			}

			if (sb.length() > 0)
			{
				// Drops the trailing "\n" added by the last condition line, so the condition text
				// does not end with a blank line.
				sb.setLength(sb.length() - 1);
				ly_condition.setVisibility(View.VISIBLE);
				tv_condition.setText(sb);
			}
			else
			{
				ly_condition.setVisibility(View.GONE);
			}
			// The result list is reversed in place, so the display order is the opposite of the
			// order the search returns; the caller's list is also changed.
			ArrayList lst = (ArrayList)result;
			Collections.reverse(lst);
			noticeList = lst;
			tvTitle.setText(titlePrefix + "(" + noticeList.size() + ")");
			adapter.notifyDataSetChanged();
			ly_search.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (ly_search.getVisibility() == View.VISIBLE)
		{
			ly_search.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.search :
				search();
				break;
			case R.id.attach :
				dialog.show();
				break;
			case R.id.title_left_btn :
				finish();
				break;
			case R.id.sDate1 :
				showDatePicker(et_s_date1, "开始日期:");
				break;
			case R.id.sDate2 :
				showDatePicker(et_s_date2, "结束日期:");
				break;
			case R.id.btnSearch :
				doSearch();
				break;
			case R.id.btn_reset :
				doReset();
				break;
			case R.id.global_ok :
				// Both dialogs share this handler because they inflate the same global_ok_cancel
				// layout, so the dialog that is showing decides whether OK means sync or clear.
				if (dialog.isShowing())
				{
					update();
				}
				else if (dialog2.isShowing())
				{
					clearList();
				}
				dialog.dismiss();
				dialog2.dismiss();
				break;
			case R.id.global_cancel :
				dialog.dismiss();
				dialog2.dismiss();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bulletin_list);

		{
			//确认同步对话框
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.global_ok_cancel, null);
			alertDialogBuilder.setView(dialogView);
			dialog = alertDialogBuilder.create();
			dialog.setTitle("是否同步列表信息?");
			// Any type other than 1, 2 or 3 (including a missing extra, which gives 0) is labelled
			// as 通知公告.
			type = getIntent().getIntExtra("type", 0);
			titlePrefix = ((type == 1) ? "制度文件"
				: (type == 2) ? "建工简报" : (type == 3) ? "学习园地" : "通知公告");
			dialogView.findViewById(R.id.global_ok).setOnClickListener(this);
			dialogView.findViewById(R.id.global_cancel).setOnClickListener(this);
		}
		{
			//确认清空对话框
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.global_ok_cancel, null);
			alertDialogBuilder.setView(dialogView);
			dialog2 = alertDialogBuilder.create();
			dialog2.setTitle("是否清空列表数据?");
			dialogView.findViewById(R.id.global_ok).setOnClickListener(this);
			dialogView.findViewById(R.id.global_cancel).setOnClickListener(this);
		}

		View ly = findViewById(R.id.attach);
		ly.setOnClickListener(this);
		ly.setFocusable(true);
		findViewById(R.id.title_left_btn).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);

		findViewById(R.id.sDate1).setOnClickListener(this);
		findViewById(R.id.sDate2).setOnClickListener(this);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		findViewById(R.id.btn_reset).setOnClickListener(this);
		ly_search = findViewById(R.id.layout_search);

		tvTitle = (TextView)findViewById(R.id.title);

		listView = (ListView)findViewById(R.id.listView1);

		et_s_title = (TextView)findViewById(R.id.sName);
		et_s_user = (TextView)findViewById(R.id.sUser);
		et_s_date1 = (TextView)findViewById(R.id.sDate1);
		et_s_date2 = (TextView)findViewById(R.id.sDate2);
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long rowId)
			{
				ly_search.setVisibility(View.GONE);
				// Guards the placeholder row: when the list is empty, clicking it does nothing
				// beyond closing the search panel.
				if (noticeList != null && !noticeList.isEmpty())
				{
					Intent intent = new Intent(NoticeActivity.this, NoticeInfoActivity.class);
					String id = ((Notice)noticeList.get(position)).getDocid();
					intent.putExtra("docid", id);
					intent.putExtra("label", titlePrefix);
					startActivity(intent);

					// 移除通知栏
					DaemonNotificationTools.removeNotification(NoticeActivity.this, "notice", id);
				}
			}

		});

		adapter = new DataAdapter(this, this);
		// sName and the other search fields are still null here, so this first load is unfiltered.
		noticeList = NoticeDAO.queryNotice(type, sName, sUser, sDate1, sDate2);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// The title count is set again at every reload, so it always matches the size of the list
		// on screen.
		tvTitle.setText(titlePrefix + "(" + noticeList.size() + ")");

		ly_condition = findViewById(R.id.layout_condition);
		tv_condition = (TextView)findViewById(R.id.tv_condition);

		// Matches descendant URIs too, so changes under this path also trigger a reload of the
		// list.
		Uri uri = Uri.parse("content://com.obrevel.ces.app/Notice");
		contentObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				super.onChange(selfChange);
				// While a search result is on screen, database changes must not replace it with
				// the full list; resetSearch clears searchMode again.
				synchronized (searchMutex)
				{
					if (searchMode)
					{
						return;
					}
				}
				// Reloads without the search fields, so it always shows the unfiltered list for
				// this type.
				noticeList = NoticeDAO.queryNotice(type);
				tvTitle.setText(titlePrefix + "(" + noticeList.size() + ")");
				adapter.notifyDataSetChanged();
			};
		};
		// Must stay paired with the unregister in onDestroy, or the observer would outlive the
		// activity.
		getContentResolver().registerContentObserver(uri, true, contentObserver);

		// Syncs from the server on every launch; this also clears any search state.
		update();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.content_top_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.list_sync :
				dialog.show();
				return true;
			case R.id.list_clear :
				dialog2.show();
				return true;
		}
		return false;
	}

	private void clearList()
	{
		ly_search.setVisibility(View.GONE);
		resetSearch();
		ArrayList list = new ArrayList();
		// Saving an empty list for this type is how the stored notices are cleared; the content
		// observer then reloads the now-empty list.
		NoticeDAO.saveNotice(this, this.getContentResolver(), type, list);
	}

	private void doReset()
	{
		resetSearch();
		noticeList = NoticeDAO.queryNotice(type);
		tvTitle.setText(titlePrefix + "(" + noticeList.size() + ")");
		adapter.notifyDataSetChanged();
		ly_search.setVisibility(View.GONE);
	}

	private void doSearch()
	{
		sName = et_s_title.getText().toString().trim();
		sUser = et_s_user.getText().toString().trim();
		sDate1 = et_s_date1.getText().toString().trim();
		sDate2 = et_s_date2.getText().toString().trim();

		boolean hasValue = StringUtils.isNotEmpty(sName) || StringUtils.isNotEmpty(sUser)
			|| StringUtils.isNotEmpty(sDate1) || StringUtils.isNotEmpty(sDate2);
		// A search with no conditions at all is rejected with a toast and searchMode stays
		// unchanged.
		if (hasValue)
		{
			synchronized (searchMutex)
			{
				// Set before the request goes out, so an observer change arriving meanwhile cannot
				// overwrite the pending search result.
				searchMode = true;
			}
			// The result comes back through advance with action "searchNotice".
			getContext().getController().searchNotice(this, type, sName, sUser, sDate1, sDate2);
		}
		else
		{
			Toasts.showShort(this, "查询条件不能为空");
		}
	}

	private void resetSearch()
	{
		synchronized (searchMutex)
		{
			searchMode = false;
		}
		et_s_title.setText("");
		et_s_user.setText("");
		et_s_date1.setText("");
		et_s_date2.setText("");
		ly_condition.setVisibility(View.GONE);
	}

	private void search()
	{
		// Toggles the search panel; the back key also closes it before it leaves the activity.
		ly_search.setVisibility(ly_search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void update()
	{
		ly_search.setVisibility(View.GONE);
		resetSearch();
		// Fetches notices of the current type; the refreshed list reaches the screen through the
		// content observer.
		getContext().getController().getNotice(this, type);
	}

	@SuppressWarnings("rawtypes")
	private class DataAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;

		final NoticeActivity activity;

		public DataAdapter(NoticeActivity activity, Context context)
		{
			this.activity = activity;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			// Reports at least one row even when noticeList is empty, so getView can draw the
			// single "no data" placeholder row instead of an empty list; getItem returns null for
			// that position.
			return Math.max(activity.noticeList.size(), 1);
		}

		public Object getItem(int position)
		{
			return (activity.noticeList.size() > position) ? activity.noticeList.get(position) : null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.bulletin_list_item, null);

				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.img_type);
				holder.title = (TextView)convertView.findViewById(R.id.tv_title);
				holder.category = (TextView)convertView.findViewById(R.id.tv_category);
				holder.author = (TextView)convertView.findViewById(R.id.tv_author);
				holder.time = (TextView)convertView.findViewById(R.id.tv_time);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			// An empty list means this call is for the placeholder row, so position 0 must not be
			// used to index noticeList.
			if (activity.noticeList.isEmpty())
			{
				holder.icon.setVisibility(View.GONE);
				holder.title.setTextColor(0xff666666);
				holder.title.setGravity(Gravity.CENTER_HORIZONTAL);

				holder.category.setText("");
				holder.author.setText("");
				holder.time.setText("");

				holder.title.setText("\n" + "无相关数据!");
			}
			else
			{
				holder.icon.setVisibility(View.VISIBLE);
				holder.title.setGravity(Gravity.LEFT);

				Notice bean = (Notice)activity.noticeList.get(position);
				// A seen value of 0 or less marks the notice as unread, which gives it a red title
				// and the "_unread" icon variant; any other extension falls back to the plain txt
				// icon.
				if (bean.getSeen() > 0)
				{
					holder.title.setTextColor(0xff666666);
					int resID = R.drawable.icon_type_txt; // default
					String ext = bean.getExt();
					if (ext.equals("html"))
					{
						resID = R.drawable.icon_type_txt;
					}
					else if (ext.equals("doc"))
					{
						resID = R.drawable.icon_type_doc;
					}
					else if (ext.equals("xls"))
					{
						resID = R.drawable.icon_type_xls;
					}
					else if (ext.equals("wps"))
					{
						resID = R.drawable.icon_type_wps;
					}
					holder.icon.setImageResource(resID);
				}
				else
				{
					holder.title.setTextColor(Color.RED);
					int resID = R.drawable.icon_type_txt; // default
					String ext = bean.getExt();
					if (ext.equals("html"))
					{
						resID = R.drawable.icon_type_txt_unread;
					}
					else if (ext.equals("doc"))
					{
						resID = R.drawable.icon_type_doc_unread;
					}
					else if (ext.equals("xls"))
					{
						resID = R.drawable.icon_type_xls_unread;
					}
					else if (ext.equals("wps"))
					{
						resID = R.drawable.icon_type_wps_unread;
					}
					holder.icon.setImageResource(resID);
				}

				holder.title.setText((position + 1) + ". " + bean.getTitle());
				holder.category.setText((bean.getSeccategoryname().length() > 0) ? bean.getSeccategoryname() : "");
				holder.author.setText(bean.getCuname());
				// Shows only the first 10 characters of vtime, so vtime must be at least 10
				// characters long or subSequence throws.
				holder.time.setText(bean.getVtime().subSequence(0, 10));
			}
			return convertView;
		}

	}

	private class ViewHolder
	{

		ImageView icon;
		TextView title;
		TextView category;
		TextView author;
		TextView time;

	}
}
