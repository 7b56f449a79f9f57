/*
 * Checks the department picker's tree for several field types, including the held departments, a
 * clear, an unroutable type and level-by-level loading. Rows are found by their text, branches are
 * opened through their toggle and the test waits for the children, and the pick is read from the
 * shared context. The first test also follows the pick back to the form and through a save and
 * reopen. The last test reuses the branch picker's fold helper to check that a branch opened again
 * while loading still loads only once.
 */
package com.obrevel.ces.app.view.select;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.obrevel.ces.app.view.select.BranchSelectActivityTest.foldWhileLoading;
import static com.obrevel.ces.app.view.select.BranchSelectActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DepartSelectActivityTest extends PickerTestCase {

	@Test
	public void checkedDepartmentsJoinTheOnesTheFieldHeldAndReopenByName() throws Exception {
		DepartSelectActivity a = open(DepartSelectActivity.class, "1017", R.id.select_layout_main);
		View tree = a.findViewById(R.id.select_layout_main);
		assertEquals("协办部门", ((TextView) a.findViewById(R.id.select_label_field)).getText().toString());
		// 0xFFFF0000 is opaque red, the colour in which the held 工程部 is drawn.
		assertEquals(0xFFFF0000, ((TextView) row(tree, "工程部").findViewById(R.id.name)).getCurrentTextColor());

		expand(a, tree, "东区分公司", "财务部");
		tap(tree, "财务部");
		tap(tree, "办公室");
		// The second tap on 办公室 unchecks it, so only 财务部 joins the held 工程部.
		tap(tree, "办公室");
		a.findViewById(R.id.select_layout_complete).performClick();

		// The held 2 comes before the newly checked 3, with the names in the same order.
		assertPicked(a, "2,3", "工程部 财务部");
		// On return each shown name is followed by four spaces; after the save the trailing spaces
		// are gone.
		assertEquals("工程部    财务部    ", back());
		assertEquals("工程部    财务部", saved());
	}

	@Test
	public void type168OpensTheTreeAndClearingReturnsNone() throws Exception {
		DepartSelectActivity a = open(DepartSelectActivity.class, "1019", R.id.select_layout_main);
		a.findViewById(R.id.select_layout_clear).performClick();
		a.findViewById(R.id.select_layout_complete).performClick();

		assertPicked(a, "", "");
	}

	@Test
	public void aTypeThatNothingRoutesIsNotSupported() throws Exception {
		form("wangwu", "111111", "王五的物资领用");
		tapField("1032");
		// Field 1032 starts no activity, and the form explains with a toast instead.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertEquals("手机端暂不支持该种选择类别", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void budgetSubjectsLoadLevelByLevel() throws Exception {
		DepartSelectActivity a = open(DepartSelectActivity.class, "1020", R.id.select_layout_main);
		View tree = a.findViewById(R.id.select_layout_main);
		// A second-level subject is not in the tree until its parent is expanded.
		assertNull(row(tree, "交通费"));

		expand(a, tree, "差旅费", "住宿费");
		tap(tree, "住宿费");
		a.findViewById(R.id.select_layout_complete).performClick();

		assertPicked(a, "22", "住宿费");
	}

	@Test
	public void aBranchOpenedAgainWhileLoadingLoadsOnceAndClearingLeavesAnEmptyRadio() throws Exception {
		DepartSelectActivity a = open(DepartSelectActivity.class, "1018", R.id.select_layout_main);
		final ViewGroup tree = (ViewGroup) a.findViewById(R.id.select_layout_main);
		// foldWhileLoading returns the toggle, and a third click opens the branch again while its
		// first load may still be pending.
		foldWhileLoading(tree, "总公司").performClick();
		await(a, () -> row(tree, "办公室") != null);
		// Idling runs any result still queued, so a second load would already show as a second 办公室
		// row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown(tree, "正在加载..."));
		assertEquals(1, shown(tree, "办公室"));
		expand(a, tree, "东区分公司", "项目部@滨江");

		tap(tree, "办公室");
		a.findViewById(R.id.select_layout_clear).performClick();
		// After clear the row that was tapped shows the gray radio drawable.
		assertEquals(R.drawable.zo_unit_radio_grayp,
				shadowOf(((ImageView) row(tree, "办公室").findViewById(R.id.imgCheckBox)).getDrawable()).getCreatedFromResId());
	}
}
