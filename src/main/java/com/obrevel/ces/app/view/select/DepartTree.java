/*
 * Builds a tree of TreeNode objects from JSON and renders it as a flat column of indented rows in
 * one LinearLayout. Each row is inserted right after its parent's row, so collapsing or expanding
 * only toggles the visibility of descendant rows. A branch with no loaded children asks the
 * activity for its subtree, and the answer arrives through branchUpdate. Clicking a row toggles or
 * replaces the selection, held as node ids in selectedNodes, then restyles that node and its
 * ancestors. branchInit must run first because nodeMap stays empty until rows are drawn; done
 * writes the selection back into the activity's context.
 */
package com.obrevel.ces.app.view.select;

import android.graphics.Color;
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

public class DepartTree implements View.OnClickListener{

	private BaseSelectActivity activity;
	private LinearLayout mainLayout;
	/**
	 * 是否是多选节点
	 */
	private boolean isMultiChoice;
	/**
	 * Branch id to its loading placeholder row.
	 */
	private Map loadingViews;
	/**
	 * Node id to its drawn row view; only nodes that have been drawn have an entry, so lookups for
	 * undrawn ids return null.
	 */
	private Map nodeMap;
	private LayoutInflater mInflater;
	
	/**
	 * Selected node ids (Strings) in selection order; in single-choice mode it holds at most one
	 * id.
	 */
	private List selectedNodes;
	/**
	 * Top-level nodes parsed from the constructor's JSON.
	 */
	private List nodeList;
	/**
	 * False while branchInit applies the initial selection, which lets selectAction highlight
	 * those rows only.
	 */
	private boolean inited;
	
	public DepartTree(BaseSelectActivity activity,
			LinearLayout mainLayout, Object jsonNodes, boolean isMultiChoice) {
		this.activity = activity;
		this.mainLayout = mainLayout;
		this.isMultiChoice = isMultiChoice;
		this.mInflater = LayoutInflater.from(activity);
		nodeList = new ArrayList();
		// Safe before the maps exist, because parseJson touches neither nodeMap nor loadingViews.
		parseJson(jsonNodes,nodeList,null);
		
		this.nodeMap = new HashMap(); //存所有节点的hash
		this.loadingViews = new HashMap(); //存需要删除的幽灵节点，“正在加载...”项
		selectedNodes = new ArrayList();
		inited = false;
	}
	
	/**
	 * 收起或展开
	 * @param branch
	 */
	private void branchAction(TreeNode branch) {
		if(branch.isExpanded()) {
			branch.setExpanded(false);
			((ImageView)((View)nodeMap.get(branch.getId())).findViewById(R.id.bullet)).setImageResource(R.drawable.zo_tree_expand);
			// Descendants keep their own expanded flags, so a later expand restores their previous
			// open or closed state.
			setGone(branch);
			// A branch still loading hides its own placeholder too.
			if(loadingViews.containsKey(branch.getId())) {
				((View)loadingViews.get(branch.getId())).setVisibility(View.GONE);
			}
		}else{
			// A branch with no loaded children gets a "正在加载..." placeholder row under it, and the
			// activity is asked for the subtree. The branch is marked expanded before the data
			// arrives. branchUpdate later removes the placeholder kept in loadingViews. Expanding
			// again while loading asks again, and the new placeholder replaces the earlier one.
			if(branch.getChildren().isEmpty()) {
				View placeholder = this.mInflater.inflate(R.layout.cmp_select_item,null);
				TextView placeholderText = (TextView)placeholder.findViewById(R.id.name);
				placeholder.setPadding((branch.getLevel() + 1) * 20,0,0,0);
				placeholderText.setText("正在加载...");
				this.mainLayout.removeView((View)loadingViews.put(branch.getId(), placeholder));
				int i = this.mainLayout.indexOfChild((View)this.nodeMap.get(branch.getId()));
				this.mainLayout.addView(placeholder,i+1);
				this.activity.getSubTree(branch);
			}else{
				setShown(branch);
			}
			branch.setExpanded(true);
			((ImageView)((View)nodeMap.get(branch.getId())).findViewById(R.id.bullet)).setImageResource(R.drawable.zo_tree_collapse);
		}
	}
	
