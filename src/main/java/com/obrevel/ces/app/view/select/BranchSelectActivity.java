/*
 * Shows a selectable tree in a window and hands the choice back through the shared context
 * content. onCreate reads the type, key, value and title from the intent, and onResume asks the
 * controller once for the tree. The controller's answer comes back through advance, which builds a
 * BranchTree in the content layout and later passes it each sub-tree answer. The toolbar buttons
 * close the window, clear the selection, or write the result and close.
 */
package com.obrevel.ces.app.view.select;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.entity.TreeNode;

import org.json.JSONObject;

public class BranchSelectActivity extends BaseSelectActivity {

	/** 是否已填充数据 */
	private boolean inited;
	/** 树型结构 */
	private BranchTree branchTree;

	/** 数据类型 */
	private String tree_type;
	/** 左边栏信息 */
	private String key;
	/** 数据值 */
	private String value;

	private LinearLayout mainLayout;

	/**
	 * Routes controller answers by action name; the sub-tree answers call into branchTree, so they
	 * rely on an earlier tree answer having created it.
	 */
	@Override
	public void advance(Object modelObj, String action) {
		if (action.equals("getBranchTree")) {
			// Setting inited here stops onResume from requesting the tree again when the screen
			// comes back to the front.
			inited = true;
			JSONObject jsonObj = (JSONObject) modelObj;
			boolean isMultiChoice = false;
			// 类型为194或170时可以多选
			if ("194".equals(tree_type) || "170".equals(tree_type)) {
				isMultiChoice = true;
			}
			// 初始化数据
			branchTree = new BranchTree(this, mainLayout, jsonObj.optJSONObject("t"), isMultiChoice);
			// The "d" value is a comma-separated list of ids to preselect; when it is absent the
			// cast yields null and nothing is preselected.
			branchTree.branchInit((String) jsonObj.opt("d"));
		} else if (action.equals("getBranchSubTree")) {
			// 异步加载完子节点
			String json = (String) modelObj;
			branchTree.branchUpdate(json);
		} else if (action.equals("getBudgetTree")) {
			inited = true;
			// 初始化数据
			branchTree = new BranchTree(this, mainLayout, modelObj, false);
			// The budget tree is always single choice and starts with nothing selected.
			branchTree.branchInit(null);
		} else if (action.equals("getBudgetSubTree")) {
			// 异步加载完子节点
			String json = (String) modelObj;
			branchTree.branchUpdate(json);
		}
	}

	private void clear() {
		branchTree.clear();
	}

	/**
	 * mark and fieldKey are written before branchTree.done adds fieldValue and fieldShowValue, so
	 * all four are in the content when the screen closes.
	 */
	private void done() {
		// 标志
		getContext().getContent().put("mark", "mark");
		// 设置左边栏显示
		getContext().getContent().put("fieldKey", key);
		// 设置隐藏域和右边栏显示
		branchTree.done();
		this.finish();
	}

	/**
	 * BranchTree calls this when an unloaded node is expanded; the answer returns through advance
	 * as a sub-tree action.
	 */
	public void getSubTree(TreeNode node) {
		// 类型为22时获取预算子树
		if ("22".equals(tree_type)) {
			getContext().getController().getBudgetSubTree(this, node);
		} else {
			// 获取子树数据
			getContext().getController().getBranchSubTree(this, tree_type, node.getId());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.clear:
			// Clear and ok do nothing until the tree answer has arrived, because branchTree is
			// still null.
			if (branchTree != null)
				clear();
			break;
		case R.id.ok:
			if (branchTree != null)
				done();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_common);

		mainLayout = (LinearLayout) findViewById(R.id.contentLayout);
		inited = false;
		tree_type = getIntent().getStringExtra("type");
		key = getIntent().getStringExtra("key");
		// value holds the preselected ids sent with getBranchTree; the budget request does not use
		// it.
		value = getIntent().getStringExtra("value");

		// 清除标志
		getContext().getContent().put("mark", null);

		String title = getIntent().getStringExtra("name");
		TextView titleTV = (TextView) this.findViewById(R.id.title);
		titleTV.setText(title);

		View home = this.findViewById(R.id.back);
		home.setOnClickListener(this);
		home.setFocusable(true);

		View ok = this.findViewById(R.id.ok);
		ok.setOnClickListener(this);

		View clear = this.findViewById(R.id.clear);
		clear.setOnClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		if (!inited) {
			// 类型为22时请求预算树
			if ("22".equals(tree_type)) {
				// 请求预算树数据
				getContext().getController().getBudgetTree(this);
			} else {
				// 请求树数据
				getContext().getController().getBranchTree(this, tree_type, value);
			}
		}
	}

	/**
	 * BranchTree calls this on every single-choice selection, but nothing is refreshed here.
	 */
	public void updateList(String id, boolean isFirst) {
		// do nothing
	}
}
