/*
 * Manages a list of reply phrases stored as one preference string, tagStr, joined with "@~".
 * setValue splits that string into tagArr and numbered adapter rows. Item clicks open update and
 * long presses open delete, and the confirm listeners then rewrite tagStr and call setValue with
 * getReply() to refresh. selectedTag and tagEditText are package fields those listeners read, so
 * update or the long-click handler must set them before a confirm button runs.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.R;

import java.util.ArrayList;

public class TagSetActivity extends BaseActivity {
	/**
	 * Raw phrases in display order; row n shows tagArr.get(n) with an "n." prefix, so list
	 * positions index it directly.
	 */
	ArrayList		tagArr;
	/**
	 * Phrase being edited or deleted; an empty string means update is adding a new phrase.
	 */
	String			selectedTag;
	EditText tagEditText;
	private TextView tvTagNew;
	private ArrayAdapter<String> adapter;
	private ListView tagListView;
	private LayoutInflater myInflater;
	/**
	 * A stored "#" marks a list the user emptied and becomes ""; a missing key gives the three
	 * default phrases.
	 */
	final String getReply() {
		String r=settings.getString("tagStr", "同意@~已审核@~拟同意,请领导审示");
		if("#".equals(r)){
			r="";
		}
		return r;
	}

	/**
	 * Shows and stores the defaults at once, with no confirmation.
	 */
	private void revertDef(){
		String str = "同意@~已审核@~拟同意,请领导审示";
		setValue(str);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tagStr", str);
		editor.commit();
	}
	final void setValue(String items) {
		tagArr = new ArrayList();
		adapter.clear();
		// Empty input yields an empty list, since splitting "" would add one blank phrase. For
		// "a@~b" the rows are "1.a" and "2.b".
		if (items.length() > 0) {
			String[] ret = items.split("@~");
		
			for (int i = 0; i < ret.length; i++) {
				String item = ret[i];
				tagArr.add(item);
				adapter.add((i + 1) + "." + item);
			}
		}
		adapter.notifyDataSetChanged();
	}

	final void update(String tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TagSetActivity.this);

		View view = myInflater.inflate(R.layout.dlg_tag_edit, null);

		tagEditText = (EditText) view.findViewById(R.id.etTag);

		tagEditText.setText(tag);
		// Read by TagAddConfirmListener to choose between renaming and adding.
		selectedTag = tag;

		builder.setView(view);
		builder.setTitle(tag.length() > 0 ? "编辑签字意见:"
				: "新增签字意见:");

		builder.setPositiveButton("确定", 
				new TagAddConfirmListener(this));
		builder.setNegativeButton("取消",
				new TagAddCancelListener(this));

		builder.show();
	}

	public void delete() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("确定删除该数据?");

		adb.setPositiveButton("确定", 
				new TagDeleteConfirmListener(this));
		adb.setNegativeButton("取消", 
				new TagDeleteCancelListener(this));

		adb.show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.imgMenu:
			openOptionsMenu();
			break;
		case R.id.tvTagNew:
			update("");
			break;

		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blank);
		myInflater = LayoutInflater.from(this);
		tvTagNew=(TextView) findViewById(R.id.tvTagNew);
		tagListView=(ListView) findViewById(R.id.listView);
		tvTagNew.setText(Html.fromHtml("<a href=\"#\">新增签字意见</ul>"));
		tvTagNew.setFocusable(true);
		tvTagNew.setOnClickListener(this);
		
		View imgBack = findViewById(R.id.imgBack);
		imgBack.setFocusable(true);
		imgBack.setOnClickListener(this);
		View imgMenu = findViewById(R.id.imgMenu);
		imgMenu.setFocusable(true);
		imgMenu.setOnClickListener(this);
		
		// The adapter must exist before setValue runs, because setValue clears it.
		adapter = new ArrayAdapter<String>(this,
				R.layout.simple_row);

		tagListView.setAdapter(adapter);
		

		tagListView.setOnItemClickListener(new TagItemClickListener(this));

		tagListView
				.setOnItemLongClickListener(new TagItemLongClickListener(this));

		// init
		setValue(this.getReply());
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.imgdef:
			this.revertDef();
			break;
		default:
			return false;
		}
		return true;
	}
}
