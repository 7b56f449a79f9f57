/*
 * Tests two behaviours shared by screens. The first is the server's minimum-version check, which
 * shows the server's refusal in a toast but runs at most once a minute on resume. The second is a
 * signed-in session surviving from saved state after the in-memory user was cleared.
 */
package com.obrevel.ces.app.view;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class BaseActivityTest extends JobTestCase {

	@Test
	public void theVersionIsCheckedAtMostOnceAMinuteAndTheServersErrorIsShown() throws Exception {
		// Raising OfficeServer's minimum version above the app's makes each version check fail
		// with the message below.
		OfficeServer.minVersion = "2.0";
		final String refused = "当前版本1.0已停用，请下载2.0以上版本";
		start(LoginActivity.class);
		// Two minutes after start puts the next check outside the one-minute window, so the new
		// screen's setup checks again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		await(screen.get(), () -> ShadowToast.showedToast(refused));

		ShadowToast.reset();
		screen.pause().resume();
		// The real sleep gives a background request time to finish if one were made. Thirty
		// seconds on is still within the minute, so no toast is expected.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(ShadowToast.showedToast(refused));

		// That makes 30 + 31 = 61 seconds since the last check, past the minute, so the next
		// resume checks again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		screen.pause().resume();
		await(screen.get(), () -> ShadowToast.showedToast(refused));
	}

	@Test
	public void aScreenRecreatedAfterTheProcessEndedCarriesOnAsTheSignedInUser() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		Bundle saved = new Bundle();
		main.onSaveInstanceState(saved);
		// Clearing the user imitates the process ending, so only the saved bundle carries the
		// session.
		main.getContext().setUserInfo(null);

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		assertFalse(again.isFinishing());
		assertEquals("当前账号：zhangsan(张三)", ((TextView) again.findViewById(R.id.username)).getText().toString());
		// The recreated grid still opens the task list showing the signed-in user's one pending
		// task.
		assertEquals("待办事宜(1)", TaskListActivityTest.title(TaskListActivityTest.openList(again, 1)));
	}
}
