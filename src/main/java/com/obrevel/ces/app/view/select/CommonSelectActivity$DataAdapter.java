package com.obrevel.ces.app.view.select;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrevel.ces.app.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Serves one list of the activity: flag true shows the selected (right) list, false the selectable
 * (left) list.
 */
class CommonSelectActivity$DataAdapter extends BaseAdapter {
    private boolean flag;

    final CommonSelectActivity activity;

    public CommonSelectActivity$DataAdapter(CommonSelectActivity activity, boolean f)
    {
        this.activity = activity;
        flag = f;
    }

    public List getList()
    {
        List list = flag ? activity.rightListData : activity.leftListData;
        return list;
    }

    @Override
    public int getCount()
    {
        // Reports at least one row so an empty list still shows a placeholder message row.
        return Math.max(getList().size(), 1);
    }

    @Override
    public Object getItem(int position)
    {
        // Position 0 of an empty list is the placeholder, so no item is returned for it.
        if (position < getList().size())
            return getList().get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position)
    {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CommonSelectActivity$ViewHolder holder;

        if (convertView == null)
        {
            convertView = activity.lInflater.inflate(R.layout.common_select_item, null);

            holder = new CommonSelectActivity$ViewHolder();
            holder.selected = flag;
            holder.nameView = (TextView) convertView.findViewById(R.id.common_select_leftLabel);
            holder.descView = (TextView) convertView.findViewById(R.id.common_select_item_desc_field);
            convertView.setTag(holder);
        }
        else
            holder = (CommonSelectActivity$ViewHolder) convertView.getTag();

        // Placeholder row: the holder keeps whatever item it held before, but the click handler
        // only moves items that are still in the list.
        if (getList().isEmpty())
        {
            holder.descView.setVisibility(View.VISIBLE);
            holder.descView.setGravity(Gravity.CENTER);
            holder.nameView.setText("");
            if (activity.loadingThread==null)
            holder.descView.setText("无相关数据");
            else
            holder.descView.setText("正在加载...");
        }
        else
        {
            holder.descView.setGravity(Gravity.RIGHT);
            JSONObject json = (JSONObject) getList().get(position);
            holder.item = json;
            holder.nameView.setText(json.optString("name"));
            // The description is hidden when it equals the name so the same text is not shown
            // twice.
            boolean b = json.optString("name").equals(json.optString("desc"));
            holder.descView.setText(b ? "" : json.optString("desc"));
            holder.descView.setVisibility(b ? View.GONE : View.VISIBLE);
        }

        return convertView;
    }

}
