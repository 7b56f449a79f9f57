/*
 * Checks the common option picker, whose two labels count the available and chosen options, whose
 * search narrows the left list, and whose complete button hands the pick back. Field 1027 already
 * holds one option, so new picks join it. Field 1028 keeps only one option, and reset empties the
 * chosen side. The last test opens lisi's expense form and follows a pick through the field's
 * shown text and through a save and reopen.
 */
package com.obrevel.ces.app.view.select;

import android.widget.EditText;
import android.widget.ListView;

import com.obrevel.ces.app.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CommonSelectActivityTest extends PickerTestCase {

	@Test
	public void searchedOptionsJoinTheOnesTheFieldHeld() throws Exception {
		CommonSelectActivity a = open(CommonSelectActivity.class, "1027", R.id.common_select_item_list1);
		assertEquals("可选项(2)", text(a, R.id.common_select_leftLabel));
		// The space inside the parentheses is part of the label as the screen writes it.
		assertEquals("已选择( 1)", text(a, R.id.common_select_rightLabel));

		((EditText) a.findViewById(R.id.common_select_search_field)).setText("五座");
		a.findViewById(R.id.common_select_search_button).performClick();
		ListView left = (ListView) a.findViewById(R.id.common_select_item_list1);
		assertEquals(1, left.getAdapter().getCount());
		// The left label follows the filtered list, dropping from 2 to 1 after the search for 五座.
		assertEquals("可选项(1)", text(a, R.id.common_select_leftLabel));
		pick(left, "轿车");
		a.findViewById(R.id.select_layout_complete).performClick();

		// The held option 2 comes before the picked 1, and the names are joined by a space in the
		// same order.
		assertPicked(a, "2,1", "客车 轿车");
	}

	@Test
	public void type177KeepsOneOptionAndResetClearsIt() throws Exception {
		CommonSelectActivity a = open(CommonSelectActivity.class, "1028", R.id.common_select_item_list1);
		ListView left = (ListView) a.findViewById(R.id.common_select_item_list1);
		pick(left, "乙级");
		assertEquals("已选择( 1)", text(a, R.id.common_select_rightLabel));
		a.findViewById(R.id.common_select_reset_button).performClick();
		assertEquals("已选择( 0)", text(a, R.id.common_select_rightLabel));
		a.findViewById(R.id.select_layout_complete).performClick();

		// After reset and complete, both the value and the shown text are empty strings.
		assertPicked(a, "", "");
	}

	@Test
	public void aSearchLeavesOutTheChosenOptions() throws Exception {
		CommonSelectActivity a = open(CommonSelectActivity.class, "1027", R.id.common_select_item_list1);
		((EditText) a.findViewById(R.id.common_select_search_field)).setText("车");
		a.findViewById(R.id.common_select_search_button).performClick();
		assertEquals(2, ((ListView) a.findViewById(R.id.common_select_item_list1)).getAdapter().getCount());
	}

	@Test
	public void theBudgetSubjectOffersItsCodesAndThePickIsSavedByName() throws Exception {
		form("lisi", "654321", "李四的费用报销");
		CommonSelectActivity a = picker(CommonSelectActivity.class, "606", R.id.common_select_item_list1);
		// Field 606 of the expense form offers three budget subjects.
		assertEquals("可选项(3)", text(a, R.id.common_select_leftLabel));
		pick((ListView) a.findViewById(R.id.common_select_item_list1), "差旅费");
		a.findViewById(R.id.select_layout_complete).performClick();

		assertEquals("差旅费    ", back());
		// While the form is open the field shows the name followed by four spaces; after a save
		// and reopen it shows the stored name alone.
		assertEquals("差旅费", saved());
	}
}
