/*
 * Screen for grading a document: the user picks one of five scores with image radio buttons, may
 * add a comment, and submits through the app controller, after which the document's mark log opens
 * and this screen closes. The selection lives in rtype, -1 meaning none, and submission is refused
 * until a score is chosen. The document ID arrives as the docid intent extra and is passed on to
 * the log screen.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.obrevel.ces.app.R;
import com.obrevel.common.Toasts;

import java.util.Map;

public class DocMarkActivity extends BaseActivity {

	private EditText	mkreson;					// 评语
	private View		btn_save;					// 提交按钮
	/**
	 * Zero-based index into radio of the chosen score.
	 */
	private int			rtype		= -1;			// 选中的评分
	private ImageView[]	radio		= new ImageView[5];
	private String		docid;						// 文件ID

	/** 处理评分和提交动作 */
	private void markAndSave() {
		// Expects user info to be in the context, since userid is read from it.
		@SuppressWarnings("unchecked")
		Map<String, String> userinfo = (Map<String, String>) getContext().getUserInfo();
		String reson = mkreson.getText().toString().trim();
		// The grade sent is one-based: choosing the third button sets rtype 2 and sends "3"; no
		// choice gives an empty grade and a toast.
		String grade = rtype == -1 ? "" : String.valueOf(rtype + 1);
		if (grade.isEmpty()) {
			Toasts.showShort(this, "必须选择好分数才能提交！");
			return;
		} else {
			getContext().getController()
					.docMark(this, userinfo.get("userid"), docid, grade, reson);
		}
		// The comment may be empty; after submission the mark log for the same document opens and
		// this screen finishes.
		Intent i = new Intent(this, MarkLogActivity.class);
		i.putExtra("docid", docid);
		startActivity(i);
		finish();
	}

	private void radioAction(int i) {
		// The previous choice's image is switched off before the new one is switched on, so only
		// one shows as selected; choosing the same button again leaves it on.
		radio[i].performClick();
		if (rtype != -1) {
			radio[rtype].setImageResource(R.drawable.radio_off);
		}
		radio[i].setImageResource(R.drawable.radio_on);
		rtype = i;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			markAndSave();
			break;
		case R.id.titleRightImageButton1:
			Intent i = new Intent(this, MarkLogActivity.class);
			i.putExtra("docid", docid);
			startActivity(i);
			break;
		case R.id.titleLeftImageButton:
			onBackPressed();
			break;
		// Clicks arrive on the radio1 to radio5 containers, while the images that change are
		// radiobtn1 to radiobtn5.
		case R.id.radio1:
			radioAction(0);
			break;
		case R.id.radio2:
			radioAction(1);
			break;
		case R.id.radio3:
			radioAction(2);
			break;
		case R.id.radio4:
			radioAction(3);
			break;
		case R.id.radio5:
			radioAction(4);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_mark_layout);
		mkreson = (EditText) findViewById(R.id.MkepInput);
		docid = getIntent().getStringExtra("docid");

		View v = findViewById(R.id.titleLeftImageButton);
		v.setOnClickListener(this);
		v.setFocusable(true);
		v = findViewById(R.id.titleRightImageButton1);
		v.setOnClickListener(this);
		v.setFocusable(true);
		btn_save = findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		
		findViewById(R.id.radio1).setOnClickListener(this);
		findViewById(R.id.radio2).setOnClickListener(this);
		findViewById(R.id.radio3).setOnClickListener(this);
		findViewById(R.id.radio4).setOnClickListener(this);
		findViewById(R.id.radio5).setOnClickListener(this);
		
		// Images are stored in score order so radio[i] matches rtype i.
		radio[0] = (ImageView) findViewById(R.id.radiobtn1);
		radio[1] = (ImageView) findViewById(R.id.radiobtn2);
		radio[2] = (ImageView) findViewById(R.id.radiobtn3);
		radio[3] = (ImageView) findViewById(R.id.radiobtn4);
		radio[4] = (ImageView) findViewById(R.id.radiobtn5);
	}

}
