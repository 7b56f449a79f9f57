/*
 * Browses the organization address book as a tree, one level at a time. path holds the ids of the
 * opened departments, with "0" as the root. load asks the controller for the children of the last
 * id, and advance draws one row per child. Clicking a department row pushes its id and reloads;
 * clicking a person row offers dial and SMS choices. Back pops one level before it leaves the
 * screen.
 */
package com.obrevel.ces.app.view.staff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 组织结构通讯录: 部门行展开下级, 人员行可拨号或发短信
 */
public class AddressTreeActivity extends BaseActivity {

    /** 已展开的节点路径, 第一个是根节点 */
    private final List<String> path = new ArrayList<String>();
    private LinearLayout rows;

    private void load() {
        // Lists the children of the deepest opened node; the last argument is true only at the
        // root, when path holds just "0".
        getContext().getController().getTreeAddressList(this, path.get(path.size() - 1), "", path.size() == 1);
    }

    @Override
    public void advance(Object result, String what) {
        // Results of any other type are ignored.
        if (!"getTreeAddressList".equals(what)) {
            return;
        }
        rows.removeAllViews();
        // Each element is read as a map with type, name, id and phone keys; any type other than
        // "user" is treated as a department.
        List nodes = (List) result;
        for (int i = 0; i < nodes.size(); i++) {
            Map node = (Map) nodes.get(i);
            TextView tv = new TextView(this);
            boolean user = "user".equals(node.get("type"));
            // 人员行显示电话, 部门行以"+"标示可展开
            tv.setText(user ? node.get("name") + "  " + StringUtils.notNullValue(node.get("mobile"))
                    + "  " + StringUtils.notNullValue(node.get("telephone")) : "+ " + node.get("name"));
            tv.setTextColor(user ? Color.DKGRAY : Color.BLACK);
            tv.setTextSize(16);
            tv.setPadding(12, 16, 12, 16);
            tv.setBackgroundResource(i % 2 == 0 ? R.drawable.shape_select_odd : R.drawable.shape_select_even);
            // The whole node map is the tag, so onClick can decide what the row does without a
            // lookup.
            tv.setTag(node);
            tv.setOnClickListener(this);
            rows.addView(tv);
        }
    }

    /** 拨号 / 短信, 同通讯录 */
    private void contact(Map node) {
        // labels and actions are filled in step, so the dialog's item index picks the matching
        // intent.
        final List<String> labels = new ArrayList<String>();
        final List<Intent> actions = new ArrayList<Intent>();
        String telephone = (String) node.get("telephone");
        String mobile = (String) node.get("mobile");
        if (StringUtils.isNotEmpty(telephone)) {
            labels.add("呼叫 " + telephone);
            actions.add(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone)));
        }
        // A mobile number adds two choices, call and SMS; for example, having both numbers gives
        // three items: call the telephone, call the mobile, and SMS the mobile.
        if (StringUtils.isNotEmpty(mobile)) {
            labels.add("呼叫 " + mobile);
            actions.add(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
            labels.add("短信 " + mobile);
            actions.add(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + mobile)));
        }
        // With no number at all, a toast is shown instead of an empty dialog.
        if (labels.isEmpty()) {
            Toast.makeText(this, "没有可选择的联系方式", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle((CharSequence) node.get("name"))
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            startActivity(actions.get(which));
                        } catch (Exception ex) {
                            // Any failure to start the intent, such as no app to handle it, is
                            // reported as unsupported.
                            Toast.makeText(AddressTreeActivity.this, "该设备不支持此功能!", Toast.LENGTH_LONG).show();
                        }
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        // 先退回上级部门
        if (path.size() > 1) {
            // Drops the current department and reloads its parent's children.
            path.remove(path.size() - 1);
            load();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Data rows are recognized by their Map tag before the back button id is checked.
        if (v.getTag() instanceof Map) {
            Map node = (Map) v.getTag();
            if ("user".equals(node.get("type"))) {
                contact(node);
            } else {
                // Entering a department pushes its id, so load fetches its children and back can
                // return to this level.
                path.add((String) node.get("id"));
                load();
            }
        } else if (v.getId() == R.id.back) {
            // The back button goes through onBackPressed, so it also climbs one level before
            // closing.
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_address_tree);
        String label = getIntent().getStringExtra("label");
        if (StringUtils.isNotEmpty(label)) {
            ((TextView) findViewById(R.id.tree_title)).setText(label);
        }
        rows = (LinearLayout) findViewById(R.id.tree_rows);
        findViewById(R.id.back).setOnClickListener(this);
        // The root id is pushed before the first load, which reads the last path element;
        // onBackPressed removes only while more than one id remains, so path never loses this
        // root.
        path.add("0");
        load();
    }

}
