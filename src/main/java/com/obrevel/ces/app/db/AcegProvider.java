package com.obrevel.ces.app.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obrevel.ces.app.AcegConstants;
import com.obrevel.ces.app.common.AcegContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应用内部的内容提供器
 *
 */
public class AcegProvider extends ContentProvider
{

	/**
	 * Opened in onCreate; every read and write below goes through this helper while holding
	 * DBHelper.mutex.
	 */
	private DBHelper dbHelper;

	private static final UriMatcher sMatcher;
	/**
	 * Whitelist of columns update() will write to the three task tables; keys outside it are
	 * dropped, not rejected.
	 */
	private static final Set validColumn_Task = new HashSet();

	private static final Set validColumn_Notice = new HashSet();

	static
	{

		// Codes 1 to 4 map one to one onto the table names returned by getType; keep both lists in
		// step when adding a path.
		sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sMatcher.addURI(AcegConstants.AUTOHORITY, "todoTask", 1);
		sMatcher.addURI(AcegConstants.AUTOHORITY, "takenTask", 2);
		sMatcher.addURI(AcegConstants.AUTOHORITY, "completeTask", 3);
		sMatcher.addURI(AcegConstants.AUTOHORITY, "Notice", 4);

		validColumn_Task.add("requestid");
		validColumn_Task.add("uid");
		validColumn_Task.add("cuid");
		validColumn_Task.add("title");
		validColumn_Task.add("uname");
		validColumn_Task.add("cuname");
		validColumn_Task.add("lasttime");
		validColumn_Task.add("seen");
		validColumn_Task.add("level");

		validColumn_Notice.add("docid");
		validColumn_Notice.add("uid");
		validColumn_Notice.add("cuid");
		validColumn_Notice.add("title");
		validColumn_Notice.add("seccategoryname");
		validColumn_Notice.add("seccategory");
		validColumn_Notice.add("cuname");
		validColumn_Notice.add("uname");
		validColumn_Notice.add("vtime");
		validColumn_Notice.add("seen");
		validColumn_Notice.add("type");
		validColumn_Notice.add("ext");
	}

	public int delete(Uri uri, String selection, String[] selectionArgs)
	{

		// An unknown path returns -1 rather than throwing, so callers must check the count.
		if (sMatcher.match(uri) < 0)
			return -1;
		synchronized (DBHelper.mutex)
		{
			int res = dbHelper.getWritableDatabase().delete(getType(uri), selection, selectionArgs);
			// Observers are notified with the path as given, without a row id appended.
			getContext().getContentResolver().notifyChange(uri, null);
			AcegContext.updateBadge(getContext());
			return res;
		}
	}

	/**
	 * The returned string is used directly as the SQL table name, so each case must match a table
	 * created in DBHelper.
	 */
	public String getType(Uri uri)
	{
		switch (sMatcher.match(uri))
		{

		case 1:
			return "todoTask";
		case 2:
			return "takenTask";
		case 3:
			return "completeTask";
		case 4:
			return "Notice";
		}
		return null;
	}

	public Uri insert(Uri uri, ContentValues values)
	{
		if (sMatcher.match(uri) < 0)
			return null;
		return null;
	}

	public boolean onCreate()
	{
		dbHelper = new DBHelper(getContext());
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		Cursor cursor = null;
		if (sMatcher.match(uri) < 0)
			return null;
		synchronized (DBHelper.mutex)
		{
			// sortOrder is ignored; rows come back in whatever order SQLite returns them.
			cursor = dbHelper.getReadableDatabase().query(getType(uri), projection, selection,
					selectionArgs, null, null, null);
			return cursor;
		}
	}

	/**
	 * values 中只保留表定义的列；__type__ 为 update 时执行更新，
	 * 否则先按条件删除再插入新行。
	 */
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Set validColumns = validColumn_Task;

		if (sMatcher.match(uri) < 0)
		{
			return -1;
		}
		// Path code 4 selects the Notice columns; codes 1 to 3 share the task column set.
		if (sMatcher.match(uri) == 4)
		{
			validColumns = validColumn_Notice;
		}

		synchronized (DBHelper.mutex)
		{
			String type = values.getAsString("__type__");
			// Filtering runs on a copy so the caller's values, including __type__, stay unchanged.
			ContentValues newValues = new ContentValues(values);
			Set entries = values.valueSet();
			Iterator iterator = entries.iterator();
			List keys2Remove = new ArrayList();
			while (iterator.hasNext())
			{
				Map.Entry item = (Map.Entry) iterator.next();
				String key = (String) item.getKey();
				if (!validColumns.contains(key))
				{
					keys2Remove.add(key);
				}
			}
			{
				iterator = keys2Remove.iterator();
				while (iterator.hasNext())
				{
					newValues.remove((String) iterator.next());
				}
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			int count;
			db.beginTransaction();
			try
			{
				if ("update".equals(type))
				{
					count = db.update(getType(uri), newValues, selection, selectionArgs);
				}
				else
				{
					// Delete and insert run in one transaction, so a failed insert leaves the
					// matching rows in place. The reported count is always 1, even when insert
					// returns -1.
					db.delete(getType(uri), selection, selectionArgs);
					count = 1;
					long rowid = db.insert(getType(uri), null, newValues);
					uri = ContentUris.withAppendedId(uri, rowid);

				}

				db.setTransactionSuccessful();
				getContext().getContentResolver().notifyChange(uri, null);
			}
			finally
			{
				db.endTransaction();
			}
			// Runs after the transaction ends, so the badge sees the committed data.
			AcegContext.updateBadge(getContext());
			return count;

		}
	}
}
