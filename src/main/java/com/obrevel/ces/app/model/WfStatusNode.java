/*
 * One row of the flow record: node, remark, two department and user pairs, time, operation and
 * receiver.
 */
package com.obrevel.ces.app.model;

/**
 * 流转记录的一行。
 */
public class WfStatusNode {
	public String node;
	public String remark;
	public String department;
	public String user;
	public String department2;
	public String user2;
	public String time;
	public String operation;
	public String receiveUser;
}
