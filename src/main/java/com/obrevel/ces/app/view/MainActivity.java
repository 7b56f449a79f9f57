package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.db.NoticeDAO;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.ces.app.ui.ModeImageView;
import com.obrevel.ces.app.view.staff.AddressListActivity;
import com.obrevel.ces.app.view.staff.PhoneUserActivity;
import com.obrevel.ces.app.view.staff.StaffListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    @SuppressWarnings("rawtypes")
	private List btnList;
    int itemWidth;
    private LayoutInflater mInflater;
    
    private View btn_back;
    private AlertDialog dialog;
    private TableLayout table;

    private static final Object[][] TILES = {
        {R.drawable.s287, "新建流程"},
    	{R.drawable.s278, "待办事宜"},
    	{R.drawable.s279, "已办事宜"},
    	{R.drawable.s280, "办结事宜"},
    	{R.drawable.s281, "通知公告"},
    	{R.drawable.s282, "制度文件"},
    	{R.drawable.s283, "建工简报"},
    	{R.drawable.s294, "学习园地"},
    	{R.drawable.s290, "业务报表"},
    	{R.drawable.s284, "内部邮件"},
    	{R.drawable.s291, "人员信息"},
    	{R.drawable.s297, "通讯录"},
    	{R.drawable.s293, "修改密码"},
    	{R.drawable.s292, "系统设置"},
    	{R.drawable.s288, "项目地图"},
    	{R.drawable.s295, "党建地图"},
    	{R.drawable.s296, "手机用户"},
    };
    
    List imageList;
    private int tileCount;
    private String cookieString;
    private ContentObserver contentObserver;
	final List loginIds = new ArrayList();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_table);
        // Created before the login check because onBackPressed shows it even while a redirected
        // activity is finishing.
        dialog = createExitDialog();
        table = (TableLayout) findViewById(R.id.table);
        table.setStretchAllColumns(true);
        mInflater = LayoutInflater.from(this);
        Map userInfo = getContext().getUserInfo();
        if (userInfo == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
        tileCount = TILES.length;
        
        getloginids(settings.getString("username", ""));
        // Without a '#' in the stored username the list stays empty, so the second header line is
        // hidden and the header shrinks to 50dp.
        if (loginIds.size() == 0) {
        	LinearLayout usernamelayout = (LinearLayout)findViewById(R.id.usernamelayout);
        	findViewById(R.id.usernamelayout2).setVisibility(View.GONE);
        	android.widget.LinearLayout.LayoutParams usernameparams = (android.widget.LinearLayout.LayoutParams) usernamelayout.getLayoutParams();
            usernameparams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            usernamelayout.setLayoutParams(usernameparams);
        }
        
        final View userchangelayout = findViewById(R.id.userchangelayout);
        userchangelayout.setOnClickListener(this);
        userchangelayout.setFocusable(true);
        
        fillTable(userInfo);
        
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_back.setFocusable(true);
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screens 480 px wide or less lose the back button; the back key still opens the exit
        // dialog.
        if(displayMetrics.widthPixels<=480){
        	btn_back.setVisibility(View.GONE);
        }
        
        View btn_set = findViewById(R.id.btn_set);
        btn_set.setOnClickListener(this);
        btn_set.setFocusable(true);
        
        TextView userView = (TextView) findViewById(R.id.username);
        userView.setOnClickListener(this);
        userView.setFocusable(true);
        
        setUserText(userInfo);
        
        // The Handler is built on the UI thread here, so onChange runs there.
        contentObserver = new ContentObserver(new Handler()) {
        	private void refreshViewNum(final ModeImageView view, final int num) {
        		view.post(new Runnable() {
					@Override
					public void run() {
						view.setBadgeNumber(num);
                        view.invalidate();
					}
                });
        	}
        	@Override
			public void onChange(boolean selfChange) {
				// One observer serves both URIs, so any change re-reads all five counts.
				refreshViewNum((ModeImageView)imageList.get(1), TaskDAO.countUnSeen("todoTask"));
				refreshViewNum((ModeImageView)imageList.get(4), NoticeDAO.countUnSeen(0));
				refreshViewNum((ModeImageView)imageList.get(5), NoticeDAO.countUnSeen(1));
				refreshViewNum((ModeImageView)imageList.get(6), NoticeDAO.countUnSeen(2));
				refreshViewNum((ModeImageView)imageList.get(7), NoticeDAO.countUnSeen(3));
			}
		};
		
		
		Uri todoUri = Uri.parse("content://com.obrevel.ces.app/todoTask");
		// true also delivers changes to URIs below this path.
		getContentResolver().registerContentObserver(todoUri, true, contentObserver);
		Uri noticeUri = Uri.parse("content://com.obrevel.ces.app/Notice");
		getContentResolver().registerContentObserver(noticeUri, true, contentObserver);
    }
    /** Fills the grid with the tiles of the user's rights and their badges. */
    private void fillTable(Map userInfo) {
        btnList = new ArrayList();
        imageList = new ArrayList();
        for (int i = 0, row = 0; ; row++) {
        	TableRow tableRow = new TableRow(this);
            boolean lastRow = false;
            for(int j = 0; j<3; j++){
            	// i is the index into TILES, not the count of tiles added so far; it becomes the
            	// view tag that advance() switches on.
            	i = row*3+j;
            	// menu items hidden unless the user has the matching permission
            	if((row==4&&j==2&&!"Y".equals(userInfo.get("projuser")))||
            			(row==5&&((j==0&&!"Y".equals(userInfo.get("djuser")))||(j==1&&!"Y".equals(userInfo.get("mobilemanager")))))){
            		// Only TILES 14, 15 and 16 can be skipped, so positions 0 to 13 in imageList
            		// equal their TILES index. The badge code using imageList.get(1) and get(4) to
            		// get(7) relies on this, and hiding any earlier tile would shift those
            		// positions.
            		continue;
            	}
            	// With 17 tiles this fires at i = 17, the third cell of row 5, so the row holding
            	// tiles 15 and 16 is the last one added.
            	if ((i + 1) > tileCount) {
                    lastRow = true;
                    break;
                }
                View menuView = mInflater.inflate(R.layout.menu, null);
                ModeImageView imageView = (ModeImageView) menuView.findViewById(R.id.imageView);
                imageView.setImageResource((Integer) TILES[i][0]);
                btnList.add(menuView);
                imageList.add(imageView);
                TextView textView = (TextView) menuView.findViewById(R.id.itemName);
                textView.setText((String) TILES[i][1]);
                menuView.setTag(i);
                menuView.setOnClickListener(MainActivity.this);
                menuView.setFocusable(true);
                tableRow.addView(menuView);
                // Measured once from the first tile's text and kept across refills; 20 px is added
                // as spacing.
                if(itemWidth == 0){
                	TextPaint paint=new TextPaint(); 
                   	paint.setTextSize(textView.getTextSize());
                   	float textLength = paint.measureText(textView.getText().toString()); //等到长度
                   	itemWidth = (int)(textLength+0.5f)+20;
                }
            }
            table.addView(tableRow, new TableLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT));
            if (lastRow) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);	
                // Centers three columns. For example, 720 px width and itemWidth 100 give (720 -
                // 300 - 40) / 2 = 190 px on each side; narrower screens clamp to 0.
                int margin = (displayMetrics.widthPixels-itemWidth*3-40)/2;
                margin = Math.max(margin, 0);
                table.setPadding(margin, 0, margin, 0);
                break;
            }
        }

        ((ModeImageView)imageList.get(1)).setColor(Color.WHITE, Color.RED).setBadgeNumber(TaskDAO.countUnSeen("todoTask"));
		((ModeImageView)imageList.get(4)).setColor(Color.DKGRAY, Color.GREEN).setBadgeNumber(NoticeDAO.countUnSeen(0));
		((ModeImageView)imageList.get(5)).setColor(Color.DKGRAY, Color.GREEN).setBadgeNumber(NoticeDAO.countUnSeen(1));
		((ModeImageView)imageList.get(6)).setColor(Color.DKGRAY, Color.GREEN).setBadgeNumber(NoticeDAO.countUnSeen(2));
		((ModeImageView)imageList.get(7)).setColor(Color.DKGRAY, Color.GREEN).setBadgeNumber(NoticeDAO.countUnSeen(3));
    }
    // splits the "#"-separated account list into loginIds
    private void getloginids(String username) {
		 loginIds.removeAll(loginIds);
	      if(username.contains("#")){
	          int length = username.length();
	          int rep_length = username.replace("#", "").length();
	          int count = length - rep_length;
	          loginIds.add(username.substring(0,username.indexOf("#")));
	          // Each id must end with a '#'. Entry i runs from the i-th '#' to the (i+1)-th, so
	          // text after the last '#' is dropped. For "u1(A)#u2(B)#" count is 2 and the list
	          // becomes ["u1(A)", "u2(B)"]; for "u1(A)#u2(B)" only "u1(A)" is kept.
	          for(int i = 1;i < count;i++){
	        	  loginIds.add(i,username.substring(find(username,"#",i)+1, find(username,"#",i+1)));
	          }
	     }
	}
	// index of the nth occurrence of ss in s
	public int find(String s,String ss,int nth){
	     int re = s.indexOf(ss);
	     // nth is 1-based: nth = 1 gives the first match.
	     for(int i=1 ;i < nth;i++){
	    	 re = s.indexOf(ss,re+1);
	     }
	     return re;
	}
	private int getCheckedItem() {
		int index = -1;
		Map userInfo = getContext().getUserInfo();
		String loginid = (String) userInfo.get("loginid");
		loginid += "("+userInfo.get("lastname")+")";
		for(int i=0;i<loginIds.size();i++){
			if(loginIds.get(i).equals(loginid)){
				// Pre-selects the account after the current one, wrapping: with 3 ids and the
				// current at index 2, the checked item is 0. Returns -1 when the current account
				// is not in the list, which leaves nothing checked.
				index = (i + 1) % loginIds.size();
				break;
			}
		}
		return index;
	}
	private int getDisabledItem() {
		int index = -1;
		Map userInfo = getContext().getUserInfo();
		String loginid = (String) userInfo.get("loginid");
		loginid += "("+userInfo.get("lastname")+")";
		for(int i=0;i<loginIds.size();i++){
			if(loginIds.get(i).equals(loginid)){
				// Index of the current account, which the chooser refuses to switch to.
				index=i;
				break;
			}
		}
		return index;//bu keyi dianji jiu shi zhe ge
	}

	private AlertDialog createExitDialog() {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.exitdialog, null);
		builder.setView(view).setTitle("要退出移动协同平台吗？");
		dialog = builder.create();
		View btn = view.findViewById(R.id.logout_ok);
		btn.setOnClickListener(this);
		btn = view.findViewById(R.id.logout_cancel);
		btn.setOnClickListener(this);
		return dialog;
	}

	public void doLogin(Map map) {
		try{
			ContentValues values = new ContentValues();
			values.put("smsIf", (String)map.get("send_sms_when_change"));
			Uri uri = Uri.parse("content://com.obrevel.ces.deamon/setting");
			getContentResolver().update(uri, values, null, null);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		AcegContext.updateBadge(this);
		setUserText(map);
		// Rebuilt because the new account's rights may show or hide tiles 14 to 16.
		table.removeAllViews();
		fillTable(map);
	}
	@SuppressWarnings("deprecation")
	private void setUserText(Map map) {
		String userInfo = "当前账号："+map.get("loginid")+"("+map.get("lastname")+")";
		TextView userNameT = (TextView) findViewById(R.id.username);
        userNameT.setText(userInfo);
        
        float userWidth = userNameT.getPaint().measureText(userInfo);
        ImageView img = (ImageView) findViewById(R.id.change);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img.getLayoutParams();
        // Places the switch icon 10 px right of the end of the centered text. For example, 200 px
        // of text on a 720 px screen gives 100 + 360 + 10 = 470.
        params.leftMargin = (int) (userWidth/2
				+ (getWindowManager().getDefaultDisplay().getWidth()/2)+10);
        img.setLayoutParams(params);
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.downloadWPS:
			getContext().getController().downloadApkIf(MainActivity.this, "/sofocus/android/apks/wpsoffice.apk", "是否要下载WPS Office?");
			return true;
		case R.id.exit:
			logout();
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout_ok:
			// Dismissed before finish so the dialog's window does not outlive the activity.
			dialog.dismiss();
			logout();
			finish();
			break;
		case R.id.logout_cancel:
			dialog.dismiss();
			break;
		case R.id.btn_back:
			dialog.show();
			break;
		case R.id.btn_set:
			openOptionsMenu();
			break;
		case R.id.change://切换用户
		case R.id.username://切换用户
			userChange(MainActivity.this);
			break;
		default:
			if (v.getTag() != null) {
				advance(v.getTag());
			}
			break;
		}
	}
	
	private void userChange(final MainActivity mainActivity) {
		int checkedItem = getCheckedItem();
		final int disabledItem = getDisabledItem();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("点击账号进行切换")
					.setSingleChoiceItems(
							(String[])loginIds.toArray(new String[loginIds.size()]) ,
							checkedItem, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									if(disabledItem != which){//bu keyi shi dangqian de 
										getContext().getController().userChange(mainActivity,(String) loginIds.get(which));
										dialog.dismiss();
									}
								}
							}).setNegativeButton("关闭窗口", null);
		final AlertDialog d = builder.create();
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// getChildAt counts only rows currently laid out, so it can be null; the which
				// check in the click listener still rejects the current account.
				View current = d.getListView().getChildAt(disabledItem);
				if (current != null) {
					current.setEnabled(false);
				}
			}
		});
		d.show();
	}
	
	@Override
	public void onBackPressed() {
		dialog.show();
	}
	
	public void advance(Object obj) {
		// Only the Integer tags set in fillTable lead anywhere; other tags and unknown positions
		// start nothing.
		if (!(obj instanceof Integer)) {
			return;
		}
		Integer position = (Integer) obj;
		Intent intent;
		switch (position) {
		case 0:
			intent = new Intent(MainActivity.this, TaskNewTypeActivity.class);
			break;
		case 1:
			intent = new Intent(MainActivity.this, TaskListActivity.class);
			intent.putExtra("type", "todoTask");
			break;
		case 2:
			intent = new Intent(MainActivity.this, TaskListActivity.class);
			intent.putExtra("type", "takenTask");
			break;
		case 3:
			intent = new Intent(MainActivity.this, TaskListActivity.class);
			intent.putExtra("type", "completeTask");
			break;
		case 4:
			intent = new Intent(MainActivity.this, NoticeActivity.class);
			break;
		case 5:
			intent = new Intent(MainActivity.this, NoticeActivity.class);
			intent.putExtra("type", 1);
			break;
		case 6:
			intent = new Intent(MainActivity.this, NoticeActivity.class);
			intent.putExtra("type", 2);
			break;
		case 7:
			intent = new Intent(MainActivity.this, NoticeActivity.class);
			intent.putExtra("type", 3);
			break;
		case 8:
			intent = new Intent(MainActivity.this, ReportActivity.class);
			break;
		case 9:
			intent = new Intent(MainActivity.this, EmailActivity.class);
			break;
		case 10:
			intent = new Intent(MainActivity.this, StaffListActivity.class);
			break;
		case 11:
			intent = new Intent(MainActivity.this, AddressListActivity.class);
			break;
		case 12:
			intent = new Intent(MainActivity.this, ModifyPasswordActivity.class);
			break;
		case 13:
			intent = new Intent(MainActivity.this, SystemSetActivity.class);
			break;
		case 14:
			intent = new Intent(MainActivity.this, ProjMapActivity.class);
			break;
		case 15:
			intent = new Intent(MainActivity.this, PartyMapActivity.class);
			break;
		case 16:
			intent = new Intent(MainActivity.this, PhoneUserActivity.class);
			break;
		default:
			return;
		}
		startActivity(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int childCount = table.getChildCount();
		// Each reused tile view still has its old row as parent and must be detached before it can
		// go into a new row, or addView throws.
		for (int i = 0; i < childCount; i++) {
			((TableRow) table.getChildAt(i)).removeAllViews();
		}
		table.removeAllViews();
		super.onConfigurationChanged(newConfig);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int margin = (displayMetrics.widthPixels-itemWidth*3-40)/2;
		margin = Math.max(margin, 0);
		table.setPadding(margin, 0, margin, 0);
		for (int i = 0, row = 0; ; row++) {
        	TableRow tableRow = new TableRow(this);
            boolean lastRow = false;
            for(int j = 0; j<3; j++){
            	i = row*3+j;
            	// Rows are refilled from btnList in order, three per row; the tags stay on the
            	// views, so navigation is unaffected.
            	if ((i + 1) > btnList.size()) {
                    lastRow = true;
                    break;
                }
                tableRow.addView((View) btnList.get(i));
            }
            table.addView(tableRow, new TableLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT));
	        if (lastRow) {
	        	if(displayMetrics.widthPixels<=480){
	            	btn_back.setVisibility(View.GONE);
	            }else{
	            	btn_back.setVisibility(View.VISIBLE);
	            }
	            break;
	        }
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Goes back to login if the user info was cleared while this screen was in the background.
		if(getContext().getUserInfo() == null){
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// contentObserver is null when onCreate returned early for a missing user, so
		// unregistering is skipped then.
		if(contentObserver!=null)
			getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}
}