	/**
	 * 填充节点和所有子节点
	 * @param list
	 * @param tail
	 */
	private void drawList(List list,boolean tail) {
		// In tail mode each node is appended at the end of the layout, so the list is walked in
		// order.
		if(tail) {
			for(int i=0,s=list.size();i<s;i++) {
				TreeNode child = (TreeNode)list.get(i);
				if(!child.getChildren().isEmpty()) {
					// Children already present are drawn visible, so their parent starts out
					// expanded to match.
					child.setExpanded(true);
					drawNode(child);
					drawList(child.getChildren(),false);
				}else{
					drawNode(child);
				}
			}
		}else{
			// drawNode inserts every child directly after its parent's row, so walking backwards
			// leaves the rows in list order: for children A, B, B goes in first and A is then
			// placed above it.
			for(int i=list.size()-1;i>=0;i--) {
				TreeNode child = (TreeNode)list.get(i);
				if(!child.getChildren().isEmpty()) {
					child.setExpanded(true);
					drawNode(child);
					drawList(child.getChildren(),false);
				}else{
					drawNode(child);
				}
			}
		}
	}
	
	/**
	 * 画出一个节点
	 * @param node
	 */
	private void drawNode(TreeNode node) {
		View nodePerspective = this.mInflater.inflate(R.layout.cmp_select_item,null);
		this.nodeMap.put(node.getId(), nodePerspective);
		ImageView bullet = ((ImageView)nodePerspective.findViewById(R.id.bullet));
		ImageView img = ((ImageView)nodePerspective.findViewById(R.id.imgCheckBox));
		LinearLayout bg = ((LinearLayout)nodePerspective.findViewById(R.id.cmpSelectItemLayout));
		TextView text = (TextView)nodePerspective.findViewById(R.id.name);
		//填充
		int l = (int)((double)(text.getTextSize() * node.getLevel()) * 1.5);
		nodePerspective.setPadding(l,4,0,4);
		if(node.hasChild()) {
			bullet.setFocusable(true);
			bullet.setImageResource(node.isExpanded()?R.drawable.zo_tree_collapse:R.drawable.zo_tree_expand);
		}else{
			bullet.setFocusable(false);
		}
		// Only nodes with a positive type get a click target; its String tag makes onClick treat a
		// click as a selection.
		if(node.getType()>0) {
			bg.setTag(node.getId());
			bg.setOnClickListener(this);
			bg.setFocusable(true);
		}
		// Types 16 and 17 get checkboxes in multi-choice mode and radios otherwise; 32 and 33
		// always get radios.
		if(node.getType()==16&&isMultiChoice) {
			img.setImageResource(R.drawable.zo_unit_checkbox_graynp);
		}else 
		if(node.getType()==17&&isMultiChoice){
			img.setImageResource(R.drawable.zo_person_checkbox_graynp);
		}else 
		if(node.getType()==32
				||node.getType()==16) {
			img.setImageResource(R.drawable.zo_unit_radio_grayp);
		}else
		if(node.getType()==33 
				||node.getType()==17) { 
			img.setImageResource(R.drawable.zo_person_radio_grayp);
		}
		text.setText(node.getValue());
		// The row and bullet carry the TreeNode, which onClick uses to tell expand/collapse from
		// selection and other methods use to map a row back to its node.
		nodePerspective.setTag(node);
		bullet.setTag(node);
		if(node.hasChild()) {
			bullet.setOnClickListener(this);
		}
		// The parent's row must already be in the layout; otherwise indexOfChild gives -1 and the
		// row lands at index 0.
		TreeNode parent = node.getParent(); 
		if(parent!=null) {
			int i = this.mainLayout.indexOfChild((View)this.nodeMap.get(parent.getId()));
			this.mainLayout.addView(nodePerspective,i+1);
		}else{
			this.mainLayout.addView(nodePerspective);
		}
	}
	
	/**
	 * Maps selected ids to their TreeNodes through the row tags, skipping ids that have no drawn
	 * row.
	 */
	private List getAllSelectedNodes() {
		List list = new ArrayList();
		for(Iterator iter = this.selectedNodes.iterator();iter.hasNext();) {
			View view = (View)this.nodeMap.get((String)iter.next());
			if(view!=null) {
				list.add(view.getTag());
			}
		}
		return list;
	}
	
