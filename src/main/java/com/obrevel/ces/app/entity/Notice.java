/*
 * Carries one locally stored notice; Lombok makes setters for every field but getters only for the
 * annotated ones, so uid, cuid, seccategory and uname are write-only.
 */
package com.obrevel.ces.app.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 本地保存的一条公告。
 */
@Setter
public class Notice {
	private String uid;
	@Getter private String docid;
	private String cuid;
	@Getter private String title;
	@Getter private String seccategoryname;
	private String seccategory;
	private String uname;
	@Getter private String cuname;
	@Getter private String vtime;
	@Getter private String ext;
	@Getter private int seen;
}
