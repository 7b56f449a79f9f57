/*
 * A two-list picker: on resume, until data has arrived, it asks the controller for the options,
 * and advance("gotData") fills allListData with every item and leftListData with the selectable
 * ones. Items whose id appears in the comma-separated "value" extra start in rightListData, the
 * selected list. Tapping a row moves its item to the other list, search and reset rebuild the left
 * list from allListData, and done writes the chosen ids and names to the shared content map before
 * finishing. Both DataAdapter instances read the activity's lists directly, so each change to the
 * lists is followed by a notify call.
 */
package com.obrevel.ces.app.view.select;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.StringUtils;
import com.obrevel.conn.LoadingThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用选择页面
 */
public class CommonSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Shown by the left adapter; search() replaces this reference rather than filling it, which
     * works because DataAdapter.getList reads the field on every call.
     */
    List leftListData;
    List rightListData;

    /**
     * Every loaded item in server order; it is never filtered, so search and reset can rebuild the
     * left list from it.
     */
    private List allListData;

    private Button searchBtn; // 查询
    private Button resetBtn; // 重置
    private ListView leftList;
    private ListView rightList;

    private TextView leftLabel;
    private TextView rightLabel;

    LayoutInflater lInflater;

    /**
     * Copied from the intent extras "type", "name", "dbtype", "key", "id" and "value" in onCreate.
     */
    private String reqType;
    private String reqLabel;
    private String reqDbtype;
    private String reqKey;
    private String reqFieldId;
    private String reqSelectedId;

    private DataAdapter leftAdapter;
    private DataAdapter rightAdapter;
    /**
     * getView shows the loading text while this is non-null and the no-data text once it is null.
     */
    LoadingThread loadingThread;

    private EditText searchEt;


    /**
     * Set by advance once data has arrived, so later resumes do not request the list again.
     */
    private boolean inited;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_select_main);

        leftListData = new ArrayList();
        rightListData = new ArrayList();
        allListData = new ArrayList();
        lInflater = LayoutInflater.from(this);

        searchEt = (EditText) findViewById(R.id.common_select_search_field);
        searchBtn = (Button) findViewById(R.id.common_select_search_button);
        resetBtn = (Button) findViewById(R.id.common_select_reset_button);
        searchBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);

        leftList = (ListView) findViewById(R.id.common_select_item_list1);
        rightList = (ListView) findViewById(R.id.common_select_item_list2);

        leftLabel = (TextView) findViewById(R.id.common_select_leftLabel);
        rightLabel = (TextView) findViewById(R.id.common_select_rightLabel);

        // The flag decides which of the activity's two lists the adapter serves.
        leftAdapter = new DataAdapter(this, false);
        leftList.setAdapter(leftAdapter);
        rightAdapter = new DataAdapter(this, true);
        rightList.setAdapter(rightAdapter);
        leftList.setOnItemClickListener(this);
        rightList.setOnItemClickListener(this);

        loadingThread = null;
        inited = false;

        // init data
        reqKey = getIntent().getStringExtra("key");
        reqFieldId = getIntent().getStringExtra("id");
        reqDbtype = getIntent().getStringExtra("dbtype");
        reqType = getIntent().getStringExtra("type");
        reqLabel = getIntent().getStringExtra("name");
        reqSelectedId = getIntent().getStringExtra("value");
        // mark stays null unless done() runs, so backing out leaves no result marked in the shared
        // content.
        getContext().getContent().put("mark", null);

        TextView textView = (TextView) findViewById(R.id.select_label_field);
        textView.setText(reqLabel);

        View back = findViewById(R.id.select_layout_back);
        back.setOnClickListener(this);
        back.setFocusable(true);

        View search = findViewById(R.id.common_select_layout_search);
        search.setOnClickListener(this);
        search.setFocusable(true);

        View done = findViewById(R.id.select_layout_complete);
        done.setOnClickListener(this);
        done.setFocusable(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume until advance sets inited, so a resume before the reply arrives
        // repeats the request.
        if (!inited)
            getContext().getController().getCommonSelect(this, reqLabel, reqDbtype, reqFieldId);
    }

    @Override
    public void advance(Object obj, String request)
    {
        if (request.equals("gotData"))
        {
            inited = true;
            JSONArray data = (JSONArray) obj;
            leftListData.clear();
            // Index by id used to find preselected items; if two items share an id, the later one
            // wins.
            Map<String, JSONObject> allObjs = new HashMap<String, JSONObject>();
            for (int i = 0; i < data.length(); ++i)
            {
                JSONObject json = data.optJSONObject(i);
                leftListData.add(json);
                allListData.add(json);
                allObjs.put(json.optString("id"), json);
            }

            // Example: value "3,7" moves the items with ids 3 and 7 to the right list in that
            // order; ids with no matching item are skipped.
            String[] selectedIds = reqSelectedId.split(",");
            for (String id : selectedIds)
            {
                // move items from left to right.
                JSONObject json = allObjs.get(id);
                if (json != null)
                {
                    rightListData.add(json);
                    // org.json JSONObject does not override equals, so this removes exactly the
                    // object that was just added to the right list.
                    leftListData.remove(json);
                }
            }

            loadingThread = null;
            setCountText();
            leftAdapter.notifyDataSetChanged();
            rightAdapter.notifyDataSetChanged();
        }
    }

    private void setCountText()
    {
        // The left count follows the current, possibly filtered, left list.
        leftLabel.setText("可选项" + "(" + leftListData.size() + ")");
        rightLabel.setText("已选择" + "( " + rightListData.size() + ")");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The placeholder row of an empty list also carries a ViewHolder, but its list is empty,
        // so the remove calls below return false and nothing moves.
        if (view.getTag() instanceof ViewHolder)
        {
            ViewHolder holder = (ViewHolder) view.getTag();
            // selected was fixed when the row was created and tells which list the tapped row
            // belongs to.
            if (holder.selected)
            {
                // 右 => 左
                if (rightListData.remove(holder.item))
                    leftListData.add(holder.item);
            }
            else
            {
                // 左 => 右
                if (leftListData.remove(holder.item))
                {
                    // For these types only one item may be selected. Example: right holds A and
                    // the user taps B, so A is appended to the left list and the right list
                    // becomes [B].
                    if ("161".equals(reqType) || "177".equals(reqType) || "178".equals(reqType))
                    {
                        // single select, clear right list.
                        if (rightListData.size() > 0)
                        {
                            leftListData.add(rightListData.get(0));
                            rightListData.clear();
                        }
                    }
                    rightListData.add(holder.item);
                }
            }

            setCountText();
            // Both lists can change on a tap, so both adapters are refreshed.
            leftAdapter.notifyDataSetInvalidated();
            rightAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.common_select_search_button:
                search();
                break;

            case R.id.common_select_reset_button:
                reset();
                break;

            case R.id.select_layout_back:
                finish();
                break;

            case R.id.select_layout_complete:
                done();
                break;
        }
    }

    /**
     * Clears the keyword and returns every item to the left list, which also drops the preselected
     * items from the right list.
     */
    private void reset()
    {
        searchEt.setText("");
        leftListData.clear();
        rightListData.clear();
        for (int i = 0; i < allListData.size(); i++)
        {
            leftListData.add(allListData.get(i));
        }
        setCountText();
        leftAdapter.notifyDataSetInvalidated();
        rightAdapter.notifyDataSetInvalidated();
    }

    private void search()
    {
        // An empty keyword matches every item, so searching with an empty field shows all items
        // not yet selected.
        String keyword = searchEt.getText().toString();

        List searchList = new ArrayList();
        for (int i = 0; i < allListData.size(); i++)
        {
            JSONObject json = (JSONObject) allListData.get(i);
            // 按照编号、名称、描述查询
            String text = json.optString("id") + json.optString("name") + json.optString("desc");
            // The filtered list is built from all loaded items, less those already in the right
            // list.
            if (text.contains(keyword) && !rightListData.contains(json))
            {
                searchList.add(json);
            }
        }
        // The right list is unchanged by a search, so only the left adapter is notified.
        leftListData.clear();
        leftListData = searchList;
        setCountText();
        leftAdapter.notifyDataSetInvalidated();
    }

    /**
     * Sets mark and fieldKey, then stores the selected ids and names as fieldValue and
     * fieldShowValue.
     */
    private void done()
    {
        getContext().getContent().put("mark", "mark");
        getContext().getContent().put("fieldKey", reqKey);

        StringBuilder sbId = new StringBuilder();
        StringBuilder sbName = new StringBuilder();

        for (Iterator it = rightListData.iterator(); it.hasNext(); )
        {
            JSONObject item = (JSONObject) it.next();
            // Example: selected ids 3 and 7 with names "A" and "B" build "3," and "A B ", and the
            // trailing separator is cut to give "3,7" and "A B". With nothing selected both values
            // stay empty strings.
            sbId.append(item.optString("id")).append(",");
            sbName.append(item.optString("name")).append(" ");
        }
        String ids = sbId.toString();
        if (!StringUtils.isEmpty(ids))
            ids = ids.substring(0, ids.length() - 1);

        String names = sbName.toString();
        if (!StringUtils.isEmpty(names))
            names = names.substring(0, names.length() - 1);

        getContext().getContent().put("fieldValue", ids);
        getContext().getContent().put("fieldShowValue", names);
        finish();
    }

    /**
     * Serves one list of the activity: showsSelected true shows the selected (right) list, false the selectable
     * (left) list.
     */
    static class DataAdapter extends BaseAdapter {
        private boolean showsSelected;

        final CommonSelectActivity activity;

        public DataAdapter(CommonSelectActivity activity, boolean showsSelected)
        {
            this.activity = activity;
            this.showsSelected = showsSelected;
        }

        public List getList()
        {
            return showsSelected ? activity.rightListData : activity.leftListData;
        }

        @Override
        public int getCount()
        {
            // An empty list still reports one row, so getView can show a "loading" or "no data"
            // placeholder.
            return Math.max(getList().size(), 1);
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null for the placeholder position.
            if (position < getList().size())
                return getList().get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null)
            {
                // Each adapter only receives recycled views from its own ListView, so the selected
                // flag set at creation keeps matching this adapter.
                convertView = activity.lInflater.inflate(R.layout.common_select_item, null);

                holder = new ViewHolder();
                holder.selected = showsSelected;
                holder.nameView = (TextView) convertView.findViewById(R.id.common_select_leftLabel);
                holder.descView = (TextView) convertView.findViewById(R.id.common_select_item_desc_field);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            if (getList().isEmpty())
            {
                // Visibility and gravity are set on both branches because a recycled view may
                // carry the other branch's state.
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
                // When desc equals name it is hidden so the text is not shown twice.
                boolean descIsName = json.optString("name").equals(json.optString("desc"));
                holder.descView.setText(descIsName ? "" : json.optString("desc"));
                holder.descView.setVisibility(descIsName ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Tag of each row view: the JSONObject the row last showed and whether the row belongs to the
     * selected list; onItemClick uses both to move the item.
     */
    static class ViewHolder {
        TextView nameView;
        TextView descView;

        JSONObject item;
        boolean selected;


    }
}
