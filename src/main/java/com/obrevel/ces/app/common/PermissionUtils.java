package com.obrevel.ces.app.common;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Runtime permission helpers. Before Android 6.0 every permission declared in the manifest is
 * granted at install, so the checks pass at once. A request needs an Activity context; its
 * result arrives in the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

	/** The action waiting for the permission asked for last; the activity's result runs it. */
	private static RequestPermissionCallBack pending;

	public interface PermissionRequestSuccessCallBack {
		void onHasPermission();
	}

	public interface PermissionCheckCallBack {
		void onHasPermission();

		/** Denied, but the system may still ask again. */
		void onUserHasAlreadyTurnedDown(String... permission);

		/** Denied with "don't ask again": only the settings screen can grant it now. */
		void onUserHasAlreadyTurnedDownAndDontAsk(String... permission);
	}

	private static boolean hasPermission(Context context, String permission) {
		// Short-circuits before Android 6.0 (API 23), where Context.checkSelfPermission does not
		// exist.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Calls back at once if the permission is held, otherwise asks for it. */
	public static void checkAndRequestPermission(Context context, String permission, int requestCode,
			PermissionRequestSuccessCallBack callBack) {
		// This overload keeps no callback, so nothing here calls it after the user grants later.
		if (hasPermission(context, permission)) {
			callBack.onHasPermission();
		} else {
			((Activity) context).requestPermissions(new String[] { permission }, requestCode);
		}
	}

	/** Calls back at once if the permission is held, otherwise asks for it. */
	public static void checkAndRequestPermission(Context context, String permission, int requestCode,
			RequestPermissionCallBack callBack) {
		if (hasPermission(context, permission)) {
			callBack.granted();
		} else {
			// Stored before asking so the result can find it. A context that is not an Activity
			// fails the cast.
			pending = callBack;
			((Activity) context).requestPermissions(new String[] { permission }, requestCode);
		}
	}

	/** Runs the waiting action once the user has allowed every permission asked for; a denial drops it. */
	public static void onRequestPermissionsResult(int[] grantResults) {
		RequestPermissionCallBack callBack = pending;
		// Cleared first, so a denial drops the action and a later result cannot run it again.
		pending = null;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		// Empty grantResults means the request was interrupted; it passes the loop but must not
		// count as granted.
		if (callBack != null && grantResults.length > 0) {
			callBack.granted();
		}
	}

	/** Calls back only if the permission is held. */
	public static void checkPermission(Context context, String permission, RequestPermissionCallBack callBack) {
		// Does nothing when the permission is not held.
		if (hasPermission(context, permission)) {
			callBack.granted();
		}
	}

	/** Checks the permissions again after a request and reports the outcome. */
	public static void onRequestMorePermissionsResult(Context context, String[] permissions,
			PermissionCheckCallBack callBack) {
		List<String> denied = new ArrayList<String>();
		boolean dontAsk = false;
		for (String permission : permissions) {
			if (!hasPermission(context, permission)) {
				denied.add(permission);
				// After a denial, no rationale means "don't ask again". One such permission marks
				// the whole result as dontAsk.
				if (!((Activity) context).shouldShowRequestPermissionRationale(permission)) {
					dontAsk = true;
				}
			}
		}
		String[] deniedArray = denied.toArray(new String[denied.size()]);
		if (denied.isEmpty()) {
			callBack.onHasPermission();
		} else if (dontAsk) {
			callBack.onUserHasAlreadyTurnedDownAndDontAsk(deniedArray);
		} else {
			callBack.onUserHasAlreadyTurnedDown(deniedArray);
		}
	}

	/** Opens this app's details screen in the system settings, where permissions can be granted. */
	public static void toAppSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		// Needed when context is not an Activity; starting an activity from outside one requires
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
