/*
 * Template form: the shared task detail plus input box positions, formulas and the template image
 * as a Bitmap.
 */
package com.obrevel.ces.app.model;

import android.graphics.Bitmap;

import com.obrevel.ces.app.formula.Formula;

import java.util.List;

/**
 * 模板表单: 输入框按坐标放在一张模板图片上。
 */
public class ModeTaskDetail extends AbstractTaskDetail {
	public List<ModeProperty> mode;
	public Formula[] formulas;
	public Bitmap modeImage;
}
