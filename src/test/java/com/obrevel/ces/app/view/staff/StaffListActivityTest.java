/*
 * Tests the staff list screen. The table first shows the signed-in user, a name query narrows it,
 * and tapping a row or a name cell opens details with that person's userid. The menu switches to
 * the address tree. Also holds the view helpers openTile, texts and withText, which the sibling
 * staff tests import.
 */
package com.obrevel.ces.app.view.staff;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.LoginActivityTest;
import com.obrevel.ces.app.view.MainActivity;
import com.obrevel.ces.app.view.ReportActivityTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StaffListActivityTest extends JobTestCase {

	/** Signs in as zhangsan and opens the main grid's tile of that name. */
	static <T extends Activity> T openTile(String tile, Class<T> cls) throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		ReportActivityTest.tap(main.findViewById(R.id.table), tile);
		return started(main, cls);
	}

	/** The shown texts under a view, each followed by "|". */
	static String texts(View v) {
		StringBuilder s = new StringBuilder();
		// A hidden or gone view adds nothing, and neither do its children. Only this view's own
		// visibility is checked, not its parents'.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Empty TextViews add no separator, so cells 标识, 1 and an empty one give "标识|1|".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/** The view under v whose text is the given one. */
	static View withText(View v, String text) {
		// Compares the whole text exactly, searching depth-first in child order and returning the
		// first match or null. Unlike texts, it ignores visibility.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void searchShowsTheTableAndOpensDetailsAndTheTree() throws Exception {
		final StaffListActivity list = openTile("人员信息", StaffListActivity.class);
		final View table = list.findViewById(R.id.staff_table);
		assertTrue(texts(table).startsWith("标识|1|姓名|张三|"));
		assertEquals(R.drawable.next_dis, shadowOf(((ImageView) list.findViewById(R.id.imagebutton3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.last_g, shadowOf(((ImageView) list.findViewById(R.id.imagebutton4)).getDrawable()).getCreatedFromResId());

		type(list, R.id.edittext, "李");
		list.findViewById(R.id.btn_query).performClick();
		await(list, () -> texts(table).contains("李四"));
		// The whole table text is compared, so exactly one row remains.
		assertEquals("标识|2|姓名|李四|直接上级|张三|部门|工程部|职位|工程师|", texts(table));
		assertEquals("共 1 条", ((TextView) list.findViewById(R.id.textview4)).getText().toString());

		((View) withText(table, "李四").getParent()).performClick();
		StaffBasicInfoActivity info = started(list, StaffBasicInfoActivity.class);
		assertEquals("2", info.getIntent().getStringExtra("userid"));
		// Here 张三 is the superior cell of 李四's row, the only row shown, and tapping it opens the
		// superior's details with userid 1.
		withText(table, "张三").performClick();
		assertEquals("1", started(list, StaffBasicInfoActivity.class).getIntent().getStringExtra("userid"));

		// An empty query asks nothing and shows the signed-in user again.
		type(list, R.id.edittext, "");
		list.findViewById(R.id.btn_query).performClick();
		assertTrue(texts(table).startsWith("标识|1|姓名|张三|"));

		shadowOf(list).clickMenuItem(R.id.menu_staff);
		AddressTreeActivity tree = started(list, AddressTreeActivity.class);
		assertEquals("人员信息", ((TextView) tree.findViewById(R.id.tree_title)).getText().toString());
		// Opening the tree finishes the list rather than stacking on top of it.
		assertTrue(list.isFinishing());
	}
}
