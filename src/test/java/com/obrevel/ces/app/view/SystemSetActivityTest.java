/*
 * Tests of the settings screen, with each change checked in the "settings" preferences that the
 * app reads. Signed out, a typed server address written with full-width punctuation is normalised
 * and saved, and the next sign-in uses it. Signed in, toggled options are saved on back. The
 * restore action then puts the defaults back, and they are saved on the next back. Every dialog is
 * answered through a helper that first checks the dialog's title.
 */
package com.obrevel.ces.app.view;

import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemSetActivityTest extends JobTestCase {

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
	}

	/** Answers the screen's open dialog (save or restore) with OK. */
	private static void confirm(String title) {
		// The title is checked so that the OK goes to the intended dialog.
		assertEquals(title, shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void signedOutTheTypedAddressIsNormalisedSavedAndUsedByTheNextSignIn() throws Exception {
		// The working address is kept, then replaced by one that the test does not serve. The
		// final sign-in can only succeed if the typed address was saved.
		String url = settings().getString("serviceIp", "");
		settings().edit().putString("serviceIp", "http://127.0.0.1:9").commit();
		LoginActivity login = start(LoginActivity.class);
		shadowOf(login).clickMenuItem(R.id.menu_set);
		SystemSetActivity set = started(login, SystemSetActivity.class);

		type(set, R.id.et_service_ip, url.replace("http:", "http：").replace("127.0.0.1", " 127。0。0。1"));
		// Back with unsaved changes asks whether to save. OK saves and closes the screen.
		set.onBackPressed();
		confirm("是否保存已变更的设定?");
		assertTrue(set.isFinishing());
		assertEquals(url, settings().getString("serviceIp", ""));

		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		assertEquals("zhangsan", main.getContext().getUserInfo().get("loginid"));
	}

	@Test
	public void signedInTheOptionsAreSavedOnBackAndTheDefaultsRestored() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		// Tile 13 opens the settings screen.
		main.findViewById(R.id.table).findViewWithTag(13).performClick();
		SystemSetActivity set = started(main, SystemSetActivity.class);
		((CheckBox) set.findViewById(R.id.check_audit)).setChecked(false);
		((CheckBox) set.findViewById(R.id.check_auto_open)).setChecked(false);
		set.onBackPressed();
		confirm("是否保存已变更的设定?");
		assertFalse(settings().getBoolean("checkAudit", true));
		assertFalse(settings().getBoolean("autoOpen", true));
		// The untouched option keeps its saved value of true.
		assertTrue(settings().getBoolean("autoUpdate", false));

		main.findViewById(R.id.table).findViewWithTag(13).performClick();
		set = started(main, SystemSetActivity.class);
		CheckBox audit = (CheckBox) set.findViewById(R.id.check_audit);
		assertFalse(audit.isChecked());
		// Restoring the defaults resets the checkboxes but neither saves nor closes the screen.
		// The following back asks to save again.
		set.findViewById(R.id.imgMenu).performClick();
		confirm("是否还原默认设置？");
		assertTrue(audit.isChecked() && ((CheckBox) set.findViewById(R.id.check_auto_open)).isChecked());
		assertFalse(set.isFinishing());
		set.onBackPressed();
		confirm("是否保存已变更的设定?");
		assertTrue(settings().getBoolean("checkAudit", false));
	}
}
