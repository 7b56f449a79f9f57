/*
 * Builds an indented, expandable tree of rows inside one LinearLayout and tracks which nodes the
 * user has checked. parseJson turns JSON into TreeNode lists, branchInit draws them and applies
 * the initial ids, and each row's toggle and check frame send clicks back through onClick. Rows
 * are found again through nodeMap, which maps a node id to its row view, and checked ids are kept
 * in selectedNodes. Nodes whose children are still being fetched get a placeholder row, kept in
 * loadingViews, until branchUpdate fills them in. done writes the chosen ids and names into the
 * activity's shared content.
 */
package com.obrevel.ces.app.view.select;

import android.graphics.Color;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.entity.TreeNode;
import com.obrevel.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchTree implements View.OnClickListener {

	/** 是否已经初始化，初始化为判断用 */
	private boolean inited;
	/** 是否可多选 */
	private boolean isMultiChoice;
	/** 布局加载器 */
	private LayoutInflater mInflater;
	/** Activity */
	private BaseSelectActivity activity;

	/** 主布局，如 LinearLayout */
	private LinearLayout mainLayout;
	/** 已选中的结点列表 */
	private List selectedNodes;
	/** 根结点列表 */
	private List nodeList;
	/** 用于发起请求时先保存对应结点的 view，
	 * 当子结点加载完之后只要移除即可*/
	private Map loadingViews;
	/** 结点和对应 view 的键值对*/
	private Map nodeMap;

	/**
	 * 构造方法，初始化所有属性，包括解析数据
	 * 
	 * @param activity
	 *            Activity
	 * @param mainLayout
	 *            主布局，如 LinearLayout
	 * @param json
	 *            JSON 数据
	 * @param isMultiChoice
	 *            是否可多选
	 */
	public BranchTree(BaseSelectActivity activity, LinearLayout mainLayout, Object json, boolean isMultiChoice) {
		this.activity = activity;
		this.mainLayout = mainLayout;
		this.isMultiChoice = isMultiChoice;

		mInflater = LayoutInflater.from(activity);
		nodeList = new ArrayList();
		// Parsing runs before the maps exist, which works because parseJson only builds TreeNode
		// lists; nothing is drawn until branchInit.
		parseJson(json, nodeList, null);
		nodeMap = new HashMap();
		loadingViews = new HashMap();
		selectedNodes = new ArrayList();
		// 默认为 false
		inited = false;
	}

	/**
	 * 结点展开和收起的动作函数
	 * 
	 * @param node
	 *            结点
	 */
	private void branchAction(TreeNode node) {
		// An expandable node with an empty children list has never been loaded, so expanding it
		// fetches the children from the activity instead of showing existing rows.
		if (!node.isExpanded()) {
			// 如果没有子结点
			if (node.getChildren().isEmpty()) {
				// 加载子结点
				View view = mInflater.inflate(R.layout.select_branchtree_item, null);
				TextView textView = (TextView) view.findViewById(R.id.text);

				// The placeholder indent is fixed pixels, 20 per level plus 20, so a level-2
				// node's placeholder starts at 60.
				int level = node.getLevel() * 20 + 20;
				view.setPadding(level, 0, 0, 0);

				textView.setText("正在加载...");
				mainLayout.removeView((View) loadingViews.put(node.getId(), view));
				// The placeholder goes directly under the node's row and stays in loadingViews until
				// branchUpdate removes it. Expanding again while loading asks again, and the new
				// placeholder replaces the earlier one.
				int idx = mainLayout.indexOfChild((View) nodeMap.get(node.getId()));
				mainLayout.addView(view, idx + 1);
				//下载子结点数据
				activity.getSubTree(node);
			} else {
				// 否则，直接显示出来
				setShown(node);
			}
			// 设置展开状态为 true
			node.setExpanded(true);
			View nodeView = (View) nodeMap.get(node.getId());
			ImageView toggle = (ImageView) nodeView.findViewById(R.id.toggle);
			toggle.setImageResource(R.drawable.minus);
		} else {
			// 设置展开状态为 false
			node.setExpanded(false);
			View nodeView = (View) nodeMap.get(node.getId());
			ImageView toggle = (ImageView) nodeView.findViewById(R.id.toggle);
			toggle.setImageResource(R.drawable.plus);
			// 隐藏子结点
			setGone(node);
			// A node still loading hides its own placeholder too.
			if (loadingViews.containsKey(node.getId())) {
				((View) loadingViews.get(node.getId())).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 画出结点列表
	 * 
	 * @param nodeList
	 *            结点列表
	 * @param order
	 *            order==true 正序遍历，false=逆序遍历
	 */
	private void drawList(List nodeList, boolean order) {
		// Roots are appended in forward order, but children are drawn last to first because
		// drawNode inserts each one directly under its parent's row. For a parent P with children
		// A and B, B goes in first giving P,B, and then A gives P,A,B. Every node that already has
		// children is marked expanded, so its toggle shows minus.
		if (order) {
			int size = nodeList.size();
			for (int i = 0; i < size; i++) {
				TreeNode node = (TreeNode) nodeList.get(i);
				if (!node.getChildren().isEmpty()) {
					// 先画结点，再画其子结点
					node.setExpanded(true); // 设置展开
					drawNode(node);
					
					drawList(node.getChildren(), false);
				} else {
					drawNode(node);
				}
			}
		} else {
			for (int i = nodeList.size() - 1; i >= 0; i--) {
				TreeNode node = (TreeNode) nodeList.get(i);
				if (!node.getChildren().isEmpty()) {
					node.setExpanded(true);
					drawNode(node);
					drawList(node.getChildren(), false);
				} else {
					drawNode(node);
				}
			}
		}
	}

	/**
	 * 画出单个结点<br />
	 * <b>需要注意的一点是必须按正序方向画</b>
	 * 
	 * @param node
	 *            结点
	 */
	private void drawNode(TreeNode node) {
		// The row must be in nodeMap before any of its children are drawn, since they find their
		// insertion point from the parent's row. Indent example: with a 14-pixel text size, a
		// level-2 row is padded 42 pixels.
		View view = mInflater.inflate(R.layout.select_branchtree_item, null);

		// 将 node 和对应的 view 对象绑定到映射中
		nodeMap.put(node.getId(), view);

		ImageView toggle = (ImageView) view.findViewById(R.id.toggle);
		ImageView checkBox = (ImageView) view.findViewById(R.id.checkbox);
		LinearLayout checkLayout = (LinearLayout) view.findViewById(R.id.framebox);
		TextView textView = (TextView) view.findViewById(R.id.text);

		// 计算缩进距离，字体高度乘以当前结点等级再乘以1.5
		double padding = textView.getTextSize() * node.getLevel() * 1.5;
		// 设置上下左右的边距，方便移动端用手指操作
		view.setPadding((int) padding, 4, 0, 4);

		if (node.hasChild()) {
			toggle.setFocusable(true);
			// 更改展开/折叠按钮
			if (node.isExpanded()) {
				toggle.setImageResource(R.drawable.minus);
			} else {
				toggle.setImageResource(R.drawable.plus);
			}
		} else {
			toggle.setFocusable(false);
		}

		// Only rows with a positive type get a clickable check frame. Its tag is the node id as a
		// String, which lets onClick tell it apart from the toggle, whose tag is the TreeNode.
		// When none of the listed types matches, the layout's own checkbox image stays.
		if (node.getType() > 0) {
			// 如果当前可选中
			checkLayout.setTag(node.getId());
			checkLayout.setOnClickListener(this);
			checkLayout.setFocusable(true);

			if (node.getType() == 16 && this.isMultiChoice) {
				// 如果为多选子树，则设为多选父结点
				checkBox.setImageResource(R.drawable.checkbox_multi_parent);
			} else if (node.getType() == 17 && this.isMultiChoice) {
				// 如果为多选叶子节点，则设为多选子结点
				checkBox.setImageResource(R.drawable.checkbox_multi_child);
			} else if (node.getType() == 32 || node.getType() == 16) {
				// 如果为单选子树，则设为单选子树结点
				checkBox.setImageResource(R.drawable.checkbox_radio);
			} else if (node.getType() == 33 || node.getType() == 17) {
				// 如果为单选叶子节点，则设为单选子结点
				checkBox.setImageResource(R.drawable.checkbox_radio_check);
			}
		}

		// 显示结点名称
		textView.setText(node.getValue());
		view.setTag(node);
		toggle.setTag(node);

		// 只有含有子结点时展开折叠键才监听
		if (node.hasChild()) {
			toggle.setOnClickListener(this);
		}
		// 插入到父结点下
		TreeNode parent = node.getParent();
		// A child row goes right under its parent's row, so siblings end up in order only when
		// they are drawn last to first.
		if (parent != null) {
			int idx = mainLayout.indexOfChild((View) nodeMap.get(parent.getId()));
			mainLayout.addView(view, idx + 1);
		} else {
			// 根结点直接加入主布局，如 LienarLayout
			mainLayout.addView(view);
		}
	}

	/**
	 * 得到已选中的结点<br />
	 * <b>若为单选只返回一条数据</b>
	 * 
	 * @return 已选中结点对象列表
	 */
	private List getAllSelectedNodes() {
		// Ids whose rows have not been drawn are skipped, so the list can be shorter than
		// selectedNodes.
		List list = new ArrayList();

		Iterator iter = selectedNodes.iterator();
		while (iter.hasNext()) {
			String nodeId = (String) iter.next();
			View v = (View) nodeMap.get(nodeId);
			if (v != null)
				list.add(v.getTag());
		}
		return list;
	}

	/**
	 * 设置父结点的样式
	 * 
	 * @param node
	 *            结点
	 */
	private void parentAction(TreeNode node) {
		// Walks from the node up to the root. Selected ids are shown red. Other ancestors are bold
		// when node.hasSelectedDescendant reports true for the current selection.
		do {
			// Ancestors without a drawn row are passed over, but the walk still goes on to the
			// root.
			if (nodeMap.containsKey(node.getId())) {
				View nodeView = (View) nodeMap.get(node.getId());
				TextView textView = (TextView) nodeView.findViewById(R.id.text);

				if (selectedNodes.contains(node.getId())) {
					textView.getPaint().setFakeBoldText(false);
					textView.setTextColor(Color.RED);
				} else {
					// The selection list is rebuilt for each ancestor visited.
					textView.getPaint().setFakeBoldText(node.hasSelectedDescendant(this.getAllSelectedNodes()));
					textView.setTextColor(Color.BLACK);
					textView.invalidate();
				}
			}
			node = node.getParent();
		} while (node != null);
	}

	/**
	 * 选中结点
	 * 
	 * @param nodeId
	 *            结点id
	 */
	private void selectAction(String nodeId) {
		// Ids come from a check frame tag or from branchInit; an id with no drawn row is ignored.
		if (StringUtils.isEmpty(nodeId))
			return;

		View v = (View) nodeMap.get(nodeId);
		if (v == null)
			return;
		ImageView checkBox = (ImageView) v.findViewById(R.id.checkbox);
		// 首次加载时为了使用户能看到默认选中的值(左边栏)
		if (!inited) {
			// Only rows selected during branchInit get the green background, and nothing here
			// removes it later.
			v.findViewById(R.id.text).setBackgroundResource(R.drawable.bg_green);
		}

		// 左边栏非选择树在选中前都已为非选中态
		TreeNode oldNode = (TreeNode) v.getTag();
		// The row is given its checked image before the selection list is consulted; the
		// multi-choice unselect branch below puts back the unchecked image.
		if (oldNode.getType() > 0) {
			if (isMultiChoice) {
				if (oldNode.getType() == 16 || oldNode.getType() == 17)
					// 多选子树
					checkBox.setImageResource(R.drawable.checkbox_multi_child);
				else if (oldNode.getType() == 33 || oldNode.getType() == 32)
					// 单选叶子
					checkBox.setImageResource(R.drawable.checkbox_radio_check);
			} else {
				// 单选
				checkBox.setImageResource(R.drawable.checkbox_radio_check);
			}
		}

		if (isMultiChoice) {
			// In multi-choice mode, a second click on a checked row unselects it and restyles its
			// ancestors.
			if (selectedNodes.contains(nodeId)) {
				selectedNodes.remove(nodeId);

				ImageView checkBox1 = (ImageView) v.findViewById(R.id.checkbox);
				if (oldNode.getType() > 0) {
					if (isMultiChoice) {
						if (oldNode.getType() == 16 || oldNode.getType() == 17)
							// 多选子树
							checkBox1.setImageResource(R.drawable.checkbox_multi_parent);
						else if (oldNode.getType() == 33 || oldNode.getType() == 32)
							// 单选叶子
							checkBox1.setImageResource(R.drawable.checkbox_radio);
					} else {
						// 单选
						checkBox1.setImageResource(R.drawable.checkbox_radio);
					}
				}

				parentAction(oldNode);
				return;
			}
			selectedNodes.add(oldNode.getId());
		} else {
			// 单选点中的情况使得其改变，上次选中值在左边栏没有取消，因此不做其他判断
			if (selectedNodes.contains(nodeId))
				return;

			// 如果之前有选中的结点，将之设为未选中态
			if (!selectedNodes.isEmpty()) {

				// The previous single-choice id is read from index 0. Its ancestors are restyled
				// after the list is emptied, so they lose bold and red.
				String lastId = (String) selectedNodes.get(0);
				View lastView = (View) nodeMap.get(lastId);
				if (lastView != null) {
					TreeNode node = (TreeNode) lastView.getTag();
					ImageView checkBox1 = (ImageView) lastView.findViewById(R.id.checkbox);

					if (oldNode.getType() > 0) {
						if (isMultiChoice) {
							if (oldNode.getType() == 16 || oldNode.getType() == 17)
								// 多选子树
								checkBox1.setImageResource(R.drawable.checkbox_multi_parent);
							else if (oldNode.getType() == 33 || oldNode.getType() == 32)
								// 单选叶子
								checkBox1.setImageResource(R.drawable.checkbox_radio);
						} else {
							// 单选
							checkBox1.setImageResource(R.drawable.checkbox_radio);
						}
					}

					selectedNodes.clear();
					parentAction(node);
				}
			}
			// The activity is told of each single-choice selection, with true when the node is at
			// level 0.
			selectedNodes.add(oldNode.getId());
			// 更新左边栏
			activity.updateList(oldNode.getId(), oldNode.getLevel() == 0);
		}

		// Runs after the list changes, so the node turns red and its ancestors turn bold.
		parentAction(oldNode);
	}

	/**
	 * 隐藏结点视图
	 * 
	 * @param node
	 *            结点
	 */
	private void setGone(TreeNode node) {
		// Hides every descendant row and placeholder, not just the direct children. Each
		// descendant's expanded flag is left as it was, so setShown can restore the same shape.
		Iterator iter = node.getChildren().iterator();
		while (iter.hasNext()) {
			TreeNode cNode = (TreeNode) iter.next();
			View child = (View) nodeMap.get(cNode.getId());
			if (child != null) {
				child.setVisibility(View.GONE);
			}
			
			if (loadingViews.containsKey(cNode.getId())) {
				((View) loadingViews.get(cNode.getId())).setVisibility(View.GONE);
			}
			//递归隐藏
			setGone(cNode);
		}
	}

	/**
	 * 显示结点视图
	 * 
	 * @param node
	 *            结点
	 */
	private void setShown(TreeNode node) {
		// Walks the children last to first, so any child not yet drawn is inserted under the
		// parent in order. Drawn children are made visible, and only the expanded ones are
		// descended into, together with their pending placeholders.
		for (int i = node.getChildren().size() - 1; i >= 0; i--) {
			TreeNode cNode = (TreeNode) node.getChildren().get(i);
			if (nodeMap.containsKey(cNode.getId())) {
				View child = (View) nodeMap.get(cNode.getId());
				if (child != null) {
					child.setVisibility(View.VISIBLE);
					if (cNode.isExpanded() && loadingViews.containsKey(cNode.getId())) {
						((View) loadingViews.get(cNode.getId())).setVisibility(View.VISIBLE);
					}
				}
				if (cNode.isExpanded()) {
					setShown(cNode);
				}
			} else {
				drawNode(cNode);
			}
		}
	}

	/**
	 * 初始化所有结点和初始默认值<br />
	 * <b>注意一点是多选时只是将列表中的叶子结点勾选上了，其他的在合并项初始化时再判断</b>
	 * 
	 * @param ids
	 *            初始值id;
	 */
	public void branchInit(String ids) {

		// 画出结点列表
		drawList(nodeList, true);
		// With no ids the tree is only drawn; inited is set so later selections skip the green
		// highlight.
		if (ids == null) {
			inited = true;
			return;
		}

		// A bare id is matched against the part of each drawn key after its first underscore, and
		// a key with no underscore is compared whole; with key 3_45, the id 45 becomes 3_45. An id
		// with no match stays as given, and selectAction finds no row for it.
		String[] strings = ids.split(",");
		// 循环需要选中的结点
		for (String s : strings) {
			if (s != null) {
				// 若为单纯的id，则在映射中遍历查找
				if (s.indexOf("_") < 0) {
					Iterator iter = nodeMap.keySet().iterator();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						String id = key.substring(key.indexOf("_") + 1);
						if (s.equals(id)) {
							s = key;
							break;
						}
					}
				}
			}
			if (!StringUtils.isEmpty(s)) {
				selectAction(s);
			}
		}

		// Set only after every initial id has been applied.
		inited = true;
	}

	/**
	 * 使用 json 数据更新branchTree
	 * 
	 * @param treeStruct
	 *            树的 json 结构
	 */
	public void branchUpdate(String treeStruct) {

		// id@{"i":123,"s":[]}; only the first "@" separates, the JSON may hold more.
		String[] objs = treeStruct.split("@", 2);
		// The string must contain "@", and the id before it must belong to a drawn row; the
		// TreeNode is taken from that row's tag.
		String id = objs[0];
		// 获取结点
		TreeNode pNode = (TreeNode) ((View) nodeMap.get(id)).getTag();
		// The answer to an earlier request for the same node has already filled it.
		if (!pNode.getChildren().isEmpty())
			return;

		// 刷新数据
		try {
			// The children may come wrapped under "t" or as the object itself; parseJson attaches
			// them to pNode's list with pNode as their parent.
			JSONObject jsonObject = new JSONObject(objs[1]);
			if (jsonObject.has("t")) {
				parseJson(jsonObject.getJSONObject("t"), pNode.getChildren(), pNode);
			} else {
				parseJson(jsonObject, pNode.getChildren(), pNode);
			}

			// 删除添加进去的加载结果
			mainLayout.removeView((View) loadingViews.get(id));

			// Children are drawn only if the parent row is currently visible and expanded. Otherwise
			// setShown draws them when the parent or an ancestor is expanded.
			boolean visible = ((View) nodeMap.get(id)).isShown() && pNode.isExpanded();
			// 画出子结点列表
			if (visible) {
				// 显示，即在view中添加
				for (int j = pNode.getChildren().size() - 1; j >= 0; j--) {
					TreeNode cNode = (TreeNode) pNode.getChildren().get(j);
					drawNode(cNode);
				}
			}
		} catch (JSONException e) {
			// On a parse failure the children stay empty and the placeholder stays on screen.
			// Collapsing and expanding the node again then sends a new request.
			e.printStackTrace();
		}
	}

	/**
	 * 清除已选中的结点
	 */
	public void clear() {
		// selectedNodes存入的是每个结点id而非node
		String[] ids = new String[selectedNodes.size()];
		// The ids are copied out and the list emptied first, so parentAction sees no selection and
		// clears the red and bold from each former node and its ancestors.
		selectedNodes.toArray(ids);

		selectedNodes.clear();
		// 循环已选结点列表并取消选中
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			View nodeView = (View) nodeMap.get(id);
			TreeNode oldNode = (TreeNode) nodeView.getTag();
			ImageView checkBox1 = (ImageView) nodeView.findViewById(R.id.checkbox);
			if (oldNode.getType() > 0) {
				if (isMultiChoice && (oldNode.getType() == 16 || oldNode.getType() == 17))
					// 多选子树
					checkBox1.setImageResource(R.drawable.checkbox_multi_parent);
				else if (!isMultiChoice || oldNode.getType() == 33 || oldNode.getType() == 32)
					// 单选叶子，或单选
					checkBox1.setImageResource(R.drawable.checkbox_radio);
			}
			parentAction(oldNode);
		}
	}

	/**
	 * 用户点击确定按钮
	 */
	public void done() {
		// Ids are joined in selection order with everything up to the last underscore removed,
		// names are joined with spaces, and the trailing separator is cut. Selecting 3_45 named A
		// and 3_46 named B gives fieldValue 45,46 and fieldShowValue A B. With nothing selected,
		// both are empty strings.
		StringBuilder id = new StringBuilder();
		StringBuilder values = new StringBuilder();

		Iterator iter = selectedNodes.iterator();
		while (iter.hasNext()) {
			String nodeId = (String) iter.next();
			TreeNode node = (TreeNode) ((View) nodeMap.get(nodeId)).getTag();
			nodeId = nodeId.substring(nodeId.lastIndexOf("_") + 1);
			id.append(nodeId).append(",");
			values.append(node.getValue()).append(" ");
		}
		// 去掉尾部分隔符
		String idStr = id.toString();
		if (!StringUtils.isEmpty(idStr)) {
			idStr = idStr.substring(0, idStr.length() - 1);
		}
		// 去掉尾部分隔符
		String showValues = values.toString();
		if (!StringUtils.isEmpty(showValues)) {
			showValues = showValues.substring(0, showValues.length() - 1);
		}

		activity.getContext().getContent().put("fieldValue", idStr);
		activity.getContext().getContent().put("fieldShowValue", showValues);
	}

	@Override
	public void onClick(View v) {
		// Check frames carry the node id as a String and toggles carry the TreeNode, which is how
		// a click is routed to selecting or to expanding.
		if (v.getTag() instanceof String) {
			selectAction((String) v.getTag());
		} else if (v.getTag() instanceof TreeNode) {
			branchAction((TreeNode) v.getTag());
		}
	}

	/**
	 * 解析JSON数据
	 * 
	 * @param obj
	 *            JSON对象
	 * @param nodeList
	 *            当前列表
	 * @param parent
	 *            父结点
	 */
	public void parseJson(Object obj, List nodeList, TreeNode parent) {
		try {
			// An object without "i" is only a wrapper, and its "s" is parsed into the same list
			// under the same parent. If it also lacks "s", the JSONException is printed and
			// nothing is added.
			if (obj instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) obj;
				if (!jsonObject.has("i")) {
					parseJson(jsonObject.get("s"), nodeList, parent);
					return;
				}
				TreeNode node = new TreeNode(jsonObject, parent);

				nodeList.add(node);
				// Any "s" key, even an empty array, makes the node expandable; an empty children
				// list then makes the first expand fetch the children through the activity.
				if (jsonObject.has("s")) {
					node.setHasChild(true);
					parseJson(jsonObject.get("s"), node.getChildren(), node);
				}
			} else if (obj instanceof JSONArray) {
				// Array elements are parsed in order into the same list; values that are neither
				// objects nor arrays are ignored.
				JSONArray jsonArr = (JSONArray) obj;
				int length = jsonArr.length();
				for (int i = 0; i < length; i++) {
					parseJson(jsonArr.get(i), nodeList, parent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
