/*
 * One detail-table column: its id, name, type strings, label, and the visible, editable and
 * mandatory flags.
 */
package com.obrevel.ces.app.model;

/**
 * 明细表的一列。
 */
public class DetailLabel {
	public String id;
	public String name;
	public String type;
	public String fieldLength;
	public String htmltype;
	public String dbtype;
	public String label;
	public boolean visible;
	public boolean editable;
	public boolean mandatory;
}
