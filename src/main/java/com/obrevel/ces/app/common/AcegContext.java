/*
 * Application object that sets up process-wide state at startup. onCreate gets the
 * ClientController, creates the shared content map, installs an uncaught-exception handler and
 * initializes the map SDK. The class also holds the current user info and attachment for other
 * screens, and updateBadge pushes the unseen total to a launcher badge.
 */
package com.obrevel.ces.app.common;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.obrevel.ces.app.db.NoticeDAO;
import com.obrevel.ces.app.db.TaskDAO;
import com.obrevel.ces.app.model.Attachment;
import com.baidu.mapapi.SDKInitializer;

import java.util.HashMap;
import java.util.Map;

public class AcegContext extends Application{
	private ClientController controller;
	private Map content;
	private Map userInfo;
	/** The attachment BaseActivity.openAttachment opens. */
	private Attachment attachment;
	
	public ClientController getController() {
		return controller;
	}

	/**
	 * Sends the count to the launcher's badge content provider. Any failure, such as a launcher
	 * without that provider, is ignored.
	 */
	private static void updateBadge(final Context context,int count) {
		try {
		        Bundle extras = new Bundle();
		        extras.putString("package", "com.obrevel.ces.app");
		        extras.putString("class", "com.obrevel.ces.app.view.LoginActivity");
		        extras.putInt("badgenumber", count);
		        context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extras);
		} catch (Exception e) {
		}
	}
	
	public static void updateBadge(Context context){
		// ContentResolver.call only exists from API 11, the Honeycomb level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {

				// The badge shows unseen to-do tasks plus unseen notices in categories 0 to 3.
				int unRead = TaskDAO.countUnSeen("todoTask")
					+ NoticeDAO.countUnSeen(0)
					+ NoticeDAO.countUnSeen(1)
					+ NoticeDAO.countUnSeen(2)
					+ NoticeDAO.countUnSeen(3)
					;

				updateBadge(context,unRead);
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	
	public void init() {
		// content stays null until init runs from onCreate.
		controller = ClientController.getInstance();
		content = new HashMap();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
		// The previous handler is read before the new one replaces it. After printing the trace,
		// the new handler delegates to the old one, which keeps the platform's normal crash
		// handling.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				if (defaultHandler != null)
					defaultHandler.uncaughtException(thread, ex);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(handler);

		//百度地图
		SDKInitializer.initialize(getApplicationContext());
	}

	public Map getContent() {
		return content;
	}
	
	/**
	 * 用户数据
	 */
	public Map getUserInfo() {
		// Null until setUserInfo is called.
		return userInfo;
	}

	public void setUserInfo(Map userInfo) {
		this.userInfo = userInfo;	
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}
	
}
