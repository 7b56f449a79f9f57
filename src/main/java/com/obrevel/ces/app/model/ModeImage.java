/*
 * Template image bytes, their last-modified string and a response code.
 */
package com.obrevel.ces.app.model;

/**
 * 模板图片和它的修改时间。
 */
public class ModeImage {
	public byte[] bytes;
	public String lastModify;
	public int respcode;
}
