/*
 * Workflow status: node status rows together with the flow record rows.
 */
package com.obrevel.ces.app.model;

import java.util.List;

/**
 * 流程状态: 各节点的状态和流转记录。
 */
public class WorkflowStatus {
	public List<WfStatus> statusList;
	public List<WfStatusNode> statusNodeList;
}
