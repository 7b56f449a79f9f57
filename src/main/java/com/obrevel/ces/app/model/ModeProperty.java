/*
 * Position, size and value of one input box placed on a template image.
 */
package com.obrevel.ces.app.model;

/**
 * 模板上一个输入框的位置和值。
 */
public class ModeProperty {
	public String id;
	public String value;
	public int x;
	public int y;
	public int w;
	public int h;
	public boolean virtual;
}
