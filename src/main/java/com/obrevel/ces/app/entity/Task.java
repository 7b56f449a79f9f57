/*
 * Carries one locally stored task; Lombok makes setters for every field but getters only for the
 * annotated ones, leaving uid, cuid and uname write-only.
 */
package com.obrevel.ces.app.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 本地保存的一条待办/已办流程。
 */
@Setter
public class Task {
	@Getter private String requestid;
	private String uid;
	private String cuid;
	private String uname;
	@Getter private String cuname;
	@Getter private String title;
	@Getter private String lasttime;
	@Getter private int level;
	@Getter private int seen;
}
