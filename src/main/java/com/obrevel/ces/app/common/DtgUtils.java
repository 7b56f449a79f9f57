/*
 * Opens office and PDF files in an external document-viewer app. The file extension picks a type,
 * the type picks one of the app's activities, and a view intent carrying the file's URI is started
 * only if the app's package is installed.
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

public class DtgUtils {
	private static final String DTG_PACKAGE="com.dataviz.docstogo";
	private static final String WORD_ACTIVITY = "com.dataviz.dxtg.wtg.control.android.WordToGoActivity";
	private static final String PPT_ACTIVITY = "com.dataviz.dxtg.sstg.control.android.SlideShowToGoActivity";
	private static final String PDF_ACTIVITY = "com.dataviz.dxtg.ptg.android.PDFToGoActivity";
	private static final String EXCEL_ACTIVITY = "com.dataviz.dxtg.stg.control.android.SheetToGoActivity";
	public static final int TYPE_UNKNOWN=-1,TYPE_WORD=1,TYPE_PPT=2,TYPE_EXCEL=3,TYPE_PDF=4;
	/**
	 * 判断是否安装DTG
	 */
	private static boolean dtgInstalled(Context context){
		// Scans the whole installed-package list; the result is true if any entry matches the
		// package name.
		boolean result = false;
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for(int i = 0;i < packageInfos.size();i++){
        	if (DTG_PACKAGE.equals(packageInfos.get(i).packageName)) {
        		result = true;
			}
        }
		return result;
	}
	
	/**
	 * 获取DTG类型
	 * @param extension
	 */
	private static int getDTGType(String extension){
		int type=TYPE_UNKNOWN;
		// The extension is matched without its dot and regardless of case: "DOCX" gives TYPE_WORD,
		// while ".pdf" gives TYPE_UNKNOWN.
		if(StringUtils.isEmpty(extension))return TYPE_UNKNOWN;

		extension=extension.toLowerCase();
		if ("doc".equals(extension) || "docx".equals(extension)) {
			type=TYPE_WORD;
		} else if ("ppt".equals(extension) || "pptx".equals(extension)) {
			type=TYPE_PPT;
		} else if ("xls".equals(extension) || "xlsx".equals(extension)) {
			type=TYPE_EXCEL;
		} else if ("pdf".equals(extension)) {
			type=TYPE_PDF;
		}
		return type;
	}
	
	private static boolean open(Context context,File file,String activity){
		// Returns false and starts nothing when the viewer package is absent.
		if (!dtgInstalled(context)) return false;

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		intent.setClassName(DTG_PACKAGE, activity);
		context.startActivity(intent);
		return true;
	}
	
	private static boolean openWord(Context context,File file) {
		return open(context,file,WORD_ACTIVITY);
	}
	
	private static boolean openPpt(Context context,File file) {
		return open(context,file,PPT_ACTIVITY);
	}
	
	private static boolean openPdf(Context context,File file) {
		return open(context,file,PDF_ACTIVITY);
	}
	
	private static boolean openExcel(Context context,File file) {
		return open(context,file,EXCEL_ACTIVITY);
	}

	private static boolean openDTG(Context context,File file,int type){
		// result stays true for TYPE_UNKNOWN and any other unmatched type, even though nothing is
		// opened.
		boolean result = true;
		switch (type) {
		case TYPE_WORD:
			result = openWord(context, file);
			break;
		case TYPE_PPT:
			result = openPpt(context, file);
			break;
		case TYPE_PDF:
			result = openPdf(context, file);
			break;
		case TYPE_EXCEL:
			result = openExcel(context, file);
			break;
		}
		return result;
	}

}
