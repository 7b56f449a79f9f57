/*
 * Exercises the app's content provider at the Notice path through a ContentResolver. An update
 * keyed by docid stores a new row and overwrites an existing one. Values with "__type__" set to
 * "update" change only the columns they carry, columns outside the stored set are dropped, and
 * delete removes the row. An unknown path answers -1 to update and null to query.
 */
package com.obrevel.ces.app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obrevel.ces.app.JobTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AcegProviderTest extends JobTestCase {

	static final Uri NOTICES = Uri.parse("content://com.obrevel.ces.app/Notice");

	@Test
	public void theCompanionsRowsAreWrittenThroughTheWhitelistReadBackAndDeleted() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		String[] doc = {"9"};
		ContentValues v = new ContentValues();
		v.put("docid", "9");
		v.put("title", "停电通知");
		v.put("type", "1");
		v.put("seen", "0");
		v.put("author", "王五");
		// No row with docid 9 exists yet, but the update still reports one row, so the provider
		// inserts it.
		assertEquals(1, cr.update(NOTICES, v, "docid=?", doc));
		v.put("title", "停电通知(更正)");
		assertEquals(1, cr.update(NOTICES, v, "docid=?", doc));
		ContentValues seen = new ContentValues();
		seen.put("__type__", "update");
		seen.put("seen", "1");
		// This map holds only seen. The corrected title read back below shows that this kind of
		// update leaves the other columns as they were.
		assertEquals(1, cr.update(NOTICES, seen, "docid=?", doc));

		Cursor c = cr.query(NOTICES, null, "docid=?", doc, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("停电通知(更正)", c.getString(c.getColumnIndex("title")));
		assertEquals("1", c.getString(c.getColumnIndex("seen")));
		// author was put in every write, yet the cursor has no such column.
		assertEquals(-1, c.getColumnIndex("author"));
		c.close();

		assertEquals(1, cr.delete(NOTICES, "docid=?", doc));
		// A query with no selection proves row 9 was the only row in the table.
		c = cr.query(NOTICES, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(-1, cr.update(Uri.parse("content://com.obrevel.ces.app/other"), v, null, null));
		assertNull(cr.query(Uri.parse("content://com.obrevel.ces.app/other"), null, null, null, null));
	}
}
