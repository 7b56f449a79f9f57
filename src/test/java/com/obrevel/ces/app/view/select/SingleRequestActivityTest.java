/*
 * Checks the single-request picker opened from lisi's form field 703. The line under the list
 * shows the chosen request, first the one the field held and then the one picked, and the pick
 * replaces the held request on the form. The filter and asking helpers are also used by the
 * multi-request tests: one delivers a title filter as a result without building the filter screen,
 * the other runs the main looper until a page has been asked for. The second test sets a filter
 * while a page loads and checks that only the later filter applies.
 */
package com.obrevel.ces.app.view.select;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.TaskInfoActivity;
import com.obrevel.ces.app.view.TaskInfoActivityTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.obrevel.ces.app.view.TaskInfoActivityTest.field;
import static com.obrevel.ces.app.view.select.PickerTestCase.pick;
import static com.obrevel.ces.app.view.select.PickerTestCase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall screen lets the list lay out all nine rows, which pick needs because it searches only the
 * list's laid-out children.
 */
@Config(qualifiers = "h1000dp")
public class SingleRequestActivityTest extends JobTestCase {

	/** The chosen request's line under the list (its rows hold views named textView2 as well). */
	static String chosen(ListView list) {
		ViewGroup parent = (ViewGroup) list.getParent();
		// The chosen line is the list's next sibling, found by position.
		return ((TextView) parent.getChildAt(parent.indexOfChild(list) + 1)).getText().toString();
	}

	@Test
	public void theFormsRequestShowsChosenAndThePickedOneIsReturned() throws Exception {
		TaskInfoActivity form = TaskInfoActivityTest.open("lisi", "654321", 1, 0);
		field(form.findViewById(R.id.mainlayout), "703").performClick();
		final SingleRequestActivity a = started(form, SingleRequestActivity.class);
		final ListView list = (ListView) a.findViewById(R.id.listView1);
		await(a, () -> list.getAdapter().getCount() == 9);
		assertEquals("相关流程", text(a, R.id.title_name1));
		// The request the field held shows as chosen before anything is picked.
		assertEquals("(1002)张三的费用报销", chosen(list));

		pick(list, "(1006)王五的施工联系单");
		assertEquals("(1006)王五的施工联系单", chosen(list));
		a.findViewById(R.id.gonglv_button1).performClick();
		// Resuming the form by hand makes it read the returned pick, after which the new title
		// replaces the old one.
		new Instrumentation().callActivityOnResume(form);
		List<String> shown = TaskInfoActivityTest.texts(form.findViewById(R.id.mainlayout), new ArrayList<String>());
		assertTrue(shown.contains("王五的施工联系单") && !shown.contains("张三的费用报销"));
	}

	/** Hands the picker a request title to filter by, as its filter screen does. */
	static void filter(Activity picker, int button, String title) {
		picker.findViewById(button).performClick();
		// The filter screen is never built; the picker gets RESULT_OK with requestName set to the
		// title, as the filter screen would return.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("requestName", title));
	}

	/** Runs the main looper until the list has asked for a page (its answer is not taken yet). */
	static void asking(Callable<Boolean> asked) throws Exception {
		// At most 100 tasks run, so a flag that never turns true ends the loop instead of hanging.
		for (int i = 0; i < 100 && !asked.call(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void filtersSetWhileAPageLoadsShowOnlyTheirRequests() throws Exception {
		TaskInfoActivity form = TaskInfoActivityTest.open("lisi", "654321", 1, 0);
		field(form.findViewById(R.id.mainlayout), "703").performClick();
		final SingleRequestActivity a = started(form, SingleRequestActivity.class);
		await(a, () -> a.inited);
		filter(a, R.id.right, "联系单");
		// The second filter arrives after the page for 联系单 is asked for but before its answer is
		// handled.
		asking(() -> a.needUpdate);
		filter(a, R.id.right, "施工");
		await(a, () -> a.inited);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the one request matching 施工 is kept, not the answer for 联系单 that was still in
		// flight.
		assertEquals(1, a.requestList.size());
	}
}