	/**
	 * 刷新节点及其所有祖先节点的文字样式
	 * @param parentBranch
	 */
	private void parentAction(TreeNode parentBranch){
		// Walks from the given node up to the root. A selected node is red and not bold; any other
		// node is black and bold only when hasSelectedDescendant reports a selected node below it.
		do {
			 if(this.nodeMap.containsKey(parentBranch.getId())) {
					View nodeView = (View)this.nodeMap.get(parentBranch.getId());
					TextView text = (TextView)nodeView.findViewById(R.id.name);
					if(this.selectedNodes.contains(parentBranch.getId())){
						text.getPaint().setFakeBoldText(false);
						text.setTextColor(Color.RED);
					}else{
						//判断是不是被选中父节点
						text.getPaint().setFakeBoldText(parentBranch.hasSelectedDescendant(getAllSelectedNodes()));
						text.setTextColor(Color.BLACK);
						text.invalidate();
					}
			 }
			 parentBranch = parentBranch.getParent();
		}while(parentBranch!=null);
	}
	
	/**
	 * 选中节点
	 * @param id
	 */
	private void selectAction(String id){
		// Empty ids and ids with no drawn row are ignored, which also drops unmatched ids passed
		// by branchInit.
		if(StringUtils.isEmpty(id)) return;
		View nodeView = (View)this.nodeMap.get(id);
		if(nodeView==null) return;
		ImageView img = (ImageView)nodeView.findViewById(R.id.imgCheckBox);
		if(!inited ) {
				TextView textView = (TextView)nodeView.findViewById(R.id.name);
				textView.setBackgroundResource(R.drawable.zo_tree_highlight);
		}

		TreeNode node = (TreeNode)nodeView.getTag();
		// The checkbox image is switched to its selected form before the toggle below decides
		// whether the node is in fact being deselected.
		if(node.getType()>0) {
			if(this.isMultiChoice) {
				if(node.getType()==16||node.getType()==17) {
					img.setImageResource(R.drawable.zo_person_checkbox_graynp);
				}else if(node.getType()==32||node.getType()==33){
					img.setImageResource(R.drawable.zo_person_radio_grayp);
				}
			}else{
				img.setImageResource(R.drawable.zo_person_radio_grayp);
			}
		}
		if(this.isMultiChoice) {
			// Multi-choice toggles: a second click removes the id and restores the unselected
			// image.
			if(this.selectedNodes.contains(id)) {
				this.selectedNodes.remove(id);
				ImageView imgNew = (ImageView)nodeView.findViewById(R.id.imgCheckBox);
				if(node.getType()>0) {
					if(this.isMultiChoice) {
						if(node.getType()==16||node.getType()==17) {
							imgNew.setImageResource(R.drawable.zo_unit_checkbox_graynp);
						}else if(node.getType()==32||node.getType()==33){
							imgNew.setImageResource(R.drawable.zo_unit_radio_grayp);
						}
					}else{
						imgNew.setImageResource(R.drawable.zo_unit_radio_grayp);
					}
				}
			}else{
				this.selectedNodes.add(node.getId());
			}
		}else{
			// Single choice never deselects by clicking again; a new choice replaces the old one.
			if(this.selectedNodes.contains(id)) {
				return;
			}else{
				// The previous selection is cleared and its ancestors restyled before the new id
				// is added, so their bold state reflects only the new selection.
				if(!this.selectedNodes.isEmpty()) {
					String selectedNode = (String)this.selectedNodes.get(0);
					nodeView = (View)this.nodeMap.get(selectedNode);
					if(nodeView!=null) {
						TreeNode n = (TreeNode)nodeView.getTag();
						ImageView imgNew = (ImageView)nodeView.findViewById(R.id.imgCheckBox);
						if(node.getType()>0) {
							if(this.isMultiChoice) {
								if(node.getType()==16||node.getType()==17) {
									imgNew.setImageResource(R.drawable.zo_unit_checkbox_graynp);
								}else if(node.getType()==32||node.getType()==33){
									imgNew.setImageResource(R.drawable.zo_unit_radio_grayp);
								}
							}else{
								imgNew.setImageResource(R.drawable.zo_unit_radio_grayp);
							}
						}
						this.selectedNodes.clear();
						parentAction(n);
					}
				}
				this.selectedNodes.add(node.getId());
				// The activity is told about each single-choice selection, along with whether the
				// node is at the top level.
				this.activity.updateList(node.getId(),node.getLevel()==0);
			}
		}
		// Restyles the clicked node and all its ancestors after selectedNodes has changed.
		parentAction(node);
	}
	
