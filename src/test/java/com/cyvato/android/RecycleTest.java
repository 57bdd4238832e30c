/*
 * Exercises the recycle bin against the portal. It first creates a folder Trip holding a.txt and
 * another a.txt at the root over WebDAV, then deletes both. In the bin the test opens the deleted
 * folder and restores its file. It checks that a restore is refused when a file of the same name
 * exists, then purges everything by select-all. names flattens the list for comparison, and done
 * waits for the result toast and the closing of the progress dialog.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.api.DeleteAPI;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.recycle.RecycleManagerEX;
import com.cyvato.android.service.WebDavManipulate;

@RunWith(RobolectricTestRunner.class)
public class RecycleTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/**
	 * Joins the FILE_NAME entry of each adapter row with commas: two rows give "Trip,a.txt", an
	 * empty list gives "". Each row must be a HashMap.
	 */
	private static String names(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(sb.length() > 0 ? "," : "").append(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("FILE_NAME"));
		return sb.toString();
	}

	/** Waits for the toast text, then for the reload the screen starts after each action. */
	private static void done(RecycleManagerEX bin, int toast) throws Exception {
		// The toast is compared with the text of the given string resource, so a success and a
		// failure message are told apart.
		Device.waitFor(() -> bin.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** J33: the bin lists deleted items, opens a deleted folder, restores a file into its folder, purges the rest. */
	@Test
	public void recycleBin() throws Exception {
		CyvaTo home = Device.home("alice", "alice123");
		WebDavManipulate dav = new WebDavManipulate(CyvaToEnv.CYVATO_URL, "alice", "alice123");
		File note = new File(home.getCacheDir(), "a.txt");
		FileWriter w = new FileWriter(note);
		w.write("hello");
		w.close();
		assertTrue(dav.login() && dav.mkdir("Trip"));
		// The same local file goes up twice, into Trip and into the root.
		assertTrue(dav.upload("/dav/webdav.php/Trip", note.getPath()) && dav.upload("/dav/webdav.php", note.getPath()));
		assertTrue(new DeleteAPI().deleteItems("/", "Trip") && new DeleteAPI().deleteItems("/", "a.txt"));

		RecycleManagerEX bin = ContactsTest.fromMenu(home, R.string.recycle_label, RecycleManagerEX.class);
		ListView lv = (ListView) bin.findViewById(R.id.listview);
		Device.waitFor(() -> lv.getAdapter() != null);
		// The bin lists the deleted folder before the deleted root file.
		assertEquals("Trip,a.txt", names(lv));

		// Tapping row 0, the deleted Trip, opens it; its only entry is its a.txt.
		lv.performItemClick(null, 0, 0);
		Device.waitFor(() -> names(lv).equals("a.txt"));
		lv.performItemClick(null, 0, 0);
		// Item 0 of the dialog restores the file; afterwards it is listed again in Trip on the
		// portal.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		done(bin, R.string.recycle_response_success);
		assertEquals("a.txt", dav.list("/dav/webdav.php/Trip", "/tmp").getFileInfoList().get(0).getName());

		// Back returns to the top of the bin, where both deleted items are still listed.
		bin.findViewById(R.id.backBtn).performClick();
		Device.waitFor(() -> names(lv).equals("Trip,a.txt"));
		// a restore never overwrites: with a new a.txt in its place, the deleted one stays in the bin
		assertTrue(dav.upload("/dav/webdav.php", note.getPath()));
		// Row 1 is the deleted root a.txt, whose place is now taken by the new upload.
		lv.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		done(bin, R.string.recycle_response_fail);
		assertEquals("Trip,a.txt", names(lv));

		bin.findViewById(R.id.multiBtn).performClick();
		Device.idle();
		bin.findViewById(R.id.file_select_all).performClick();
		bin.findViewById(R.id.file_process).performClick();
		// Item 1 of the same dialog, applied to all selected rows, purges them, and the bin ends
		// empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		done(bin, R.string.recycle_response_success);
		assertEquals("", names(lv));
	}
}
