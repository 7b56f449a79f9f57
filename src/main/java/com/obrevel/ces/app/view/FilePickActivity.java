/*
 * File chooser that browses directories from the last folder used and returns the chosen file's
 * path as its result. getFileDir rebuilds the parallel items and paths lists for one directory,
 * installs a new adapter and item click handler, and is called again on each directory click.
 * Tapping a directory or the goparent row navigates; a file is picked through the list's
 * single-choice mode, and the OK button returns the checked row's file under the "file" extra with
 * RESULT_OK. The chosen file's parent folder is saved in the shared settings so the next pick
 * starts there.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.adapter.FileItemAdapter;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Toasts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选择器
 * 
 */
public class FilePickActivity extends NoScreenshotActivity {
    ListView listView;
    SharedPreferences preferences;

    /**
     * Display names, with "goparent" first whenever a parent row is shown; each index matches the
     * File at the same index in paths.
     */
    List items = null;
    List paths = null;
    private TextView mPath;
    /**
     * Fallback start and top of navigation: no goparent row is added for it.
     */
    private File rootPath = new File("/");

    FileItemAdapter fileAdapter;

    final void getFileDir(File filePath) {
        // A missing or unreadable start path falls back to the root directory, e.g. a saved folder
        // that has since been deleted.
        while (!filePath.exists() || !filePath.canRead()) {
            filePath = rootPath;
        }
        mPath.setText(filePath.getPath());
        items = new ArrayList();
        paths = new ArrayList();

        File[] files = filePath.listFiles();
        // Every directory except the root gets a goparent row pointing to its parent.
        if (!rootPath.getPath().equals(filePath.getPath())) {
            items.add("goparent");
            paths.add(filePath.getParentFile());
        }
        // Directories come first, then files, each group ordered by name ignoring case.
        Arrays.sort(files, fileComparator);
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Hidden entries, unreadable entries, empty or unlistable directories and zero-length
            // files are left out.
            if (!file.canRead() || file.getName().startsWith("."))
                continue;
            if (file.isDirectory()) {
                String[] list = file.list(); // 判空
                if (list == null || list.length == 0)
                    continue;
            } else {
                if (file.length() == 0)
                    continue;
            }
            items.add(file.getName());
            paths.add(file);
        }
        // A fresh adapter and listener replace the previous directory's on every call.
        fileAdapter = new FileItemAdapter(this, items, paths);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The goparent row is recognised by its display name, so this string must equal
                // the one added above.
                if ("goparent".equals(items.get(position))) {
                    getFileDir((File) paths.get(position));
                } else {
                    File file = (File) paths.get(position);
                    // An unreadable entry shows a long toast with a warning icon and red text
                    // instead of navigating.
                    if (!file.canRead()) {
                        LinearLayout ll = new LinearLayout(FilePickActivity.this);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ImageView image = new ImageView(FilePickActivity.this);
                        TextView text = new TextView(FilePickActivity.this);
                        text.setTextColor(Color.RED);
                        text.setTextSize(20.0f);
                        text.setText("很抱歉您的权限不足!");
                        Toast toast = Toast.makeText(FilePickActivity.this, text.getText()
                                .toString(), Toast.LENGTH_LONG);

                        image.setImageResource(android.R.drawable.stat_sys_warning);
                        ll.addView(image);
                        ll.addView(text);
                        toast.setView(ll);
                        toast.show();
                        return;
                    }
                    // Only directories navigate; a file row is left to the list's single-choice
                    // selection for the OK button.
                    if (file.isDirectory())
                        getFileDir((File) paths.get(position));
                }
            }
        });

    }

    /** 排序Comparator */
    private Comparator<File> fileComparator = new Comparator<File>() {
        // Orders directories before files: a directory against a file gives -1 and a file against
        // a directory gives 1, while two directories or two files compare by name ignoring case,
        // so "a.txt" sorts before "B.txt".
        public int compare(File f1, File f2) {
            if (f1.isDirectory()) {
                if (f2.isFile())
                    return -1;
            } else if (f2.isDirectory()) {
                return 1;
            }
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        setContentView(R.layout.file_pick_layout);
        mPath = (TextView) findViewById(R.id.mPath);
        listView = (ListView) findViewById(R.id.file_pick_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Starts in the folder saved by the last pick, or /sdcard the first time.
        String init_path = preferences.getString("file.pick.init.path", "/sdcard");
        getFileDir(new File(init_path));

        String title = getIntent().getStringExtra("title");
        // An empty or absent title extra falls back to the default prompt.
        setTitle(StringUtils.isEmpty(title) ? "请选择:" : title);

        findViewById(R.id.file_pick_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative position means no row is checked, which shows a toast instead of
                // returning a result.
                final int checked = listView.getCheckedItemPosition();
                if (checked >= 0) {
                    Intent it = new Intent();
                    File selected = fileAdapter.getFile(checked);
                    it.putExtra("file", selected.getPath());
                    // The parent folder is stored so the next opening of the picker begins beside
                    // this file.
                    preferences.edit().putString("file.pick.init.path", selected.getParent())
                            .apply();
                    setResult(RESULT_OK, it);
                    finish();
                } else {
                    Toasts.show(FilePickActivity.this, "请先选择文件");
                }
            }
        });
        findViewById(R.id.file_pick_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without setResult leaves the default cancelled result.
                finish();
            }
        });
    }
}
