package com.obrevel.ces.app.view.select;

import android.app.Instrumentation;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.TaskInfoActivity;
import com.obrevel.ces.app.view.TaskInfoActivityTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.obrevel.ces.app.view.TaskInfoActivityTest.field;
import static com.obrevel.ces.app.view.select.PickerTestCase.pick;
import static com.obrevel.ces.app.view.select.PickerTestCase.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "h1000dp")
public class SingleRequestActivityTest extends JobTestCase {

	/** The chosen request's line under the list (its rows hold views named textView2 as well). */
	static String chosen(ListView list) {
		ViewGroup parent = (ViewGroup) list.getParent();
		return ((TextView) parent.getChildAt(parent.indexOfChild(list) + 1)).getText().toString();
	}

	@Test
	public void theFormsRequestShowsChosenAndThePickedOneIsReturned() throws Exception {
		TaskInfoActivity form = TaskInfoActivityTest.open("lisi", "654321", 1, 0);
		field(form.findViewById(R.id.mainlayout), "703").performClick();
		final SingleRequestActivity a = started(form, SingleRequestActivity.class);
		final ListView list = (ListView) a.findViewById(R.id.listView1);
		await(a, () -> list.getAdapter().getCount() == 9);
		assertEquals("相关流程", text(a, R.id.title_name1));
		assertEquals("(1002)张三的费用报销", chosen(list));

		pick(list, "(1006)王五的施工联系单");
		assertEquals("(1006)王五的施工联系单", chosen(list));
		a.findViewById(R.id.gonglv_button1).performClick();
		new Instrumentation().callActivityOnResume(form);
		List<String> shown = TaskInfoActivityTest.texts(form.findViewById(R.id.mainlayout), new ArrayList<String>());
		assertTrue(shown.contains("王五的施工联系单") && !shown.contains("张三的费用报销"));
	}
}
