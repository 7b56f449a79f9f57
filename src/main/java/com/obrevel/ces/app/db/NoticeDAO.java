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
import com.obrevel.ces.app.entity.Notice;
import com.obrevel.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoticeDAO
{

	private static NoticeDAO noticeDAO;
	private DBHelper dbHelper;

	private NoticeDAO(DBHelper databaseHelper)
	{

		dbHelper = databaseHelper;
	}

	/**
	 * Uses the helper from the last register call; calling it before any DBHelper exists throws
	 * NullPointerException.
	 */
	public static void deleteAll()
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = noticeDAO.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				db.delete("Notice", null, null);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
	}

	public static ArrayList queryNotice(int type)
	{
		return queryNotice(type, null, null, null, null);
	}

	/**
	 * 按类型及可选条件查询通知列表
	 * 
	 * @param type 通知类型
	 * @param title 标题关键字
	 * @param cuname 创建人关键字
	 * @param startvtime vtime 下限
	 * @param endvtime vtime 上限
	 * @return
	 */
	public static ArrayList queryNotice(int type, String title, String cuname, String startvtime,
		String endvtime)
	{
		ArrayList list = new ArrayList();
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = noticeDAO.dbHelper.getReadableDatabase();
			db.beginTransaction();
			try
			{
				StringBuilder sbSql = new StringBuilder();
				List paramList = new ArrayList();
				// The type filter is always present, so the trailing "and " trim below always
				// leaves a valid clause. Example: type 2 with a title gives "type = ? and title
				// like ? ".
				sbSql.append("type = ? and ");		
				paramList.add(String.valueOf(type));
				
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
				if (!TextUtils.isEmpty(startvtime))
				{
					sbSql.append("vtime >= ? and ");
					paramList.add(startvtime);
				}
				if (!TextUtils.isEmpty(endvtime))
				{
					sbSql.append("vtime <= ? and ");
					paramList.add(endvtime + " 23:59:59"); // the whole end day
				}
				if (sbSql.length() > 0)
				{
					// Removes "and " but leaves the space before it, which SQLite accepts.
					sbSql.setLength(sbSql.length() - 4);
				}
				String sql = sbSql.toString();
				
				String[] params = (String[]) paramList.toArray(new String[paramList.size()]);
				Cursor cursor = db.query("Notice", null, sql, params, null, null, "_id desc");
				// Exceptions are logged and passed on to the caller, so a failure never passes for
				// an empty list.
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						Notice notice = new Notice();
						notice.setUid(cursor.getString(cursor.getColumnIndex("uid")));
						notice.setDocid(cursor.getString(cursor.getColumnIndex("docid")));
						notice.setCuid(cursor.getString(cursor.getColumnIndex("cuid")));
						notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
						notice.setSeccategoryname(cursor.getString(cursor.getColumnIndex("seccategoryname")));
						notice.setSeccategory(cursor.getString(cursor.getColumnIndex("seccategory")));
						notice.setUname(cursor.getString(cursor.getColumnIndex("uname")));
						notice.setCuname(cursor.getString(cursor.getColumnIndex("cuname")));
						notice.setVtime(cursor.getString(cursor.getColumnIndex("vtime")));
						notice.setSeen(cursor.getInt(cursor.getColumnIndex("seen")));
						notice.setExt(cursor.getString(cursor.getColumnIndex("ext")));
						list.add(notice);
					}
				}
				cursor.close();
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw e;
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
		return list;
	}

	public static int countUnSeen(int type)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = noticeDAO.dbHelper.getReadableDatabase();
			db.beginTransaction();
			try
			{
				int cnt = 0;
				String[] params = new String[]
				{
					String.valueOf(type)
				};
				// Rows with a NULL seen are not counted, because "seen!=1" is not true for NULL.
				Cursor cursor = db.query("Notice", null, "seen!=1 and type=?", params, null, null, "_id asc");
				if (cursor.getCount() > 0)
				{
					// The loop stops once the cursor is on the last row, so it counts every row
					// exactly once.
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

	public static void register(DBHelper databasehelper)
	{
		noticeDAO = new NoticeDAO(databasehelper);
	}

	/**
	 * Replaces all notices of one type with the given list of maps; every map value is cast to
	 * String.
	 */
	public static void saveNotice(Context context, ContentResolver contentResolver, int type, List list)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = noticeDAO.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				db.delete("Notice", "type=?", new String[]
				{
					String.valueOf(type)
				});
				// One ContentValues is reused; every key is overwritten on each pass, so nothing
				// carries over between rows.
				ContentValues initialValues = new ContentValues();
				int i = 0;
				int count = list.size();
				String seen = null;
				for (i = 0; i < count; i++)
				{
					Map map = (Map) list.get(i);
					initialValues.put("uid", (String) map.get("uid"));
					initialValues.put("docid", (String) map.get("docid"));
					initialValues.put("cuid", (String) map.get("cuid"));
					initialValues.put("title", (String) map.get("title"));
					initialValues.put("seccategoryname", (String) map.get("seccategoryname"));
					initialValues.put("seccategory", (String) map.get("seccategory"));
					initialValues.put("cuname", (String) map.get("cuname"));
					initialValues.put("uname", (String) map.get("uname"));
					initialValues.put("vtime", (String) map.get("vtime"));
					// Overwritten below by the defaulted value; a missing or empty seen is stored
					// as "0".
					initialValues.put("seen", (String) map.get("seen"));
					initialValues.put("ext", (String) map.get("ext"));
					initialValues.put("type", type);
					seen = (String) map.get("seen");
					if (StringUtils.isEmpty(seen))
					{
						seen = "0";
					}
					initialValues.put("seen", seen);
					db.insert("Notice", null, initialValues);
				}
				ArrayList storedRows = new ArrayList();
				// The cap counts notices of all types, not just the type being saved.
				Cursor cursor = db.query("Notice", null, null, null, null, null, "_id asc");
				if (cursor.getCount() > 0)
				{
					while (!cursor.isLast())
					{
						if (cursor.moveToNext())
						{
							Notice notice = new Notice();
							notice.setDocid(cursor.getString(cursor.getColumnIndex("docid")));
							storedRows.add(notice);
						}
					}
				}
				cursor.close();
				// 如果大于100000，则删除最前面的
				if (storedRows.size() > AcegConstants.DB_MAX_SIZE)
				{
					// Example: 100,005 rows means the 5 lowest-_id rows are removed, each by
					// docid, which also removes any later row sharing that docid.
					int excess = storedRows.size() - AcegConstants.DB_MAX_SIZE;
					for (int j = 0; j < excess; j++)
					{
						String strWhere = "docid=?";
						Notice notice = (Notice) storedRows.get(j);
						db.delete("Notice", strWhere, new String[]
						{
							notice.getDocid()
						});
					}

				}

				db.setTransactionSuccessful();
				contentResolver.notifyChange(Uri.parse("content://com.obrevel.ces.app/Notice"), null);
			}
			finally
			{
				db.endTransaction();
				db.close();
			}
		}
		// Called outside the lock, after the commit.
		AcegContext.updateBadge(context);
	}

	public static void upNotice(Context context, ContentResolver contentResolver, String docid)
	{
		synchronized (DBHelper.mutex)
		{
			SQLiteDatabase db = noticeDAO.dbHelper.getWritableDatabase();
			db.beginTransaction();
			try
			{
				ContentValues cv = new ContentValues();
				// Marks every notice with this docid as seen; notifyChange fires even when no row
				// matched.
				cv.put("seen", 1);
				db.update("Notice", cv, "docid=?", new String[]
				{
					docid
				});
				db.setTransactionSuccessful();
				contentResolver.notifyChange(Uri.parse("content://com.obrevel.ces.app/Notice"), null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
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
