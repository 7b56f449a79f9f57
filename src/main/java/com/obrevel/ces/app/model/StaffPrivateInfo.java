/*
 * Private staff details as name/value pairs, plus family member rows as string maps.
 */
package com.obrevel.ces.app.model;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 员工个人信息和家庭成员。
 */
public class StaffPrivateInfo {
	public List<NameValuePair> props;
	public List<Map<String, String>> familyInfo;
}
