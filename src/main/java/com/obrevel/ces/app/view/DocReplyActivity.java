/*
 * Screen for replying to a document: the title field starts as "Re:" plus the label extra, and
 * submitting sends the title and reply text with the user's ID through the app controller. A blank
 * title is refused with a toast, while the reply text may be empty. After a reply the document's
 * reply log opens and this screen closes.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.obrevel.ces.app.R;
import com.obrevel.common.Toasts;

import java.util.Map;

public class DocReplyActivity extends BaseActivity {

	private EditText	reptitle;					// 标题
	private EditText	replytxt;					// 评语
	private View		btn_save;					// 提交按钮
	private String		docid;						// 文件ID
	private String		label;						// 文件名称

	/** 处理回复和提交动作 */
	private void replyAndSave() {
		// Expects user info to be in the context, since userid is read from it.
		@SuppressWarnings("unchecked")
		Map<String, String> userinfo = (Map<String, String>) getContext().getUserInfo();
		String title = reptitle.getText().toString().trim();
		String reply = replytxt.getText().toString().trim();
		if (title.isEmpty()) {
			Toasts.showShort(this, "必要信息不完整！");
			return;
		} else {
			getContext().getController().docReply(this, userinfo.get("userid"), docid, title, reply);
			// finish() only marks the activity to close, so the lines below still start the reply
			// log.
			finish();
		}
		Intent i = new Intent(this, ReplyLogActivity.class);
		i.putExtra("docid", docid);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			replyAndSave();
			break;
		// Opens the reply log without leaving this screen.
		case R.id.titleRightImageButton1:
			Intent i = new Intent(this, ReplyLogActivity.class);
			i.putExtra("docid", docid);
			startActivity(i);
			break;
		case R.id.titleLeftImageButton:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_reply_layout);
		reptitle = (EditText) findViewById(R.id.RetitleInput);
		replytxt = (EditText) findViewById(R.id.ReplyInput);
		Intent it = getIntent();
		docid = it.getStringExtra("docid");
		label = it.getStringExtra("label");
		// The prefilled title can still be edited before sending.
		reptitle.setText("Re:" + label);

		View v = findViewById(R.id.titleLeftImageButton);
		v.setOnClickListener(this);
		v.setFocusable(true);
		v = findViewById(R.id.titleRightImageButton1);
		v.setOnClickListener(this);
		v.setFocusable(true);
		btn_save = findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
	}

}
