/*
 * Drives the request form through Robolectric and checks its mode image, field rules, picked
 * values, option lists and related requests. Each test reaches the form by signing in, opening a
 * list and tapping a row chosen by title. The helpers walk the form's view tree by tag or text.
 * Once a save finishes the form, assertions read back the static maps of the stub OfficeServer.
 */
package com.obrevel.ces.app.view;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.model.FieldInfo;
import com.obrevel.ces.app.model.ModeProperty;
import com.obrevel.ces.app.widget.ModeView;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The form's mode image, field rules, mark codes, option lists and related requests. */
public class TaskInfoActivityRulesTest extends JobTestCase {

	/** The first view under v of the class whose tag passes the check (null: any tag). */
	public static <T extends View> T find(View v, Class<T> cls, String tag) {
		// A FieldInfo or ModeProperty tag is compared by its id, a TextView by its text, and
		// anything else by its raw tag. String.valueOf turns a missing tag into "null". A field's
		// TextView therefore matches its id, such as "803", and not its text, while a plain label
		// such as a related request's link matches its text.
		if (cls.isInstance(v) && (tag == null || tag.equals(String.valueOf(v.getTag() instanceof FieldInfo
				? ((FieldInfo) v.getTag()).id : v.getTag() instanceof ModeProperty ? ((ModeProperty) v.getTag()).id
				: v instanceof TextView ? ((TextView) v).getText() : v.getTag()))))
			return cls.cast(v);
		// The search is depth first in child order, so the first match wins. The loop condition
		// also stops the search at views that are not groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T f = find(((ViewGroup) v).getChildAt(i), cls, tag);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Taps the row of the list whose title holds the text and waits for its form. */
	public static TaskInfoActivity tap(TaskListActivity list, String title) throws Exception {
		// The loop has no end condition of its own: it returns at the first row whose joined texts
		// contain the title anywhere, in any column.
		for (int i = 0; ; i++)
			if (TaskListActivityTest.row(list, i).contains(title))
				return TaskInfoActivityTest.tap(list, i);
	}

	/** wangwu's form with a rule, a data input and option lists (request 802). */
	static TaskInfoActivity supplies() throws Exception {
		// The third argument is the greeting the main screen must show after sign-in.
		MainActivity main = LoginActivityTest.signIn("wangwu", "111111", "wangwu(王五)");
		// Tile 1 is the to-do list.
		return tap(TaskListActivityTest.openList(main, 1), "王五的物资领用");
	}

	static int imageWidth(TaskInfoActivity form) {
		// A null tag takes the first ModeView in the layout. Its background must be a
		// BitmapDrawable for the cast to work.
		return ((BitmapDrawable) find(form.mainlayout, ModeView.class, null).getBackground()).getBitmap().getWidth();
	}

	@Test
	public void aModeFormShowsItsFieldsOnTheImageThatIsCachedForTheNextOpen() throws Exception {
		MainActivity main = LoginActivityTest.signIn("wangwu", "111111", "wangwu(王五)");
		TaskListActivity todo = TaskListActivityTest.openList(main, 1);
		final TaskInfoActivity form = tap(todo, "王五的用车申请");
		assertEquals(330, imageWidth(form));
		final TextView persons = find(form.mainlayout, TextView.class, "803");
		// Layout gives the field its width only later, so geometry is read only after it is
		// non-zero.
		await(form, () -> persons.getWidth() > 0);
		// Joining text, left, top and width into one string lets a single assertion show all four
		// values when it fails.
		assertEquals("3|20|120|120", persons.getText() + "|" + persons.getLeft() + "|" + persons.getTop() + "|" + persons.getWidth());
		assertEquals("接待客户", find(form.mainlayout, TextView.class, "801").getText().toString());

		persons.setText("4");
		TaskInfoActivityTest.button(form.mainlayout, "保存").performClick();
		await(form, () -> form.isFinishing());
		// The stub stores saved values per request, here request 801 and field 803.
		assertEquals("4", OfficeServer.values.get("801").get("803"));

		// The stub now serves width 100, yet the reopened form still shows 330. This proves that
		// the image comes from the cache and is not fetched again.
		OfficeServer.modeforms.get("8").put("width", "100");
		assertEquals(330, imageWidth(tap(todo, "王五的用车申请")));
	}

	@Test
	public void choosingAnOptionRequiresTheFieldsOfItsRuleAndAnotherRestoresThem() throws Exception {
		final TaskInfoActivity form = supplies();
		final Spinner kind = find(form.mainlayout, Spinner.class, "1011");
		// Opening selects the field's option too, which fetches its rule: let that answer in first.
		await(form, JobTestCase::requestsEnded);
		// Option 2 carries a rule that makes field 1012 mandatory. The rule arrives
		// asynchronously, hence the wait.
		kind.setSelection(2);
		await(form, () -> ((FieldInfo) TaskInfoActivityTest.field(form.mainlayout, "1012").getTag()).mandatory);
		// Saving with the newly required field empty is refused with a toast naming its label.
		assertEquals("\"用途说明\"必须填写！", TaskInfoActivityTest.refused(form, "保存"));

		// Option 1's rule lifts the requirement again.
		kind.setSelection(1);
		await(form, () -> !((FieldInfo) TaskInfoActivityTest.field(form.mainlayout, "1012").getTag()).mandatory);
	}

	@Test
	public void aPickedPersonFillsTheFieldsOfItsDataInput() throws Exception {
		final TaskInfoActivity form = supplies();
		// A picker's result is simulated by writing its keys into the context's content map.
		// onResume then reads them as if the picker had returned.
		Map content = form.getContext().getContent();
		content.put("mark", "mark");
		content.put("fieldKey", "field1013");
		content.put("fieldValue", "2");
		content.put("fieldShowValue", "李四");
		form.onResume();
		// The data input fills the dependent field 1014 asynchronously from the picked person.
		await(form, () -> TaskInfoActivityTest.text(form, "1014").equals("工程部"));

		TaskInfoActivityTest.button(form.mainlayout, "保存").performClick();
		await(form, () -> form.isFinishing());
		// The picked field stores the id "2", not the shown name, and the filled field stores its
		// text.
		assertEquals("2|工程部", OfficeServer.values.get("802").get("1013") + "|" + OfficeServer.values.get("802").get("1014"));
	}

	/** Taps the option field, checks the option the dialog has checked, and picks another. */
	static void choose(final TaskInfoActivity form, String id, int checked, int pick) throws Exception {
		// The current dialog is remembered so that the wait below detects a new one. Otherwise an
		// older dialog would satisfy it at once.
		final AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		// The option field is a ViewGroup row tagged with its FieldInfo, and tapping it opens the
		// choice dialog.
		find(form.mainlayout, ViewGroup.class, id).performClick();
		await(form, () -> ShadowDialog.getLatestDialog() != before);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// The checked position is the index of the field's current value.
		assertEquals(checked, list.getCheckedItemPosition());
		list.performItemClick(list.getChildAt(pick), pick, pick);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the positive button's handler fill the field before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void optionListsOfferTheirOptionsWithTheCurrentOneCheckedAndTheChoiceFillsTheField() throws Exception {
		final TaskInfoActivity form = supplies();
		assertTrue(TaskInfoActivityTest.texts(form.mainlayout, new ArrayList<String>()).contains("秘密"));
		// Field 1015 starts at position 0 and position 1 is picked. Field 1016 starts at position
		// 2 and position 0 is picked.
		choose(form, "1015", 0, 1);
		choose(form, "1016", 2, 0);
		assertEquals("2027年度账套", ((TextView) find(form.mainlayout, ViewGroup.class, "1015").findViewById(R.id.fl_value)).getText().toString());

		TaskInfoActivityTest.button(form.mainlayout, "保存").performClick();
		await(form, () -> form.isFinishing());
		// Position 1 of field 1015 is stored as "2", so the server receives option keys and not
		// list positions.
		assertEquals("2|0", OfficeServer.values.get("802").get("1015") + "|" + OfficeServer.values.get("802").get("1016"));
	}

	@Test
	public void aRelatedRequestOpensReadOnlyEvenToItsHandler() throws Exception {
		// Tile 2 is the handled list, and row 0 holds the request that links to the related one.
		TaskInfoActivity form = TaskInfoActivityTest.open("wangwu", "111111", 2, 0);
		find(form.mainlayout, TextView.class, "张三的费用报销").performClick();
		// started returns the activity the link launched, and loaded waits until its form is
		// parsed.
		TaskInfoActivity related = TaskInfoActivityTest.loaded(started(form, TaskInfoActivity.class));

		assertEquals("相关办结请示", ((TextView) related.findViewById(R.id.title)).getText().toString());
		assertTrue(TaskInfoActivityTest.texts(related).contains("出差北京"));
		assertFalse(TaskInfoActivityTest.field(related.mainlayout, "601").isEnabled());
		// A missing action button, not just a disabled field, shows that the related request is
		// read-only.
		assertEquals(null, TaskInfoActivityTest.button(related.mainlayout, "审核"));
	}
}
