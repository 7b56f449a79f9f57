/*
 * Tests the main grid after sign-in. Tile badges count unseen rows written to the content provider
 * and follow the rows as they change. Tests also cover switching between accounts bound to the
 * device, and the exit dialog that ends the session and deletes a cached file. The menu download
 * must hand the whole installer package to the system installer through a FileProvider URI, and
 * the tile set must survive a configuration change. Helpers read a tile's badgeNumber field by
 * reflection and build ContentValues from name/value pairs.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.common.FileDownloader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends JobTestCase {

	static final Uri TASKS = Uri.parse("content://com.obrevel.ces.app/todoTask");
	static final Uri NOTICES = Uri.parse("content://com.obrevel.ces.app/Notice");

	private static int badge(MainActivity main, int tile) {
		// Reads the badgeNumber field, by reflection, from the tile at that index in imageList.
		return (Integer) ReflectionHelpers.getField(main.imageList.get(tile), "badgeNumber");
	}

	/**
	 * The arguments alternate name and value, so an even count is expected; for example, ("seen",
	 * "0") puts seen = "0".
	 */
	private static ContentValues row(String... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			v.put(pairs[i], pairs[i + 1]);
		return v;
	}

	@Test
	public void badgesCountTheUnseenRowsOfTheStoreAndFollowIt() throws Exception {
		final MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		assertEquals(0, badge(main, 1));

		// The companion app writes its rows through the provider.
		ContentResolver cr = main.getContentResolver();
		cr.update(TASKS, row("requestid", "7", "title", "请假申请", "seen", "0"), "requestid=?", new String[] {"7"});
		// Notices 3 and 4 are both type 2, but only notice 3 is unseen.
		cr.update(NOTICES, row("docid", "3", "title", "简报一", "type", "2", "seen", "0"), "docid=?", new String[] {"3"});
		cr.update(NOTICES, row("docid", "4", "title", "简报二", "type", "2", "seen", "1"), "docid=?", new String[] {"4"});
		// Tile 1 counts the one unseen task. Tile 6 counts the one unseen type-2 notice, since the
		// seen notice 4 adds nothing.
		await(main, () -> badge(main, 1) == 1 && badge(main, 6) == 1);
		// Tile 4 stays at 0, so these type-2 notices are counted on tile 6 only.
		assertEquals(0, badge(main, 4));

		cr.delete(TASKS, "requestid=?", new String[] {"7"});
		// Deleting the task row brings tile 1 back to 0 with no other action.
		await(main, () -> badge(main, 1) == 0);
	}

	@Test
	public void switchingToTheOtherBoundAccountAndBackSignsEachInWithItsTiles() throws Exception {
		RegisterActivityTest.register("zhangsan", "123456");
		// Both accounts are bound to the device. The order they are registered in matches the
		// dialog's item order checked below: item 0 is the first account and item 1 the second.
		RegisterActivityTest.register("lisi", "654321");
		final MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		assertEquals(17, main.imageList.size());

		main.findViewById(R.id.username).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("lisi(李四)", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);
		final TextView header = (TextView) main.findViewById(R.id.username);
		await(main, () -> "当前账号：lisi(李四)".equals(header.getText().toString()));

		assertEquals("lisi", main.getContext().getUserInfo().get("loginid"));
		// The second account's rights give 15 tiles instead of 17.
		assertEquals(15, main.imageList.size());

		main.findViewById(R.id.username).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(main, () -> "当前账号：zhangsan(张三)".equals(header.getText().toString()));
		assertEquals(17, main.imageList.size());
	}

	@Test
	public void exitEndsTheSessionAndTheLauncherAsksForThePasswordAgain() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		// External storage is reported as mounted before the cached file is created, and exiting
		// must delete that file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cached = new File(FileDownloader.root + "/aceg/通知.doc");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());

		main.findViewById(R.id.btn_back).performClick();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("要退出移动协同平台吗？", shadowOf(exit).getTitle());
		exit.findViewById(R.id.logout_ok).performClick();

		assertNull(main.getContext().getUserInfo());
		assertFalse(cached.exists());
		// Exiting starts the home screen and finishes the grid.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(main.isFinishing());

		final LoginActivity login = start(LoginActivity.class);
		final EditText name = (EditText) login.findViewById(R.id.editText1);
		await(login, () -> "zhangsan(张三)".equals(name.getText().toString()));
		// The password field is empty on return, so the password has to be typed again.
		assertEquals("", ((EditText) login.findViewById(R.id.editText2)).getText().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void theMenuDownloadsWpsAndStartsTheInstallerOnTheWholeFile() throws Exception {
		final MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		File apk = new File(FileDownloader.root + "/aceg/wpsoffice.apk");
		// Deleting any earlier copy means the bytes read at the end come from this download.
		apk.delete();
		shadowOf(main).clickMenuItem(R.id.downloadWPS);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要下载WPS Office?", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		final Intent[] install = new Intent[1];
		// The intent is captured inside the condition because getNextStartedActivity hands each
		// started intent out only once.
		await(main, () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
		// The progress dialog is no longer showing by the time the installer starts.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The data URI must equal the FileProvider URI for the downloaded file under that
		// authority.
		assertEquals(FileProvider.getUriForFile(main, "com.obrevel.ces.app.fileprovider", apk), install[0].getData());
		// Comparing the whole body shows the file was fully written before the installer was
		// started.
		assertEquals("WPS Office package of the stand-in server", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void aTurnedScreenKeepsEachTileOfAUserWithoutEveryRight() throws Exception {
		MainActivity main = LoginActivityTest.signIn("lisi", "654321", "lisi(李四)");
		// Calls onConfigurationChanged directly, as a turned screen would, with the current
		// configuration.
		main.onConfigurationChanged(main.getResources().getConfiguration());
		assertEquals(15, LoginActivityTest.tiles(main.findViewById(R.id.table), new ArrayList<String>()).size());
	}
}
