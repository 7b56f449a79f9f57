/*
 * Drives the grading screen reached from a document's detail view. Choosing a score and entering a
 * reason saves the grade, and the mark log then lists it. Saving without a score is refused with a
 * toast and the form stays open. The cell and rows helpers read the log's list, where a separator
 * follows each row view, and the mark log tests reuse them.
 */
package com.obrevel.ces.app.view;

import android.view.ViewGroup;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.obrevel.ces.app.view.NoticeActivityTest.ZHANGSAN;
import static com.obrevel.ces.app.view.NoticeActivityTest.openDocument;
import static com.obrevel.ces.app.view.NoticeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DocMarkActivityTest extends JobTestCase {

	/** The cell of a log row (rows and their separator lines alternate in the log's list). */
	static String cell(ViewGroup log, int row, int column) {
		// Row n sits at child 2n because a separator follows each row; for example, row 1 is child
		// 2.
		return text(((ViewGroup) log.getChildAt(2 * row)).getChildAt(column));
	}

	/** Waits until the log screen shows the number of rows. */
	static ViewGroup rows(BaseActivity screen, int id, int count) throws Exception {
		final ViewGroup log = (ViewGroup) screen.findViewById(id);
		// A count of rows means 2 × count children; for example, 3 rows means 6 children.
		await(screen, () -> log.getChildCount() == 2 * count);
		return log;
	}

	@Test
	public void gradeAndReasonAreStoredAndTheMarkLogListsThem() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 1, "安全生产管理制度");
		info.findViewById(R.id.btn_mark).performClick();
		final DocMarkActivity mark = started(info, DocMarkActivity.class);
		// radio4 is the score that is read back below as "4".
		mark.findViewById(R.id.radio4).performClick();
		type(mark, R.id.MkepInput, "写得好");
		mark.findViewById(R.id.btn_save).performClick();
		await(mark, () -> "评分成功".equals(ShadowToast.getTextOfLatestToast()));

		MarkLogActivity log = started(mark, MarkLogActivity.class);
		// Three rows are expected after the save. Row 0 holds the new grade, with grader, score,
		// document title and reason in columns 2 to 5.
		ViewGroup rows = rows(log, R.id.logLL, 3);
		assertEquals("张三", cell(rows, 0, 2));
		assertEquals("4", cell(rows, 0, 3));
		assertEquals("安全生产管理制度", cell(rows, 0, 4));
		assertEquals("写得好", cell(rows, 0, 5));
	}

	@Test
	public void noScoreIsRefusedAndTheFormStays() throws Exception {
		NoticeInfoActivity info = openDocument(ZHANGSAN, 1, "安全生产管理制度");
		info.findViewById(R.id.btn_mark).performClick();
		DocMarkActivity mark = started(info, DocMarkActivity.class);
		type(mark, R.id.MkepInput, "写得好");
		mark.findViewById(R.id.btn_save).performClick();

		// The toast is read without waiting, so the refusal happens at once, before any request.
		assertEquals("必须选择好分数才能提交！", ShadowToast.getTextOfLatestToast());
		assertFalse(mark.isFinishing());
		assertNull(shadowOf(mark).getNextStartedActivity());
	}
}
