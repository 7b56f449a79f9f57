/*
 * One row of the workflow status table: node, operator, status, times and a type code.
 */
package com.obrevel.ces.app.model;

/**
 * 流程状态的一行。
 */
public class WfStatus {
	public String node;
	public String operator;
	public String status;
	public String receiveTime;
	public String operateTime;
	public String elapsedTime;
	public int type;
}
