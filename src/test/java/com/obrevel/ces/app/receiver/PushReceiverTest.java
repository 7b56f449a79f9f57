/*
 * Checks how the app handles broadcasts. VIEW_OPEN starts the login screen when nobody is signed
 * in and the main grid once someone is. A package-added broadcast for the companion package starts
 * no service. The main looper is idled after each broadcast so the receiver has run before the
 * started intents are read.
 */
package com.obrevel.ces.app.receiver;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.view.LoginActivity;
import com.obrevel.ces.app.view.LoginActivityTest;
import com.obrevel.ces.app.view.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushReceiverTest extends JobTestCase {

	/**
	 * Sends VIEW_OPEN and returns the class name of the next activity started, or null if none was
	 * started.
	 */
	private static String opened(Application app) {
		app.sendBroadcast(new Intent("com.obrevel.ces.app.VIEW_OPEN"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void viewOpenOpensTheLoginScreenSignedOutAndTheGridSignedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(LoginActivity.class.getName(), opened(app));

		LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		// signIn starts activities of its own. Draining them first means opened() sees only the
		// activity started by the broadcast.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		assertEquals(MainActivity.class.getName(), opened(app));
	}

	@Test
	public void theCompanionsInstallIsTakenWithoutACrash() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.obrevel.ces.deamon")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
