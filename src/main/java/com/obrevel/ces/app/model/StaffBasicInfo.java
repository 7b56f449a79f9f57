/*
 * Basic staff profile: flags saying whether private and resume info exist, labeled properties and
 * role names.
 */
package com.obrevel.ces.app.model;

import java.util.List;

/**
 * 员工基本信息。
 */
public class StaffBasicInfo {
	public boolean hasPrivateInfo;
	public boolean hasResumeInfo;
	public List<Prop> props;
	public List<String> roles;

	public static class Prop {
		public String label;
		public String id;
		public String type;
		public String value;
	}
}
