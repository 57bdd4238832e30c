/*
 * Tests favorites: a cloud file marked as favorite is downloaded into /mnt/sdcard/cyvato and then
 * opened from FavoriteActivity as a local file, and files already in that folder are opened,
 * copied, moved and deleted through its multi-select extra menu. process and pick are the two
 * steps the second test repeats for each job: mark a file and choose the menu entry, then confirm
 * the target folder in Location_FileDialog and hand the result back to the favorites screen.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.cyvato.android.browser.Location_FileDialog;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.video.VideoViewer;

/** Favorites: offline copies under /mnt/sdcard/cyvato/ and their screen. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	@Test
	public void favoriteIsDownloadedAndPlaysOffline() throws Exception {
		TransferTest.put("alice", "/a.mp3", 100);
		ResourceList rl = TransferTest.files("alice", "alice123");
		FilesTest.longPress(rl, "a.mp3");
		FilesTest.choose(R.string.context_menu_myfavorite);
		// The folder picker proposes the favorites folder, asserted just below as
		// /mnt/sdcard/cyvato.
		String to = TransferTest.pickFolder(rl);
		File a = new File(to, "a.mp3");
		try {
			assertEquals("/mnt/sdcard/cyvato", to);
			Device.waitFor(() -> a.length() == 100);
			FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), FavoriteActivity.class)).setup().get();
			TransferTest.tapIn((ListView) fav.findViewById(R.id.file_listview), "a.mp3");
			Intent play = Device.started();
			assertEquals(FolderPlayer.class.getName(), play.getComponent().getClassName());
			// The default is true, so this passes only if the player was told the file is local.
			assertFalse(play.getBooleanExtra("remote", true));
		} finally {
			a.delete();
		}
	}

	/** In multi-select, marks name and runs the extra-menu entry label on it. */
	static void process(FavoriteActivity fav, String name, int label) throws Exception {
		// Waits for a loading dialog to close first, so multi-select starts on a loaded list.
		ListView lv = (ListView) fav.findViewById(R.id.file_listview);
		Device.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		fav.findViewById(R.id.multiBtn).performClick();
		TransferTest.tapIn(lv, name);
		fav.findViewById(R.id.file_process).performClick();
		String[] items = fav.getResources().getStringArray(R.array.favorite_extra_menu);
		// The entry's position is looked up by label in the menu's string array, so reordering the
		// array does not break this; a label not in it gives -1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(items).indexOf(fav.getString(label)));
		Device.idle();
	}

	static String pick(FavoriteActivity fav) throws Exception {
		Intent pick = Device.started();
		Location_FileDialog d = Robolectric.buildActivity(Location_FileDialog.class, pick).setup().get();
		d.findViewById(R.id.okBtn).performClick();
		// The dialog's result is handed to the favorites screen by hand, which then carries out
		// the chosen job.
		shadowOf(fav).receiveResult(pick, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		// Taking OK without choosing returns the folder the dialog opened on; for the copy that is
		// /mnt/sdcard.
		return shadowOf(d).getResultIntent().getStringExtra("selected_path");
	}

	@Test
	public void favoritesOpenCopyMoveAndDeleteOffline() throws Exception {
		// Three 10-byte files, so each job's result can be checked by length alone.
		File dir = new File("/mnt/sdcard/cyvato"), p = new File(dir, "p.jpg"), v = new File(dir, "v.mp4"), n = new File(dir, "n.txt");
		dir.mkdirs();
		for (File f : new File[] { p, v, n })
			java.nio.file.Files.write(f.toPath(), new byte[10]);
		File copied = new File("/mnt/sdcard/n.txt"), moved = new File("/mnt/sdcard/p.jpg");
		try {
			FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), FavoriteActivity.class)).setup().get();
			ListView lv = (ListView) fav.findViewById(R.id.file_listview);
			TransferTest.tapIn(lv, "p.jpg");
			Intent image = Device.started();
			assertEquals(LazyImageViewer.class.getName(), image.getComponent().getClassName());
			assertEquals(p.getPath(), image.getStringExtra("pic_path"));
			TransferTest.tapIn(lv, "v.mp4");
			Intent video = Device.started();
			assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
			assertEquals("local_file", video.getStringExtra("type"));

			process(fav, "n.txt", R.string.extra_menu_copy);
			assertEquals("/mnt/sdcard", pick(fav));
			// A copy leaves n.txt in place, while the move below must remove p.jpg.
			Device.waitFor(() -> copied.length() == 10 && n.exists());
			process(fav, "p.jpg", R.string.extra_menu_move);
			pick(fav);
			Device.waitFor(() -> moved.length() == 10 && !p.exists());
			process(fav, "v.mp4", R.string.extra_menu_delete);
			Device.waitFor(() -> !v.exists());
		} finally {
			// Removes the sources and both targets even when an assertion fails.
			for (File f : new File[] { p, v, n, copied, moved })
				f.delete();
		}
	}
}
