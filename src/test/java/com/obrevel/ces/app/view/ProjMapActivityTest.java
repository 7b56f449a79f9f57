package com.obrevel.ces.app.view;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjMapActivityTest extends JobTestCase {

	/** Signs in as zhangsan, taps the map's tile and waits for the toast of its first list. */
	static <T extends BaseActivity> T openMap(int tile, Class<T> cls, String toast) throws Exception {
		MainActivity main = LoginActivityTest.signIn("zhangsan", "123456", "zhangsan(张三)");
		main.findViewById(R.id.table).findViewWithTag(tile).performClick();
		T map = started(main, cls);
		awaitToast(map, toast);
		return map;
	}

	/**
	 * Compares the latest toast's exact text. An earlier toast with the same text satisfies this
	 * at once.
	 */
	static void awaitToast(BaseActivity a, String text) throws Exception {
		await(a, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static BaiduMap map(BaseActivity a) {
		return ((MapView) a.findViewById(R.id.bmapView)).getMap();
	}

	/** Checks that every marker has the icon, taps the first one and returns the pop-up's text. */
	static String tapFirst(BaseActivity a, int icon, int count) {
		// The marker count is checked first, so a stale set of markers fails here and not on the
		// pop-up.
		assertEquals(count, map(a).getMarkers().size());
		for (Marker m : map(a).getMarkers())
			assertEquals(BitmapDescriptorFactory.fromResource(icon), m.getIcon());
		map(a).performMarkerClick(map(a).getMarkers().get(0));
		TextView pop = (TextView) a.findViewById(R.id.tv_title);
		// The pop-up is shown by making the title's parent visible.
		assertEquals(View.VISIBLE, ((View) pop.getParent()).getVisibility());
		return pop.getText().toString();
	}

	/** Picks an item of a search panel's spinner as a user does. */
	static void pick(BaseActivity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Run the main looper so the selection's callback finishes before the next step reads the
		// panel.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheUnitsProjectsUnderConstructionAndATappedOnesDetails() throws Exception {
		ProjMapActivity a = openMap(14, ProjMapActivity.class, "在建项目总数：2");

		String details = tapFirst(a, R.drawable.icon_markb, 2);
		assertTrue(details, details.startsWith("项目详细信息\n所属单位：第一工程公司\n项目名称：滨湖办公楼\n项目类别：房建"));
		// The unit spinner offers only one unit.
		assertEquals(1, ((Spinner) a.findViewById(R.id.dwmc)).getCount());
	}

	@Test
	public void searchAsksAgainWithThePanelsConditions() throws Exception {
		ProjMapActivity a = openMap(14, ProjMapActivity.class, "在建项目总数：2");
		a.findViewById(R.id.title_right_button).performClick();
		pick(a, R.id.pjlb, 2);
		type(a, R.id.pname, "快速");
		// Asking for the paused status brings the completed projects, shown with the other marker
		// icon.
		a.findViewById(R.id.project_pause).performClick();
		a.findViewById(R.id.bt_search).performClick();
		awaitToast(a, "竣工项目总数：1");

		String details = tapFirst(a, R.drawable.icon_mard, 1);
		assertTrue(details, details.contains("项目名称：东部快速路") && details.contains("合同金额(万元)：22500"));
		assertEquals(map(a).getMarkers().get(0).getPosition(), map(a).getTarget());
	}

	/** Opened with nobody signed in, the map screen hands over to the sign-in screen and ends. */
	static void opensTheSignIn(Class<? extends BaseActivity> cls) {
		// Only create runs. The screen must hand over during onCreate, before start or resume.
		ActivityController<? extends BaseActivity> map = Robolectric.buildActivity(cls).create();
		// A device ends the app when onCreate did not call through to Activity.onCreate.
		assertTrue(ReflectionHelpers.<Boolean>getField(map.get(), "mCalled"));
		assertTrue(map.get().isFinishing());
		// The sign-in screen is the next activity started.
		assertEquals(LoginActivity.class.getName(), shadowOf(map.get()).getNextStartedActivity().getComponent().getClassName());
		// Destroy the half-started activity so it does not outlive the test.
		map.destroy();
	}

	@Test
	public void withNobodySignedInTheSignInOpens() {
		opensTheSignIn(ProjMapActivity.class);
	}
}
