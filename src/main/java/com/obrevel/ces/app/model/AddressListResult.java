/*
 * One page of address book entries with total, limit and start counts.
 */
package com.obrevel.ces.app.model;

import java.util.List;

/**
 * 一页通讯录。
 */
public class AddressListResult {
	public List list;
	public int total;
	public int limit;
	public int start;
}
