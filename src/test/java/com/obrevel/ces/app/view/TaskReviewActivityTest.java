/*
 * Drives a forward from an opened form through the review screen, which checks its required inputs
 * one at a time before the request goes out. The form's forward button finishes the form and
 * starts the review activity, which the test then builds from that intent. Pressing ok reports the
 * missing receivers first, then, once a person is picked, the missing opinion, and only then asks
 * for confirmation. The test ends by reading the stub server's forward list and the request's last
 * log entry.
 */
package com.obrevel.ces.app.view;

import android.content.Intent;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.ces.app.view.select.MultiPersonActivity;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskReviewActivityTest extends JobTestCase {

	@Test
	public void aForwardNeedsReceiversAndAnOpinionAndPutsTheRequestInTheirToDo() throws Exception {
		TaskInfoActivity form = TaskInfoActivityTest.open("lisi", "654321", 1, 2);
		TaskInfoActivityTest.button(form.mainlayout, "转发").performClick();
		assertTrue(form.isFinishing());
		// The review screen is built from the intent the form started, so it gets the same extras
		// that a real launch would pass.
		ActivityController<TaskReviewActivity> c = Robolectric.buildActivity(TaskReviewActivity.class,
				shadowOf(form).getNextStartedActivity()).setup();
		TaskReviewActivity review = c.get();
		// texts collects every text under the container into the list it is given, so the check
		// passes wherever the request's title sits in that layout.
		assertTrue(TaskInfoActivityTest.texts(review.findViewById(R.id.ll_container), new ArrayList<String>())
				.contains("关于年终安全检查的通知"));

		review.findViewById(R.id.ll_container).findViewWithTag("ok").performClick();
		assertEquals("\"转发接收人\"必须填写!", ShadowToast.getTextOfLatestToast());

		review.findViewById(R.id.ll_container).findViewWithTag("search").performClick();
		Intent picker = shadowOf(review).getNextStartedActivity();
		assertEquals(MultiPersonActivity.class.getName(), picker.getComponent().getClassName());
		// The search button starts the multi-person picker with type 17 as a string extra.
		assertEquals("17", picker.getStringExtra("type"));
		// The picker leaves its confirmed pick in the context, as it does for a form field.
		Map content = review.getContext().getContent();
		content.put("mark", "mark");
		content.put("fieldValue", "1");
		content.put("fieldShowValue", "张三");
		// Pausing and resuming the screen makes it read the pick left in the context and show it
		// in the receiver line.
		c.pause().resume();
		// The receiver line ends with a space after 张三.
		assertEquals("张三 ", ((TextView) review.findViewById(R.id.listSubInfo)).getText().toString());

		review.findViewById(R.id.ll_container).findViewWithTag("ok").performClick();
		assertEquals("\"签字意见\"必须填写!", ShadowToast.getTextOfLatestToast());

		review.findViewById(R.id.tv_remark_select).performClick();
		// The opinion list's item 1 fills the remark with 已审核, which clears the last missing
		// input.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("已审核", review.remark.getText().toString());
		review.findViewById(R.id.ll_container).findViewWithTag("ok").performClick();
		assertEquals("是否转发该流程？", TaskInfoActivityTest.dialogTitle());
		// dialog_btn confirms the dialog, and the test then polls until the review screen is
		// finishing before it reads the server's state.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
		await(review, () -> review.isFinishing());

		assertTrue(OfficeServer.forwards.contains("901|zhangsan"));
		// The forward is recorded against 901 with zhangsan, the login of the picked 张三, and the
		// last log entry for 901 holds lisi, the forward action and the chosen opinion.
		assertEquals("92|lisi|forward|已审核", TaskInfoActivityActionsTest.lastLog("901"));
	}
}
