/*
 * Builds one picker-tree node from its JSON object and links it to its parent, with depth counted
 * from the root. The id, label, type, level and parent are fixed at construction, while the
 * children list and the expanded and hasChild flags are filled and changed from outside.
 */
package com.obrevel.ces.app.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择树的一个结点。JSON: "i" id (如 "com_7", "dept_7_12"), "v" 显示名称, "y" 类型
 * (0 不可选, 16/17 多选, 32/33 单选), "s" 子结点 (由树解析)。
 */
public class TreeNode {
	private final String id;
	private final String value;
	private final int type;
	private final int level;
	private final TreeNode parent;
	/**
	 * The constructor does not read "s", so this list starts empty and is filled through
	 * getChildren.
	 */
	private final List children = new ArrayList();
	private boolean expanded;
	private boolean hasChild;

	public TreeNode(JSONObject node, TreeNode parent) {
		// A missing key gives "" from optString and 0 from optInt, and type 0 means not
		// selectable.
		this.id = node.optString("i");
		this.value = node.optString("v");
		this.type = node.optInt("y");
		this.parent = parent;
		// The root is level 0, a child of a level-2 node is level 3; getBudgetSubTree asks the
		// server for level + 1.
		this.level = parent == null ? 0 : parent.level + 1;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public TreeNode getParent() {
		return parent;
	}

	public List getChildren() {
		return children;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean hasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	/** Whether this node is an ancestor of one of the selected nodes. */
	public boolean hasSelectedDescendant(List selectedNodes) {
		for (Object o : selectedNodes) {
			// The walk starts at each selected node's parent, so a node never counts as its own
			// descendant; the cost grows with the number selected times their depth.
			for (TreeNode n = ((TreeNode) o).parent; n != null; n = n.parent) {
				if (n == this) return true;
			}
		}
		return false;
	}
}
