/*
 * Ordinary form: the shared task detail plus sign opinion, detail tables nested as table, row and
 * cell, default rows, row formulas and column and replace rule strings.
 */
package com.obrevel.ces.app.model;

import com.obrevel.ces.app.formula.Formula;

import java.util.List;

/**
 * 普通表单: 主表字段加上明细表。
 */
public class TaskDetail extends AbstractTaskDetail {
	public String signOpinionLabel;
	public String signOpinion;
	public boolean showDetailSumRow;
	/** 每个明细表的列标题 */
	public List<List<DetailLabel>> multiDetailLabels;
	/** 每个明细表的行, 每行是一组单元格 */
	public List<List<List<Detail>>> multiDetails;
	/** 明细表的默认行 */
	public List<List<Detail>> detailsDef;
	public Formula[] rowFormulas;
	public String[] columnRules;
	public String[] replaceRules;
}
