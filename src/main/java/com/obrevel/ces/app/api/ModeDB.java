/*
 * Stores one binary blob with a last-modified string per key in a SQLite table, where the key is
 * built from muid, context and module. insertModeImage replaces any earlier row for a key by
 * deleting before inserting, and getModeImage reads back the first match. Both methods open and
 * close the database on every call. The table is created on first open and is dropped and
 * recreated when the schema version rises, discarding stored rows.
 */
package com.obrevel.ces.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ModeDB extends SQLiteOpenHelper {
    public static final String T_ID = "_id";
    public static final String T_KEY = "T_KEY";
    /**
     * Column name for Image BLOB
     */
    public static final String T_BLOB = "T_BLOB";

    public static final String T_LAST_MODIFY = "LAST_MODIFY";

    private static final String TABLE_MODE = "mode_data";
    private static final int DATABASE_VERSION = 1;
    private static final String DB_NAME = "mode_db";

    /**
     * Table creation SQL statement
     */
    private final String TABLE_IMAGE_CREATE =
            "Create table " + TABLE_MODE + "(" + T_ID
                    + " INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT, " + T_KEY + " TEXT,"
                    + T_BLOB + " BLOB, " + T_LAST_MODIFY + " TEXT);";

    /**
     * getModeImage reads these columns by name, so their order here does not matter.
     */
    private final String[] modeCols = new String[]{T_BLOB, T_LAST_MODIFY};

    public ModeDB(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    public ModeDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private String getKey(String muid, String context, String module) {
        // Parts are joined with '|', e.g. ("7", "home", "nav") gives "7|home|nav"; a null part is
        // concatenated as the text null.
        return muid + "|" + context + "|" + module;
    }

    /**
     * @return Object[lastModify, byte[]]
     */
    public Object[] getModeImage(String muid, String context, String module) {
        String key = getKey(muid, context, module);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(TABLE_MODE, modeCols, T_KEY + "=?", new String[]{key}, null, null, null);
        c.moveToFirst();
        // Returns {lastModify, blob} from the first matching row, or {null, null} when nothing
        // matches, so callers always get a two-element array.
        Object[] row = !c.isAfterLast() ? new Object[]{c.getString(c.getColumnIndex(T_LAST_MODIFY)),
                c.getBlob(c.getColumnIndex(T_BLOB))} : new Object[]{null, null};
        c.close();
        db.close();

        return row;
    }

    public void insertModeImage(String muid, String context, String module, byte[] buf, String lastModify) {
        ContentValues values = new ContentValues();

        String key = getKey(muid, context, module);
        values.put(T_KEY, key);
        values.put(T_BLOB, buf);
        values.put(T_LAST_MODIFY, lastModify);

        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting first keeps this method from adding a second row for the key, so getModeImage's
        // first match is the latest insert.
        db.delete(TABLE_MODE, T_KEY + "=?", new String[]{key});
        db.insert(TABLE_MODE, null, values);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_IMAGE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase discards all stored rows rather than migrating them.
        db.execSQL(" drop table " + TABLE_MODE);
        onCreate(db);
    }
}
