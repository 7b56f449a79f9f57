/*
 * A department or budget tree picker built on BaseSelectActivity and DepartTree. On resume, until
 * the first reply, it requests the budget tree for type "22" and otherwise the department tree,
 * and advance builds a DepartTree inside mainLayout from the reply. Expanding a node calls
 * getSubTree, whose reply returns as a "...SubTree" request that advance hands to branchUpdate.
 * Clear and complete do nothing until the tree exists; complete marks the shared content, stores
 * fieldKey and lets the tree run its own done() before finishing.
 */
package com.obrevel.ces.app.view.select;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.entity.TreeNode;

import org.json.JSONObject;

/**
 * 组织按部门树
 */
public class DepartSelectActivity extends BaseSelectActivity
{
    private DepartTree departTree;
    private LinearLayout mainLayout;
    /**
     * Set when either full tree arrives, so later resumes do not request it again.
     */
    private boolean inited;
    private String tree_type;
    private String key;
    private String value;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_main);

        mainLayout = (LinearLayout) findViewById(R.id.select_layout_main);

        inited = false;

        tree_type = getIntent().getStringExtra("type");
        key = getIntent().getStringExtra("key");
        value = getIntent().getStringExtra("value");
        // mark stays null unless done() runs, so backing out leaves nothing marked.
        getContext().getContent().put("mark", null);

        String name = getIntent().getStringExtra("name");
        TextView textView = (TextView) findViewById(R.id.select_label_field);
        textView.setText(name);

        View back = findViewById(R.id.select_layout_back);
        back.setOnClickListener(this);
        back.setFocusable(true);

        View done = findViewById(R.id.select_layout_complete);
        done.setOnClickListener(this);

        View clear = findViewById(R.id.select_layout_clear);
        clear.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!inited)
        {
            if ("22".equals(tree_type)) {
                getContext().getController().getBudgetTree(this);
            } else
                getContext().getController().getDepartmentTree(this, tree_type, value);
        }
    }

    @Override
    public void advance(Object obj, String request)
    {
        if (request.equals("getDepartmentTree"))
        {
            inited = true;
            JSONObject json = (JSONObject) obj;
            // Only types "57" and "168" allow choosing several nodes of the department tree.
            boolean isMultiChoice = "57".equals(tree_type) || "168".equals(tree_type);
            // The tree is built from the reply's "t" object, and its "d" value is passed to
            // branchInit.
            departTree = new DepartTree(this, mainLayout, json.optJSONObject("t"), isMultiChoice);
            departTree.branchInit( (String)json.opt("d") );
        }
        else if (request.equals("getDepartmentSubTree"))
        {
            // For sub-tree replies, obj is the parent node string passed on to branchUpdate.
            String parentNode = (String) obj;
            departTree.branchUpdate(parentNode);
        }
        else if (request.equals("getBudgetTree"))
        {
            inited = true;
            // The budget tree gets the whole reply object and is always single choice.
            departTree = new DepartTree(this, mainLayout, obj, false);
            departTree.branchInit(null);
        }
        else if (request.equals("getBudgetSubTree"))
        {
            String parentNode = (String) obj;
            departTree.branchUpdate(parentNode);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.select_layout_clear:
                // A tap before the tree has loaded is ignored, since departTree is still null.
                if (departTree != null)
                    clear();
                break;

            case R.id.select_layout_back:
                finish();
                break;

            case R.id.select_layout_complete:
                if (departTree != null)
                    done();
                break;
        }
    }

    private void clear()
    {
        departTree.clear();
    }

    /**
     * mark and fieldKey are written before the tree's done() runs, and finish follows it.
     */
    private void done()
    {
        getContext().getContent().put("mark", "mark");
        getContext().getContent().put("fieldKey", key);

        departTree.done();
        finish();
    }

    @Override
    public void getSubTree(TreeNode node)
    {
        // 预算科目树形展开
        if ("22".equals(tree_type)){
            // The budget request takes the whole node, while the department request below takes
            // only its id.
            getContext().getController().getBudgetSubTree(this, node);
        }else {
            getContext().getController().getDepartmentSubTree(this, tree_type, node.getId());
        }
    }

    @Override
    public void updateList(String key, boolean reset)
    {
    }
}
