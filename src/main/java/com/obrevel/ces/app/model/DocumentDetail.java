/*
 * A fetched document: title, HTML content, read count, the markable and replyable strings, and its
 * attachments.
 */
package com.obrevel.ces.app.model;

import java.util.List;

/**
 * 文档详情。
 */
public class DocumentDetail {
	public String readCount;
	public String replyable;
	public String markable;
	public String doctitle;
	public String content;
	public List<Attachment> attachments;
}
