/*
 * Tests of binding the device to an account on the register screen. A correct login id and
 * password with a mobile number bind the device, and afterwards a new login screen fills in the
 * account's name. A wrong password only shows a toast and leaves the device unbound. An empty
 * mobile number is refused before anything is sent.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.widget.EditText;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends JobTestCase {

	/** Registers this device to an account through the launcher and register screens (its menu once bound). */
	public static void register(String loginid, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		shadowOf(login).clickMenuItem(R.id.menu_register);
		RegisterActivity register = started(login, RegisterActivity.class);
		type(register, R.id.register_et_phone1, loginid);
		type(register, R.id.register_et_phone2, password);
		type(register, R.id.register_et_phone3, "13800000000");
		// The answer comes asynchronously, so the wait is for an alert dialog that is actually
		// showing, not just one that has been created.
		register.findViewById(R.id.btnVerification).performClick();
		await(register, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void firstRunRegistersTheDeviceAndTheLoginScreenNamesItsAccount() throws Exception {
		register("zhangsan", "123456");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message names the bound login id.
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("zhangsan"));

		final LoginActivity login = start(LoginActivity.class);
		final EditText name = (EditText) login.findViewById(R.id.editText1);
		// A fresh login screen fills the name field with the login id and the display name once it
		// has read the binding.
		await(login, () -> "zhangsan(张三)".equals(name.getText().toString()));
	}

	@Test
	public void wrongPasswordIsRefusedAndBindsNothing() throws Exception {
		// With no device bound, the login screen starts the register screen by itself, so no menu
		// tap is needed.
		RegisterActivity register = started(start(LoginActivity.class), RegisterActivity.class);
		type(register, R.id.register_et_phone1, "zhangsan");
		type(register, R.id.register_et_phone2, "000000");
		type(register, R.id.register_et_phone3, "13800000000");
		register.findViewById(R.id.btnVerification).performClick();
		// The launcher's own "not registered" toast may come before or after it: look among all shown.
		await(register, () -> ShadowToast.showedToast("用户名或密码错误"));

		// A new login screen still hands over to the register screen, which shows that the refused
		// attempt bound nothing.
		started(start(LoginActivity.class), RegisterActivity.class);
	}

	@Test
	public void emptyMobileNumberIsRefused() throws Exception {
		RegisterActivity register = started(start(LoginActivity.class), RegisterActivity.class);
		type(register, R.id.register_et_phone1, "zhangsan");
		type(register, R.id.register_et_phone2, "123456");
		register.findViewById(R.id.btnVerification).performClick();
		// The empty number is refused at once, so the toast is read without waiting.
		assertEquals("手机号码不能为空!", ShadowToast.getTextOfLatestToast());
	}
}
