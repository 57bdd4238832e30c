/*
 * Tests cloud file jobs started from the file list: playing songs and videos, downloading with the
 * mobile-data warning, sharing to other apps, video conversion and multi-select downloads. put()
 * writes files straight into the portal's store for a user, and files() logs in and opens My
 * files. FilesTest's tap, longPress and choose helpers drive the list. pickFolder() and
 * extraMenu() are shared steps, and ShortLinkTest also uses put() and files().
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cyvato.android.FilesTest.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.cyvato.android.browser.Location_FileDialog;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.video.VideoViewer;
import com.cyvato.android.widget.IconGridAdapter;
import com.cyvato.portal.Portal;

/** Cloud file jobs from the file list: streaming, download, sharing, conversion. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/** A file of n bytes in a user's cloud tree (sparse, so a large one costs no disk). */
	static void put(String user, String path, long n) throws Exception {
		// Parent folders are created first. setLength sets the size exactly, and it would also
		// shorten a file that already exists.
		File f = Portal.store().file(user, path);
		f.getParentFile().mkdirs();
		RandomAccessFile r = new RandomAccessFile(f, "rw");
		r.setLength(n);
		r.close();
	}

	/** From the start: logs in, passes the first-run pages and opens My files from the home screen. */
	static ResourceList files(String user, String password) throws Exception {
		// FilesTest.tile() opens the screen behind the given home button.
		return tile(Device.home(user, password), R.id.CYVATO_Resource_List_Btn);
	}

	@Test
	public void streamsSongsAndVideos() throws Exception {
		put("alice", "/Music/a.mp3", 100);
		put("alice", "/Music/b.mp3", 100);
		put("alice", "/Video/clip.mp4", 100);
		// (1L << 30) + 1 is 1,073,741,825 bytes, one byte past 1 GiB.
		put("alice", "/Video/film.avi", (1L << 30) + 1); // over the portal's stream limit
		ResourceList rl = files("alice", "alice123");
		tap(rl, "Music");
		tap(rl, "a.mp3");
		// Tapping a song starts FolderPlayer, whose playlist must hold the folder's two mp3 files.
		Intent player = Device.started();
		assertEquals(FolderPlayer.class.getName(), player.getComponent().getClassName());
		FolderPlayer fp = Robolectric.buildActivity(FolderPlayer.class, player).setup().get();
		Device.waitFor(() -> ((ListView) fp.findViewById(R.id.listview)).getCount() == 2);

		// Back on the list moves up to the root before Video is opened.
		rl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tap(rl, "Video");
		tap(rl, "clip.mp4");
		Intent video = Device.started();
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		// A video within the limit opens VideoViewer with a portal stream URL in dest. The
		// oversized one gives video_error_msg1 instead.
		assertTrue(video.getStringExtra("dest").startsWith("https://portal.example/stream/"));

		tap(rl, "film.avi");
		assertEquals(rl.getString(R.string.video_error_msg1), Device.dialogText());
	}

	/** Taps the row of list lv whose item holds name (e.g. the playlist picker's "Title"). */
	static void tapIn(ListView lv, String name) throws Exception {
		// The row index is kept in an array so the lambda can record it. The assignment is
		// compared with 0 only to return true once the row is found. A row matches when any of its
		// map values equals name, and a null adapter just means the next poll tries again.
		int[] at = { -1 };
		Device.waitFor(() -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
				if (((HashMap<?, ?>) lv.getAdapter().getItem(i)).containsValue(name))
					return (at[0] = i) >= 0;
			return false;
		});
		lv.performItemClick(null, at[0], at[0]);
	}

	@Test
	public void videoWithoutInternalPlayerOffersPlayers() throws Exception {
		put("alice", "/clip.mp4", 100);
		// With pref_video_player off, tapping a video offers a player grid. Entry 0 still leads to
		// VideoViewer with a stream URL.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putBoolean("pref_video_player", false).commit();
		ResourceList rl = files("alice", "alice123");
		tap(rl, "clip.mp4");
		Device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gridView) != null);
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
		assertTrue(grid.getAdapter() instanceof IconGridAdapter);
		grid.performItemClick(null, 0, 0);
		Intent video = Device.started();
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("dest").startsWith("https://portal.example/stream/"));
	}

	@Test
	public void largeDownloadOnMobileDataAsksFirst() throws Exception {
		// 16 << 20 is 16,777,216 bytes (16 MiB). On a mobile connection this size brings up the
		// transmission alert before any local file exists.
		put("alice", "/big.bin", 16 << 20);
		Device.network(ConnectivityManager.TYPE_MOBILE);
		ResourceList rl = files("alice", "alice123");
		longPress(rl, "big.bin");
		choose(R.string.context_menu_download);
		// The target is the folder the picker confirms. The finally block deletes the file so it
		// is not left behind.
		File big = new File(pickFolder(rl), "big.bin");
		try {
			assertEquals(rl.getString(R.string.transmission_alert_txt), Device.dialogText());
			assertFalse(big.exists());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After confirmation, the download is complete once the local file reaches the full 16
			// MiB.
			Device.waitFor(() -> big.length() == 16 << 20);
		} finally {
			big.delete();
		}
	}

	@Test
	public void sharesFileToAnotherApp() throws Exception {
		put("alice", "/c.txt", 30);
		ResourceList rl = files("alice", "alice123");
		longPress(rl, "c.txt");
		choose(R.string.context_menu_share);
		// Sharing wraps an ACTION_SEND in a chooser. Its EXTRA_STREAM URI points to a local file
		// of the full 30 bytes.
		Intent chooser = Device.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(30, new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length());
	}

	@Test
	public void convertsVideoForPadIntoMediaWizard() throws Exception {
		put("alice", "/Video/clip.mp4", 30 << 20);
		ResourceList rl = files("alice", "alice123");
		tap(rl, "Video");
		longPress(rl, "clip.mp4");
		choose(R.string.context_menu_video_wizard);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// The conversion dialog's title must contain 10. Checking item 1 then yields clip_pad.mp4
		// in MediaWizard, of the same 30 MiB size.
		assertTrue(shadowOf(pick).getTitle().toString().contains("10"));
		pick.getListView().setItemChecked(1, true);
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.toast(rl.getString(R.string.convert_request_success));
		assertEquals(30 << 20, Portal.store().file("alice", "/MediaWizard/clip_pad.mp4").length());
		// the converter still works on it: streaming a video now is refused
		tap(rl, "clip.mp4");
		assertEquals(rl.getString(R.string.video_error_msg2), Device.dialogText());
	}

	@Test
	public void videoWizardAtTheLimitShowsExceedUnlessPaid() throws Exception {
		put("alice", "/Video/clip.mp4", 10);
		ResourceList rl = files("alice", "alice123");
		// Ten conversion requests through the API reach the limit, so the wizard shows
		// convert_dialog_exceed_limit. After setPaid, the normal title dialog appears.
		for (int i = 0; i < 10; i++)
			assertTrue(CM4allAPI.getInstance().convertReq("/Video/clip.mp4", "phone"));
		tap(rl, "Video");
		longPress(rl, "clip.mp4");
		choose(R.string.context_menu_video_wizard);
		assertEquals(rl.getString(R.string.convert_dialog_exceed_limit), Device.dialogText());
		// only a purchase (the store's own call) lifts the limit
		Portal.store().setPaid("alice", true);
		longPress(rl, "clip.mp4");
		choose(R.string.context_menu_video_wizard);
		assertEquals(rl.getString(R.string.convert_dialog_title_ex), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Marks the named rows in multi-select mode and opens the extra menu; returns its list. */
	static ListView extraMenu(ResourceList rl, String... names) throws Exception {
		// row() is run on the first name before the download button switches the list to
		// multi-select. Each name is then tapped to mark it, and file_process opens the menu
		// dialog.
		row(list(rl), names[0]);
		rl.findViewById(R.id.FilesDownloadButton).performClick();
		for (String n : names)
			tap(rl, n);
		rl.findViewById(R.id.file_process).performClick();
		// Idles so that the menu dialog is showing before its list is read.
		Device.idle();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.poplist);
	}

	/** The picker Location_FileDialog as started for a result: confirms its folder and hands the answer back. */
	static String pickFolder(ResourceList rl) throws Exception {
		// Location_FileDialog is built from the started intent. Its OK result is delivered to the
		// list as Android would deliver it, and the chosen path is read from selected_path.
		Intent pick = Device.started();
		assertEquals(Location_FileDialog.class.getName(), pick.getComponent().getClassName());
		Location_FileDialog d = Robolectric.buildActivity(Location_FileDialog.class, pick).setup().get();
		d.findViewById(R.id.okBtn).performClick();
		Intent answer = shadowOf(d).getResultIntent();
		shadowOf(rl).receiveResult(pick, shadowOf(d).getResultCode(), answer);
		return answer.getStringExtra("selected_path");
	}

	@Test
	public void downloadsFilesAndFoldersToPickedFolder() throws Exception {
		put("alice", "/Docs/Deep/a.txt", 10);
		put("alice", "/Docs/b.txt", 20);
		put("alice", "/c.txt", 30);
		ResourceList rl = files("alice", "alice123");
		ListView menu = extraMenu(rl, "Docs", "c.txt");
		// Menu item 1 downloads the marked items with their folder structure, so a.txt lands at
		// Docs/Deep/a.txt under the picked folder.
		menu.performItemClick(null, 1, 1);
		String to = pickFolder(rl);
		File a = new File(to, "Docs/Deep/a.txt"), b = new File(to, "Docs/b.txt"), c = new File(to, "c.txt");
		try {
			Device.waitFor(() -> a.length() == 10 && b.length() == 20 && c.length() == 30);
			// The app's History table must hold exactly one row whose HISTORY_NAME ends in
			// /Docs/b.txt.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.DATA + "/databases/CyvaToDB.db", null, SQLiteDatabase.OPEN_READONLY);
			Cursor h = db.rawQuery("SELECT * FROM History WHERE HISTORY_NAME LIKE ?", new String[] { "%/Docs/b.txt" });
			assertEquals(1, h.getCount());
			h.close();
			db.close();
		} finally {
			// Removes the downloaded tree and file whether the checks passed or not.
			Device.deleteTree(new File(to, "Docs"));
			c.delete();
		}
	}
}
