/*
 * Shows one staff member's basic information, fetched for the "userid" extra of the intent. For
 * the signed-in user's own record it also lets a set of contact fields be edited and saved, and a
 * photo be picked and uploaded. onCreate decides whether the record is the user's own, routes the
 * buttons to onClick and starts the request. Results come back to advance, told apart by the
 * request name in what; the info result builds one label/value row per property. Rows whose id is
 * in EDITABLE get an EditText kept in editors, which value reads back when save is tapped.
 */
package com.obrevel.ces.app.view.staff;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.StaffBasicInfo;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.Tools;
import com.obrevel.common.Toasts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 员工基本信息. 本人的记录可修改联系方式并上传照片
 */
public class StaffBasicInfoActivity extends BaseActivity {

    /** 本人可修改的属性(属性id与userModifyInfo的参数一一对应) */
    private static final List<String> EDITABLE = Arrays.asList("workroom", "telephone", "mobile", "mobilecall", "nS", "email");
    /**
     * Request code that onActivityResult checks, so that only the image picker's answer is handled
     * there.
     */
    private static final int PICK_PHOTO = 1;

    /**
     * Id of the staff member shown, taken from the intent and passed on to every request and to
     * each screen opened from here; null when the extra is absent.
     */
    private String userid;
    /**
     * True only when userid is non-null and equals the signed-in user's "userid"; it decides
     * whether the self-only section and the editable fields appear.
     */
    private boolean self;
    /**
     * Editor per editable property id, filled while the rows are built and emptied on each new
     * info result, so it only holds the views now on screen.
     */
    private final Map<String, EditText> editors = new HashMap<String, EditText>();

    /**
     * Returns the trimmed text of the editor for the id, or "" when there is none (not the user's
     * own record, or the server sent no such property), so save always has six strings to send.
     */
    private String value(String id) {
        EditText e = editors.get(id);
        return e == null ? "" : e.getText().toString().trim();
    }

    @Override
    public void advance(Object result, String what) {
        if ("getStaffBasicInfo".equals(what)) {
            StaffBasicInfo info = (StaffBasicInfo) result;
            LinearLayout props = (LinearLayout) findViewById(R.id.staff_props);
            // Old rows and editors are removed first, so a repeated info result neither doubles
            // the rows nor leaves value reading views that are gone.
            props.removeAllViews();
            editors.clear();
            if (info.props != null) {
                for (StaffBasicInfo.Prop prop : info.props) {
                    LinearLayout row = new LinearLayout(this);
                    TextView label = new TextView(this);
                    label.setText(prop.label + "：");
                    label.setTextColor(Color.LTGRAY);
                    label.setMinWidth(200);
                    row.addView(label);
                    TextView val;
                    // Both tests must hold: "email" on the user's own record becomes an EditText,
                    // while "email" on someone else's record, or an id outside EDITABLE on one's
                    // own, becomes a plain white TextView.
                    if (self && EDITABLE.contains(prop.id)) {
                        val = new EditText(this);
                        editors.put(prop.id, (EditText) val);
                    } else {
                        val = new TextView(this);
                        val.setTextColor(Color.WHITE);
                    }
                    val.setText(prop.value);
                    // Width 0 with weight 1 gives the value all the row width left after the
                    // label, which is at least 200 pixels wide.
                    row.addView(val, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    row.setPadding(0, 6, 0, 6);
                    props.addView(row);
                }
            }
            // Roles are joined with "、", so roles A and B show as "角色：A、B"; with no roles list the
            // text view is left unchanged.
            if (info.roles != null) {
                ((TextView) findViewById(R.id.staff_roles)).setText("角色：" + TextUtils.join("、", info.roles));
            }
            // The buttons to the further pages appear only when the record reports that such
            // information exists.
            findViewById(R.id.btn_private).setVisibility(info.hasPrivateInfo ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_resume).setVisibility(info.hasResumeInfo ? View.VISIBLE : View.GONE);
        } else if ("modifyUserInfo".equals(what)) {
            Toasts.showShort(this, "保存成功");
        } else if ("uploadUserPhoto".equals(what)) {
            Toasts.showShort(this, "照片已上传");
        }
    }

    /**
     * Each screen opened from here receives the same userid under the same extra name.
     */
    private void open(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("userid", userid);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_private:
                open(StaffPrivateInfoActivity.class);
                break;
            case R.id.btn_resume:
                open(StaffResumeInfoActivity.class);
                break;
            case R.id.btn_subordinate:
                open(StaffSubordinateActivity.class);
                break;
            case R.id.btn_save:
                // The six values go in the order of modifyUserInfo's parameters, which is also the
                // order of EDITABLE; a field with no editor is sent as "".
                getContext().getController().modifyUserInfo(this, userid, value("workroom"), value("telephone"),
                        value("mobile"), value("mobilecall"), value("nS"), value("email"));
                break;
            case R.id.btn_photo:
                // Asks any app that offers image content; its answer comes back to
                // onActivityResult with PICK_PHOTO.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_PHOTO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and answers that carry no Uri.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // 将选中的图片复制为本地文件后上传
        Uri uri = data.getData();
        // The extension comes from the MIME type the content resolver reports, so "image/png"
        // gives "photo.png"; when no extension is known, "jpg" is used.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // A fixed name in the cache directory, so each new pick overwrites the previous copy.
        File file = new File(getCacheDir(), "photo." + (ext == null ? "jpg" : ext));
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The whole picture is read into memory and written in one call.
                out.write(Tools.streamToBytes(in));
            } finally {
                Tools.close(in);
                Tools.close(out);
            }
            // The upload starts only after the copy has finished; an exception while opening,
            // reading or writing skips it and shows the failure toast instead.
            getContext().getController().uploadUserPhoto(this, file);
        } catch (Exception e) {
            Toasts.showShort(this, "读取照片失败");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_staff_basic_info);
        userid = getIntent().getStringExtra("userid");
        self = userid != null && userid.equals(getContext().getUserInfo().get("userid"));
        findViewById(R.id.staff_self).setVisibility(self ? View.VISIBLE : View.GONE);
        int[] ids = {R.id.back, R.id.btn_private, R.id.btn_resume, R.id.btn_subordinate, R.id.btn_save, R.id.btn_photo};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        // The request is sent last, after the layout and the listeners are in place, because its
        // result fills views of this layout.
        getContext().getController().getStaffBasicInfo(this, userid);
    }

}
