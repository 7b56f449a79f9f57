/*
 * One form field as sent by the server: type strings, stored and displayed value, permission
 * flags, choice options and attachments. ViewContainer reads and writes its value through views
 * tagged with it.
 */
package com.obrevel.ces.app.model;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 表单字段。
 */
public class FieldInfo {
	public String id;
	public String name;
	public String type;
	public String htmltype;
	public String dbtype;
	public String label;
	public String fieldLength;
	public String value;
	public String showValue;
	public String relation;
	public String creater;
	public boolean visible;
	public boolean editable;
	public boolean mandatory;
	public boolean candel;
	public List<BasicNameValuePair> options;
	public List<Attachment> attachments;
}
