package com.obrevel.ces.app.view.staff;

import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.common.StringUtils;

import java.util.Map;

/**
 * Shows the loaded entries plus one extra status row, which reads "loading" while more pages
 * remain, or "no results" when count is 0.
 */
class AddressListActivity$DataAdapter extends BaseAdapter {

	final AddressListActivity activity;
	
	AddressListActivity$DataAdapter(AddressListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
        // Returns no rows before the first search, and one status row once a search has started
        // but count is 0 or -1.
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
		Object obj;
        
        if(position < this.activity.addressList.size())
            obj = this.activity.addressList.get(position);
        else
            obj = null;
        return obj;
    }

	@Override
	public long getItemId(int pos) {
		// Ids are unused; clicks are resolved by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        AddressListActivity$ViewHolder holder;
        
        // Recycled views keep the layout they were first inflated with, which is why
        // onConfigurationChanged sets the adapter again.
        if(convertView == null)
        {
            LayoutInflater inflater;
            int layoutId;
            
            if(this.activity.flag) {
                inflater = this.activity.inflater;
                layoutId = R.layout.addresslist_item_wide;
            } else {
                inflater = this.activity.inflater;
                layoutId = R.layout.addresslist_item;
            }
            
            convertView = inflater.inflate(layoutId,null);
            
            holder = new AddressListActivity$ViewHolder();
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
            holder = (AddressListActivity$ViewHolder)convertView.getTag();
        }
        
        int size = this.activity.addressList.size();
        
        // This is a data row unless it is the status row at position == size while fewer than
        // count entries are loaded, or count is 0 or less.
        if ((this.activity.count > 0) && ((size >= this.activity.count) || (size != position))) {
        	holder.iconView.setVisibility(View.VISIBLE);
            holder.infoRow.setVisibility(View.VISIBLE);
            holder.telephoneRow.setVisibility(View.VISIBLE);
            holder.mobileRow.setVisibility(View.VISIBLE);
            holder.nameText.setGravity(Gravity.LEFT);
            ((TextView)holder.nameText).setTextColor(0xff111111);            
            
            Map map = (Map)this.activity.addressList.get(position);
            if("1".equals(map.get("sex"))){
            	holder.iconView.setImageResource(R.drawable.man_real);
            }else{
            	holder.iconView.setImageResource(R.drawable.woman_real);
            }            
            // Numbering is 1-based, for example position 0 shows as "1.".
            holder.nameText.setText((position+1) + "." +(String)map.get("lastname") + "("+(String)map.get("loginid")+")");                        
            holder.jobText.setText((CharSequence)map.get("job"));
            holder.departmentText.setText((CharSequence)map.get("department"));
            holder.subcompanyText.setText((CharSequence)map.get("subcompany"));
            
            String telephone = (String)map.get("telephone");
    		String mobile = (String)map.get("mobile");
    		int len = 0;
    		if(!StringUtils.isEmpty(telephone)){
    			len = len+1;
    		}
    		if(!StringUtils.isEmpty(mobile)){
    			len = len+1;
    		}
    		// Cleared on every bind, because the holder is reused across rows.
    		holder.phoneNumbers = null;
    		int i=0;
    		if(len>0){
    			holder.phoneNumbers = new String[len];
    			i=0;
    		}
            if(StringUtils.isEmpty(telephone)){
            	holder.telephoneRow.setVisibility(View.GONE);
            }else{
            	// Whitespace is stripped so the dial and SMS URIs and the mobile format check see
            	// bare digits.
            	telephone = telephone.replaceAll("\\s+", "");
            	holder.phoneNumbers[i] = telephone;
                holder.telephoneText.setText(Html.fromHtml("<u>"+telephone+"</u>"));
                holder.telephoneText.setTag(telephone);
                i++;
            }
            
            if(StringUtils.isEmpty(mobile)){
            	holder.mobileRow.setVisibility(View.GONE);
            }else{
            	mobile = mobile.replaceAll("\\s+", "");
            	// i is 1 here only if a telephone was stored first, so a mobile-only row puts the
            	// mobile at index 0.
            	holder.phoneNumbers[i] = mobile;
            	holder.mobileText.setText(Html.fromHtml("<u>"+mobile+"</u>"));
                holder.mobileText.setTag(mobile);
            }            

            // Data rows make the number views clickable again after a status-row bind turned that
            // off.
            holder.telephoneText.setClickable(true);
            holder.mobileText.setClickable(true);
        } else 
        {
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
            if (this.activity.count == 0)
            {
            	// Resource 0 clears the image.
            	holder.iconView.setImageResource(0);
            	((TextView)holder.nameText).setTextColor(0xff666666);
                holder.nameText.setText("*无相关人员*");
            } else
            {
            	holder.iconView.setImageResource(R.drawable.progressmore_f);
                // The animation is started through a posted message rather than during getView.
                final AnimationDrawable drawable = (AnimationDrawable)holder.iconView.getDrawable();                
                this.activity.mHandler.post(new Runnable(){
               	 	public void run(){drawable.start();}
                });
                ((TextView)holder.nameText).setTextColor(0xff666666);
                holder.nameText.setText("    正在获取数据...");
                // Binding the status row triggers loading of the next page, and needUpdate keeps a
                // repeated bind from sending a duplicate request.
                if(!this.activity.needUpdate)
                    this.activity.getList(this.activity.TYPENAME[this.activity.tempType], this.activity.tempCondition);
            }
        }
        return convertView;
    }
	
}
