package com.obrevel.ces.app.view.select;

import android.view.View;

import com.obrevel.ces.app.R;

import org.junit.Test;


public class BranchSelectActivityTest extends PickerTestCase {

	@Test
	public void type194AddsBranchesToTheOnesTheFieldHeld() throws Exception {
		BranchSelectActivity a = open(BranchSelectActivity.class, "1022", R.id.contentLayout);
		tap(a.findViewById(R.id.contentLayout), "总公司");
		a.findViewById(R.id.ok).performClick();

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
}
