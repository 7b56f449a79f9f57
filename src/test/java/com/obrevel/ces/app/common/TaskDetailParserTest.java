/*
 * Tests the attachment rows and drawing of TaskDetailParser on the task form. Photos, recordings
 * and files are added through the form's menu, and every permission request and picker answer is
 * delivered by hand through Robolectric's shadow of the activity. Two ContentProviders answer for
 * the system: one gives the camera's output address, the other gives a document that has a name
 * but no file path. The form is read back as the ordered texts under R.id.mainlayout, and the
 * private format method is reached by reflection.
 */
package com.obrevel.ces.app.common;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.api.ApiClient;
import com.obrevel.ces.app.model.TaskDetail;
import com.obrevel.ces.app.view.MainActivity;
import com.obrevel.ces.app.view.TaskInfoActivity;
import com.obrevel.ces.app.view.LoginActivityTest;
import com.obrevel.ces.app.view.TaskListActivity;
import com.obrevel.ces.app.view.TaskListActivityTest;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.obrevel.ces.app.view.TaskInfoActivityTest.button;
import static com.obrevel.ces.app.view.TaskInfoActivityTest.open;
import static com.obrevel.ces.app.view.TaskInfoActivityTest.tap;
import static com.obrevel.ces.app.view.TaskInfoActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskDetailParserTest extends JobTestCase {

	/** Taps "+ 添加附件" and picks the menu item (0 photo, 1 recording, 2 file). */
	public static void choose(TaskInfoActivity form, int item) {
		while (shadowOf(form).getNextStartedActivityForResult() != null);
		form.findViewById(R.id.leftBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Answers the permission dialogs that the form opened as the system does (the user allowing or
	 * denying), then gives the intent started for an attachment (request codes from 8192), if any.
	 */
	static ShadowActivity.IntentForResult asked(TaskInfoActivity form, boolean allow) {
		// Keeps the last intent that is not a permission request and has a request code of 8192 or
		// more; returns null when there is none.
		ShadowActivity.IntentForResult found = null;
		for (ShadowActivity.IntentForResult r; (r = shadowOf(form).getNextStartedActivityForResult()) != null; ) {
			// Permission requests appear as started activities that carry the names extra;
			// attachment intents carry none.
			String[] names = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			if (names == null) {
				found = r.requestCode >= 8192 ? r : found;
				continue;
			}
			int[] results = new int[names.length];
			Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			// Permissions are granted only when allowing, so later checks by the form find them
			// held.
			if (allow)
				shadowOf(form.getApplication()).grantPermissions(names);
			// Sends back the names and results in the extras the system uses, so the form handles
			// the answer as a real permission result.
			shadowOf(form).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		}
		return found;
	}

	/** The system's media store as the camera's file: output needs it: a scanned file keeps its address. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining operations return nothing; only call is needed here.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Adds an attachment as the user's other app would give it: the permission allowed, a file of
	 * that text written (the camera's to its output file) and the result delivered.
	 */
	static File attach(final TaskInfoActivity form, int item, String action, String name, String text) throws Exception {
		choose(form, item);
		final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		// Waits, allowing every permission asked for, until an attachment intent has been started.
		await(form, () -> (asked[0] = asked(form, true)) != null);
		assertEquals(action, asked[0].intent.getAction());
		Uri out = asked[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to the EXTRA_OUTPUT file and returns no data; the other apps write a
		// file of the given name under root and return its Uri.
		File file = out != null ? new File(out.getPath()) : new File(FileDownloader.root, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		shadowOf(form).receiveResult(asked[0].intent, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(file)));
		return file;
	}

	static List<String> shown(TaskInfoActivity form) {
		return texts(form.findViewById(R.id.mainlayout), new ArrayList<String>());
	}

	@Test
	public void aPhotoARecordingAndAPickedFileEachAddARowWithNameAndSize() throws Exception {
		// Registered under MediaStore.AUTHORITY, so the form's call for the camera's output
		// address reaches MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		File photo = attach(form, 0, MediaStore.ACTION_IMAGE_CAPTURE, null, "jpeg");
		attach(form, 1, MediaStore.Audio.Media.RECORD_SOUND_ACTION, "会议录音.amr", "amr");
		attach(form, 2, Intent.ACTION_GET_CONTENT, "报价单.pdf", "%PDF-1.4");

		List<String> shown = shown(form);
		// The added rows follow "发票", each as a name and a size in bytes: "jpeg" is 4 bytes, "amr"
		// 3 and "%PDF-1.4" 8, followed by the add button.
		int at = shown.indexOf("发票");
		assertEquals(photo.getName() + "|4字节|会议录音.amr|3字节|报价单.pdf|8字节|+ 添加附件",
				String.join("|", shown.subList(at + 1, at + 8)));
	}

	@Test
	public void aDeniedPermissionOrAnEmptyFileLeavesTheFormAsItWas() throws Exception {
		TaskInfoActivity form = open("lisi", "654321", 1, 1);
		List<String> before = shown(form);
		choose(form, 0);
		// With the permission denied, no attachment intent is started.
		assertEquals(null, asked(form, false));

		// A file of 0 bytes is refused with a toast and adds no row.
		attach(form, 2, Intent.ACTION_GET_CONTENT, "空白.txt", "");
		assertEquals("录音文件大小为0字节", ShadowToast.getTextOfLatestToast());
		assertEquals(before, shown(form));
	}

	@Test
	public void savedAttachmentsAreUploadedAndListedOnReopening() throws Exception {
		TaskListActivity todo = TaskListActivityTest.openList(LoginActivityTest.signIn("lisi", "654321", "lisi(李四)"), 1);
		final TaskInfoActivity form = tap(todo, 1);
		attach(form, 2, Intent.ACTION_GET_CONTENT, "报价单.txt", "打印纸25元");
		button(form.findViewById(R.id.mainlayout), "保存").performClick();
		// Saving finishes the form once the upload and save have ended.
		await(form, () -> form.isFinishing());

		// The value saved for field "607" of record "1003" is the id of the uploaded file, looked
		// up in OfficeServer.files.
		String fid = OfficeServer.values.get("1003").get("607");
		Map<String, String> file = OfficeServer.files.get(fid);
		// The server keeps the content as one ISO-8859-1 char per byte, so it is turned back into
		// bytes and decoded as UTF-8 before comparing.
		assertEquals("报价单.txt|打印纸25元", file.get("name") + "|" + new String(file.get("content").getBytes("ISO-8859-1"), "UTF-8"));
		List<String> shown = shown(tap(todo, 1));
		// "打印纸25元" takes 14 UTF-8 bytes: three chars of 3 bytes, two digits of 1 byte and one more
		// char of 3 bytes (9 + 2 + 3).
		assertTrue(shown.toString(), shown.contains("报价单.txt") && shown.contains("14字节"));
	}

	/** A document app whose content has a name but no file path (no media data column). */
	public static class DocumentProvider extends MediaStoreProvider {
		/**
		 * Static, so the test can reach the cursor the form received and check that it was closed.
		 */
		static MatrixCursor cursor;

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Only the display name column exists, so no file path can be found.
			cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"报价单.pdf"});
			return cursor;
		}
	}

	@Test
	public void aPickedDocumentWithoutAPathIsRefusedWithAMessageAndItsCursorClosed() throws Exception {
		Robolectric.setupContentProvider(DocumentProvider.class, "documents");
		final TaskInfoActivity form = open("lisi", "654321", 1, 1);
		List<String> before = shown(form);
		choose(form, 2);
		final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		await(form, () -> (asked[0] = asked(form, true)) != null);
		// A content Uri of the "documents" authority, answered by DocumentProvider.
		shadowOf(form).receiveResult(asked[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/1")));

		assertEquals("文件读取失败", ShadowToast.getTextOfLatestToast());
		assertTrue(DocumentProvider.cursor.isClosed());
		assertEquals(before, shown(form));
	}

	static int image(LinearLayout form, int id) {
		// Returns the resource id that the image's drawable was created from.
		return shadowOf(((ImageView) form.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aNewRequestShowsItsStoredLevel() throws Exception {
		MainActivity main = LoginActivityTest.signIn("lisi", "654321", "lisi(李四)");
		// Builds the detail of a new request, then sets its stored level to "2" before drawing.
		TaskDetail detail = ApiClient.getApiClient().getNewTaskDetail(main.getContext(), "7", false, null);
		detail.workflowInfo.put("requestlevel", "2");
		LinearLayout form = new TaskDetailParser(main, null, detail, true).drawTask(new LinearLayout(main));
		// Level 2 shows the normal radio blank and the important radio selected.
		assertEquals(R.drawable.radio_blank_icon, image(form, R.id.fi_rbNormal_img));
		assertEquals(R.drawable.radio_selected_icon, image(form, R.id.fi_rbImportant_img));
	}

	static String format(double v, int decimals) throws Exception {
		// format is private and static, so it is made accessible and invoked with a null receiver.
		Method format = TaskDetailParser.class.getDeclaredMethod("format", double.class, int.class);
		format.setAccessible(true);
		return (String) format.invoke(null, v, decimals);
	}

	@Test
	public void formattingKeepsTheLeadingZerosOfTheFractionAndTheSign() throws Exception {
		// The fraction is padded to the decimals asked for, as in "1.0050", and keeps its leading
		// zeros, as in "0.0005"; -1.999 to 2 decimals rounds to -2.00, which comes back as "-2"
		// with its sign.
		assertEquals("1.0050", format(1.005, 4));
		assertEquals("-2", format(-1.999, 2));
		assertEquals("0.0005", format(0.0005, 4));
	}
}
