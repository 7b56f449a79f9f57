/*
 * Lists the replies to one document, one page at a time. load asks the controller for the page at
 * start, by replydate with false as the order flag. advance either reloads after a deletion or
 * redraws the rows and the page label, and prev and next move start by limit. A long press asks
 * for confirmation, then deletes the reply whose id is kept in the row's tag.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.common.Toasts;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 回复记录: 每行一条回复, 长按删除
 */
public class ReplyLogActivity extends BaseActivity implements View.OnLongClickListener {

	private String			docid;
	/**
	 * Page size. start is the zero-based offset of the first row; the code only ever changes it by
	 * limit, so it stays a multiple of limit.
	 */
	private int				limit		= 25;
	private int				start		= 0;
	private int				totalCount	= 0;
	private LinearLayout	rows;

	private void load() {
		getContext().getController().getReplyLog(this, docid, "replydate", false, limit, start);
	}

	@Override
	public void advance(Object result, String type) {
		// After a deletion the page is fetched again instead of removing the row locally, so the
		// rows, totalCount and paging match the server.
		if ("deleteReply".equals(type)) {
			Toasts.showShort(this, "删除成功");
			load();
			return;
		}
		JSONObject json = (JSONObject) result;
		JSONArray data = json.optJSONArray("data");
		totalCount = json.optInt("totalCount");
		// 删除了本页最后一条时退回上一页
		if ((data == null || data.length() == 0) && start > 0) {
			// For example, start 25 with an empty page gives start 0 and a new load; on the first
			// page an empty result just clears the rows.
			start -= limit;
			load();
			return;
		}
		// The rows are rebuilt from scratch for each page.
		rows.removeAllViews();
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject row = data.optJSONObject(i);
			TextView tv = new TextView(this);
			// 回复人 时间 / 标题 / 内容
			tv.setText(row.optString("username") + "  " + row.optString("replydate") + "\n" + row.optString("title") + "\n" + row.optString("reply"));
			tv.setPadding(10, 10, 10, 10);
			tv.setTextColor(0xff222222);
			tv.setBackgroundResource(i % 2 == 0 ? R.drawable.shape_select_odd : R.drawable.shape_select_even);
			// The reply id is the tag, which onLongClick passes to deleteReply.
			tv.setTag(row.optString("id"));
			tv.setOnLongClickListener(this);
			rows.addView(tv);
		}
		// Page numbers start at one: start 50 with limit 25 is page 3.
		int page = start / limit + 1;
		// Ceiling division with a floor of 1: 51 replies give 3 pages, and 0 replies give 1.
		int pageCount = Math.max(1, (totalCount + limit - 1) / limit);
		((TextView) findViewById(R.id.reply_page)).setText("第 " + page + " 页 共 " + pageCount + " 页");
		// Disabling prev on page 1 and next on the last page stops these buttons from moving start
		// below 0 or past the last page.
		findViewById(R.id.reply_prev).setEnabled(page > 1);
		findViewById(R.id.reply_next).setEnabled(page < pageCount);
	}

	@Override
	public boolean onLongClick(final View v) {
		new AlertDialog.Builder(this).setMessage("确定要删除吗?").setPositiveButton("删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// v is final so the listener can read its tag; the result comes back to advance
				// with type deleteReply.
				getContext().getController().deleteReply(ReplyLogActivity.this, (String) v.getTag());
			}
		}).setNegativeButton("取消", null).show();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.reply_prev:
			start -= limit;
			load();
			break;
		case R.id.reply_next:
			start += limit;
			load();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_reply_log);
		docid = getIntent().getStringExtra("docid");
		rows = (LinearLayout) findViewById(R.id.reply_rows);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.reply_prev).setOnClickListener(this);
		findViewById(R.id.reply_next).setOnClickListener(this);
		load();
	}

}