	/**
	 * Recursively hides every drawn descendant row and any loading placeholder beneath them.
	 */
	private void setGone(TreeNode node) {
		for(Iterator iter = node.getChildren().iterator();iter.hasNext();){
			TreeNode child = (TreeNode)iter.next();
			View viewChild = (View)this.nodeMap.get(child.getId());
			if(viewChild!=null) {
				viewChild.setVisibility(View.GONE);
			}
			if(loadingViews.containsKey(child.getId())) {
				((View)loadingViews.get(child.getId())).setVisibility(View.GONE);
			}
			setGone(child);
		}
	}
	
	/**
	 * Shows direct children and recurses only into expanded ones, so collapsed sub-branches stay
	 * hidden.
	 */
	private void setShown(TreeNode node) {
		for(int i=node.getChildren().size()-1;i>=0;i--) {
			TreeNode n = (TreeNode)node.getChildren().get(i);
			if(this.nodeMap.containsKey(n.getId())) {
				View v = (View)this.nodeMap.get(n.getId());
				if(v!=null) {
					v.setVisibility(View.VISIBLE);
					if(n.isExpanded() && loadingViews.containsKey(n.getId())) {
						((View)loadingViews.get(n.getId())).setVisibility(View.VISIBLE);
					}
				}
				if(n.isExpanded()) {
					setShown(n);
				}
			}else{
				// Children loaded while this branch was hidden have no row yet and are drawn here;
				// the reverse walk keeps their order under the parent.
				drawNode(n);
			}
		}
	}
	
	/**
	 * 根据已选中的id初始化树的显示
	 * @param selectedIds
	 */
	public void branchInit(String selectedIds) {
		// Draws every parsed node, with all loaded branches expanded, before any selection is
		// applied.
		drawList(this.nodeList,true);
		if(selectedIds==null) {
			inited = true;
			return;
		}
		String[] ids = selectedIds.split(",");
		String id = null;
		for(int i=0;i<ids.length;i++) {
			id = ids[i];
			// An id without "_" is matched against the part of a node key after its first "_",
			// e.g. "42" becomes key "d_42"; with no match the id is left as it is.
			if(id==null||id.indexOf("_")<0) {
				for(Iterator iter = this.nodeMap.keySet().iterator();iter.hasNext();){
					String key = (String)iter.next();
					if(id.equals(key.substring(key.indexOf("_")+1))) {
						id = key;
						break;
					}
				}
			}
			if(!StringUtils.isEmpty(id)) {
				selectAction(id);
			}
		}
		// Set only after the initial ids are applied, so later clicks do not add the highlight
		// background.
		inited = true;
	}
	
