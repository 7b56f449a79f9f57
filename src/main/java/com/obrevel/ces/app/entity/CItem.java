/*
 * Holds one drop-down choice: an id for the program and a name that toString returns for display.
 */
package com.obrevel.ces.app.entity;

/**
 * 下拉框的一项: 显示名称, 带一个id。
 */
public class CItem {
	private final String id;
	private final String name;

	public CItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
