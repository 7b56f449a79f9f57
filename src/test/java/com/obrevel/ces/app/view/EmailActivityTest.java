/*
 * Opens the mail tile from the main grid and checks the screen title. It also checks that the web
 * view shows the signed-in user's inbox heading and two expected subjects, and leaves out a third
 * subject.
 */
package com.obrevel.ces.app.view;

import android.webkit.WebView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EmailActivityTest extends JobTestCase {

	@Test
	public void mailTileShowsTheInboxOfTheSignedInUser() throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		ReportActivityTest.tap(main.findViewById(R.id.table), "内部邮件");
		EmailActivity mail = started(main, EmailActivity.class);

		assertEquals("内部邮件", ((TextView) mail.findViewById(R.id.web_title)).getText().toString());
		// The page text is also passed as each assertion's message, so a failure prints what was
		// loaded.
		String page = ReportActivityTest.page((WebView) mail.findViewById(R.id.web));
		assertTrue(page, page.contains("<h1>张三的收件箱</h1>") && page.contains("李四：工程进度周报")
				&& page.contains("王五：十一月报销单据"));
		assertFalse(page, page.contains("下周例会材料"));
	}
}