	/**
	 * 重绘树子节点
	 * @param json
	 */
	public void branchUpdate(String json){
		// The input is "nodeId@json". The JSON either wraps the nodes under "t" or is the node
		// object itself.
		// Only the first "@" separates, the JSON may hold more.
		String nodeId = json.split("@", 2)[0];
		// nodeId must have a drawn row, because the parent node is read from that row's tag.
		TreeNode parent = (TreeNode)((View)this.nodeMap.get(nodeId)).getTag();
		// The answer to an earlier request for the same node has already filled it.
		if(!parent.getChildren().isEmpty()) return;
		try {
			JSONObject o = new JSONObject(json.split("@", 2)[1]);
			if(o.has("t")) {
				parseJson(o.getJSONObject("t"),parent.getChildren(),parent);
			}else{
				parseJson(o,parent.getChildren(),parent);
			}
			this.mainLayout.removeView((View)loadingViews.get(nodeId));
			// New children are drawn only when the parent row is visible and expanded. Otherwise
			// setShown draws them on a later expand, because they have no entry in nodeMap yet.
			if(((View)this.nodeMap.get(nodeId)).isShown() && parent.isExpanded()) {
				// Reverse order for the same reason as in drawList: each drawNode inserts directly
				// below the parent.
				for(int i=parent.getChildren().size()-1;i>=0;i--) {
					drawNode((TreeNode)parent.getChildren().get(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清空
	 */
	public void clear(){
		// The ids are copied and the list emptied first, so parentAction below sees no selection
		// and unbolds ancestors.
		String[] ids = new String[selectedNodes.size()];
		selectedNodes.toArray(ids);
		selectedNodes.clear();
		for(int i=0;i<ids.length;i++) {
			View nodeView = (View)this.nodeMap.get(ids[i]);
			TreeNode n = (TreeNode)nodeView.getTag();
			ImageView imgNew = (ImageView)nodeView.findViewById(R.id.imgCheckBox);
			if(n.getType()>0) {
				if(isMultiChoice&&(n.getType()==16||n.getType()==17)) {
					imgNew.setImageResource(R.drawable.zo_unit_checkbox_graynp);
				}else if(!isMultiChoice||n.getType()==32||n.getType()==33){
					imgNew.setImageResource(R.drawable.zo_unit_radio_grayp);
				}
			}
			parentAction(n);
		}
		
	}
	
	/**
	 * Joins the selected ids, each cut to the part after its last "_", with commas, and the node
	 * values with spaces. For example, "d_3" (Sales) and "p_9" (Ann) give "3,9" and "Sales Ann".
	 * An empty selection stores two empty strings.
	 */
	public void done(){
		StringBuilder idBuff = new StringBuilder();
		StringBuilder valueBuff = new StringBuilder();
		for(Iterator iter = this.selectedNodes.iterator();iter.hasNext();){
			View nodeView = (View)this.nodeMap.get(iter.next());
			TreeNode n = (TreeNode)nodeView.getTag();
			
			idBuff.append(n.getId().substring(n.getId().lastIndexOf("_")+1));
			idBuff.append(",");
			valueBuff.append(n.getValue());
			valueBuff.append(" ");
		}
		String _ids = idBuff.toString();
		// Drops the trailing separator added after the last item.
		if(!StringUtils.isEmpty(_ids)){
			_ids = _ids.substring(0,_ids.length()-1);
		}
		String _showValues = valueBuff.toString();
		if(!StringUtils.isEmpty(_showValues)){
			_showValues = _showValues.substring(0,_showValues.length()-1);
		}
		activity.getContext().getContent().put("fieldValue",_ids);
		activity.getContext().getContent().put("fieldShowValue",_showValues);
	}
	
	public void parseJson(Object jsonNodes,List list,TreeNode parent) {
		// "s" holds a node's children and "i" marks an object as a node; an object without "i" is
		// treated as a wrapper around its "s" content.
		String PROPERTY_CHILD = "s";
		try {
			if(jsonNodes instanceof JSONObject) {
				JSONObject o = (JSONObject)jsonNodes;
				if(!o.has("i")) {
					// A wrapper with no "s" makes get throw, and the exception is caught and
					// printed below.
					parseJson(o.get(PROPERTY_CHILD),list,parent);
					return;
				}
				TreeNode newNode = new TreeNode(o,parent);
				list.add(newNode);
				// An "s" key marks the node as having children even if none parse, so its bullet
				// becomes clickable and expanding it requests the subtree.
				if(o.has(PROPERTY_CHILD)) {
					newNode.setHasChild(true);
					parseJson(o.get(PROPERTY_CHILD),newNode.getChildren(),newNode);
				}
			}else if(jsonNodes instanceof JSONArray){
				JSONArray a = (JSONArray)jsonNodes;
				int len = a.length();
				for(int i=0;i<len;i++){
					parseJson(a.get(i),list,parent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
		// Row backgrounds carry a String id and select; bullets carry a TreeNode and expand or
		// collapse.
		if(v.getTag() instanceof String) {
			selectAction((String)v.getTag());
		}else if(v.getTag() instanceof TreeNode) {
			branchAction((TreeNode)v.getTag());
		}
	}
}
