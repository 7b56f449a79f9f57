package com.obrevel.ces.app.view.select;

import com.obrevel.ces.app.entity.TreeNode;
import com.obrevel.ces.app.view.BaseActivity;

/**
 * 描述：基础选择器<br>
 */
public abstract class BaseSelectActivity extends BaseActivity {

	/**
	 * 更新列表
	 * 
	 * @param value
	 *            选中数据
	 * @param isRoot
	 *            是否为根节点
	 */
	public abstract void updateList(String value, boolean isRoot);

	/**
	 * 获取子节点
	 * 
	 * @param node
	 *            当前节点
	 */
	public abstract void getSubTree(TreeNode node);
}
