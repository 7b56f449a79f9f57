package com.obrevel.ces.app.common;

import android.app.AlertDialog;
import android.content.Intent;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.view.LoginActivity;
import com.obrevel.ces.app.view.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FileDownloaderTest extends JobTestCase {

	@Test
	public void aDocumentWithoutWpsOffersWpsFromTheVendorPath() throws Exception {
		final RegisterActivity screen = started(start(LoginActivity.class), RegisterActivity.class);
		File apk = new File(FileDownloader.root + "/aceg/wpsoffice.apk");
		apk.delete();
		FileDownloader.openFile(FileDownloader.root + "/aceg/1.doc", screen, true);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的终端尚未安装WPS Office,\n点击确定键开始下载。", shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		final Intent[] install = new Intent[1];
		await(screen, () -> (install[0] = shadowOf(screen).getNextStartedActivity()) != null
				&& "application/vnd.android.package-archive".equals(install[0].getType()));
		assertEquals("WPS Office package of the vendor path", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}
}
