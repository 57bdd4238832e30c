/*
 * Tests what the app does when another app hands it work: SendFileDialog uploads shared files, or
 * a backup list named in an extra, into a chosen cloud folder, and ResourceList opened with
 * ACTION_GET_CONTENT returns a cloud file as its result. Each test starts on a wiped device, and
 * one checks the refusal when no one has logged in.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.portal.Portal;

/** Jobs started by other apps: sharing into the cloud, picking a cloud file. */
@RunWith(RobolectricTestRunner.class)
public class ExternalTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	static Intent send(String action) {
		// Builds the explicit intent a share would bring; callers add the action's payload.
		return new Intent(RuntimeEnvironment.getApplication(), SendFileDialog.class).setAction(action);
	}

	@Test
	public void sharesFilesIntoChosenFolder() throws Exception {
		Device.login("alice", "alice123");
		TransferTest.put("alice", "/Docs/a.txt", 1);
		File sd = new File("/mnt/sdcard/ExternalTest");
		// The local files hold 3 and 4 bytes, the lengths later checked on the portal, where a.txt
		// already exists so its name collides.
		File a = OrphanScreensTest.local(sd, "a.txt", "one"), b = OrphanScreensTest.local(sd, "b.txt", "two!");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(a));
		uris.add(Uri.fromFile(b));
		try {
			SendFileDialog d = Robolectric.buildActivity(SendFileDialog.class,
					send(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
			TransferTest.tapIn((ListView) d.findViewById(R.id.ResourceListView), "Docs");
			Device.waitFor(() -> d.getTitle().toString().endsWith("Docs"));
			FilesTest.row(FilesTest.list(d), "a.txt");
			d.findViewById(R.id.Send_This_Folder_Button).performClick();
			// a.txt is there already: the screen stays until the overwrite question is answered
			AlertDialog overwrite = FilesTest.alert(R.string.alert_dialog_overwrite_context);
			assertFalse(d.isFinishing());
			FilesTest.confirm(overwrite);
			Device.waitFor(() -> Portal.store().file("alice", "/Docs/a.txt").length() == 3
					&& Portal.store().file("alice", "/Docs/b.txt").length() == 4);
			assertTrue(d.isFinishing());

			// the bookcase's backup hands its list over by path, in the channel extra
			File list = OrphanScreensTest.local(new File(CyvaToEnv.CYVATO_LOCAL_CACHE), "my+books.upl", "[]");
			SendFileDialog backup = Robolectric.buildActivity(SendFileDialog.class, send(Intent.ACTION_SEND).putExtra("channel", list.getPath()))
					.setup().get();
			TransferTest.tapIn((ListView) backup.findViewById(R.id.ResourceListView), "Docs");
			backup.findViewById(R.id.Send_This_Folder_Button).performClick();
			Device.waitFor(() -> Portal.store().file("alice", "/Docs/my+books.upl").length() == 2);
		} finally {
			// Removes the local folder even when an assertion above fails.
			Device.deleteTree(sd);
		}
	}

	@Test
	public void picksCloudFileForAnotherApp() throws Exception {
		TransferTest.put("alice", "/Docs/a.pdf", 12);
		Device.login("alice", "alice123");
		Intent get = new Intent(Intent.ACTION_GET_CONTENT).setClass(RuntimeEnvironment.getApplication(), ResourceList.class);
		// open delivers the service starts of the screen's onCreate before it resumes.
		ResourceList rl = Device.open(ResourceList.class, get);
		FilesTest.tap(rl, "Docs");
		FilesTest.tap(rl, "a.pdf");
		Device.waitFor(() -> rl.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rl).getResultCode());
		// The result's data is a local file path holding the portal file's 12 bytes.
		assertEquals(12, new File(shadowOf(rl).getResultIntent().getData().getPath()).length());
	}

	@Test
	public void sharingWithoutStoredSiteSaysSo() throws Exception {
		// With no login done, the screen shows no_login and finishes at once.
		SendFileDialog d = Robolectric.buildActivity(SendFileDialog.class,
				send(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///mnt/sdcard/a.txt"))).setup().get();
		assertEquals(d.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
	}
}
