/*
 * Maps file extensions to document types and opens such files in one specific office app by naming
 * its activity directly. openFile dispatches on the type code from getType, and every open call
 * first checks through the package manager that the app's package is installed. A false result
 * means nothing was launched, which lets the caller offer to install the app instead.
 */
package com.obrevel.ces.app.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obrevel.common.StringUtils;

import java.io.File;
import java.util.List;

public class WpsUtils {
	
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_WORD = 1;
	public static final int TYPE_PPT = 2;
	public static final int TYPE_EXCEL = 3;
	public static final int TYPE_PDF = 4;
	
	private static final String PACKAGE = "cn.wps.moffice_eng";

	/**
	 * Matching is case-insensitive; an empty extension, or one outside the four document groups,
	 * gives TYPE_UNKNOWN.
	 */
	public static int getType(String ext) {
		if (StringUtils.isEmpty(ext)) {
			return TYPE_UNKNOWN;
		}
		ext = ext.toLowerCase();
		if ("doc".equals(ext) || "docx".equals(ext)) {
			return TYPE_WORD;
		} else if ("ppt".equals(ext) || "pptx".equals(ext)) {
			return TYPE_PPT;
		} else if ("xls".equals(ext) || "xlsx".equals(ext)) {
			return TYPE_EXCEL;
		} else if ("pdf".equals(ext)) {
			return TYPE_PDF;
		}
		return TYPE_UNKNOWN;
	}

	public static boolean openWord(Context context, File file) {
		// All four type-specific openers name the same activity, so the type only changes which
		// method is called.
		return open(context, file, "cn.wps.moffice.documentmanager.PreStartActivity2");
	}

	public static boolean openPpt(Context context, File file) {
		return open(context, file, "cn.wps.moffice.documentmanager.PreStartActivity2");
	}

	public static boolean openExcel(Context context, File file) {
		return open(context, file, "cn.wps.moffice.documentmanager.PreStartActivity2");
	}

	public static boolean openPdf(Context context, File file) {
		return open(context, file, "cn.wps.moffice.documentmanager.PreStartActivity2");
	}
	
	public static boolean openFile(Context context, File file, int type) {
		switch (type) {
		case TYPE_WORD:
			return openWord(context, file);
		case TYPE_PPT:
			return openPpt(context, file);
		case TYPE_EXCEL:
			return openExcel(context, file);
		case TYPE_PDF:
			return openPdf(context, file);
		}
		// TYPE_UNKNOWN or any other code opens nothing and returns false.
		return false;
	}
	
	public static boolean open(Context context, File file, String activity) {
		if (installed(context)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Passes a plain file URI and sets no MIME type; the explicit class name picks the
			// target activity.
			intent.setData(Uri.fromFile(file));
			intent.setClassName(PACKAGE, activity);
			context.startActivity(intent);
			return true;
		}
		return false;
	}

	public static boolean installed(Context context) {
		PackageManager pm = context.getPackageManager();
		// Scans the full installed-package list in order and stops at the first package whose name
		// matches PACKAGE.
		List<PackageInfo> infoList = pm.getInstalledPackages(0);
		for (int i = 0; i < infoList.size(); i++) {
			PackageInfo pi = infoList.get(i);
			if (PACKAGE.equals(pi.packageName)) {
				return true;
			}
		}
		return false;
	}

}
