/*
 * Downloads one file over HTTP into an "aceg" folder under a writable storage root, then opens it
 * with a matching viewer or installer. It works either for an attachment record or for a bare URL,
 * and which constructor was used decides how the file is named, resolved and opened. A worker
 * thread does the transfer and reports progress and outcome as numbered messages to a Handler
 * built in init, which drives the progress dialog on the UI thread. Callers use startDownload or
 * startDownloadIf, which show a choice dialog first when the target file already exists.
 */
package com.obrevel.ces.app.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.Attachment;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.common.StringUtils;
import com.obrevel.common.Toasts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader implements View.OnClickListener {
	
	/**
	 * Resolved once when the class loads, so a storage change later in the process is not picked
	 * up.
	 */
	public static final String root = getRootPath();
	
	/**
	 * Starts from the attachment's size; the worker fills it from Content-Length only when it is
	 * still 0, and it may then be -1 if the server sends no length.
	 */
	protected long totalBytes;
	/**
	 * Written by the worker thread and read by the Handler on the UI thread to set progress.
	 */
	protected int downloadedBytes;
	
	protected DownThread downThread;
	protected String url;
	
	protected BaseActivity activity;
	protected AlertDialog dialog;
	protected ProgressDialog progressDialog;
	
	protected Attachment attachment;
	protected String filePath;
	protected Handler handler;
	
	public FileDownloader(BaseActivity activity, Attachment attachment) {
		this.activity = activity;
		this.attachment = attachment;
		this.totalBytes = attachment.bytes;
		
		// mkdir creates only the last level, so the folder is made only if root already exists.
		String dir = root + "/aceg/";
		// The local name is the attachment's fid plus its extension, e.g. fid "42" and ext "pdf"
		// give "42.pdf".
		this.filePath = dir + attachment.fid + "." + attachment.ext;
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdir();
		}
		init();
	}
	
	public FileDownloader(BaseActivity activity, String url) {
		this.activity = activity;
		this.url = url;
		int pos = url.lastIndexOf("/");
		
		String dir = root + "/aceg/";
		this.filePath = pos > 0 ? dir + url.substring(pos + 1) : dir + "ces_deamon.apk";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdir();
		}
		init();
	}

	private void downloadAttach() {
		// The null check lets each instance start at most one worker, since downThread is never
		// reset.
		if (downThread == null) {
			downThread = new DownThread(this);
			
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在下载...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only sets a flag; the worker sees it after its next read and stops.
					downThread.cancel();
				}
			});
			progressDialog.show();
			downThread.start();
		}
	}

	private static String getFileType(String ext) {
		String type = "*";
		if (ext.equals("txt")) {
			type = "text";
		} else if (ext.equals("m4a") || ext.equals("mp3") || ext.equals("mid")
				|| ext.equals("xmf") || ext.equals("ogg") || ext.equals("wav")) {
			type = "audio";
		} else if (ext.equals("3gp") || ext.equals("mp4")) {
			type = "video";
		} else if (ext.equals("jpg") || ext.equals("gif") || ext.equals("png")
				|| ext.equals("jpeg") || ext.equals("bmp")) {
			type = "image";
		} else if (ext.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (StringUtils.isNotEmpty(mimeType)) {
				// a full MIME type from the system is returned as is
				return mimeType;
			}
		}

		if (!ext.equals("apk")) {
			type += "/*";
		}
		return type;
	}

	/**
	 * Prefers the platform's external storage path; if it is not writable, the fixed candidates
	 * are tried in order and the first writable one wins, else the platform path is kept.
	 */
	private static String getRootPath() {
		String root = null;
		try {
			File sdFile = Environment.getExternalStorageDirectory();
			root = sdFile.getAbsolutePath();
			if (!sdFile.canWrite()) {
				String[] roots = {"/mnt/sdcard2", "/mnt/sdcard1", "/mnt/sdcard0", "/mnt/sdcard", "/sdcard"};
				for (String path: roots) {
					File file = new File(path);
					if (file.canWrite()) {
						root = path;
						break;
					}
				}
			}
		} catch(Exception e) {
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return root;
	}

	private void init() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		
		String name = filePath.substring(filePath.lastIndexOf("/") + 1);
		if (url == null) {
			// Attachments show their display name in the prompt rather than the fid-based file
			// name.
			name = attachment != null ? attachment.name : name;
		}
		builder.setMessage("SD卡中已存在名为[" + name + "]的文件");
		
		View view = LayoutInflater.from(activity).inflate(R.layout.download_alert, null);
		view.findViewById(R.id.btn_open).setOnClickListener(this);
		view.findViewById(R.id.btn_download).setOnClickListener(this);
		builder.setView(view);

		this.dialog = builder.create();

		// The no-argument Handler binds to the current thread's looper, so the downloader must be
		// built on the UI thread for these updates to reach the dialogs.
		handler = new Handler() {
			@Override public void handleMessage(Message msg) {
				switch (msg.what) {
				case 257:
					progressDialog.setProgress(downloadedBytes);
					break;
				case 261:
					// The cast suits sizes below 2 GB; a -1 length leaves the bar without a valid
					// maximum.
					progressDialog.setMax((int) totalBytes);
					progressDialog.setProgress(0);
					break;
				case 256:
					progressDialog.dismiss();
					if (attachment != null) {
						// Records where the attachment now lives and the file's timestamp before
						// opening it.
						attachment.localPath = filePath;
						attachment.lastModify = new File(filePath).lastModified();
					}
					openFile();
					break;
				case 258:
				case 259:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toasts.show(activity, "下载失败");
					break;
				case 262:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toasts.show(activity, "SD卡读取失败");
					break;
				case 263:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toasts.show(activity, "文件创建失败");
					break;
				}
			}
		};
	}

	private boolean isFileExists() {
		return new File(filePath).exists();
    }

	/**
	 * URL mode treats the file as a package to install; attachments go through the static opener
	 * with the office-app check enabled.
	 */
	final void openFile() {
    	if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				File file = new File(filePath);
				// From Android P on, a content URI with a read grant is used; the authority must
				// match a provider declared for the app.
				Uri contentUri = FileProvider.getUriForFile(activity, "com.obrevel.ces.app.fileprovider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else {
				Uri uri = Uri.fromFile(new File(filePath) );
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			}
			activity.startActivity(intent);
    		return;
    	}
    	openFile(filePath, activity, true);
    }
    
    public static void openFile(String filePath, BaseActivity context, boolean safe) {
    	File file = new File(filePath);

		// The extension is lowercased, so "Report.DOCX" is handled as "docx".
		String ext = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
     	if (safe) {
     		// The "autoOpen" preference defaults to true when unset.
     		boolean autoOpen = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("autoOpen", true);
        	if (autoOpen) {
        		int type = WpsUtils.getType(ext);
        		if (type != WpsUtils.TYPE_UNKNOWN) {
        			if (!WpsUtils.openFile(context, file, type)) {
        				// The office app is missing, so the controller is asked to offer
        				// downloading its package; the method returns either way without the
        				// generic viewer.
        				context.getContext().getController().downloadApkIf(context, "/vendor/android/apks/wpsoffice.apk", "您的终端尚未安装WPS Office,\n点击确定键开始下载。");
        			}
    	        	return;
        		}
        	}
        }
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getFileType(ext);
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_open:
			// Opens the copy already on storage without downloading again.
			dialog.dismiss();
			openFile();
			break;
		case R.id.btn_download:
			dialog.dismiss();
			// Downloads again; the FileOutputStream replaces the existing file.
			downloadAttach();
			break;
		}
	}
	
	public void startDownload() {
		// Only attachments get the choice dialog; in URL mode an existing file is downloaded over
		// again.
		if (isFileExists() && attachment != null) {
			dialog.show();
		} else {
			downloadAttach();
		}
	}
	
	public void startDownloadIf() {
		if (isFileExists()) {
			dialog.show();
		} else {
			downloadAttach();
		}
	}
	
	/**
	 * Static so the thread holds its downloader only through owner; every result goes back through
	 * owner.handler.
	 */
	static class DownThread extends Thread {
		private boolean cancel = false;
		private File file;
		final FileDownloader owner;
		
		DownThread(FileDownloader owner) {
			this.owner = owner;
		}
		
		final void cancel() {
			cancel = true;
		}
		
		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				String target = owner.url == null ? owner.activity.getContext()
						.getController().getFullUrl(owner.activity, owner.attachment.url) : owner.url;
				// Attachment downloads resolve their relative url through the controller; URL mode
				// uses the URL as given.
				HttpResponse response = client.execute(new HttpGet(target));
				
				final int code = response.getStatusLine().getStatusCode();
				if (code != 200) {
					// Any status other than 200 is handled as an I/O failure, message 259.
					throw new IOException("status code != 200");
				}
				
				HttpEntity httpEntity = response.getEntity();
				if (owner.totalBytes == 0) {
					owner.totalBytes = httpEntity.getContentLength();
				}
				owner.handler.sendEmptyMessage(261);
				is = httpEntity.getContent();
				if (is == null) {
					return;
				}
				
				File pDir = new File(root);
				if (pDir.exists()) {
					file = new File(owner.filePath);
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[16384];
					int count = -1;

					while ((count = is.read(buffer)) != -1) {
						if (cancel) {
							throw new InterruptedException();
						}
						owner.downloadedBytes += count;
						fos.write(buffer, 0, count);
						// Removing the pending update first keeps at most one progress message
						// queued, however fast chunks arrive.
						owner.handler.removeMessages(257);
						owner.handler.sendEmptyMessage(257);
					}
                    // A server that sends no length gives -1: the bytes read are then the whole file.
                    if (owner.totalBytes >= 0 && owner.downloadedBytes != owner.totalBytes) {
                        throw new IOException();
                    }

					fos.flush();
					fos.close();
					owner.handler.sendEmptyMessage(256);
				} else {
					owner.handler.sendEmptyMessage(262);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				owner.handler.sendEmptyMessage(258);
				if (file != null && file.exists()) {
					file.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (file != null && file.exists()) {
					file.delete();
				}
				owner.handler.sendEmptyMessage(259);
			} catch (InterruptedException e) {
				e.printStackTrace();
				if (file != null && file.exists()) {
					file.delete();
				}
				owner.handler.sendEmptyMessage(260);
			} catch (Exception e) {
				e.printStackTrace();
				owner.handler.sendEmptyMessage(259);
			} finally {
				// Runs on every path, including the early return when the entity has no content.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
