/*
 * Drives FileDownloader through the app's screens against OfficeServer. Attachments from a task
 * form and from a notice are downloaded under FileDownloader.root + "/aceg" and opened by an
 * ACTION_VIEW intent. A document opens in the viewer package when it is installed; otherwise a
 * prompt offers to download that package. Tests change the server's files through
 * OfficeServer.files, and the helpers tap rows by their text, confirm dialogs and wait through
 * await for the intent the screen starts.
 */
package com.obrevel.ces.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.obrevel.ces.app.AcegConfig;
import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.view.LoginActivity;
import com.obrevel.ces.app.view.NoticeActivityTest;
import com.obrevel.ces.app.view.NoticeInfoActivity;
import com.obrevel.ces.app.view.RegisterActivity;
import com.obrevel.ces.app.view.TaskInfoActivity;
import com.obrevel.ces.app.view.TaskInfoActivityTest;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FileDownloaderTest extends JobTestCase {

	@Test
	public void aDocumentWithoutWpsOffersWpsFromTheVendorPath() throws Exception {
		// The register screen reached from login serves only as the Activity that openFile is
		// given.
		final RegisterActivity screen = started(start(LoginActivity.class), RegisterActivity.class);
		File apk = new File(FileDownloader.root + "/aceg/wpsoffice.apk");
		// The package file is deleted first, so the prompt must appear and the download writes the
		// file anew.
		apk.delete();
		FileDownloader.openFile(FileDownloader.root + "/aceg/1.doc", screen, true);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的终端尚未安装WPS Office,\n点击确定键开始下载。", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		final Intent[] install = new Intent[1];
		// Waits for the intent with the package archive type, which is started once the download
		// has finished.
		await(screen, () -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null
				&& "application/vnd.android.package-archive".equals(install[0].getType()));
		assertEquals("WPS Office package of the vendor path", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	static final String[] ZHANGSAN = {"zhangsan", "123456", "zhangsan(张三)"};

	/** Taps the screen's row that shows the text. */
	static void tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view showing the text; if that view has no click listener, the click
		// goes to its parent, the row.
		View row = found.get(0);
		(row.hasOnClickListeners() ? row : (View) row.getParent()).performClick();
	}

	/** Waits for the intent that the screen starts to open a file. */
	static Intent opened(final Activity a) throws Exception {
		final Intent[] view = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so intents started before the
		// ACTION_VIEW one are dropped while waiting.
		await(a, () -> (view[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()));
		return view[0];
	}

	static String content(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void aFormAttachmentIsDownloadedAndOpenedInTheSystemViewer() throws Exception {
		TaskInfoActivity form = TaskInfoActivityTest.open("zhangsan", "123456", 2, 0);
		tap(form, "发票.txt");
		// A download is confirmed in a dialog before it starts.
		assertEquals("确定下载?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent view = opened(form);
		assertEquals("text/*", view.getType());
		assertEquals("火车票500元,住宿500元", content(new File(view.getData().getPath())));
	}

	@Test
	public void aDocumentsAttachmentOpensInWpsOnceInstalledElseOffersWps() throws Exception {
		NoticeInfoActivity info = NoticeActivityTest.openDocument(ZHANGSAN, 0, "关于元旦放假的通知");
		tap(info, "附件：放假安排.doc");
		// The file is named by the attachment id and extension, 5001 and .doc; with no viewer
		// package installed, the prompt appears as well.
		await(info, () -> new File(FileDownloader.root + "/aceg/5001.doc").exists()
				&& "您的终端尚未安装WPS Office,\n点击确定键开始下载。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		PackageInfo wps = new PackageInfo();
		wps.packageName = "cn.wps.moffice_eng";
		// Once the package is installed, the second tap opens the file already downloaded, in that
		// package.
		shadowOf(info.getPackageManager()).installPackage(wps);
		tap(info, "附件：放假安排.doc");
		Intent view = opened(info);
		assertEquals("cn.wps.moffice_eng", view.getComponent().getPackageName());
		assertEquals("元旦放假安排：1月1日至3日放假，共三天。", content(new File(view.getData().getPath())));
	}

	@Test
	public void aDownloadTheServerRefusesFails() throws Exception {
		NoticeInfoActivity info = NoticeActivityTest.openDocument(ZHANGSAN, 1, "安全生产管理制度");
		// With file 5002 gone from the server, the download is refused, and no file may be left
		// under its name.
		OfficeServer.files.remove("5002");
		tap(info, "附件：安全检查表.xls");
		await(info, () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(false, new File(FileDownloader.root + "/aceg/5002.xls").exists());
	}

	static TaskInfoActivity handled() throws Exception {
		return TaskInfoActivityTest.open("zhangsan", "123456", 2, 0);
	}

	static final File INVOICE = new File(FileDownloader.root + "/aceg/5101.txt");

	/** Confirms the download of 发票.txt on zhangsan's handled expense form (none downloaded yet). */
	static TaskInfoActivity download(TaskInfoActivity form) {
		// The earlier copy is deleted, so each call makes a fresh download.
		INVOICE.delete();
		tap(form, "发票.txt");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return form;
	}

	@Test
	public void anEmptyAttachmentSentWithoutALengthIsKeptAndOpened() throws Exception {
		// An empty content with size "0" must still give an empty file that opens.
		OfficeServer.files.get("5101").put("content", "");
		OfficeServer.files.get("5101").put("size", "0");
		assertEquals("", content(new File(opened(download(handled())).getData().getPath())));
		INVOICE.delete();
	}

	@Test
	public void aServerAddressWithoutSchemeFailsTheDownloadWithAMessage() throws Exception {
		TaskInfoActivity form = handled();
		// AcegConfig.baseUrl is static, so the scheme is put back after the wait to keep later
		// tests on the normal address.
		AcegConfig.baseUrl = AcegConfig.baseUrl.replace("http://", "");
		await(download(form), () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		AcegConfig.baseUrl = "http://" + AcegConfig.baseUrl;
	}

	@Test
	public void wpsOpensNoFileOfAnUnknownType() throws Exception {
		// An unknown type makes openFile return false.
		assertEquals(false, WpsUtils.openFile(RuntimeEnvironment.getApplication(), new File("a.txt"), WpsUtils.TYPE_UNKNOWN));
	}
}
