package com.obrevel.ces.app.view.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.FieldInfo;
import com.obrevel.ces.app.model.TaskDetail;
import com.obrevel.ces.app.view.BaseActivity;
import com.obrevel.ces.app.view.LoginActivityTest;
import com.obrevel.ces.app.view.TaskInfoActivity;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens a picker as a form field of its type opens it (the field drawn on the form screen, clicked),
 * and finds the rows that a user taps, on a screen tall enough to show a list's rows.
 */
@Config(qualifiers = "h1000dp")
public abstract class PickerTestCase extends JobTestCase {

	/** The form that holds the field, as its screen runs it. */
	protected ActivityController<TaskInfoActivity> form;

	/** A form's user is signed in (sign-in also points the app at the server). */
	@Before
	public void signIn() throws Exception {
		LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
	}

	/**
	 * Draws a form whose one field (id 101) has the type, as the form screen draws the detail it
	 * gets, and clicks the field; returns the screen it starts, or null.
	 */
	protected Intent clickField(String type, String dbtype, String value, String showValue) {
		form = Robolectric.buildActivity(TaskInfoActivity.class, new Intent()
				.putExtra("requestid", "1").putExtra("type", "todoTask")).create().start().resume();
		FieldInfo field = new FieldInfo();
		field.id = "101";
		field.type = type;
		field.htmltype = "3";
		field.dbtype = dbtype;
		field.label = "选择";
		field.value = value;
		field.showValue = showValue;
		field.visible = field.editable = true;
		TaskDetail detail = new TaskDetail();
		detail.fields = Arrays.asList(field);
		detail.menus = new ArrayList();
		detail.hiddens = Arrays.asList(new BasicNameValuePair("issignmustinput", "0"));
		detail.workflowInfo = new HashMap<String, String>();
		form.get().advance(detail, "getTaskDetail");
		form.get().findViewById(R.id.fl_layout).performClick();
		return shadowOf(form.get()).getNextStartedActivity();
	}

	/** The picker that the field opens, once it has shown what the server sent. */
	protected <T extends Activity> T open(Class<T> cls, String type, String dbtype, String value, String showValue,
			final int list) throws Exception {
		final T a = Robolectric.buildActivity(cls, clickField(type, dbtype, value, showValue)).setup().get();
		await(a, () -> ((ViewGroup) a.findViewById(list)).getChildCount() > 0);
		return a;
	}

	/** The row under v whose text is name (its innermost view that holds it), or null. */
	protected static View row(View v, String name) {
		if (v instanceof TextView && name.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), name);
				if (r != null)
					return r instanceof TextView ? (View) r.getParent() : r;
			}
		return null;
	}

	/** Taps the tree row or list row named name. */
	protected static void tap(View list, String name) {
		row(list, name).performClick();
	}

	/** Opens the tree branch named name (its toggle) and waits for its children to show. */
	protected static void expand(Activity a, View tree, String name, final String child) throws Exception {
		((ViewGroup) row(tree, name).getParent()).getChildAt(0).performClick();
		await(a, () -> row(tree, child) != null);
	}

	/** The list's row that shows name, once the list has laid out its rows. */
	protected static View item(ListView list, String name) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++)
			if (row(list.getChildAt(i), name) != null)
				return list.getChildAt(i);
		fail("no row " + name);
		return null;
	}

	/** Taps the list row that shows name, as a user taps a list item. */
	protected static void pick(ListView list, String name) {
		View v = item(list, name);
		list.performItemClick(v, list.indexOfChild(v), 0);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The picker handed back value and showValue for field 101 as a confirmed pick. */
	protected static void assertPicked(Activity a, String value, String showValue) {
		Map c = content(a);
		assertEquals("mark", c.get("mark"));
		assertEquals("field101", c.get("fieldKey"));
		assertEquals(value, c.get("fieldValue"));
		assertEquals(showValue, c.get("fieldShowValue"));
	}

	protected static Map content(Activity a) {
		return ((BaseActivity) a).getContext().getContent();
	}
}
