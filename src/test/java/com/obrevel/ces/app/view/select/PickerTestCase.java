package com.obrevel.ces.app.view.select;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.ces.app.view.LoginActivityTest;
import com.obrevel.ces.app.view.MainActivity;
import com.obrevel.ces.app.view.TaskInfoActivity;
import com.obrevel.ces.app.view.TaskInfoActivityRulesTest;
import com.obrevel.ces.app.view.TaskInfoActivityTest;
import com.obrevel.ces.app.view.TaskListActivity;
import com.obrevel.ces.app.view.TaskListActivityTest;

import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens a picker as a user does (signed in, the form opened from the to-do list, its field tapped),
 * and finds the rows that a user taps, on a screen tall enough to show a list's rows.
 */
@Config(qualifiers = "h1000dp")
public abstract class PickerTestCase extends JobTestCase {

	/** The to-do list, the title of the form opened from it, the form and the field tapped on it. */
	protected TaskListActivity todo;
	protected String title;
	protected TaskInfoActivity form;
	protected String fieldId;

	/** Signs in and opens the form of the user's to-do whose title holds title. */
	protected void form(String loginid, String password, String title) throws Exception {
		// The third argument is the name the main screen must show: the login id, then the user's
		// name in brackets.
		MainActivity main = LoginActivityTest.signIn(loginid, password, loginid + "(" + TaskInfoActivityTest.name(loginid) + ")");
		// The list and the title are kept so that saved() can reopen the same form from the same
		// list.
		form = TaskInfoActivityRulesTest.tap(todo = TaskListActivityTest.openList(main, 1), this.title = title);
	}

	/** Taps the form's field id as a user does: a request field's button, another picker field's row. */
	protected void tapField(String id) {
		// Fields that field() does not return are looked up as the row whose id is the field id,
		// and that row is tapped.
		View f = TaskInfoActivityTest.field(form.findViewById(R.id.mainlayout), fieldId = id);
		(f != null ? f : TaskInfoActivityRulesTest.find(form.findViewById(R.id.mainlayout), ViewGroup.class, id)).performClick();
	}

	/** The picker that the form's field id opens, once it has shown what the server sent. */
	protected <T extends Activity> T picker(Class<T> cls, String id, final int list) throws Exception {
		tapField(id);
		final T a = started(form, cls);
		// The list has a child only once the server's answer is shown; the idle then runs whatever
		// that answer posted.
		await(a, () -> ((ViewGroup) a.findViewById(list)).getChildCount() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The picker that field id of wangwu's supplies form (request 802) opens. */
	protected <T extends Activity> T open(Class<T> cls, String id, int list) throws Exception {
		form("wangwu", "111111", "王五的物资领用");
		return picker(cls, id, list);
	}

	/** Returns to the form as the picker closes; what the tapped field shows then. */
	protected String back() {
		// Robolectric does not resume the form when the picker finishes, so it is resumed by hand
		// to make it show the pick.
		new Instrumentation().callActivityOnResume(form);
		return shown();
	}

	/** Saves the form and reopens it from the to-do list; what the tapped field shows then. */
	protected String saved() throws Exception {
		TaskInfoActivityTest.button(form.findViewById(R.id.mainlayout), "保存").performClick();
		// Saving finishes the form. The value shown afterwards is read from a newly opened form,
		// not from the one in memory.
		await(form, () -> form.isFinishing());
		form = TaskInfoActivityRulesTest.tap(todo, title);
		return shown();
	}

	private String shown() {
		// fieldId is the last field tapped, so tapField must have run first.
		return ((TextView) TaskInfoActivityRulesTest.find(form.findViewById(R.id.mainlayout), ViewGroup.class, fieldId).findViewById(R.id.fl_value)).getText().toString();
	}

	/** The row under v whose text is name (its innermost view that holds it), or null. */
	protected static View row(View v, String name) {
		// Only an exact match of the whole text counts.
		if (v instanceof TextView && name.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), name);
				// A matching label is returned as its parent, so the row around the text gets the
				// click. A match found deeper down is passed up unchanged.
				if (r != null)
					return r instanceof TextView ? (View) r.getParent() : r;
			}
		return null;
	}

	/** Taps the tree row or list row named name. */
	protected static void tap(View list, String name) {
		// Throws NullPointerException when no row has that name.
		row(list, name).performClick();
	}

	/** Opens the tree branch named name (its toggle) and waits for its children to show. */
	protected static void expand(Activity a, View tree, String name, final String child) throws Exception {
		((ViewGroup) row(tree, name).getParent()).getChildAt(0).performClick();
		await(a, () -> row(tree, child) != null);
	}

	/** The list's row that shows name, once the list has laid out its rows. */
	protected static View item(ListView list, String name) {
		// Only rows the list has laid out are its children, so it gets 100 ms of main-looper time
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++)
			if (row(list.getChildAt(i), name) != null)
				return list.getChildAt(i);
		// fail throws, so the null is never returned.
		fail("no row " + name);
		return null;
	}

	/** Taps the list row that shows name, as a user taps a list item. */
	protected static void pick(ListView list, String name) {
		View v = item(list, name);
		// The child index equals the adapter position only while the list is at its top.
		// performItemClick reaches the list's item listener, which a click on the row view would
		// not.
		list.performItemClick(v, list.indexOfChild(v), 0);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The picker handed back value and showValue for the tapped field as a confirmed pick. */
	protected void assertPicked(Activity a, String value, String showValue) {
		Map c = content(a);
		// The picker's result is left in the shared content. The field key is "field" plus the
		// field id, e.g. "field1025".
		assertEquals("mark", c.get("mark"));
		assertEquals("field" + fieldId, c.get("fieldKey"));
		assertEquals(value, c.get("fieldValue"));
		assertEquals(showValue, c.get("fieldShowValue"));
	}

	protected static Map content(Activity a) {
		return ((BaseActivity) a).getContext().getContent();
	}
}
