/*
 * Checks the request filter screen opened from the single-request picker. filter opens the filter
 * screen, lets a lambda set its title, creator and date rows, presses done and feeds the result
 * back to the picker. The test narrows lisi's list from nine requests to one, checks the bar
 * listing the active filters, and then clears them.
 */
package com.obrevel.ces.app.view.select;

import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.TaskInfoActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RequestKeyActivityTest extends PickerTestCase {

	/** Opens the filters from the picker's filter button, lets them be set, and hands 完成's result back. */
	private static void filter(SingleRequestActivity picker, Filters set) throws Exception {
		picker.findViewById(R.id.right).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
		// The filter screen is built from the intent the picker started for a result, so it sees
		// the extras the picker sent.
		RequestKeyActivity key = Robolectric.buildActivity(RequestKeyActivity.class, asked.intent).setup().get();
		set.on(key, (ViewGroup) key.findViewById(R.id.mainLayout));
		key.findViewById(R.id.done).performClick();
		// receiveResult delivers the filter screen's result code and data to the picker, as the
		// platform does when a screen started for a result finishes.
		shadowOf(picker).receiveResult(asked.intent, shadowOf(key).getResultCode(), shadowOf(key).getResultIntent());
	}

	/**
	 * Sets rows on the opened filter screen. It may throw, so the lambdas can wait on other
	 * activities.
	 */
	interface Filters {
		void on(RequestKeyActivity key, ViewGroup rows) throws Exception;
	}

	/** The part of a filter row (0 title, 1 creator, 2 date) that holds its value. */
	private static ViewGroup value(ViewGroup rows, int row) {
		// Each filter row is a child of the screen's main layout, and its value sits in the row's
		// middleLayout.
		return (ViewGroup) rows.getChildAt(row).findViewById(R.id.middleLayout);
	}

	@Test
	public void filtersNarrowTheRequestsAndClearingShowsAllAgain() throws Exception {
		form("lisi", "654321", "王五的工程联系单");
		final SingleRequestActivity picker = picker(SingleRequestActivity.class, "703", R.id.listView1);
		final ListView list = (ListView) picker.findViewById(R.id.listView1);
		// Nine requests are listed before any filter applies.
		await(picker, () -> list.getAdapter().getCount() == 9);

		filter(picker, (key, rows) -> {
			((EditText) value(rows, 0).getChildAt(0)).setText("费用");
			// Tapping the creator row opens a single-person picker, where 总公司's three people are
			// listed and 李四 is confirmed.
			value(rows, 1).performClick();
			final SinglePersonActivity person = started(key, SinglePersonActivity.class);
			await(person, () -> row(person.findViewById(R.id.mainLayout), "总公司") != null);
			tap(person.findViewById(R.id.mainLayout), "总公司");
			await(person, () -> text(person, R.id.textView1).contains(" 3 "));
			pick((ListView) person.findViewById(R.id.listView), "李四");
			person.findViewById(R.id.gonglv_button1).performClick();
			// The filter screen is resumed by hand so that it reads the person who was picked.
			new Instrumentation().callActivityOnResume(key);
			value(rows, 2).getChildAt(0).findViewById(R.id.label1).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePickerDialog counts months from 0, so 11 is December and the date reads
			// 2026-12-03.
			date.updateDate(2026, 11, 3);
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		await(picker, () -> picker.requestList.size() == 1);
		item(list, "(1003)李四的费用报销");
		// Each active filter shows as its label in parentheses and its value followed by two
		// no-break spaces, in the order creator, date, title.
		assertEquals("[(创建人)李四\u00a0\u00a0, (创建日期)2026-12-03\u00a0\u00a0, (请求标题)费用\u00a0\u00a0]",
				TaskInfoActivityTest.texts(picker.findViewById(R.id.flowlayout), new ArrayList<String>()).toString());

		filter(picker, (key, rows) -> key.findViewById(R.id.clear).performClick());
		await(picker, () -> list.getAdapter().getCount() == 9);
		// Clearing brings back all nine requests and hides the filter bar.
		assertEquals(View.GONE, picker.findViewById(R.id.top_bottom_bar_bg).getVisibility());
	}
}
