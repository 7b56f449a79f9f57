/*
 * Shows one document with its attachments and the actions allowed on it. onCreate reads docid,
 * label and requestid from the intent and asks the controller for the document: getNoticeDetail
 * when no requestid came, otherwise getDocumentDetail with both ids. advance handles only results
 * typed getNoticeDetail, filling the text views, one clickable row per attachment and the button
 * visibility. detail is stored there, and onClick later reads its title to pass to the screen it
 * opens.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.db.NoticeDAO;
import com.obrevel.ces.app.model.Attachment;
import com.obrevel.ces.app.model.DocumentDetail;
import com.obrevel.common.StringUtils;

/**
 * 文档(公告)详情: 标题、正文、阅读次数和附件, 并通往评分、回复和各日志
 */
public class NoticeInfoActivity extends BaseActivity {

	private String			docid;		// 文档ID
	private String			label;		// 来源名称
	private String			requestid;	// 从流程打开时的请求ID
	private DocumentDetail	detail;

	@Override
	public void advance(Object result, String type) {
		// Any other result type leaves the screen unchanged.
		if ("getNoticeDetail".equals(type)) {
			detail = (DocumentDetail) result;
			((TextView) findViewById(R.id.notice_title)).setText(detail.doctitle);
			((TextView) findViewById(R.id.notice_readcount)).setText("阅读次数：" + StringUtils.notNullValue(detail.readCount));
			((TextView) findViewById(R.id.notice_content)).setText(Html.fromHtml(StringUtils.notNullValue(detail.content)));
			LinearLayout attachs = (LinearLayout) findViewById(R.id.notice_attachs);
			// Old attachment rows are removed first, so a repeated result does not show them
			// twice.
			attachs.removeAllViews();
			// A null attachment list just leaves the attachment area empty.
			if (detail.attachments != null) {
				for (Attachment att : detail.attachments) {
					TextView tv = new TextView(this);
					tv.setText("附件：" + att.name);
					tv.setTextColor(0xff66b3ff);
					tv.setPadding(0, 8, 0, 8);
					// The Attachment object itself is the tag; onClick tells attachment rows apart
					// from buttons by the tag's type.
					tv.setTag(att);
					tv.setOnClickListener(this);
					attachs.addView(tv);
				}
			}
			// "1" allows marking / replying
			int mark = "1".equals(detail.markable) ? View.VISIBLE : View.GONE;
			int reply = "1".equals(detail.replyable) ? View.VISIBLE : View.GONE;
			// Each action button shares its log button's visibility; for example, markable "1"
			// with replyable "0" shows only the mark and mark log buttons.
			findViewById(R.id.btn_mark).setVisibility(mark);
			findViewById(R.id.btn_marklog).setVisibility(mark);
			findViewById(R.id.btn_reply).setVisibility(reply);
			findViewById(R.id.btn_replylog).setVisibility(reply);
			// 标记为已读
			NoticeDAO.upNotice(this, getContentResolver(), docid);
		}
	}

	/**
	 * Starts cls with this document's docid and the given name as the "docid" and "label" extras.
	 */
	private void open(Class<?> cls, String name) {
		Intent i = new Intent(this, cls);
		i.putExtra("docid", docid);
		i.putExtra("label", name);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		// Attachment rows are checked before the id switch, since they are built in code and are
		// identified by their tag, not by a layout id.
		if (v.getTag() instanceof Attachment) {
			// The chosen attachment is stored in the shared context, because openAttachment takes
			// no argument.
			getContext().setAttachment((Attachment) v.getTag());
			openAttachment();
			return;
		}
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_mark:
			open(DocMarkActivity.class, detail.doctitle);
			break;
		case R.id.btn_marklog:
			open(MarkLogActivity.class, detail.doctitle);
			break;
		case R.id.btn_reply:
			open(DocReplyActivity.class, detail.doctitle);
			break;
		case R.id.btn_replylog:
			open(ReplyLogActivity.class, detail.doctitle);
			break;
		case R.id.btn_noticelog:
			// The notice log gets the source label, while the other screens get the document
			// title.
			open(NoticeLogActivity.class, label);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_notice_info);
		Intent it = getIntent();
		docid = it.getStringExtra("docid");
		label = it.getStringExtra("label");
		requestid = it.getStringExtra("requestid");
		// With no label extra, the label view keeps the text from its layout.
		if (StringUtils.isNotEmpty(label)) {
			((TextView) findViewById(R.id.notice_label)).setText(label);
		}
		int[] ids = { R.id.back, R.id.btn_mark, R.id.btn_marklog, R.id.btn_reply, R.id.btn_replylog, R.id.btn_noticelog };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		// A requestid in the intent means the document was opened from a workflow, and the lookup
		// then passes that id along.
		if (requestid == null) {
			getContext().getController().getNoticeDetail(this, docid);
		} else {
			getContext().getController().getDocumentDetail(this, docid, requestid);
		}
	}

}
