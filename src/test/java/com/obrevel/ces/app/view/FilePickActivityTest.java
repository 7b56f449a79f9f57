/*
 * Tests the in-app file picker a task form uses to attach a file. Helpers store the last-picked
 * folder, grant storage permission, open the picker from the form, tap rows by name, and deliver
 * OK's result back to the form. One test browses into a folder and checks a file, which then shows
 * on the form with its size. The other presses OK with nothing checked and then with an oversized
 * file; both are refused with toasts and the form is unchanged.
 */
package com.obrevel.ces.app.view;

import android.Manifest;
import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.FileDownloader;
import com.obrevel.ces.app.common.TaskDetailParserTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import static com.obrevel.ces.app.view.TaskInfoActivityTest.open;
import static com.obrevel.ces.app.view.TaskInfoActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilePickActivityTest extends JobTestCase {

	/**
	 * Taps "从手机中选择文件" on a device with no app that answers ACTION_GET_CONTENT, storage allowed
	 * on an earlier pick; the picker opens where that pick was.
	 */
	static FilePickActivity picker(TaskInfoActivity form, File last) throws Exception {
		// Storing the path under file.pick.init.path makes the picker open in that folder.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString("file.pick.init.path", last.getPath()).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// checkActivities(true) makes starting an intent that no activity handles fail, so the
		// form's ACTION_GET_CONTENT request finds no handler.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Choice 2 on the form is the pick-from-phone entry that leads to FilePickActivity.
		TaskDetailParserTest.choose(form, 2);
		return started(form, FilePickActivity.class);
	}

	/** Taps the picker's row of that name (a folder opens, a file is checked). */
	static void tap(FilePickActivity picker, String name) {
		ListView list = picker.listView;
		// The row index is the name's position in the picker's items list.
		int row = picker.items.indexOf(name);
		// Builds the row view through the adapter and passes it to performItemClick, which runs
		// the list's item click listener as a real tap would.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps OK and hands the picker's result to the form, as the system does when the picker closes. */
	static void ok(FilePickActivity picker, TaskInfoActivity form) {
		picker.findViewById(R.id.file_pick_ok).performClick();
		// Only a picker that is finishing has a result. When OK is refused the picker stays open
		// and the form receives nothing.
		if (picker.isFinishing())
			shadowOf(form).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	@Test
	public void aFileBrowsedToAndCheckedIsAddedToTheForm() throws Exception {
		File dir = new File(FileDownloader.root, "文档");
		dir.mkdirs();
		// The content is four CJK characters of 3 UTF-8 bytes each, 12 bytes in all, which matches
		// the "12字节" shown on the form.
		Files.write(new File(dir, "合同.doc").toPath(), "合同正文".getBytes("UTF-8"));
		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		FilePickActivity picker = picker(form, new File(FileDownloader.root));
		tap(picker, "文档");
		assertEquals(dir.getPath(), ((TextView) picker.findViewById(R.id.mPath)).getText().toString());
		tap(picker, "合同.doc");
		ok(picker, form);

		assertEquals(new File(dir, "合同.doc").getPath(), shadowOf(picker).getResultIntent().getStringExtra("file"));
		List<String> shown = texts(form);
		assertTrue(shown.toString(), shown.contains("合同.doc") && shown.contains("12字节"));
	}

	@Test
	public void okWithNothingCheckedAsksForAFileAndATooBigFileIsRefused() throws Exception {
		RandomAccessFile big = new RandomAccessFile(new File(FileDownloader.root, "录像.mp4"), "rw");
		// The file is one byte past 25 MiB: 25 × 1024 × 1024 + 1 = 26214401 bytes.
		big.setLength(25 * 1024 * 1024 + 1);
		big.close();
		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		List<String> before = texts(form);
		FilePickActivity picker = picker(form, new File(FileDownloader.root));
		ok(picker, form);
		assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());

		tap(picker, "录像.mp4");
		ok(picker, form);
		assertEquals("选择的文件太大了", ShadowToast.getTextOfLatestToast());
		// After the refused file, the form shows exactly the texts it showed before.
		assertEquals(before, texts(form));
	}
}
