/*
 * Edits settings kept in two places: three checkboxes and a server address in SharedPreferences,
 * and sound, vibrate and the same address in a content provider row at CONTENT_URI. onCreate loads
 * both sources into the widgets and keeps snapshots of them. Leaving through back or imgBack
 * compares the widgets with those snapshots, then either exits or shows a save prompt. One dialog
 * field serves as both the save prompt and the restore-defaults prompt, and notifyChange tells
 * onClick which one is showing.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.R;

public class SystemSetActivity extends BaseActivity {
	/**
	 * Provider URI for the shared setting row: onCreate reads its sound and vibrate columns, and
	 * saveAndExit updates sound, vibrate and cesUrl.
	 */
	public final static String CONTENT_URI="content://com.obrevel.ces.deamon/setting";
	private CheckBox autoUpdate;
	private CheckBox autoOpen;
	private CheckBox checkAudit;
	private CheckBox check1;
	private CheckBox check2;
	private EditText serviceIp;
	private LinearLayout setLL1;
	private LinearLayout setLL2;
	private LinearLayout setLL3;
	private LinearLayout setLL4;
	private TextView tagTV;
	private ContentResolver resolver;
	/**
	 * onCreate loads these and onBackPressed compares the boxes against them; check1 is the sound
	 * box and check2 the vibrate box.
	 */
	private boolean savedCheckAudit;
	private boolean savedAutoOpen;
	private boolean savedSound;
	private boolean savedVibrate;
	private boolean savedAutoUpdate;
	/**
	 * True while dialog is the save-changes prompt and false while it is the restore-defaults
	 * prompt; onClick uses it to decide what OK and Cancel do.
	 */
	private boolean notifyChange;
	private AlertDialog dialog;
	/**
	 * Replaces dialog with a new one built on the shared dialog layout; its OK and Cancel buttons
	 * both route to onClick, so notifyChange must be set before calling this.
	 */
	private void createDialog(String title) {
		AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		view.findViewById(R.id.btnOK).setOnClickListener(this);
		view.findViewById(R.id.btnCancel).setOnClickListener(this);
		builderDialog.setView(view);

		dialog = builderDialog.create();

		dialog.setTitle(title);
	}
	/**
	 * Only changes widgets and stores nothing: logged out it resets the address text, and logged
	 * in it checks all five boxes. Boxes that now differ from the saved values make a later back
	 * press offer to save them.
	 */
	private void revertDef(){
		if(getContext().getUserInfo()==null){
			serviceIp.setText(Html
					.fromHtml("<a href=\"#\">http://server.example:8018</a>"));
			
		}else{
			checkAudit.setChecked(true);
			autoUpdate.setChecked(true);
			autoOpen.setChecked(true);
			check1.setChecked(true);
			check2.setChecked(true);
		}
	}

	private void saveAndExit() {
		//内部
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("checkAudit", checkAudit.isChecked());
		editor.putBoolean("autoOpen", autoOpen.isChecked());
		editor.putBoolean("autoUpdate", autoUpdate.isChecked());
		String ip = serviceIp.getText().toString();
		
		ip=ip.replaceAll(" ", "").replaceAll("：", ":").replaceAll("。", ".");
		
		editor.putString("serviceIp", ip);
		AcegConfig.baseUrl=ip;
		editor.commit();
		//外部
		if (getContext().getUserInfo()!=null) {
			String sound=check1.isChecked()?"1":"0";
			String vibrate=check2.isChecked()?"1":"0";
			try{
				ContentValues values = new ContentValues();
				values.put("sound", sound);
				values.put("vibrate", vibrate);
				values.put("cesUrl", ip);
				
				Uri uri = Uri.parse(CONTENT_URI);
				resolver.update(uri, values, null, null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try{
				ContentValues values = new ContentValues();
				values.put("cesUrl", ip);
				
				Uri uri = Uri.parse(CONTENT_URI);
				resolver.update(uri, values, null, null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		//返回
		
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Counts as unchanged only when the normalized address equals AcegConfig.baseUrl and every
		// box matches its snapshot from onCreate; any difference shows the save prompt instead of
		// leaving.
		if (serviceIp.getText().toString().trim().replaceAll(" ", "").replaceAll("：", ":").replaceAll("。", ".").equals(AcegConfig.baseUrl) && checkAudit.isChecked()==savedCheckAudit 
				&& autoOpen.isChecked()==savedAutoOpen 
				&& autoUpdate.isChecked()==savedAutoUpdate && check1.isChecked()==savedSound && check2.isChecked()==savedVibrate) {			
			super.onBackPressed();
		} else {
			notifyChange=true;
			createDialog("是否保存已变更的设定?");
			dialog.show();
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			// In the save prompt OK stores and leaves; in the restore prompt it only resets the
			// widgets.
			if(notifyChange){
				saveAndExit();
			}else{
				revertDef();
			}
			dialog.cancel();
			break;
		case R.id.btnCancel:
			dialog.cancel();
			// Cancel in the save prompt discards the edits by finishing; in the restore prompt it
			// only closes the dialog.
			if(notifyChange)
				finish();
			break;
		case R.id.imgBack:
			onBackPressed();
			break;
		case R.id.imgMenu:
			notifyChange=false;
			createDialog("是否还原默认设置？");
			dialog.show();
			break;
		case R.id.tv_tag_set:
			Intent tag = new Intent(SystemSetActivity.this,
					TagSetActivity.class);
			startActivity(tag);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set);
		checkAudit = (CheckBox) findViewById(R.id.check_audit);
		autoUpdate = (CheckBox) findViewById(R.id.check_auto_update);
		autoOpen = (CheckBox) findViewById(R.id.check_auto_open);
		check1 = (CheckBox) findViewById(R.id.check1);
		check2 = (CheckBox) findViewById(R.id.check2);
		serviceIp = (EditText) findViewById(R.id.et_service_ip);
		tagTV=(TextView) findViewById(R.id.tv_tag_set);
		setLL1 = (LinearLayout) findViewById(R.id.ll_set1);
		setLL2 = (LinearLayout) findViewById(R.id.ll_set2);
		setLL3 = (LinearLayout) findViewById(R.id.ll_set3);
		setLL4 = (LinearLayout) findViewById(R.id.ll_set4);		
		
		ImageView imageVBtn = (ImageView) findViewById(R.id.imgBack);
		imageVBtn.setOnClickListener(this);
		imageVBtn.setFocusable(true);
		ImageView imageMenu = (ImageView) findViewById(R.id.imgMenu);
		imageMenu.setOnClickListener(this);
		imageMenu.setFocusable(true);
		
		// This first dialog is titled as the restore prompt, and the imgdef menu item shows it
		// until createDialog replaces it.
		AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
		View vDialog = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		builderDialog.setView(vDialog).setTitle("是否还原默认设置？");
		dialog = builderDialog.create();
		
		vDialog.findViewById(R.id.btnOK).setOnClickListener(this);
		vDialog.findViewById(R.id.btnCancel).setOnClickListener(this);
		
		resolver=this.getContentResolver();
		tagTV.setText(Html.fromHtml("<a href=\"#\">修改常用签字</a>"));
		tagTV.setFocusable(true);
		serviceIp.setText(settings.getString("serviceIp", "http://server.example:8018"));
		serviceIp.setOnClickListener(this);
		tagTV.setOnClickListener(this);
		
		// Logged out, only ll_set2 stays visible; logged in, ll_set2 is hidden and the other three
		// sections show.
		if (getContext().getUserInfo()==null) {
			setLL1.setVisibility(View.GONE);
			setLL3.setVisibility(View.GONE);
			setLL4.setVisibility(View.GONE);
		}else{
			setLL2.setVisibility(View.GONE);
		}
		
		//默认设置
		savedCheckAudit = settings.getBoolean("checkAudit", true);
		// Missing preference keys count as checked, and these values are the baseline that
		// onBackPressed compares against.
		savedAutoOpen = settings.getBoolean("autoOpen", true);
		savedAutoUpdate = settings.getBoolean("autoUpdate", true);
		checkAudit.setChecked(savedCheckAudit);
		autoOpen.setChecked(savedAutoOpen);
		autoUpdate.setChecked(savedAutoUpdate);
		//外部提醒设置
		savedSound =true;
		savedVibrate = true;
		Cursor cursor = null;
		try{
		Uri uri = Uri.parse(CONTENT_URI);
		cursor				= resolver.query(uri, null, null,
				null, null);
		// Only the first row is read, and "1" means checked. A null cursor, or an exception from
		// the query or from an empty result, leaves both flags true.
		if(cursor!=null){
			cursor.moveToNext();
			savedSound = "1".equals(cursor.getString(cursor.getColumnIndex("sound")));
			savedVibrate = "1".equals(cursor.getString(cursor.getColumnIndex("vibrate")));
		}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		
		check1.setChecked(savedSound);
		check2.setChecked(savedVibrate);

	}
 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * imgdef shows whichever dialog is current; other items return false so they stay unhandled
	 * here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.imgdef:
			dialog.show();
			break;
		default:
			return false;
		}
		return true;
	}
}
