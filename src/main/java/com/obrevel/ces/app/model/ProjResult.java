/*
 * One page of project or party organization rows as string maps, with total, limit and start.
 */
package com.obrevel.ces.app.model;

import java.util.List;
import java.util.Map;

/**
 * 一页项目 (或党组织) 列表。
 */
public class ProjResult {
	public List<Map<String, String>> projs;
	public int total;
	public int limit;
	public int start;
}
