/*
 * Checks the multi-person picker. Tapping a department fills the candidate list with its people,
 * leaving out those already chosen. A pick from that list joins the person the field held. The
 * count labels are text views, and the test waits on them because each department's people arrive
 * later.
 */
package com.obrevel.ces.app.view.select;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MultiPersonActivityTest extends PickerTestCase {

	@Test
	public void peopleJoinTheOnesTheFieldHeldAndChosenOnesAreNoCandidates() throws Exception {
		final MultiPersonActivity a = open(MultiPersonActivity.class, "1026", R.id.linearLayout1);
		View tree = a.findViewById(R.id.linearLayout1);
		// The label text2 is the scroll's third child (its list's rows hold views named text2 as well).
		assertEquals("已选人员  1  人", ((TextView) ((ViewGroup) a.findViewById(R.id.multi_person_scroll)).getChildAt(2)).getText().toString());

		expand(a, tree, "总公司", "工程部");
		tap(tree, "办公室");
		await(a, () -> text(a, R.id.text1).equals("可选人员  1  人"));
		tap(tree, "工程部");
		await(a, () -> text(a, R.id.text1).equals("可选人员  0  人"));
		tap(tree, "总公司");
		// The candidate count goes from 1 for 办公室 to 0 for 工程部 and then 2 for 总公司, so people who
		// are already chosen are never offered.
		await(a, () -> text(a, R.id.text1).equals("可选人员  2  人"));
		pick((ListView) a.findViewById(R.id.multi_person_list1), "王五");
		a.findViewById(R.id.multi_person_btn_done).performClick();

		// The held 李四, value 2, comes first and the picked 王五 joins as 3.
		assertPicked(a, "2,3", "李四 王五");
	}
}
