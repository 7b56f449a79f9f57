/*
 * Shows a searchable staff directory, loaded in pages of 25 rows. A search saves its field and
 * text, resets the paging state and calls getList. Each reply is handled in advance, which appends
 * rows, updates the total and clears the pending flag. While more rows remain, DataAdapter shows a
 * trailing loading row, and drawing that row fetches the next page. Tapping a number, or
 * long-pressing a row, builds a call_pop dialog whose buttons come back to onClick to dial, send a
 * message or add the entry to the device contacts.
 */
package com.obrevel.ces.app.view.staff;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.AddressListResult;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressListActivity extends BaseActivity implements View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Raw list of Map entries read by key: lastname, loginid, sex, job, department, subcompany,
	 * telephone and mobile.
	 */
	List addressList;
	private ListView listView;
	private DataAdapter adapter;
	private View btn_query;
	private ImageView searchToggle;
	private View searchLayout;
	/**
	 * True when the display is at least 600 pixels wide; the adapter then inflates the wide row
	 * layout.
	 */
	boolean wideRows;	
	private EditText editText;
	/**
	 * Indexed by type and queryType; the chosen name is passed to the controller as the search
	 * field.
	 */
	static final String[] TYPENAME = {"name", "loginid", "mobile"};
	/**
	 * type is the selected radio index, 0 to 2. page counts the replies received since the last
	 * search, so page * PAGESIZE is the offset of the next fetch.
	 */
	private int type, page;
	private TextView totalText;
	LayoutInflater inflater;
	/**
	 * Total from the last reply; 0 means no matches (or no search yet), -1 means a new search is
	 * waiting for its first reply.
	 */
	int count;
	/**
	 * Set by the first getList; until then getCount returns 0 for count <= 0, so no empty-result
	 * row shows before any search.
	 */
	boolean inited;
	/**
	 * True from a fetch until its reply arrives; the loading row and onItemClick check it so only
	 * one page is requested at a time.
	 */
	boolean needUpdate;
	private static final int PAGESIZE = 25;
	/**
	 * The three search-field options, indexed like TYPENAME.
	 */
	private ImageView[] radio;
	private View popView;
	private AlertDialog.Builder builder;
	private AlertDialog alert;
	/**
	 * Number the dialog acts on; the dialog buttons reread it from popView before dialing or
	 * messaging.
	 */
	private String choosenNumber;
	/**
	 * Field and text of the last search, kept apart from type and the edit box so later pages use
	 * the same query even if the user changes them.
	 */
	int queryType;
	String queryCondition;
	private boolean showSearchLayout; 
	/**
	 * Used by the adapter to start the loading animation after the current layout pass.
	 */
	Handler mHandler;
	
	public AddressListActivity(){
		super();
		this.radio = new ImageView[3];
	}
	
    /**
     * Requests PAGESIZE rows at offset page * PAGESIZE. With page 1 the offset is 25. Sets
     * needUpdate before the list redraws, so drawing the loading row does not request the same
     * page again.
     */
    final void getList(String type, String condition) {
    	getContext().getController().getAddressList(this, type, condition, PAGESIZE, page * PAGESIZE);
    	needUpdate = true;
        inited = true;
    }
  	
    /**
     * Matches an 11-digit number that starts with 1, such as 13812345678. The ^ and $ anchors make
     * find() test the whole string, so 010-12345678 fails. A match shows the message-and-call row;
     * otherwise only the call row is shown.
     */
    private boolean checkMobilePhone(String mobile){
    	String regex = "^1(3[0-9]|5[012356789]|8[0789])\\d{8}$";
    	Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(mobile);
		return m.find();
    }
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in. Any exception, for example no app
     * able to handle the intent, shows a toast instead.
     */
    private void makeCall(){
    	if(!StringUtils.isEmpty(choosenNumber)){
            try{
            	startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + choosenNumber)));
            }catch(Exception ex){
            	Toast.makeText(this, "该设备不支持呼叫功能!", Toast.LENGTH_LONG).show();
            }			
    	}
    }    
    
    private void makeMessage(){
    	if(!StringUtils.isEmpty(choosenNumber)){
            try{
            	Uri uri = Uri.parse("sms:"+ choosenNumber);
            	Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            	startActivity(it);
            }catch(Exception ex){
            	Toast.makeText(this, "该设备不支持短信功能!", Toast.LENGTH_LONG).show();
            }    		
    	}
    }
    
    /**
     * Scans every phone row in the device contacts. It returns true when a display name equals
     * lastname and its number equals the entry's telephone or mobile exactly. Numbers are not
     * normalized, so "138 1234 5678" does not match "13812345678".
     */
    private boolean isContactExist(Map map){
		String[] projection = {
	            Phone.DISPLAY_NAME,
	            Phone.NUMBER 
			};
		// A null cursor is treated as no contacts, so the add-contact row stays visible.
		Cursor cur = getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);
		
        if (cur != null) {
            int numberIndex = cur.getColumnIndex(Phone.NUMBER);
            int dispNamIndex = cur.getColumnIndex(Phone.DISPLAY_NAME);
            while (cur.moveToNext()) {
                String number = cur.getString(numberIndex);                    
                String displayName = cur.getString(dispNamIndex);
                if(StringUtils.isEmpty(displayName)||StringUtils.isEmpty(number)){
                	continue;
                }                    
                if(displayName.equals(map.get("lastname"))){
                	if(number.equals(map.get("telephone"))||number.equals(map.get("mobile"))){
                		cur.close();
                		return true;
                	}
                }
            }
            cur.close();
		}	    	
    	return false;
    }
    
    /**
     * Inserts an empty raw contact, takes its id from the returned URI, then adds data rows bound
     * to that id. The one ContentValues object is cleared before each row so no column carries
     * over.
     */
    private void addContact(Map map){
		ContentValues values = new ContentValues();

		Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);
		values.clear();

		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		// lastname is stored as the given name only.
		values.put(StructuredName.GIVEN_NAME, (String) map.get("lastname"));
		getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();

		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		// An empty or null number adds no phone row.
		values.put(Phone.NUMBER, (String) map.get("telephone"));
		values.put(Phone.TYPE, Phone.TYPE_WORK);
		if (!StringUtils.isEmpty((String) map.get("telephone")))
			getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();

		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, (String) map.get("mobile"));
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		if (!StringUtils.isEmpty((String) map.get("mobile")))
			getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		// The toast is shown whatever the phone rows inserted.
		Toast.makeText(this, "联系人已添加.", Toast.LENGTH_SHORT).show();
         
    }    
    
    /**
     * Selecting the current option again does nothing. Otherwise the old and new images are
     * swapped and type is updated. The choice only affects the next search, not the paging of the
     * current one.
     */
    private void radioAction(int index){
    	if(index!=type){
    		radio[index].performClick();
    		radio[type].setImageResource(R.drawable.unchoose);
    		radio[index].setImageResource(R.drawable.choose);
    		type = index;  
    	}
    }
    
	@Override
	public void advance(Object data, String request) {
		// Only the getAddressList reply is handled; any other request is ignored.
		if(request.equals("getAddressList")){
			AddressListResult result = (AddressListResult) data;
			addressList.addAll(result.list);
			// The page counter advances once per reply, so the next offset follows the rows
			// already appended.
			page++;
			count = result.total;
	        totalText.setText("共 "+ count +" 人");
			adapter.notifyDataSetChanged();
	        needUpdate = false;
		}
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Only the number TextViews in list rows carry a String tag, set in getView. The
		// add-contact button carries a Map, so it falls through to the switch.
		if(tag instanceof String){
			choosenNumber = (String)tag;
			popView = inflater.inflate(R.layout.call_pop, null);
			
			TextView telephoneText = (TextView) popView.findViewById(R.id.rf_m_telephone);
			TextView mobileText = (TextView) popView.findViewById(R.id.rf_m_mobile);
            
            LinearLayout telephoneRow = (LinearLayout)popView.findViewById(R.id.telephone_item);
            LinearLayout mobileRow = (LinearLayout)popView.findViewById(R.id.mobile_item);            
            
            // Only one number row is shown here, so the divider between the two rows is hidden,
            // and so is adding a contact, which needs the long-pressed row's entry.
            popView.findViewById(R.id.view2).setVisibility(View.GONE);
            popView.findViewById(R.id.addContactRow).setVisibility(View.GONE);
            popView.findViewById(R.id.view1).setVisibility(View.GONE);
			if(checkMobilePhone(choosenNumber)){
				mobileRow.setVisibility(View.VISIBLE);
				telephoneRow.setVisibility(View.GONE);
				mobileText.setText(choosenNumber);
				popView.findViewById(R.id.sendmsg).setOnClickListener(this);				
				popView.findViewById(R.id.makecall).setOnClickListener(this);
			}else{
				telephoneRow.setVisibility(View.VISIBLE);
				mobileRow.setVisibility(View.GONE);
				telephoneText.setText(choosenNumber);
				popView.findViewById(R.id.makecall2).setOnClickListener(this);
			}
			// The builder is shared with the long press, which sets the entry's name as title.
			builder.setView(popView).setTitle("请选择操作");
			alert = builder.create();
			alert.show();
			return;
		}
		switch(v.getId()){
	        case R.id.search_query:
	        	// Clearing the list and setting count to -1 makes getCount return one loading row
	        	// once getList has set inited. The redraw asked for here runs after getList has
	        	// also set needUpdate.
	        	addressList.clear();
	        	String condition = editText.getEditableText().toString();
	        	queryType = type;
	        	queryCondition = condition;
	        	page = 0;
	        	count = -1;
	        	adapter.notifyDataSetChanged();
	        	getList(TYPENAME[type], condition);
	        	break;
	        case R.id.type_all:
	        	radioAction(0);				
	            break;
			case R.id.type_loginid:
	        	radioAction(1);
				break;
			case R.id.type_mobile:
	        	radioAction(2);
				break;
			case R.id.search_toggle:
				if(showSearchLayout){
					searchToggle.setImageResource(R.drawable.show);
					this.searchLayout.setVisibility(View.GONE);
				}else{
					searchToggle.setImageResource(R.drawable.hide);
					this.searchLayout.setVisibility(View.VISIBLE);
				}
				showSearchLayout =  !showSearchLayout;
				break;
		    case R.id.left_button:
			    finish();
			    break;
		    case R.id.right_button:
		    	openOptionsMenu();
		    	break;
	        case R.id.makecall:
	        	// makecall and sendmsg act on the mobile text of the open dialog, and makecall2 on
	        	// its telephone text. When a row has two numbers, this picks the one the user
	        	// chose rather than choosenNumber's first-number default.
	        	choosenNumber = ((TextView)popView.findViewById(R.id.rf_m_mobile)).getText().toString();
	        	makeCall();
	            alert.dismiss();
	        	break;
	        case R.id.sendmsg:
	        	choosenNumber = ((TextView)popView.findViewById(R.id.rf_m_mobile)).getText().toString();
	        	makeMessage();
	            alert.dismiss();
	            break;
	        case R.id.makecall2:
	        	choosenNumber = ((TextView)popView.findViewById(R.id.rf_m_telephone)).getText().toString();
	        	makeCall();
	            alert.dismiss();
	            break;
	        case R.id.addContact:
	        	// The button's tag is the list entry Map stored in onItemLongClick.
	        	addContact((Map)v.getTag());
	            alert.dismiss();
	            break;
        }
        
	}	

	/**
	 * Resetting the adapter makes the list drop its recycled rows, so the rows are inflated again
	 * with the layout that matches the new wideRows.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	    wideRows = dm.widthPixels>=600;
	    listView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.staff_addresslist);
		searchLayout = this.findViewById(R.id.layout2);
		showSearchLayout = true;
		addressList = new ArrayList();
        listView = (ListView)findViewById(R.id.listview);
        adapter = new DataAdapter(this);
        listView.setAdapter(adapter);  
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        inflater = LayoutInflater.from(this);
        mHandler = new Handler();
        type = 0;
        page = 0;
        count = 0;
        totalText = (TextView)findViewById(R.id.rf_m_name);
        editText = (EditText) this.findViewById(R.id.search_key);
        editText.setOnKeyListener(this);
        radio[0] = (ImageView)findViewById(R.id.imageview1);
        radio[1] = (ImageView)findViewById(R.id.imageview2);
        radio[2] = (ImageView)findViewById(R.id.imageview3);
        radio[0].setFocusable(true);
        radio[1].setFocusable(true);
        radio[2].setFocusable(true);
        radio[0].setOnKeyListener(this);
        radio[1].setOnKeyListener(this);
        radio[2].setOnKeyListener(this);
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	    wideRows = dm.widthPixels>=600;
	    
	    View view = findViewById(R.id.left_button);
        view.setOnClickListener(this);
        view.setFocusable(true);
        view = findViewById(R.id.right_button);
        view.setOnClickListener(this);
        view.setFocusable(true);
        btn_query = findViewById(R.id.search_query);
        btn_query.setOnClickListener(this);
        searchToggle = (ImageView) this.findViewById(R.id.search_toggle);
        searchToggle.setOnClickListener(this);
        searchToggle.setFocusable(true);
        this.findViewById(R.id.type_all).setOnClickListener(this);
        this.findViewById(R.id.type_loginid).setOnClickListener(this);
        this.findViewById(R.id.type_mobile).setOnClickListener(this);
        // Built once and reused by both dialogs; each use sets its own view and title before
        // create().
        builder = new AlertDialog.Builder(this).setTitle("请选择操作");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		int size = addressList.size();
		// A click on the trailing "loading" row (position == size while more remain) or on the
		// empty-result row fetches again with the saved search, unless a page is on its way.
		if(!needUpdate&&((count==0)||((size<count)&&(size==position)))){
        	getList(TYPENAME[queryType], queryCondition);
        }		
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		if(position<addressList.size()){
			ViewHolder holder = (ViewHolder)view.getTag();
			if(holder.phoneNumbers==null){
				Toast.makeText(this, "没有可选择的联系方式", Toast.LENGTH_LONG).show();
			}else{
				
				this.choosenNumber = holder.phoneNumbers[0];
				this.popView = inflater.inflate(R.layout.call_pop, null);
	            
	            TextView telephoneText = (TextView) this.popView.findViewById(R.id.rf_m_telephone);
	            TextView mobileText = (TextView) this.popView.findViewById(R.id.rf_m_mobile);
	            
	            LinearLayout addContactRow = (LinearLayout)popView.findViewById(R.id.addContactRow);
	            LinearLayout telephoneRow = (LinearLayout)this.popView.findViewById(R.id.telephone_item);
	            LinearLayout mobileRow = (LinearLayout)this.popView.findViewById(R.id.mobile_item);
	            View view1 = this.popView.findViewById(R.id.view1);
	            View view2 = this.popView.findViewById(R.id.view2);
	            
	            Map entry = (Map)addressList.get(position);
	  		    
	  		    if(isContactExist(entry)){//如果已存在联系人则隐藏添加联系人功能
	  		    	addContactRow.setVisibility(View.GONE);
	  		    	view1.setVisibility(View.GONE);
	  		    }else{
	            	View btn_addContact = popView.findViewById(R.id.addContact);
			        btn_addContact.setTag(addressList.get(position));
			        btn_addContact.setOnClickListener(this);
	  		    }

				// With two numbers, phoneNumbers[0] is the telephone and phoneNumbers[1] the
				// mobile, so both rows show and all three action buttons are wired.
				if(holder.phoneNumbers.length>1){
					telephoneText.setText(holder.phoneNumbers[0]);
					mobileText.setText(holder.phoneNumbers[1]);
		            this.popView.findViewById(R.id.sendmsg).setOnClickListener(this);
		            this.popView.findViewById(R.id.makecall).setOnClickListener(this);
		            this.popView.findViewById(R.id.makecall2).setOnClickListener(this);
		        }else{
		        	// With one number, the divider is hidden and checkMobilePhone decides which
		        	// single row to keep.
		        	view2.setVisibility(View.GONE);
					if(checkMobilePhone(this.choosenNumber)){
						telephoneRow.setVisibility(View.GONE);
						mobileText.setText(this.choosenNumber);
						popView.findViewById(R.id.sendmsg).setOnClickListener(this);				
						popView.findViewById(R.id.makecall).setOnClickListener(this);
					}else{
						mobileRow.setVisibility(View.GONE);
						telephoneText.setText(this.choosenNumber);
						popView.findViewById(R.id.makecall2).setOnClickListener(this);
					}
		        }
				// The dialog title is the entry's lastname.
				builder.setView(this.popView).setTitle((CharSequence)((Map)addressList.get(position)).get("lastname"));
				alert = builder.create();
				alert.show();
			}
		}
		// Returns false, so the long press is not reported as consumed.
		return false;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.myorg:
                // Opens AddressTreeActivity from the options menu, reached via the right title
                // button.
                startActivity(new Intent(this, AddressTreeActivity.class));
                return true;
        }
        return false;
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter in the search box runs the query, and on a radio it selects that option.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
			 if(v.equals(editText)){
				btn_query.performClick();
				return true;
			 }else if(v.equals(radio[0])){
				radioAction(0);
	        	return true;
			 }else if(v.equals(radio[1])){
				radioAction(1);
	        	return true;
			 }else if(v.equals(radio[2])){
				radioAction(2);
	        	return true;
			 }
		}
		return false;
	}

	/**
	 * Reads the activity's list, count, flags and inflater directly and sends number taps to the
	 * activity's onClick. Rows are either data rows or a single placeholder row, which is the
	 * loading row or the empty-result row.
	 */
	static class DataAdapter extends BaseAdapter {

		final AddressListActivity activity;

		DataAdapter(AddressListActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public int getCount() {
	        if (this.activity.count <= 0) {
	            if (this.activity.inited) {
	                return 1;
	            }
	        } else if (this.activity.addressList.size() >= this.activity.count) {
	            return this.activity.count;
	        } else {
	            return this.activity.addressList.size() + 1;
	        }
	        return 0;
	    }

		@Override
		public Object getItem(int position) {
	        // The trailing placeholder position has no entry, so null is returned for it.
	        if(position < this.activity.addressList.size())
	            return this.activity.addressList.get(position);
	        else
	            return null;
	    }

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;

	        // New rows attach the activity as click listener once; recycled rows reuse their
	        // holder and listeners.
	        if(convertView == null)
	        {
	            LayoutInflater inflater;
	            int layoutId;

	            if(this.activity.wideRows) {
	                inflater = this.activity.inflater;
	                layoutId = R.layout.addresslist_item_wide;
	            } else {
	                inflater = this.activity.inflater;
	                layoutId = R.layout.addresslist_item;
	            }

	            convertView = inflater.inflate(layoutId,null);

	            holder = new ViewHolder();
	            holder.iconView = (ImageView)convertView.findViewById(R.id.headImgView);
	            holder.nameText = (TextView)convertView.findViewById(R.id.rf_m_name);
	            holder.subcompanyText = (TextView)convertView.findViewById(R.id.rf_m_subcompany);
	            holder.departmentText = (TextView)convertView.findViewById(R.id.rf_m_department);
	            holder.jobText = (TextView)convertView.findViewById(R.id.rf_m_job);
	            holder.telephoneText = (TextView)convertView.findViewById(R.id.rf_m_telephone);
	            holder.mobileText = (TextView)convertView.findViewById(R.id.rf_m_mobile);
	            holder.infoRow = convertView.findViewById(R.id.rt1);
	            holder.telephoneRow = convertView.findViewById(R.id.rt2);
	            holder.mobileRow = convertView.findViewById(R.id.rt3);
	            convertView.setTag(holder);
	            holder.telephoneText.setOnClickListener(this.activity);
	    		holder.mobileText.setOnClickListener(this.activity);
	        }else
	        {
	            holder = (ViewHolder)convertView.getTag();
	        }

	        int size = this.activity.addressList.size();

	        // A data row is any position below the loaded size when count is positive. The
	        // placeholder is position == size while size < count, or any row while count <= 0.
	        if ((this.activity.count > 0) && ((size >= this.activity.count) || (size != position))) {
	        	// Visibility, gravity and color are reset here because a recycled view may last
	        	// have been a placeholder or had a number row hidden.
	        	holder.iconView.setVisibility(View.VISIBLE);
	            holder.infoRow.setVisibility(View.VISIBLE);
	            holder.telephoneRow.setVisibility(View.VISIBLE);
	            holder.mobileRow.setVisibility(View.VISIBLE);
	            holder.nameText.setGravity(Gravity.LEFT);
	            holder.nameText.setTextColor(0xff111111);            

	            Map map = (Map)this.activity.addressList.get(position);
	            // A sex value of "1" gets one icon; anything else, including a missing value, gets
	            // the other.
	            if("1".equals(map.get("sex"))){
	            	holder.iconView.setImageResource(R.drawable.man_real);
	            }else{
	            	holder.iconView.setImageResource(R.drawable.woman_real);
	            }            
	            // Row numbers start at 1, for example "1.lastname(loginid)".
	            holder.nameText.setText((position+1) + "." +map.get("lastname") + "("+map.get("loginid")+")");                        
	            holder.jobText.setText((CharSequence)map.get("job"));
	            holder.departmentText.setText((CharSequence)map.get("department"));
	            holder.subcompanyText.setText((CharSequence)map.get("subcompany"));

	            String telephone = (String)map.get("telephone");
	    		String mobile = (String)map.get("mobile");
	    		// phoneNumbers is sized to the count of non-empty numbers and stays null when
	    		// there are none, which onItemLongClick reports with a toast.
	    		int len = 0;
	    		if(!StringUtils.isEmpty(telephone)){
	    			len = len+1;
	    		}
	    		if(!StringUtils.isEmpty(mobile)){
	    			len = len+1;
	    		}
	    		holder.phoneNumbers = null;
	    		int i=0;
	    		if(len>0){
	    			holder.phoneNumbers = new String[len];
	    			i=0;
	    		}
	            if(StringUtils.isEmpty(telephone)){
	            	holder.telephoneRow.setVisibility(View.GONE);
	            }else{
	            	// Spaces are removed before the number is shown, tagged for onClick and stored
	            	// for the long-press dialog.
	            	telephone = telephone.replaceAll("\\s+", "");
	            	holder.phoneNumbers[i] = telephone;
	                holder.telephoneText.setText(Html.fromHtml("<u>"+telephone+"</u>"));
	                // The tag is the number onClick dials or messages, and it also marks this view
	                // as a number view.
	                holder.telephoneText.setTag(telephone);
	                i++;
	            }

	            if(StringUtils.isEmpty(mobile)){
	            	holder.mobileRow.setVisibility(View.GONE);
	            }else{
	            	mobile = mobile.replaceAll("\\s+", "");
	            	holder.phoneNumbers[i] = mobile;
	            	holder.mobileText.setText(Html.fromHtml("<u>"+mobile+"</u>"));
	                holder.mobileText.setTag(mobile);
	            }            

	            // Number views are made clickable again after a placeholder row may have disabled
	            // them.
	            holder.telephoneText.setClickable(true);
	            holder.mobileText.setClickable(true);
	        } else 
	        {
	        	// The placeholder hides every detail and disables the number views, so a recycled
	        	// row cannot still act as a phone link.
	        	holder.nameText.setGravity(Gravity.RIGHT);
	        	holder.subcompanyText.setText("");
	            holder.departmentText.setText("");
	            holder.jobText.setText("");
	            holder.telephoneText.setText("");
	            holder.mobileText.setText("");
	            holder.telephoneText.setClickable(false);
	            holder.mobileText.setClickable(false);
	            holder.infoRow.setVisibility(View.GONE);
	            holder.telephoneRow.setVisibility(View.GONE);
	            holder.mobileRow.setVisibility(View.GONE);
	            // count 0 after a reply means no matches, so a static message is shown and nothing
	            // is fetched.
	            if (this.activity.count == 0)
	            {
	            	holder.iconView.setImageResource(0);
	            	holder.nameText.setTextColor(0xff666666);
	                holder.nameText.setText("*无相关人员*");
	            } else
	            {
	            	// Otherwise this is the loading row. Its animation is started from a posted
	            	// Runnable, after the current layout pass, rather than at once.
	            	holder.iconView.setImageResource(R.drawable.progressmore_f);
	                final AnimationDrawable drawable = (AnimationDrawable)holder.iconView.getDrawable();                
	                this.activity.mHandler.post(new Runnable(){
	               	 	public void run(){drawable.start();}
	                });
	                holder.nameText.setTextColor(0xff666666);
	                holder.nameText.setText("    正在获取数据...");
	                // Drawing the loading row is what requests the next page as the user scrolls
	                // to the end, unless a fetch is already pending.
	                if(!this.activity.needUpdate)
	                    this.activity.getList(TYPENAME[this.activity.queryType], this.activity.queryCondition);
	            }
	        }
	        return convertView;
	    }

	}

	/**
	 * Caches one row's views so getView skips repeated lookups. phoneNumbers is rebuilt on every
	 * data-row bind and read by onItemLongClick.
	 */
	static class ViewHolder
	{
		ImageView iconView;
	    TextView nameText;
	    TextView subcompanyText;
	    TextView departmentText;
	    TextView jobText;
	    TextView telephoneText;
	    TextView mobileText;    
	    View infoRow;
	    View telephoneRow;
	    View mobileRow;
	    String[] phoneNumbers;
	}
}
