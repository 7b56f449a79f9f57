package com.obrevel.ces.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.obrevel.ces.app.db.AcegProvider;
import com.obrevel.conn.LoadingThread;
import com.obrevel.stub.server.OfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps every job test shares: the stand-in server on a free port, its address saved as the
 * settings screen saves it, and a user who types, allows what the app asks for and waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {

	@Before
	public void startServer() throws Exception {
		// A device creates the app's provider when the process starts; Robolectric waits for a first use.
		Robolectric.setupContentProvider(AcegProvider.class, "com.obrevel.ces.app");
		// Each test gets its own server. commit writes the address synchronously, before any
		// screen reads it.
		String url = OfficeServer.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString("serviceIp", url).commit();
	}

	@After
	public void stopServer() throws Exception {
		// A screen's request still running would answer into the next test's main looper: let it end here.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof LoadingThread)
				t.join(10000);
		OfficeServer.stop();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Runs the main looper, allowing each permission request, until the condition holds and no request
	 * of a screen is still running (an answer still on its way could undo what the condition saw).
	 */
	protected static void await(Activity a, Callable<Boolean> condition) throws Exception {
		// Remembers the request already answered so each one is granted only once.
		ShadowActivity.PermissionsRequest answered = null;
		// At most 500 rounds. Each advances the looper clock 50 ms and sleeps 20 ms of real time
		// so request threads can run.
		for (int i = 0; i < 500; i++) {
			ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
			if (req != null && req != answered) {
				answered = req;
				shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
				int[] results = new int[req.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
			}
			// A request that ended before the looper runs has its answer run too.
			boolean ended = requestsEnded();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Checked again after the condition, since the looper may have started a new request.
			if (ended && condition.call() && requestsEnded())
				return;
			Thread.sleep(20);
		}
		fail("the screen did not answer in time");
	}

	/** No request of a screen is still running (its answer may still wait in the main looper). */
	protected static boolean requestsEnded() {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof LoadingThread && t.isAlive());
	}

	/** Waits until the screen starts an activity of the class, and starts it as the system would. */
	protected static <T extends Activity> T started(final Activity a, Class<T> cls) throws Exception {
		final Intent[] next = new Intent[1];
		await(a, () -> {
			// Drains every started intent and keeps the last one for the class, discarding the
			// rest.
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					next[0] = i;
			return next[0] != null;
		});
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}
}
