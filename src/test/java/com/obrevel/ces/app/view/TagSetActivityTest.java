/*
 * Tests of the phrases screen, reached from the settings screen. Phrases are kept in the settings
 * under "tagStr", joined by "@~", and listed with a number prefix. Tests add a phrase through the
 * edit dialog, tap a row to edit it and long-press a row to delete it. Each confirmation is
 * followed by idling the main looper so that the list refresh runs. The saved phrases are checked
 * by reopening the screen and in the review form's phrase picker.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TagSetActivityTest extends JobTestCase {

	/** The phrases screen, opened from the settings of the grid. */
	private static TagSetActivity open(MainActivity main) throws Exception {
		main.findViewById(R.id.table).findViewWithTag(13).performClick();
		SystemSetActivity set = started(main, SystemSetActivity.class);
		set.findViewById(R.id.tv_tag_set).performClick();
		return started(set, TagSetActivity.class);
	}

	private static List<String> shown(TagSetActivity tags) {
		ListView list = (ListView) tags.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	/** Types the phrase into the open edit dialog and confirms it. */
	private static void enter(String phrase) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etTag)).setText(phrase);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the posted list refresh run before the caller reads the rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void phrasesAreAddedEditedDeletedKeptAndOfferedByTheReviewForm() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		TagSetActivity tags = open(main);
		tags.findViewById(R.id.tvTagNew).performClick();
		enter("请核实");
		ListView list = (ListView) tags.findViewById(R.id.listView);
		// Tapping row 0 opens the edit dialog filled with that row's phrase. The next enter
		// replaces it.
		list.performItemClick(null, 0, 0);
		assertEquals("同意", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etTag)).getText().toString());
		enter("准予");
		// The listener is called directly with a null view. Position 1 is the second default
		// phrase, which is removed once its deletion is confirmed.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1.准予", "2.拟同意,请领导审示", "3.请核实"), shown(tags));

		// A reopened screen shows the same rows, so the changes were stored.
		assertEquals(shown(tags), shown(open(main)));
		Intent review = new Intent(main, TaskReviewActivity.class).putExtra("requestid", "1").putExtra("workflowid", "1");
		TaskReviewActivity form = Robolectric.buildActivity(TaskReviewActivity.class, review).setup().get();
		// The view clicked here opens the phrase picker that is checked below.
		form.findViewById(2131165389).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择常用签字", shadowOf(picker).getTitle());
		// The picker offers the phrases without their number prefix, in the listed order.
		assertArrayEquals(new CharSequence[] {"准予", "拟同意,请领导审示", "请核实"}, shadowOf(picker).getItems());
	}

	@Test
	public void deletingAPhraseLeavesThePhrasesThatHoldItsText() throws Exception {
		TagSetActivity tags = open(LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)"));
		for (String phrase : new String[] {"转财务处", "转财务处审核"}) {
			tags.findViewById(R.id.tvTagNew).performClick();
			enter(phrase);
		}
		ListView list = (ListView) tags.findViewById(R.id.listView);
		// Position 3 is the first added phrase, after the three defaults. Deleting it must remove
		// only that exact entry, not the longer phrase that contains its text.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("同意@~已审核@~拟同意,请领导审示@~转财务处审核", tags.settings.getString("tagStr", ""));
		assertEquals(Arrays.asList("1.同意", "2.已审核", "3.拟同意,请领导审示", "4.转财务处审核"), shown(tags));
	}

	@Test
	public void confirmingAnEmptyPhraseDoesNothing() throws Exception {
		TagSetActivity tags = open(LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)"));
		tags.findViewById(R.id.tvTagNew).performClick();
		enter("");
		assertEquals(Arrays.asList("1.同意", "2.已审核", "3.拟同意,请领导审示"), shown(tags));
		// The default argument equals the expected value, so the check holds whether tagStr was
		// never written or was written unchanged.
		assertEquals("同意@~已审核@~拟同意,请领导审示", tags.settings.getString("tagStr", "同意@~已审核@~拟同意,请领导审示"));
	}
}
