package com.obrevel.ces.app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.obrevel.ces.app.AcegConstants;
import com.obrevel.ces.app.common.AcegContext;
import com.obrevel.ces.app.entity.Task;
import com.obrevel.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskDAO
{

	private static TaskDAO taskDAO;
	private DBHelper dbHelper;

	private TaskDAO(DBHelper databaseHelper)
	{

		dbHelper = databaseHelper;
	}

	public static void deleteAll(String table)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = taskDAO.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				// The where clause "1" makes delete return the row count instead of 0.
				db.delete(table, "1", null);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
	}

	public static int countUnSeen(String table)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = taskDAO.dbHelper.getReadableDatabase();
			db.beginTransaction();
			try
			{
				int cnt = 0;
				String[] params = new String[]
				{
					"1"
				};
				// Unseen means seen is not "1"; rows with a NULL seen are not counted.
				Cursor cursor = db.query(table, null, "seen!=?", params, null, null, "_id asc");
				if (cursor.getCount() > 0)
				{
					while (!cursor.isLast())
					{
						if (cursor.moveToNext())
						{
							cnt++;
						}
					}
				}
				cursor.close();
				db.setTransactionSuccessful();
				return cnt;
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 删除某个任务，并通知ContentResolver
	 * 
	 * @param contentResolver
	 * @param requestid
	 * @param table
	 * @return 删除的个数，出错时为 -1
	 */
	public static int deleteTask(Context context, ContentResolver contentResolver, String requestid,
		String table)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = taskDAO.dbHelper.getWritableDatabase();
			db.beginTransaction();
			// Stays 0 if delete matches nothing; set to -1 only when an exception is thrown, in
			// which case no notify happens.
			int deleted = 0;
			try
			{
				try
				{
					String strWhere = "requestid=?";
					String[] params = new String[]
					{
						requestid
					};
					deleted = db.delete(table, strWhere, params);
					db.setTransactionSuccessful();
					contentResolver.notifyChange(Uri.parse("content://com.obrevel.ces.app/" + table), null);
				}
				catch (Exception exception)
				{
					deleted = -1;
				}
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
			// Badge refresh runs even when the delete failed.
			AcegContext.updateBadge(context);
			return deleted;
		}
	}

	public static ArrayList queryTask(String table)
	{
		// Empty filters add no conditions, so all rows of the table are returned.
		return queryTask(table, "", "", "", "");
	}

	/**
	 * 查询待办事宜、已办事宜、已办结表
	 * 
	 * @param table 查询的具体表（待办、已办、办结）
	 * @param title 标题关键字
	 * @param cuname 创建人关键字
	 * @param startLasttime lasttime 下限
	 * @param endLasttime lasttime 上限
	 * @return
	 */
	public static ArrayList queryTask(String table, String title, String cuname, String startLasttime,
		String endLasttime)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = taskDAO.dbHelper.getReadableDatabase();
			db.beginTransaction();
			ArrayList list = new ArrayList();
			try
			{
				StringBuffer sbSql = new StringBuffer();
				List paramList = new ArrayList();
				if (!TextUtils.isEmpty(title))
				{
					sbSql.append("title like ? and ");
					paramList.add("%" + title + "%");
				}
				
				if (!TextUtils.isEmpty(cuname))
				{
					sbSql.append("cuname like ? and ");
					paramList.add("%" + cuname + "%");
				}
				if(!TextUtils.isEmpty(startLasttime))
				{
					sbSql.append("lasttime >= ? and ");
					paramList.add(startLasttime);
				}
				if(!TextUtils.isEmpty(endLasttime))
				{
					sbSql.append("lasttime <= ? and ");
					paramList.add(endLasttime + " 23:59:59"); // the whole end day
				}
				
				if (sbSql.length() > 0)
				{
					// Drops the trailing "and "; when no filter is given the clause stays empty
					// and every row matches.
					sbSql.setLength(sbSql.length() - 4);
				}
				
				String sql = sbSql.toString();
				String[] params = (String[]) paramList.toArray(new String[paramList.size()]);
				// Newest first by _id. The table name is joined into the SQL unchecked, so callers
				// must pass one of the three task tables.
				Cursor cursor = db.query(table, null, sql, params, null, null, "_id desc");
				if (cursor.getCount() > 0)
				{
					while (!cursor.isLast())
					{
						if (cursor.moveToNext())
						{
							Task task = new Task();
							task.setRequestid(cursor.getString(cursor.getColumnIndex("requestid")));
							task.setUid(cursor.getString(cursor.getColumnIndex("uid")));
							task.setCuid(cursor.getString(cursor.getColumnIndex("cuid")));
							task.setUname(cursor.getString(cursor.getColumnIndex("uname")));
							task.setCuname(cursor.getString(cursor.getColumnIndex("cuname")));
							task.setTitle(cursor.getString(cursor.getColumnIndex("title")));
							task.setLasttime(cursor.getString(cursor.getColumnIndex("lasttime")));
							task.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
							task.setSeen(cursor.getInt(cursor.getColumnIndex("seen")));
							list.add(task);
						}
					}
				}
				cursor.close();
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
			return list;
		}

	}

	public static void register(DBHelper databasehelper)
	{
		taskDAO = new TaskDAO(databasehelper);
	}

	// 保存Task列表
	public static void saveTask(Context context, ContentResolver contentResolver, List list, String table)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = taskDAO.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				// Saving replaces the whole table: the list becomes its full content.
				db.delete(table, null, null);
				ContentValues initialValues = new ContentValues();
				int i = 0;
				int count = list.size();
				String seen = null;
				String level = null;
				for (i = 0; i < count; i++)
				{
					Map map = (Map) list.get(i);
					initialValues.put("requestid", (String) map.get("requestid"));
					initialValues.put("uid", (String) map.get("uid"));
					initialValues.put("cuid", (String) map.get("cuid"));
					initialValues.put("uname", (String) map.get("uname"));
					initialValues.put("cuname", (String) map.get("cuname"));
					initialValues.put("title", (String) map.get("title"));
					initialValues.put("lasttime", (String) map.get("lasttime"));
					// Missing or empty seen and level default to "0", so countUnSeen treats a new
					// task as unseen.
					seen = (String) map.get("seen");
					if (StringUtils.isEmpty(seen))
					{
						seen = "0";
					}
					initialValues.put("seen", seen);
					level = (String) map.get("level");
					if (StringUtils.isEmpty(level))
					{
						level = "0";
					}
					initialValues.put("level", level);
					db.insert(table, null, initialValues);
				}
				ArrayList storedRows = new ArrayList();
				Cursor cursor = db.query(table, null, null, null, null, null, "_id asc");
				if (cursor.getCount() > 0)
				{
					while (!cursor.isLast())
					{
						if (cursor.moveToNext())
						{
							Task task = new Task();
							task.setRequestid(cursor.getString(cursor.getColumnIndex("requestid")));
							storedRows.add(task);
						}
					}
				}
				cursor.close();

				// 如果大于100000，则删除最前面的
				if (storedRows.size() > AcegConstants.DB_MAX_SIZE)
				{
					// Example: 100,003 rows gives 3 deletions of the oldest rows, matched by
					// requestid.
					int excess = storedRows.size() - AcegConstants.DB_MAX_SIZE;
					for (int j = 0; j < excess; j++)
					{
						String strWhere = "requestid=?";
						Task task = (Task) storedRows.get(j);
						db.delete(table, strWhere, new String[]
						{
							task.getRequestid()
						});
					}

				}
				db.setTransactionSuccessful();
				contentResolver.notifyChange(Uri.parse("content://com.obrevel.ces.app/" + table), null);

			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}

		AcegContext.updateBadge(context);

	}

	public static void setSeen(Context context, ContentResolver contentResolver, String requestid,
		String table)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = taskDAO.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				ContentValues cv = new ContentValues();
				// Boolean true is stored as 1 in SQLite, matching the "seen!=?" test with "1" in
				// countUnSeen.
				cv.put("seen", true);
				db.update(table, cv, "requestid=?", new String[]
				{
					requestid
				});
				db.setTransactionSuccessful();
				contentResolver.notifyChange(Uri.parse("content://com.obrevel.ces.app/" + table), null);
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
		AcegContext.updateBadge(context);
	}
}
