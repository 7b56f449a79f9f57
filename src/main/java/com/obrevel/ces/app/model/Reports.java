/*
 * One report category; reports is an untyped list that starts empty, and Report offers an id, name
 * and url entry.
 */
package com.obrevel.ces.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一类报表。
 */
public class Reports {
	public String type;
	public List reports = new ArrayList();

	public static class Report {
		public String id;
		public String name;
		public String url;
	}
}
