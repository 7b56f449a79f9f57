/*
 * Tests of the party-organisation map screen, built on the map helpers of ProjMapActivityTest.
 * Tile 15 opens the screen, and the first query's total arrives as a toast. The markers are then
 * checked for a single icon, and the first one is tapped to read its pop-up. A search through the
 * panel replaces the markers. A screen opened with nobody signed in hands over to sign-in.
 */
package com.obrevel.ces.app.view;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;

import static com.obrevel.ces.app.view.ProjMapActivityTest.awaitToast;
import static com.obrevel.ces.app.view.ProjMapActivityTest.map;
import static com.obrevel.ces.app.view.ProjMapActivityTest.openMap;
import static com.obrevel.ces.app.view.ProjMapActivityTest.pick;
import static com.obrevel.ces.app.view.ProjMapActivityTest.tapFirst;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PartyMapActivityTest extends JobTestCase {

	@Test
	public void showsTheOrganisationsSetUpAndATappedOnesDetails() throws Exception {
		PartyMapActivity a = openMap(15, PartyMapActivity.class, "设立党组织总数：2");

		// The two organisations that are set up are both drawn with the green pin.
		String details = tapFirst(a, R.drawable.icon_green_pin, 2);
		assertTrue(details, details.startsWith("党组织详细信息\n所属单位：示例单位01\n党组织名称：第一工程公司党委\n党组织类型：党委"));
	}

	@Test
	public void searchAsksAgainWithThePanelsConditions() throws Exception {
		PartyMapActivity a = openMap(15, PartyMapActivity.class, "设立党组织总数：2");
		a.findViewById(R.id.btnSearch).performClick();
		// Spinner positions and the second radio choose the conditions. The answer counts revoked
		// organisations, which are drawn with the red pin.
		pick(a, R.id.DwmcSpinner, 2);
		pick(a, R.id.PjlbSpinner, 3);
		type(a, R.id.ettProjName, "快速");
		a.findViewById(R.id.myRadio2Layout).performClick();
		a.findViewById(R.id.btn_sure).performClick();
		awaitToast(a, "撤销党组织总数：1");

		String details = tapFirst(a, R.drawable.icon_red_pin, 1);
		assertTrue(details, details.contains("党组织名称：东部快速路项目党支部"));
		// After a search the map is centred on the first marker.
		assertEquals(map(a).getMarkers().get(0).getPosition(), map(a).getTarget());
	}

	@Test
	public void withNobodySignedInTheSignInOpens() {
		ProjMapActivityTest.opensTheSignIn(PartyMapActivity.class);
	}
}
