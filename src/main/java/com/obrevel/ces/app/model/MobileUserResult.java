/*
 * One page of mobile users, each a string map, with total, limit and start counts.
 */
package com.obrevel.ces.app.model;

import java.util.List;
import java.util.Map;

/**
 * 一页移动用户。
 */
public class MobileUserResult {
	public List<Map<String, String>> users;
	public int total;
	public int limit;
	public int start;
}
