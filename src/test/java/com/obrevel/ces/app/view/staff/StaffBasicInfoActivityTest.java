package com.obrevel.ces.app.view.staff;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;
import com.obrevel.stub.server.OfficeServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.obrevel.ces.app.view.staff.StaffListActivityTest.openTile;
import static com.obrevel.ces.app.view.staff.StaffListActivityTest.texts;
import static com.obrevel.ces.app.view.staff.StaffListActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StaffBasicInfoActivityTest extends JobTestCase {

	/** Zhangsan's own details, opened from his name in the staff list. */
	private static StaffBasicInfoActivity ownRecord() throws Exception {
		StaffListActivity list = openTile("人员信息", StaffListActivity.class);
		((View) withText(list.findViewById(R.id.staff_table), "张三").getParent()).performClick();
		return loaded(started(list, StaffBasicInfoActivity.class));
	}

	private static <T extends Activity> T loaded(final T a) throws Exception {
		await(a, () -> texts(a.getWindow().getDecorView()).contains("：|"));
		return a;
	}

	private static String shown(final Activity a, final String text) throws Exception {
		await(a, () -> texts(a.getWindow().getDecorView()).contains(text));
		return texts(a.getWindow().getDecorView());
	}

	@Test
	public void detailsLeadToPrivateResumeAndSubordinates() throws Exception {
		StaffBasicInfoActivity info = ownRecord();
		String all = texts(info.findViewById(R.id.staff_props));
		assertTrue(all, all.contains("部门：|办公室|") && all.contains("办公室：|301室|") && all.contains("手机：|13800000001|"));
		assertEquals("角色：员工、部门经理", ((TextView) info.findViewById(R.id.staff_roles)).getText().toString());

		info.findViewById(R.id.btn_private).performClick();
		assertTrue(shown(started(info, StaffPrivateInfoActivity.class), "王芳").contains("籍贯|北京|"));
		info.findViewById(R.id.btn_resume).performClick();
		assertTrue(shown(started(info, StaffResumeInfoActivity.class), "北京大学").contains("合同类型|"));
		info.findViewById(R.id.btn_subordinate).performClick();
		StaffSubordinateActivity subs = started(info, StaffSubordinateActivity.class);
		assertTrue(shown(subs, "下属(2)").contains("|李四|"));

		((View) withText(subs.getWindow().getDecorView(), "王五").getParent()).performClick();
		StaffBasicInfoActivity other = loaded(started(subs, StaffBasicInfoActivity.class));
		assertEquals(View.GONE, other.findViewById(R.id.btn_private).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.btn_resume).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.staff_self).getVisibility());
		other.findViewById(R.id.btn_subordinate).performClick();
		assertTrue(shown(started(other, StaffSubordinateActivity.class), "下属(0)").endsWith("下属(0)|*无相关人员记录*|"));
	}

	@Test
	public void ownRecordSavesTheNumbersAndThePhoto() throws Exception {
		final StaffBasicInfoActivity info = ownRecord();
		((TextView) withText(info.findViewById(R.id.staff_props), "301室")).setText("302室");
		info.findViewById(R.id.btn_save).performClick();
		await(info, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("302室", OfficeServer.staff.get("zhangsan").get("workroom"));
		assertEquals("6001", OfficeServer.staff.get("zhangsan").get("nS"));
		Intent again = new Intent(info, StaffBasicInfoActivity.class).putExtra("userid", "1");
		assertTrue(texts(loaded(org.robolectric.Robolectric.buildActivity(StaffBasicInfoActivity.class, again).setup().get())
				.findViewById(R.id.staff_props)).contains("办公室：|302室|"));

		info.findViewById(R.id.btn_photo).performClick();
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File(info.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2});
		out.close();
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		await(info, () -> "照片已上传".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("\u0089PNG\u0000\u0001\u0002", OfficeServer.photos.get("1"));
	}
}
