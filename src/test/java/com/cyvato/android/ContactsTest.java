/*
 * Drives the contact manager, reached through the home screen's avatar menu, the way a user would.
 * fromMenu opens it, answer fills and confirms text dialogs, longPick picks from a row's menu, and
 * confirm and cancel close the confirmation dialogs. Server replies arrive off the main thread, so
 * each step waits with Device.waitFor for the list or toast it expects rather than asserting at
 * once. One test adds contacts by id and by QR scan and deletes one. The other creates, renames,
 * fills, trims and deletes a group.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import java.lang.reflect.Method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.contact.ContactGroup;
import com.cyvato.android.contact.ContactManagerRoot;
import com.cyvato.android.qr.encoding.QREncoder;
import com.cyvato.android.qr.scan.QRScanActivity;
import com.cyvato.android.qr.view.QRDisplayActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends AppTest {

	@Before
	public void boot() throws Exception {
		// Boots a fresh device for each test.
		Device.boot(true);
	}

	/** Opens the home screen's avatar menu and picks the item labelled label; returns the screen it opens. */
	static <T extends Activity> T fromMenu(CyvaTo home, int label, Class<T> screen) throws Exception {
		home.findViewById(R.id.btn_user_avatar).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) popup.getContentView().findViewById(R.id.poplist);
		String want = home.getString(label);
		// Compares each popup row's TITLE with the label string and clicks every row that matches.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (want.equals(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("TITLE")))
				lv.performItemClick(null, i, i);
		return Device.next(screen);
	}

	/** Types text into the dialog's field and confirms it. */
	static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private static String names(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// An adapter that is not yet set gives an empty string, and otherwise the items' strings
		// are joined with commas.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			sb.append(sb.length() > 0 ? "," : "").append(lv.getAdapter().getItem(i));
		return sb.toString();
	}

	/** J32: contacts added by id (with the unknown and duplicate messages) and by QR scan; one deleted after another's delete was cancelled. */
	@Test
	public void contacts() throws Exception {
		ContactManagerRoot cm = fromMenu(Device.home("alice", "alice123"), R.string.cyvato_contact_btn_label, ContactManagerRoot.class);
		ListView members = (ListView) cm.findViewById(R.id.contact_listview_member);
		Device.waitFor(() -> members.getAdapter() != null);
		shadowOf(cm).clickMenuItem(ContactManagerRoot.MENU_ADD_CONTACT);
		answer("bob");
		toast(cm.getString(R.string.add_complete));
		shadowOf(cm).clickMenuItem(ContactManagerRoot.MENU_ADD_CONTACT);
		answer("bob");
		toast(cm.getString(R.string.contact_already_exist));
		shadowOf(cm).clickMenuItem(ContactManagerRoot.MENU_ADD_CONTACT);
		answer("nobody");
		toast(cm.getString(R.string.contact_not_exist));
		// Of the three adds, only the first succeeds, so the list ends up holding one contact.
		Device.waitFor(() -> names(members).equals("bob"));

		// with a camera, the add menu offers a QR scan: carol's code read from a preview frame
		shadowOf(cm.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(cm).clickMenuItem(ContactManagerRoot.MENU_ADD_CONTACT);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult scan = shadowOf(cm).getNextStartedActivityForResult();
		QRScanActivity qr = Robolectric.buildActivity(QRScanActivity.class, scan.intent).setup().get();
		Bitmap code = new QREncoder(QRDisplayActivity.PREFIX + "carol", null, "TEXT_TYPE", "QR_CODE", 300).encodeAsBitmap();
		int w = code.getWidth(), h = code.getHeight();
		int[] px = new int[w * h];
		code.getPixels(px, 0, w, 0, 0, w, h);
		// Builds a buffer of the YUV 4:2:0 preview size: w*h luminance bytes followed by w*h/2
		// chroma bytes that are left at zero.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int i = 0; i < px.length; i++)
			frame[i] = (byte) (px[i] & 0xff);
		// Reflection calls the private frame handler directly, with no camera. It returns true
		// once the frame decodes.
		Method handle = QRScanActivity.class.getDeclaredMethod("handleFrame", byte[].class, int.class, int.class);
		handle.setAccessible(true);
		assertEquals(true, handle.invoke(qr, frame, w, h));
		// Hands the scanner's result back to the contact manager, as the system would on its
		// return.
		shadowOf(cm).receiveResult(scan.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
		Device.waitFor(() -> names(members).equals("bob,carol"));

		// Deleting row 0 is cancelled and deleting row 1 is confirmed, so only the first contact
		// remains.
		longPick(members, 0, 0);
		cancel();
		longPick(members, 1, 0);
		confirm();
		Device.waitFor(() -> names(members).equals("bob"));
	}

	/** Waits for the toast that the server's reply brings. */
	private static void toast(String text) throws InterruptedException {
		Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void click(ListView lv, int pos) {
		// A real row view is built to pass along with the click.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Device.idle();
	}

	/** Long-presses a row and picks item of the menu it shows. */
	private static void longPick(ListView lv, int pos, int item) {
		// Calls the listener directly with a null view, since the handler is given only the
		// position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Device.idle();
	}

	private static void confirm() {
		FilesTest.confirm(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void cancel() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
	}

	/** J32: a group created, renamed, given members from the contacts tab, a member removed in ContactGroup after another's removal was cancelled, deleted. */
	@Test
	public void groups() throws Exception {
		ContactManagerRoot cm = fromMenu(Device.home("alice", "alice123"), R.string.cyvato_contact_btn_label, ContactManagerRoot.class);
		ListView members = (ListView) cm.findViewById(R.id.contact_listview_member);
		ListView groups = (ListView) cm.findViewById(R.id.contact_listview_group);
		Device.waitFor(() -> members.getAdapter() != null);
		for (String id : new String[] { "bob", "carol" }) {
			shadowOf(cm).clickMenuItem(ContactManagerRoot.MENU_ADD_CONTACT);
			answer(id);
		}
		Device.waitFor(() -> names(members).equals("bob,carol")); // the adds' refresh, shown on this tab
		TabHost tabs = (TabHost) cm.findViewById(android.R.id.tabhost);
		// Tab 1 holds the groups, and the group menu items act on it.
		tabs.setCurrentTab(1);
		shadowOf(cm).clickMenuItem(ContactManagerRoot.MENU_ADD_GROUP);
		answer("friends");
		toast(cm.getString(R.string.create_group_complete));
		shadowOf(cm).clickMenuItem(ContactManagerRoot.MENU_ADD_GROUP);
		answer("friends");
		// A second group with the same name is refused.
		toast(cm.getString(R.string.create_group_fail));
		// Item 0 of a group's long-press menu renames it.
		longPick(groups, 0, 0);
		answer("pals");
		toast(cm.getString(R.string.rename_group_complete));
		assertEquals("pals", names(groups));

		// both contacts picked on the contacts tab and added to the group
		tabs.setCurrentTab(0);
		// Both contacts are selected on the contacts tab and then added to the group through the
		// add button.
		Device.waitFor(() -> names(members).equals("bob,carol"));
		click(members, 0);
		click(members, 1);
		cm.getWindow().getDecorView().findViewById(R.id.add).performClick();
		confirm();
		Device.waitFor(() -> cm.getString(R.string.toast_add_success).equals(ShadowToast.getTextOfLatestToast()));

		tabs.setCurrentTab(1);
		click(groups, 0);
		// Clicking a group starts ContactGroup, which is built here from that started Intent.
		ContactGroup group = Robolectric.buildActivity(ContactGroup.class, Device.nextStarted()).setup().get();
		ListView in = (ListView) group.findViewById(R.id.contact_listview);
		Device.waitFor(() -> in.getAdapter() != null);
		assertEquals("bob,carol", names(in));
		longPick(in, 0, 0);
		cancel();
		longPick(in, 1, 0);
		confirm();
		// confirm already idles the main thread, so the removal shows without a wait.
		assertEquals("bob", names(in));

		// Item 1 of the group menu deletes the group, which leaves the groups list empty.
		longPick(groups, 0, 1);
		confirm();
		toast(cm.getString(R.string.del_group_done));
		assertEquals("", names(groups));
	}
}
