package com.obrevel.ces.app.common;

/**
 * Callback of PermissionUtils.checkAndRequestPermission and checkPermission, run when the
 * permission is held.
 */
public interface RequestPermissionCallBack {
	/**
	 * Never called on denial; no method here reports a denial.
	 */
	void granted();
}
