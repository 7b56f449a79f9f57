package com.obrevel.ces.app.model;

/**
 * 流程图节点。color: 0 已经过, 1 当前, 其它 未到达; nodetype 0 是组节点。
 */
public class WfNode {
	/**
	 * WfLine.srcNodeid and destNodeid refer to nodes by this id.
	 */
	public String nodeid;
	public String name;
	public String operators;
	public int x;
	public int y;
	public int color;
	public int nodetype;
}
