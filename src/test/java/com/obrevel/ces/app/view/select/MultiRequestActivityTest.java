/*
 * Checks the multi-request picker's paging and filtering. The first test adds ten requests to the
 * stub server so the list needs a second page, which loads once the list's last row is selected.
 * The second test sets one filter, lets the picker ask for a page, then sets another before that
 * answer is taken, and checks that only the later filter's requests remain.
 */
package com.obrevel.ces.app.view.select;

import android.os.Looper;
import android.widget.ListView;

import com.obrevel.ces.app.R;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MultiRequestActivityTest extends PickerTestCase {

	@Test
	public void theNextPageLoadsWhenItsRowShowsAndPicksJoinTheOnesTheFieldHeld() throws Exception {
		// Copies of request 1003 with ids 2001 to 2010 and numbered titles make the results run
		// past one page.
		for (int i = 1; i <= 10; i++) {
			Map<String, String> req = new LinkedHashMap<String, String>(OfficeServer.requests.get("1003"));
			req.put("id", String.valueOf(2000 + i));
			req.put("title", "办公用品申领" + i);
			OfficeServer.requests.put(req.get("id"), req);
		}
		final MultiRequestActivity a = open(MultiRequestActivity.class, "1031", R.id.requestList);
		final ListView list = (ListView) a.findViewById(R.id.requestList);
		await(a, () -> list.getAdapter().getCount() == 11);
		// Two requests are already chosen, held by field 1031.
		assertEquals("已选请求(2)", SingleRequestActivityTest.chosen(list));

		list.setSelection(10);
		// Selecting row 10 scrolls the list's end into view, which asks for the next page; the
		// adapter then counts 19.
		await(a, () -> list.getAdapter().getCount() == 19);
		pick(list, "(2002)办公用品申领2");
		pick((ListView) a.findViewById(R.id.selectedList), "(1002)张三的费用报销");
		a.findViewById(R.id.done).performClick();

		// Picking 1002 on the chosen list removes it, which leaves the held 1004 ahead of the new
		// 2002. The titles are joined by #`~`#.
		assertPicked(a, "1004,2002", "王五的工程联系单#`~`#办公用品申领2");
	}

	@Test
	public void filtersSetWhileAPageLoadsShowOnlyTheirRequests() throws Exception {
		form("wangwu", "111111", "王五的物资领用");
		tapField("1031");
		final MultiRequestActivity a = started(form, MultiRequestActivity.class);
		await(a, () -> a.inited);
		SingleRequestActivityTest.filter(a, R.id.searchBtn, "联系单");
		// asking stops the looper just after the page request is made, so the second filter
		// arrives while that page is still outstanding.
		SingleRequestActivityTest.asking(() -> a.needUpdate);
		SingleRequestActivityTest.filter(a, R.id.searchBtn, "施工");
		await(a, () -> a.inited);
		shadowOf(Looper.getMainLooper()).idle();
		// After loading settles, one request matches 施工.
		assertEquals(1, a.requestList.size());
	}
}
