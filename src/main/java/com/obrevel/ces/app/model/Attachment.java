/*
 * Data holder for one attachment, either a server file or a locally chosen one not yet uploaded;
 * isUnupload is its only logic.
 */
package com.obrevel.ces.app.model;

import android.view.View;

import com.obrevel.common.StringUtils;

/**
 * 附件: 服务器上的附件, 或者本地选择还未上传的文件。
 */
public class Attachment {
	public String fid;
	public String id;
	public String ext;
	public String mime;
	public String url;
	public String name;
	public String size;
	public String localPath;
	public String creater;
	public int bytes;
	public long lastModify;
	public int index;
	public FieldInfo field;
	public boolean editable;
	public boolean candel;
	public boolean deleted;
	public View view;

	/** 本地文件, 还没有上传得到id */
	public boolean isUnupload() {
		// True only when the attachment is not marked deleted, has a local path, and
		// StringUtils.isEmpty reports its id empty, so a deleted local file never counts as
		// pending.
		return !deleted && localPath != null && StringUtils.isEmpty(id);
	}
}
