package com.obrevel.ces.app.view.select;

import android.view.View;
import android.widget.TextView;

import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DepartSelectActivityTest extends PickerTestCase {

	@Test
	public void checkedDepartmentsAreReturnedWithTheOnesTheFieldHeld() throws Exception {
		DepartSelectActivity a = open(DepartSelectActivity.class, "57", null, "2", "工程部", R.id.select_layout_main);
		View tree = a.findViewById(R.id.select_layout_main);
		assertEquals("选择", ((TextView) a.findViewById(R.id.select_label_field)).getText().toString());
		assertEquals(0xFFFF0000, ((TextView) row(tree, "工程部").findViewById(R.id.name)).getCurrentTextColor());

		expand(a, tree, "东区分公司", "财务部");
		tap(tree, "财务部");
		tap(tree, "办公室");
		tap(tree, "办公室");
		a.findViewById(R.id.select_layout_complete).performClick();

		assertPicked(a, "2,3", "工程部 财务部");
		form.pause().resume();
		assertEquals("工程部    财务部    ", text(form.get(), R.id.fl_value));
	}

	@Test
	public void type168OpensTheTreeAndClearingReturnsNone() throws Exception {
		DepartSelectActivity a = open(DepartSelectActivity.class, "168", null, "1", "办公室", R.id.select_layout_main);
		a.findViewById(R.id.select_layout_clear).performClick();
		a.findViewById(R.id.select_layout_complete).performClick();

		assertPicked(a, "", "");
	}

	@Test
	public void aTypeThatNothingRoutesIsNotSupported() {
		assertNull(clickField("158", null, "", ""));
		assertEquals("手机端暂不支持该种选择类别", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void budgetSubjectsLoadLevelByLevel() throws Exception {
		DepartSelectActivity a = open(DepartSelectActivity.class, "22", null, "", "", R.id.select_layout_main);
		View tree = a.findViewById(R.id.select_layout_main);
		assertNull(row(tree, "交通费"));

		expand(a, tree, "差旅费", "住宿费");
		tap(tree, "住宿费");
		a.findViewById(R.id.select_layout_complete).performClick();

		assertPicked(a, "22", "住宿费");
	}
}
