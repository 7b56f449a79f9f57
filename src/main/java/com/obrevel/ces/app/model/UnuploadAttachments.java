/*
 * Attachments waiting for upload, together with the ids the upload needs; the list starts empty.
 */
package com.obrevel.ces.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单中待上传的附件和上传用的参数。
 */
public class UnuploadAttachments {
	public String workflowid;
	public String mainId;
	public String subId;
	public String secId;
	public List attachments = new ArrayList();
}
