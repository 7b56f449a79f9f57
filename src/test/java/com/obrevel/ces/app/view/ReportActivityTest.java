/*
 * Tests of the report list screen and of the pages that its reports open. The tests drive an
 * ExpandableListView by flat position, where group headers and the children of expanded groups are
 * counted together. Pages are checked by fetching the WebView's last address with the WebView's
 * cookies, so the server answers as it would for the signed-in user. A last test stops the server
 * and expects the list to come from the cache.
 */
package com.obrevel.ces.app.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportActivityTest extends JobTestCase {

	/** The texts that a view shows, one a line. */
	static String shown(View v) {
		// Text views add their text and a newline. Group views recurse into their children in
		// order, so the result reads top to bottom.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += shown(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Taps the tile of the main grid that carries the name. */
	public static void tap(View v, String name) {
		// The match clicks the parent of the text, where the tile's listener sits. The search goes
		// on after a match, so every tile with that text is tapped.
		if (v instanceof TextView && name.equals(((TextView) v).getText().toString()))
			((View) v.getParent()).performClick();
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tap(((ViewGroup) v).getChildAt(i), name);
	}

	/** The page that the WebView loads, fetched with the cookies that the app gave the WebView. */
	static String page(WebView web) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		URLConnection c = new URL(url).openConnection();
		// The cookie comes from the shared CookieManager, so the request carries the session that
		// the app gave the WebView.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		in.close();
		// The address comes first, followed by a newline. An assertion that ends an address with
		// "\n" therefore proves nothing was appended to it.
		return url + "\n" + out.toString("UTF-8");
	}

	private static ExpandableListView reportList(final ReportActivity reports) throws Exception {
		final ExpandableListView list = (ExpandableListView) reports.findViewById(R.id.lv_report);
		// onCreate asks the server twice (update, then loadList with no cache): the second answer
		// replaces the adapter, so wait until no request is left before opening a group.
		await(reports, () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		// Idling before and after the click lets posted work run, so group 0 is expanded by the
		// time the list is returned.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return list;
	}

	@Test
	public void tappedReportOpensItsPageSignedInAsTheUser() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		tap(main.findViewById(R.id.table), "业务报表");
		ReportActivity reports = started(main, ReportActivity.class);
		ExpandableListView list = reportList(reports);
		// Group 0 is expanded and shows each child as a number line and a name line. Group 1 stays
		// collapsed.
		assertEquals("人事报表\n1.  \n员工花名册\n2.  \n月度考勤汇总\n财务报表\n", shown(list));

		// Flat position 2 is the second child of group 0: 0 is the header, and 1 and 2 are its
		// children.
		list.performItemClick(null, 2, 0);
		ReportListActivity report = started(reports, ReportListActivity.class);
		String page = page((WebView) report.findViewById(R.id.webView));
		assertTrue(page, page.contains("/report/ReportView.jsp?reportId=30&ismobview=1\n"));
		assertTrue(page, page.contains("<h1>月度考勤汇总</h1>") && page.contains("用户：张三"));
	}

	@Test
	public void reportsBelow25KeepTheirAddressAndThoseFrom2665To2678JoinItsQuery() throws Exception {
		LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		ReportActivity reports = start(ReportActivity.class);
		ExpandableListView list = reportList(reports);
		list.performItemClick(null, 1, 0);
		String page = page((WebView) started(reports, ReportListActivity.class).findViewById(R.id.webView));
		// Report 3 keeps its address unchanged: nothing follows the id.
		assertTrue(page, page.contains("/report/ReportView.jsp?reportId=3\n") && page.contains("<h1>员工花名册</h1>"));

		// With group 0 open, flat 3 is group 1's header, which expands it. Flat 4 is then group
		// 1's first child.
		list.performItemClick(null, 3, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.performItemClick(null, 4, 0);
		page = page((WebView) started(reports, ReportListActivity.class).findViewById(R.id.webView));
		assertTrue(page, page.contains("?type=month&reportId=2670&ismobview=1\n") && page.contains("<h1>费用报销统计</h1>"));
	}

	@Test
	public void nextOpenShowsTheCachedListWithoutTheServer() throws Exception {
		LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		reportList(start(ReportActivity.class));
		// With the server stopped, the next screen can only show the cached list.
		OfficeServer.stop();

		ExpandableListView list = (ExpandableListView) start(ReportActivity.class).findViewById(R.id.lv_report);
		// The new screen starts with its groups collapsed, so only group 1 is opened.
		list.expandGroup(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("人事报表\n财务报表\n1.  \n费用报销统计\n", shown(list));
	}
}
