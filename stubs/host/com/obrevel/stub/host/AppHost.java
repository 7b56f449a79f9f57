/*
 * Stand-in for the device that hosts the app: run by stubs/run (mvn test -Dtest=AppHost -Dserver.url=...).
 * Points the app at the server (settings/serviceIp, as SystemSetActivity saves it), launches the
 * launcher activity, allows the permissions it asks for as a user tapping Allow would, lets it settle,
 * prints the texts on screen and saves a screenshot under target/screens/; then does the same for each
 * activity that the last one started.
 */
package com.obrevel.stub.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.ces.app.db.AcegProvider;
import com.obrevel.ces.app.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	private static Toast lastToast;

	@Test
	public void run() throws Exception {
		String url = System.getProperty("server.url");
		if (url == null)
			throw new IllegalStateException("no -Dserver.url");
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("settings", 0).edit().putString("serviceIp", url).commit();

		// A device creates the app's provider when the process starts; Robolectric waits for a first use.
		Robolectric.setupContentProvider(AcegProvider.class, "com.obrevel.ces.app");
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Unlike a device, only five screens are visited, each following one started activity of
		// the app.
		for (int n = 1; activity != null && n <= 5; n++) {
			settle(activity);
			show(activity, n);
			// The latest started screen of the app comes first; the permission dialog's intents are dropped.
			Intent next = null;
			for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
				if (next == null && i.getComponent() != null
						&& i.getComponent().getPackageName().equals(app.getPackageName()))
					next = i;
			activity = null;
			if (next != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(cls, next).setup().get();
			}
		}
	}

	/** Runs the main looper while the background threads answer, allowing each permission request. */
	private static void settle(Activity activity) throws InterruptedException {
		ShadowActivity.PermissionsRequest answered = null;
		// Unlike a device's free-running main looper, Robolectric's moves only when idled: 40
		// rounds give 4 s of looper time.
		for (int i = 0; i < 40; i++) {
			ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
			if (req != null && req != answered) {
				answered = req;
				System.out.println("allowed: " + Arrays.toString(req.requestedPermissions));
				shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
				int[] results = new int[req.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private static void show(Activity activity, int n) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + name);
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
		}

		// A device sizes the window to its screen; an unlaid decor here gets 1080x1920.
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 1080, 1920);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", String.format("%02d-%s.png", n, name));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("screenshot: " + file);
	}

	private static void printTexts(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
