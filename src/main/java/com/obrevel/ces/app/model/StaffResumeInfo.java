/*
 * Staff resume data: work entries as name/value pairs and eight sections, each a ListInfo table
 * with column labels and rows of strings, one string per cell.
 */
package com.obrevel.ces.app.model;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 员工履历。
 */
public class StaffResumeInfo {
	public List<NameValuePair> works;
	public ListInfo contract;
	public ListInfo workHistory;
	public ListInfo languageAbility;
	public ListInfo educationInfo;
	public ListInfo workResume;
	public ListInfo preserviceTraining;
	public ListInfo credential;
	public ListInfo preserviceReward;

	/** 一张表: 列标题和各行 */
	public static class ListInfo {
		public List<String> labels;
		public List<List<String>> data;
	}
}
