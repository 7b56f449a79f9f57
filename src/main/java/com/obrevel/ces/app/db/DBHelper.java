package com.obrevel.ces.app.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper
{

	public static final String DATABASE = "database";
	public static final int VERSION = 6;
	/**
	 * Shared lock for every database access in this package; provider and DAOs all synchronize on
	 * it.
	 */
	public static final Object mutex = new byte[0];

	public DBHelper(Context context)
	{
		super(context, DATABASE, null, VERSION);
		// Each new helper replaces the DAO singletons, so the most recently built DBHelper serves
		// all static DAO calls.
		TaskDAO.register(this);
		NoticeDAO.register(this);
	}
	/**
	 * SQL errors are logged and swallowed so one failing statement does not stop the others.
	 */
	private void tryCreateTable(SQLiteDatabase db, String sql)
	{
		try
		{
			db.execSQL(sql);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	private void tryDropTable(SQLiteDatabase db, String sql)
	{
		sql = "drop table " + sql;
		try
		{
			db.execSQL(sql);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public void onCreate(SQLiteDatabase db)
	{
		synchronized (mutex)
		{
			String sql = "create table todoTask (_id INTEGER primary key autoincrement,requestid TEXT ,"
				+ "uid TEXT,cuid TEXT,title TEXT,uname TEXT,cuname TEXT,lasttime TEXT,"
				+ "seen INTEGER,level INTEGER)";
			
			tryCreateTable(db, sql);
			sql = "create table takenTask (_id INTEGER primary key autoincrement,"
				+ "requestid TEXT,uid TEXT,cuid TEXT,title TEXT,uname TEXT,cuname TEXT,"
				+ "lasttime TEXT,seen INTEGER,level INTEGER)";
			tryCreateTable(db, sql);
			sql = "create table completeTask (_id INTEGER primary key autoincrement,requestid TEXT,"
				+ "uid TEXT,cuid TEXT,title TEXT,uname TEXT,cuname TEXT,lasttime TEXT,"
				+ "seen INTEGER,level INTEGER)";
			tryCreateTable(db, sql);
			
			sql = "create table Notice"
				+ " (_id INTEGER primary key autoincrement,"
				+ "docid TEXT, "
				+ "uid TEXT, "
				+ "cuid TEXT, "
				+ "title TEXT, "
				+ "seccategoryname TEXT, "
				+ "seccategory TEXT, "
				+ "cuname TEXT, "
				+ "uname TEXT, "
				+ "vtime TEXT, "
				+ "seen INTEGER, "
				+ "ext TEXT,"
				+ "type INTEGER DEFAULT 0)";
			tryCreateTable(db, sql);
		}
	}

	/**
	 * Any version change drops all four tables and rebuilds them, discarding cached rows; raise
	 * VERSION whenever a schema string changes.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		synchronized (mutex)
		{
			tryDropTable(db, "todoTask");
			tryDropTable(db, "takenTask");
			tryDropTable(db, "completeTask");
			tryDropTable(db, "Notice");
			onCreate(db);
		}
	}
}
