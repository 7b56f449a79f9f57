package com.obrevel.ces.app.model;

import java.util.List;
import java.util.Map;

/**
 * 流程表单详情的公共部分: 菜单、字段、隐藏域和流程信息。
 */
public abstract class AbstractTaskDetail {
	/** 菜单 (BasicNameValuePair: 名称, 动作) */
	public List menus;
	/** 字段 (FieldInfo) */
	public List fields;
	/** 隐藏域 (BasicNameValuePair) */
	public List hiddens;
	/** 流程信息 */
	public Map<String, String> workflowInfo;
}
