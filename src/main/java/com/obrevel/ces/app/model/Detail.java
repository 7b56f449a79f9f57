/*
 * One detail-table cell: the stored value, the displayed value and optional name/value choices.
 */
package com.obrevel.ces.app.model;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 明细表的一个单元格。
 */
public class Detail {
	public String value;
	public String showValue;
	public List<BasicNameValuePair> options;
}
