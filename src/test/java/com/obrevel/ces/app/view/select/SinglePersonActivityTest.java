/*
 * Checks the single-person picker. openAll opens a field's picker and taps 总公司, then waits until
 * its three people are counted. One test swaps the held person for another. The other test
 * switches the list through the options menu and clears the pick.
 */
package com.obrevel.ces.app.view.select;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.obrevel.ces.app.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SinglePersonActivityTest extends PickerTestCase {

	private SinglePersonActivity openAll(String id) throws Exception {
		final SinglePersonActivity a = open(SinglePersonActivity.class, id, R.id.mainLayout);
		tap(a.findViewById(R.id.mainLayout), "总公司");
		// The count label holds " 3 " once the people of 总公司 are listed.
		await(a, () -> text(a, R.id.textView1).contains(" 3 "));
		return a;
	}

	@Test
	public void thePickedPersonIsReturnedInPlaceOfTheOneTheFieldHeld() throws Exception {
		SinglePersonActivity a = openAll("1025");
		ListView list = (ListView) a.findViewById(R.id.listView);
		// 李四, the person the field holds, is shown with the check drawable.
		assertEquals(R.drawable.holo_blue_bright_check,
				shadowOf(((ImageView) item(list, "李四").findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		pick(list, "王五");
		a.findViewById(R.id.gonglv_button1).performClick();

		// 王五 replaces 李四 instead of joining, so the value is 3 alone.
		assertPicked(a, "3", "王五");
	}

	@Test
	public void menuSwitchesTheListAndClearingCountsNone() throws Exception {
		SinglePersonActivity a = openAll("1013");
		shadowOf(a).clickMenuItem(R.id.men112);
		// Menu item men112 hides the top layout.
		assertEquals(View.GONE, a.findViewById(R.id.topLayout).getVisibility());
		shadowOf(a).clickMenuItem(R.id.men110);
		ListView list = (ListView) a.findViewById(R.id.listView);
		// After men110, a row's third child is textView2.
		assertEquals(R.id.textView2, ((ViewGroup) item(list, "张三")).getChildAt(2).getId());

		a.findViewById(R.id.gonglv_button2).performClick();
		// gonglv_button2 clears the list, and the count label drops to 0.
		assertEquals("可选人员  0  人", text(a, R.id.textView1));
	}
}
