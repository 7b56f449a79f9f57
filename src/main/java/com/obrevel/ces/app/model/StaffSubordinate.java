/*
 * One employee's info map together with a list of subordinate info maps.
 */
package com.obrevel.ces.app.model;

import java.util.List;
import java.util.Map;

/**
 * 员工和他的下属。
 */
public class StaffSubordinate {
	public Map<String, String> userInfo;
	public List<Map<String, String>> subordinates;
}
