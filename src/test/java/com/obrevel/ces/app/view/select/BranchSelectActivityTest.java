/*
 * Checks the branch picker's tree under field 1022, whose picks join the branches the field held,
 * and under field 1021, which keeps a single branch. shown and foldWhileLoading are also used by
 * the department picker's tests. They count the visible rows that carry a name, and they click a
 * branch's toggle twice so that it folds again before its children arrive. The last test checks
 * that such a branch stays folded once loading ends, and that clearing resets a row's radio icon.
 */
package com.obrevel.ces.app.view.select;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrevel.ces.app.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BranchSelectActivityTest extends PickerTestCase {

	@Test
	public void type194AddsBranchesToTheOnesTheFieldHeld() throws Exception {
		BranchSelectActivity a = open(BranchSelectActivity.class, "1022", R.id.contentLayout);
		tap(a.findViewById(R.id.contentLayout), "总公司");
		a.findViewById(R.id.ok).performClick();

		// 22 is 东区分公司, which the field already held, and the tapped 总公司 follows it as 21. The
		// names come in the same order.
		assertPicked(a, "22,21", "东区分公司 总公司");
	}

	@Test
	public void type164KeepsOneBranch() throws Exception {
		BranchSelectActivity a = open(BranchSelectActivity.class, "1021", R.id.contentLayout);
		View tree = a.findViewById(R.id.contentLayout);
		tap(tree, "东区分公司");
		a.findViewById(R.id.ok).performClick();

		assertPicked(a, "22", "东区分公司");
	}

	/** How many of the tree's rows show name. */
	static int shown(ViewGroup tree, String name) {
		int n = 0;
		for (int i = 0; i < tree.getChildCount(); i++)
			if (tree.getChildAt(i).getVisibility() == View.VISIBLE && row(tree.getChildAt(i), name) != null)
				n++;
		return n;
	}

	/** Opens the tree's branch name and folds it again while its children load (its loading row hides too); its toggle. */
	static View foldWhileLoading(ViewGroup tree, String name) {
		// The toggle is the first child of the row's parent, which is the same layout that expand
		// relies on.
		View toggle = ((ViewGroup) row(tree, name).getParent()).getChildAt(0);
		toggle.performClick();
		toggle.performClick();
		assertEquals(0, shown(tree, "正在加载..."));
		return toggle;
	}

	@Test
	public void aBranchFoldedWhileLoadingStaysFoldedAndClearingLeavesAnEmptyRadio() throws Exception {
		BranchSelectActivity a = open(BranchSelectActivity.class, "1021", R.id.contentLayout);
		final ViewGroup tree = (ViewGroup) a.findViewById(R.id.contentLayout);
		View toggle = foldWhileLoading(tree, "东区分公司");
		// Once the loading row is gone the children have arrived, but they must stay hidden until
		// the toggle opens the branch again.
		await(a, () -> row(tree, "正在加载...") == null);
		assertEquals(0, shown(tree, "项目部@滨江"));
		toggle.performClick();
		assertEquals(1, shown(tree, "项目部@滨江"));

		a.findViewById(R.id.clear).performClick();
		// After clear, 总公司 shows the unchecked radio drawable, not an empty or checked icon.
		assertEquals(R.drawable.checkbox_radio,
				shadowOf(((ImageView) row(tree, "总公司").findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId());
	}
}
