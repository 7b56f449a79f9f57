/*
 * Collects the old, new and confirm passwords, checks them locally, then passes the userid from
 * getUserInfo and the new password to the controller's modifyPasswd. The cancel button opens a
 * dialog. Its close button leaves the page and its cancel button only dismisses the dialog.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.obrevel.ces.app.R;
import com.obrevel.common.Toasts;

import java.util.Map;

/*修改密码*/
public class ModifyPasswordActivity extends BaseActivity{
		
	private EditText opwd;//原密码输入框
	private EditText npwd;//新密码输入框
	private EditText cpwd;//确认密码输入框
	private View btn_save;//确认按钮
	/**
	 * onCreate builds one dialog, but each cancel press replaces it through createDialog before
	 * showing it, so dialog_cancel dismisses the one last shown.
	 */
	private AlertDialog dialog = null;//关闭对话框
	
	/**
	 * 创建取消修改的确认对话框
	 * */
	private void createDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layout = LayoutInflater.from(this).inflate(R.layout.edit_dialog, null);
		layout.findViewById(R.id.dialog_close).setOnClickListener(this);
		layout.findViewById(R.id.dialog_cancel).setOnClickListener(this);
		builder.setView( layout );
		dialog = builder.create();
		dialog.setTitle( title );
	}
	
	private void modAndSave(){
		Map map = getContext().getUserInfo();
		// Inputs are trimmed, so a field of spaces counts as empty and leading or trailing spaces
		// are never part of a password.
		String strNewPwd = npwd.getText().toString().trim();
		String strCommitPwd = cpwd.getText().toString().trim();
		String strOldPwd = opwd.getText().toString().trim();
		if(strOldPwd.isEmpty() || strNewPwd.isEmpty() || strCommitPwd.isEmpty()){
			Toasts.showShort(this, "必要信息不完整！");
			return;
		}
		// The old password is compared with the password value in the user info map before any
		// request is sent.
		if(!strOldPwd.equals(map.get("password"))){
			Toasts.showShort(this, "原密码不正确！");
			return;
		}
		// On a mismatch only a message is shown; the fields are kept as typed.
		if(! strNewPwd.equals(strCommitPwd)){
			Toasts.showShort(this, "密码确认不一致！");
		}else{
			// 保存
			getContext().getController().modifyPasswd(this,
				(String) map.get("userid"), strNewPwd);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:this.onBackPressed();break;
			case R.id.btn_save:modAndSave();break;
			case R.id.btn_cancel:
				createDialog("取消修改密码？");
				dialog.show();
				break;
			// 关闭页面后继续执行下方的关闭对话框
			case R.id.dialog_close:super.onBackPressed();
			case R.id.dialog_cancel:dialog.cancel();break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_password);
		
		opwd = (EditText) findViewById(R.id.opwd);
		npwd = (EditText) findViewById(R.id.npwd);
		cpwd = (EditText) findViewById(R.id.cpwd);
		opwd.requestFocus();
		
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		back.setFocusable(true);
		
		ImageView btn_cancel = (ImageView)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_cancel.setFocusable(true);
		
		btn_save = findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layout = LayoutInflater.from(this).inflate(R.layout.edit_dialog, null);
		builder.setView( layout ).setTitle("取消修改密码？");
		dialog = builder.create();

		layout.findViewById(R.id.dialog_close).setOnClickListener(this);
		layout.findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}
}
