/*
 * Tests the password change screen opened from the grid tile tagged 12. A valid change is saved,
 * so the next sign-in refuses the old password and accepts the new one. A missing confirmation, a
 * wrong current password and a mismatched confirmation are each refused with their own toast, and
 * nothing is posted.
 */
package com.obrevel.ces.app.view;

import android.widget.EditText;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ModifyPasswordActivityTest extends JobTestCase {

	private static ModifyPasswordActivity open(MainActivity main) throws Exception {
		// The tile is found by its tag, 12, and not by its label.
		main.findViewById(R.id.table).findViewWithTag(12).performClick();
		return started(main, ModifyPasswordActivity.class);
	}

	private static void fill(ModifyPasswordActivity m, String old, String pwd, String confirm) {
		type(m, R.id.opwd, old);
		type(m, R.id.npwd, pwd);
		type(m, R.id.cpwd, confirm);
		m.findViewById(R.id.btn_save).performClick();
	}

	@Test
	public void theNewPasswordIsStoredAndTheNextSignInTakesItAndRefusesTheOld() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		ModifyPasswordActivity m = open(main);
		fill(m, "123456", "abc321", "abc321");
		await(m, () -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));

		// Back opens the exit dialog. Confirming it ends the session, so the login screen must be
		// used again.
		main.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.logout_ok).performClick();
		final LoginActivity login = start(LoginActivity.class);
		final EditText name = (EditText) login.findViewById(R.id.editText1);
		await(login, () -> "zhangsan(张三)".equals(name.getText().toString()));
		type(login, R.id.editText2, "123456");
		login.findViewById(R.id.loginBtn).performClick();
		// The old password is now refused with the server's message.
		await(login, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.editText2, "abc321");
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals("zhangsan", started(login, MainActivity.class).getContext().getUserInfo().get("loginid"));
	}

	@Test
	public void incompleteWrongOrUnconfirmedInputIsRefusedAndNothingIsPosted() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		ModifyPasswordActivity m = open(main);
		fill(m, "123456", "abc321", "");
		assertEquals("必要信息不完整！", ShadowToast.getTextOfLatestToast());
		// Every toast here is read without waiting, so each refusal happens at once, before any
		// request.
		fill(m, "654321", "abc321", "abc321");
		assertEquals("原密码不正确！", ShadowToast.getTextOfLatestToast());
		fill(m, "123456", "abc321", "abc322");
		assertEquals("密码确认不一致！", ShadowToast.getTextOfLatestToast());
		// After the three refusals, the test counts toasts, sleeps and then runs queued work. An
		// unchanged toast count means no late reply arrived, and the stored password is still the
		// original.
		int shown = ShadowToast.shownToastCount();
		Thread.sleep(300);
		await(m, () -> true);
		assertEquals(shown, ShadowToast.shownToastCount());
		assertEquals("123456", main.getContext().getUserInfo().get("password"));
	}
}
