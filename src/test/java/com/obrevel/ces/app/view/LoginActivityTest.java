/*
 * Covers signing in. signIn registers the device to an account, waits for the login screen to show
 * that account, types the password and returns the main grid that opens. Other tests reuse signIn
 * and tiles. These tests check the tile count and names for each user's rights, and the companion
 * service starting after sign-in. They also check the toast for a denied phone permission, and
 * that a wrong password shows the server's message and opens no main screen.
 */
package com.obrevel.ces.app.view;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends JobTestCase {

	/** The login screen once it has named the account bound to this device. */
	private static LoginActivity loginScreen(String account) throws Exception {
		// The account name arrives after start, so the screen is returned only once the name field
		// shows it.
		final LoginActivity login = start(LoginActivity.class);
		final EditText name = (EditText) login.findViewById(R.id.editText1);
		await(login, () -> account.equals(name.getText().toString()));
		return login;
	}

	/** Registers this device to the account, then signs in on the login screen. */
	public static MainActivity signIn(String loginid, String password, String account) throws Exception {
		// Registration has to come first, because the login screen fills in the account bound to
		// the device rather than a typed loginid.
		RegisterActivityTest.register(loginid, password);
		LoginActivity login = loginScreen(account);
		type(login, R.id.editText2, password);
		login.findViewById(R.id.loginBtn).performClick();
		return started(login, MainActivity.class);
	}

	/**
	 * Walks the view tree depth first and collects, in order, the text of each view whose id is
	 * itemName. names is filled in place and returned.
	 */
	static List<String> tiles(View v, List<String> names) {
		if (v.getId() == R.id.itemName)
			names.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tiles(((ViewGroup) v).getChildAt(i), names);
		return names;
	}

	@Test
	public void passwordOpensTheMainGridWithTheTilesOfAllRights() throws Exception {
		MainActivity main = signIn("zhangsan", "123456", "zhangsan(张三)");

		assertEquals("当前账号：zhangsan(张三)", ((TextView) main.findViewById(R.id.username)).getText().toString());
		List<String> names = tiles(main.findViewById(R.id.table), new ArrayList<String>());
		// The first account, with every right, gets 17 tiles; the account in the next test gets
		// 15.
		assertEquals(17, names.size());
		assertTrue(names.contains("项目地图") && names.contains("党建地图") && names.contains("手机用户"));
		// Signing in also starts a service in the companion package.
		assertEquals("com.obrevel.ces.deamon", shadowOf(main.getApplication()).getNextStartedService().getPackage());
	}

	@Test
	public void tilesFollowTheUsersRights() throws Exception {
		MainActivity main = signIn("lisi", "654321", "lisi(李四)");

		List<String> names = tiles(main.findViewById(R.id.table), new ArrayList<String>());
		assertEquals(15, names.size());
		assertFalse(names.contains("项目地图") || names.contains("手机用户"));
		assertTrue(names.contains("党建地图"));
	}

	@Test
	public void deniedPhonePermissionIsExplained() {
		LoginActivity login = start(LoginActivity.class);
		// The login screen requests a permission when it starts. The test answers that request
		// with the request's own code and a denial.
		ShadowActivity.PermissionsRequest req = shadowOf(login).getLastRequestedPermission();
		login.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("应用需要电话权限,请允许权限，否则无法正常使用!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
		RegisterActivityTest.register("zhangsan", "123456");
		final LoginActivity login = loginScreen("zhangsan(张三)");
		type(login, R.id.editText2, "wrong");
		// Keeps the current toast so the wait ends only when a new toast appears, not on an older
		// one.
		final Toast before = ShadowToast.getLatestToast();
		login.findViewById(R.id.loginBtn).performClick();
		await(login, () -> ShadowToast.getLatestToast() != before);

		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(login.getContext().getUserInfo());
		// Drains each started intent and checks that none targets MainActivity. An intent with no
		// component is compared as the string "null".
		for (android.content.Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; )
			assertFalse(MainActivity.class.getName().equals(String.valueOf(i.getComponent() == null ? null : i.getComponent().getClassName())));
	}
}
