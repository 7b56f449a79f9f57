/*
 * Checks the address book. After a search lists three people, tapping a number opens a dialog to
 * text or dial it, and a long press offers to save the person to the phone's contacts. The test
 * reads the intents the book starts and the rows written to the content resolver. A second test
 * opens the organisation tree from the menu, expands a department and sends a text from a person's
 * menu.
 */
package com.obrevel.ces.app.view.staff;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrevel.ces.app.JobTestCase;
import com.obrevel.ces.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.obrevel.ces.app.view.staff.StaffListActivityTest.openTile;
import static com.obrevel.ces.app.view.staff.StaffListActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressListActivityTest extends JobTestCase {

	private static View dialogView(int id) {
		// Looks the view up in the latest alert dialog, so it must be called after the dialog in
		// question is shown.
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
	}

	@Test
	public void numbersOfferDialSmsAndSavingToContacts() throws Exception {
		final AddressListActivity book = openTile("通讯录", AddressListActivity.class);
		book.findViewById(R.id.search_query).performClick();
		// The search runs asynchronously, and the name label reads 共 3 人 once three people are
		// listed.
		await(book, () -> "共 3 人".equals(((TextView) book.findViewById(R.id.rf_m_name)).getText().toString()));
		ListView list = (ListView) book.findViewById(R.id.listview);
		// With a null convert view the adapter builds the row afresh, so the test can click inside
		// it without the list laying it out.
		View zhangsan = list.getAdapter().getView(0, null, list);
		assertTrue(texts(zhangsan).startsWith("1.张三(zhangsan)|"));

		zhangsan.findViewById(R.id.rf_m_mobile).performClick();
		assertEquals("13800000001", ((TextView) dialogView(R.id.rf_m_mobile)).getText().toString());
		dialogView(R.id.sendmsg).performClick();
		Intent sms = shadowOf(book).getNextStartedActivity();
		// The text-message button starts an intent whose data is sms: plus the mobile number.
		assertEquals("sms:13800000001", sms.getDataString());
		zhangsan.findViewById(R.id.rf_m_telephone).performClick();
		// The telephone's dialog hides the mobile row and offers only its own number.
		assertEquals(View.GONE, dialogView(R.id.mobile_item).getVisibility());
		dialogView(R.id.makecall2).performClick();
		Intent dial = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Dialing uses ACTION_DIAL with a tel: URI, which only opens the dialer.
		assertEquals("tel:010-62310001", dial.getDataString());

		book.onItemLongClick(list, zhangsan, 0, 0);
		assertEquals("张三", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		dialogView(R.id.addContact).performClick();
		assertEquals("联系人已添加.", ShadowToast.getTextOfLatestToast());
		List<ShadowContentResolver.InsertStatement> saved = shadowOf(book.getContentResolver()).getInsertStatements();
		// Saving 张三 writes several rows: insert 1 holds the given name and insert 3 the mobile
		// number.
		assertEquals("张三", saved.get(1).getContentValues().getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
		assertEquals("13800000001", saved.get(3).getContentValues().getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		// 李四 has a telephone only: no empty mobile row; a number's dialog then has its own title and no saving.
		View lisi = list.getAdapter().getView(1, null, list);
		book.onItemLongClick(list, lisi, 1, 1);
		dialogView(R.id.addContact).performClick();
		// Seven insert statements exist once 李四's contact is added as well.
		assertEquals(7, shadowOf(book.getContentResolver()).getInsertStatements().size());
		lisi.findViewById(R.id.rf_m_telephone).performClick();
		assertEquals("请选择操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// This telephone dialog is titled 请选择操作 and hides the add-contact row.
		assertEquals(View.GONE, dialogView(R.id.addContactRow).getVisibility());

		book.onItemLongClick(list, list.getAdapter().getView(2, null, list), 2, 2);
		// The third person has no number, so a long press shows a toast instead of a dialog.
		assertEquals("没有可选择的联系方式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void organisationTreeOpensDepartmentsAndOffersNumbers() throws Exception {
		AddressListActivity book = openTile("通讯录", AddressListActivity.class);
		shadowOf(book).clickMenuItem(R.id.myorg);
		final AddressTreeActivity tree = started(book, AddressTreeActivity.class);
		final View rows = tree.findViewById(R.id.tree_rows);
		await(tree, () -> texts(rows).length() > 0);
		// The tree's first level lists three departments, each marked with + until it is opened.
		assertEquals("+ 办公室|+ 工程部|+ 财务部|", texts(rows));

		StaffListActivityTest.withText(rows, "+ 办公室").performClick();
		await(tree, () -> texts(rows).startsWith("张三"));
		StaffListActivityTest.withText(rows, "张三  13800000001  010-62310001").performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// A person's row opens a three-item menu, and item 2 starts a text to the mobile number.
		assertEquals(3, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(2);
		assertEquals("sms:13800000001", shadowOf(tree).getNextStartedActivity().getDataString());
	}
}
