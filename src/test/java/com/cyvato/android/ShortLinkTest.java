/*
 * Tests public short links made from the file list and kept in ShortLinkManager, checking each
 * step by the HTTP status of the link itself: 200 when it is served, 403 without its password, 404
 * after removal. clip() reads the system clipboard, where the app copies links, and status() opens
 * a connection to a link and returns its response code. The manager test gets its link through
 * ShortLinkAPI, then changes the password, copies, sends and removes the link through the
 * manager's popup.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.android.api.ShortLinkAPI;
import com.cyvato.android.widget.IconGridAdapter;

/** Public short links: made from the file list, kept in ShortLinkManager. */
@RunWith(RobolectricTestRunner.class)
public class ShortLinkTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/**
	 * getText() is null when the clipboard is empty, so the toString call then throws.
	 */
	static String clip() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.getText().toString();
	}

	static int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void createsLinkAndCopiesIt() throws Exception {
		TransferTest.put("alice", "/c.txt", 30);
		ResourceList rl = TransferTest.files("alice", "alice123");
		FilesTest.longPress(rl, "c.txt");
		FilesTest.choose(R.string.context_menu_share_link);
		AlertDialog grid = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing share link opens a grid dialog backed by IconGridAdapter. Its positive button
		// creates the link and copies it.
		assertTrue(((GridView) grid.findViewById(R.id.gridView)).getAdapter() instanceof IconGridAdapter);
		grid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so the copied link is on the clipboard before it is read.
		Device.idle();
		assertTrue(clip().startsWith("https://portal.example/s/"));
		assertEquals(200, status(clip()));
	}

	@Test
	public void managerChangesPasswordAndStopsLink() throws Exception {
		TransferTest.put("alice", "/c.txt", 30);
		Device.login("alice", "alice123");
		String link = ShortLinkAPI.getInstance().getShortURLAndDeadline("/c.txt").getString("shortUrl");
		ShortLinkManager m = Robolectric.buildActivity(ShortLinkManager.class, new Intent(RuntimeEnvironment.getApplication(), ShortLinkManager.class))
				.setup().get();
		ListView lv = (ListView) m.findViewById(R.id.ShortLinkList);
		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		AlertDialog pop = ShadowAlertDialog.getLatestAlertDialog();
		// not a paid user as the code reads it: the portal's 30 days, shown as 31
		assertTrue(((TextView) pop.findViewById(R.id.short_link_hint)).getText().toString().contains(" 31 "));
		((EditText) pop.findViewById(R.id.pw_edit)).setText("secret");
		// After the password "secret" is saved, the bare link is refused with 403 and the link
		// with ?pwd=secret is served.
		pop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.toast(m.getString(R.string.update_success));
		assertEquals(403, status(link));
		assertEquals(200, status(link + "?pwd=secret"));

		// Waits for the list to hold its one link again before the popup is reopened.
		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		pop = ShadowAlertDialog.getLatestAlertDialog();
		pop.findViewById(R.id.copyBtn).performClick();
		assertEquals(link, clip());
		// a messaging app on the device: the share grid offers it, with the link
		ResolveInfo mms = new ResolveInfo();
		mms.activityInfo = new ActivityInfo();
		mms.activityInfo.packageName = "com.android.mms";
		mms.activityInfo.name = "com.android.mms.ui.ComposeMessageActivity";
		mms.activityInfo.applicationInfo = new ApplicationInfo();
		mms.activityInfo.applicationInfo.packageName = "com.android.mms";
		shadowOf(m.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mms);
		pop.findViewById(R.id.sendBtn).performClick();
		GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridView);
		grid.performItemClick(null, 0, 0);
		// The started intent targets that package and carries the link as EXTRA_TEXT.
		Intent sent = Device.started();
		assertEquals("com.android.mms", sent.getComponent().getPackageName());
		assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));

		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		pop = ShadowAlertDialog.getLatestAlertDialog();
		// Removing the link empties the list, and the link then answers 404.
		pop.findViewById(R.id.removeLinkBtn).performClick();
		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 0);
		assertEquals(404, status(link));
	}
}
