/*
 * Checks the screen that lists the request types a user may create: the grouped list, its cached
 * copy, and the intent a chosen type starts. Each group and its children are rendered through the
 * adapter into one string: the group text with a colon, each child text with a comma, and a
 * semicolon per group. The string stays empty while the adapter is unset, which the tests wait on.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskNewTypeActivityTest extends JobTestCase {

	/** Each group's name and its entries' texts as the list draws them. */
	static String shown(TaskNewTypeActivity a) {
		ExpandableListView view = (ExpandableListView) a.findViewById(R.id.new_request_types);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		// A null adapter ends the loop at once and yields an empty string.
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			s.append(((TextView) adapter.getGroupView(g, true, null, view)).getText()).append(':');
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				s.append(((TextView) adapter.getChildView(g, c, false, null, view).findViewById(R.id.listSubInfo)).getText()).append(',');
			s.append(';');
		}
		return s.toString();
	}

	@Test
	public void theTypesTheUserMayCreateAreListedCachedAndOpenAnEmptyForm() throws Exception {
		MainActivity main = LoginActivityTest.signIn("lisi", "654321", "lisi(李四)");
		final TaskNewTypeActivity types = TaskListActivityTest.openTile(main, 0, TaskNewTypeActivity.class);
		await(types, () -> !shown(types).isEmpty());
		String all = "行政事务:请假申请,请假申请(代张三),;财务事务:费用报销,;工程管理:工程联系单,;";
		assertEquals(all, shown(types));
		// The type list is cached as JSON in preferences, including the agent's name.
		assertTrue(types.unsupport.getString("reqList", "").contains("\"agentName\":\"(代张三)\""));

		ExpandableListView view = (ExpandableListView) types.findViewById(R.id.new_request_types);
		view.expandGroup(0);
		// With only group 0 expanded, flat position 2 is that group's second child, the agent
		// entry, hence isAgent.
		view.performItemClick(null, 2, 0);
		Intent next = shadowOf(types).getNextStartedActivity();
		assertEquals(TaskInfoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isCreateMode", false));
		assertEquals("5", next.getStringExtra("type"));
		assertTrue(next.getBooleanExtra("isAgent", false));

		OfficeServer.stop();
		// With the server stopped, a new screen still shows the same list, read from the cache.
		assertEquals(all, shown(start(TaskNewTypeActivity.class)));
	}
}
