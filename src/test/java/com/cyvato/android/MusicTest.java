/*
 * Robolectric tests that drive the playlist, play-now, sort and folder-player screens the way a
 * user would, then check the playlist files on the card and the sources the shadowed media player
 * was given. Before each test the device boots, a scratch card folder is made, and a media-info
 * provider is installed that records every data source into the shared played list and reports
 * each one as 60 seconds long. Because of that provider, assertions can name the exact path or URL
 * that was played, and advancing the main looper past 60 seconds ends a song. The helpers answer
 * dialogs, find and tap list rows, and open a playlist row's long-press menu. until also delivers
 * pending services on every poll, so commands sent to the player service take effect while the
 * test waits. After each test, the card folder, the player record and every playlist file and
 * folder a test creates are removed.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.service.FolderPlayerService;
import com.cyvato.android.service.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTest {
	/**
	 * Static because the provider lambda registered with ShadowMediaPlayer adds to it. boot clears
	 * it, so each test sees only its own sources. Entries follow the order in which the player
	 * opened them, so the last element is the most recent song.
	 */
	static final List<String> played = new ArrayList<String>();
	File folder;

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		// Card folder for this test, deleted again in shutdown; folderPlayerPlaysLocalFavorites
		// copies its songs here.
		folder = PhotoTest.sdcard("MusicTest");
		played.clear();
		// The device's player: every source plays for 60 s, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Reads the shadow's private dataSource field by reflection, so the list holds the
			// local path or stream URL exactly as the app set it.
			played.add(ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
	}

	@After
	public void shutdown() {
		Device.shutdown();
		Device.deleteTree(folder);
		// Deleting the saved player record keeps the last song of one test from being resumed in
		// another; playResumesListWhenLastSongIsGone writes this record itself.
		new File(CyvaToEnv.PLAYER_RECORD_PATH).delete();
		// Each list name has both a .m3u file and a folder of the same name holding its downloaded
		// songs, so both are removed.
		for (String name : new String[] { "MusicTestDrive", "MusicTestCruise", "MusicTestRoad" }) {
			new File(CyvaToEnv.ABOX_PLAYLIST + name + ".m3u").delete();
			Device.deleteTree(new File(CyvaToEnv.ABOX_PLAYLIST + name));
		}
	}

	static File song(String name) throws Exception {
		// The tests treat a download of one of these songs as finished when its local copy reaches
		// 4096 bytes.
		return VideoTest.clip(name);
	}

	/** Delivers the player's commands and waits until its screen shows what holds. */
	static void until(java.util.function.BooleanSupplier done) throws Exception {
		// Device.services() runs before the condition on every poll, so a state change the
		// services cause can be seen in the same poll. Its checked exception is wrapped because
		// BooleanSupplier cannot throw one.
		Device.waitFor(() -> {
			try {
				Device.services();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return done.getAsBoolean();
		});
	}

	/** Types text into the latest dialog's field and presses its positive button. */
	static void answer(String text) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A null text skips the field, for dialogs that only need confirming, as at the delete and
		// mobile-network prompts.
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The position of the row whose key holds value, or -1. */
	static int row(ListView rows, String key, String value) {
		// A linear scan that returns the first match. It assumes every adapter item is a Map, and
		// it calls value.equals, so rows without the key never match and value must not be null.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (value.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get(key)))
				return i;
		return -1;
	}

	/** Taps row i of a list as the user does. */
	static void tapRow(Activity screen, int list, int i) {
		((ListView) screen.findViewById(list)).performItemClick(null, i, i);
	}

	/** Long-presses the playlist row named name and picks item from its menu. */
	static void menu(Playlists lists, String name, String item) throws Exception {
		ListView rows = (ListView) lists.findViewById(R.id.PlaylistView);
		// Waits for the row first because the list of playlists may be filled after the screen
		// opens.
		Device.waitFor(() -> row(rows, "NAME", name) >= 0);
		int i = row(rows, "NAME", name);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The menu entry is found by its index in the playlist_longclick string array, so item
		// must equal an entry's text exactly.
		shadowOf(d).clickOnItem(Arrays.asList(lists.getResources().getStringArray(R.array.playlist_longclick)).indexOf(item));
	}

	/**
	 * Covers a playlist's life: creating it writes an .m3u holding only the header; adding cloud
	 * songs downloads them into a folder named after the list; removing a song rewrites the .m3u
	 * and deletes its local copy; renaming moves both file and folder; deleting removes the file.
	 */
	@Test
	public void playlistsCreateRenameDelete() throws Exception {
		Device.home("alice", "alice123").findViewById(R.id.CYVATO_Playlist_Btn).performClick();
		Playlists lists = Device.next(Playlists.class);
		lists.findViewById(R.id.addListBtn).performClick();
		answer("MusicTestDrive");
		PlayNow now = Device.next(PlayNow.class);
		assertEquals("MusicTestDrive", ((TextView) now.findViewById(R.id.PlaynowTitleLabel)).getText().toString());
		File drive = new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestDrive.m3u");
		// trim drops any line break written after the header.
		assertEquals("#EXTM3U", new String(Files.readAllBytes(drive.toPath())).trim());

		// Two songs from a cloud folder, then one removed: the list keeps the other's portal URL.
		com.cyvato.portal.Portal.store().file("alice", "/Music").mkdirs();
		PhotoTest.upload("alice", "/Music/", song("a.mp3"), song("b.mp3"));
		now.findViewById(R.id.addSongBtn).performClick();
		ResourceList pick = Device.next(ResourceList.class);
		TransferTest.tapIn((ListView) pick.findViewById(R.id.FilePickerView), "Music");
		TransferTest.tapIn((ListView) pick.findViewById(R.id.FilePickerView), "a.mp3");
		TransferTest.tapIn((ListView) pick.findViewById(R.id.FilePickerView), "b.mp3");
		pick.findViewById(R.id.pick_file).performClick();
		PlayNow added = Device.next(PlayNow.class);
		// Waits for b.mp3's local copy, which sits under the list's folder at its cloud path
		// /Music, to be complete before it is removed.
		until(() -> new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestDrive/Music/b.mp3").length() == 4096);
		added.findViewById(R.id.multiBtn).performClick();
		// Rows show titles without the extension, so b.mp3 is found under Title "b".
		tapRow(added, R.id.PlaylistView, row((ListView) added.findViewById(R.id.PlaylistView), "Title", "b"));
		added.findViewById(R.id.file_process).performClick();
		answer(null);
		until(() -> ((ListView) added.findViewById(R.id.PlaylistView)).getAdapter().getCount() == 1);
		// The exact expected file: a header, an EXTINF line with duration -1 and the title, then
		// the portal URL CYVATO_URL plus the cloud path, each line ending in a newline.
		assertEquals("#EXTM3U\n#EXTINF:-1, a\n" + CyvaToEnv.CYVATO_URL + "/Music/a.mp3\n", new String(Files.readAllBytes(drive.toPath()), "UTF-8"));
		// Removing the song from the list also deletes its downloaded copy.
		assertFalse(new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestDrive/Music/b.mp3").exists());

		added.findViewById(R.id.backBtn).performClick();
		lists = Device.next(Playlists.class);
		menu(lists, "MusicTestDrive", "Rename");
		answer("MusicTestCruise");
		File cruise = new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestCruise.m3u");
		// The rename counts as done only once the new file exists and the old one is gone.
		Device.waitFor(() -> cruise.exists() && !drive.exists());
		// The renamed list plays its song from the renamed folder.
		tapRow(lists, R.id.PlaylistView, row((ListView) lists.findViewById(R.id.PlaylistView), "NAME", "MusicTestCruise"));
		PlayNow cruising = Device.next(PlayNow.class);
		tapRow(cruising, R.id.PlaylistView, 0);
		until(() -> PlayerService.mMediaPlayer.isPlaying());
		// The path names the renamed folder, so the downloaded song moved with the list and plays
		// from the card rather than from its URL.
		assertTrue(played.contains(CyvaToEnv.ABOX_PLAYLIST + "MusicTestCruise/Music/a.mp3"));
		cruising.findViewById(R.id.backBtn).performClick();
		lists = Device.next(Playlists.class);
		menu(lists, "MusicTestCruise", "Delete");
		ListView rows = (ListView) lists.findViewById(R.id.PlaylistView);
		Device.waitFor(() -> row(rows, "NAME", "MusicTestCruise") == -1);
		assertFalse(cruise.exists());
	}

	/**
	 * Opening a list whose songs are only URLs downloads them, then checks play/pause, next,
	 * previous, seeking, looping past the last song, reordering, and resuming from the list of
	 * playlists.
	 */
	@Test
	public void playNowDownloadsAndPlaysPlaylist() throws Exception {
		PhotoTest.upload("alice", "/", song("a.mp3"), song("b.mp3"));
		// The list as adding songs writes it.
		new File(CyvaToEnv.ABOX_PLAYLIST).mkdirs();
		// The .m3u is written in the format the add-song flow produces (see the first test).
		// Because its URLs sit at the cloud root, the local copies land directly in the
		// MusicTestRoad folder.
		Files.write(new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1, a\n" + CyvaToEnv.CYVATO_URL
				+ "/a.mp3\n#EXTINF:-1, b\n" + CyvaToEnv.CYVATO_URL + "/b.mp3\n").getBytes("UTF-8"));
		Device.home("alice", "alice123").findViewById(R.id.CYVATO_Playlist_Btn).performClick();
		Playlists lists = Device.next(Playlists.class);
		tapRow(lists, R.id.PlaylistView, row((ListView) lists.findViewById(R.id.PlaylistView), "NAME", "MusicTestRoad"));
		PlayNow now = Device.next(PlayNow.class);
		File a = new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad/a.mp3"), b = new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad/b.mp3");
		until(() -> a.length() == 4096 && b.length() == 4096);

		tapRow(now, R.id.PlaylistView, 0);
		TextView title = (TextView) now.findViewById(R.id.track_title);
		until(() -> PlayerService.mMediaPlayer.isPlaying() && "a".equals(title.getText().toString()));
		assertTrue(played.contains(a.getPath()));
		// The same play button pauses and then resumes.
		now.findViewById(R.id.playBtn).performClick();
		until(() -> !PlayerService.mMediaPlayer.isPlaying());
		now.findViewById(R.id.playBtn).performClick();
		until(() -> PlayerService.mMediaPlayer.isPlaying());
		now.findViewById(R.id.nextBtnEX).performClick();
		until(() -> "b".equals(title.getText().toString()));
		now.findViewById(R.id.prevBtnEX).performClick();
		until(() -> "a".equals(title.getText().toString()));
		SeekBar seek = (SeekBar) now.findViewById(R.id.SeekBarProgress);
		seek.setProgress(30000);
		// setProgress alone does not seek; the listener's stop-tracking callback is called by
		// hand, as a finished drag would call it. 30000 ms is halfway through the 60000 ms length
		// the provider reports.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		until(() -> PlayerService.mMediaPlayer.getCurrentPosition() >= 30000);
		now.findViewById(R.id.loop_button).performClick();
		now.findViewById(R.id.nextBtnEX).performClick();
		until(() -> "b".equals(title.getText().toString()));
		// With looping on and b, the last song, playing, 61 s of clock runs past its 60 s length.
		// The test expects playback to wrap to the first song, a.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		until(() -> PlayerService.mMediaPlayer.isPlaying() && "a".equals(title.getText().toString()));

		now.findViewById(R.id.sortBtn).performClick();
		SortMusicView sort = Device.next(SortMusicView.class);
		ListView songs = (ListView) sort.findViewById(R.id.sort_music_list);
		// Checks row 1 (b) and moves it up one place; after saving, b must be the first row of the
		// play-now list.
		songs.setItemChecked(1, true);
		sort.findViewById(R.id.sort_music_up).performClick();
		sort.findViewById(R.id.sort_music_save).performClick();
		now = Device.next(PlayNow.class);
		assertEquals("b", ((Map<?, ?>) ((ListView) now.findViewById(R.id.PlaylistView)).getAdapter().getItem(0)).get("Title"));

		// Paused, and back on the list of playlists: play resumes the last song through the service.
		now.findViewById(R.id.playBtn).performClick();
		until(() -> !PlayerService.mMediaPlayer.isPlaying());
		now.findViewById(R.id.backBtn).performClick();
		lists = Device.next(Playlists.class);
		// Pressed on the list of playlists, not on play-now. The expected title a is the song that
		// was playing when it was paused.
		lists.findViewById(R.id.playBtn).performClick();
		TextView last = (TextView) lists.findViewById(R.id.track_title);
		until(() -> PlayerService.mMediaPlayer.isPlaying() && "a".equals(last.getText().toString()));
	}

	/**
	 * On a mobile connection, opening the list shows a prompt and downloads nothing until the
	 * prompt is confirmed.
	 */
	@Test
	public void mobileNetworkAsksBeforeDownloadingSongs() throws Exception {
		PhotoTest.upload("alice", "/", song("a.mp3"));
		new File(CyvaToEnv.ABOX_PLAYLIST).mkdirs();
		Files.write(new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1, a\n" + CyvaToEnv.CYVATO_URL
				+ "/a.mp3\n").getBytes("UTF-8"));
		CyvaTo home = Device.home("alice", "alice123");
		// The network type is switched after the home screen is up and before the playlist is
		// opened, so only the song download sees it.
		Device.network(ConnectivityManager.TYPE_MOBILE);
		home.findViewById(R.id.CYVATO_Playlist_Btn).performClick();
		Playlists lists = Device.next(Playlists.class);
		tapRow(lists, R.id.PlaylistView, row((ListView) lists.findViewById(R.id.PlaylistView), "NAME", "MusicTestRoad"));
		Device.next(PlayNow.class);
		until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
		File a = new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad/a.mp3");
		// While the prompt is still showing, no copy exists on the card.
		assertFalse(a.exists());
		answer(null);
		until(() -> a.length() == 4096);
	}

	/**
	 * The player record points at index 1, b.mp3, which is not on the card. The test expects play
	 * to start the list anyway, from a.mp3, the song that is present.
	 */
	@Test
	public void playResumesListWhenLastSongIsGone() throws Exception {
		// On the card a list with a.mp3 and the record of b.mp3, played and since deleted.
		File a = new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad/a.mp3"), m3u = new File(CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad.m3u");
		a.getParentFile().mkdirs();
		Files.copy(song("a.mp3").toPath(), a.toPath());
		Files.write(m3u.toPath(), ("#EXTM3U\n#EXTINF:-1, a\n" + CyvaToEnv.CYVATO_URL + "/a.mp3\n").getBytes("UTF-8"));
		Files.write(new File(CyvaToEnv.PLAYER_RECORD_PATH).toPath(), new JSONObject().put("plp", m3u.getPath()).put("pln", "MusicTestRoad")
				.put("index", 1).put("path", CyvaToEnv.ABOX_PLAYLIST + "MusicTestRoad/b.mp3").put("title", "b").toString().getBytes("UTF-8"));
		Device.home("alice", "alice123").findViewById(R.id.CYVATO_Playlist_Btn).performClick();
		Playlists lists = Device.next(Playlists.class);
		lists.findViewById(R.id.playBtn).performClick();
		// The condition holds only when the player is running and a.mp3's card path has been
		// handed to it.
		until(() -> PlayerService.mMediaPlayer.isPlaying() && played.contains(a.getPath()));
	}

	@Test
	public void folderPlayerPlaysRemoteFolder() throws Exception {
		PhotoTest.upload("alice", "/", song("a.mp3"), song("b.mp3"), song("c.mp3"));
		ResourceList list = TransferTest.files("alice", "alice123");
		FilesTest.tap(list, "b.mp3");
		FolderPlayer player = Device.next(FolderPlayer.class);
		TextView title = (TextView) player.findViewById(R.id.track_title);
		until(() -> FolderPlayerService.mMediaPlayer != null && FolderPlayerService.mMediaPlayer.isPlaying()
				&& "b.mp3".equals(title.getText().toString()));
		// The newest source is the one opened for b.mp3. It must be a stream address, and reading
		// it must yield the whole 4096-byte file.
		String url = played.get(played.size() - 1);
		assertTrue(url, url.startsWith("https://portal.example/stream/"));
		InputStream in = new URL(url).openStream();
		assertEquals(4096, in.readAllBytes().length);
		in.close();

		player.findViewById(R.id.playBtn).performClick();
		until(() -> !FolderPlayerService.mMediaPlayer.isPlaying());
		// Next is pressed while paused, and the test expects playback to start again on c.mp3.
		player.findViewById(R.id.nextBtn).performClick();
		until(() -> FolderPlayerService.mMediaPlayer.isPlaying() && "c.mp3".equals(title.getText().toString()));

		SeekBar seek = (SeekBar) player.findViewById(R.id.seekbar);
		seek.setProgress(30000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		until(() -> FolderPlayerService.mMediaPlayer.getCurrentPosition() >= 30000);
		player.findViewById(R.id.loopBtn).performClick();
		// Delivers the loop command to the service before the clock moves.
		Device.services();
		// Looping, the screen follows from the end of the last song to the first.
		ShadowLooper.idleMainLooper(29800, TimeUnit.MILLISECONDS);
		until(() -> seek.getProgress() > 59500);
		// One more second passes the end of c.mp3, the last of a, b and c. With looping on, the
		// test expects playback to wrap to a.mp3.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		until(() -> FolderPlayerService.mMediaPlayer.isPlaying() && "a.mp3".equals(title.getText().toString()));
	}

	@Test
	public void folderPlayerPlaysLocalFavorites() throws Exception {
		Files.copy(song("a.mp3").toPath(), new File(folder, "a.mp3").toPath());
		Files.copy(song("b.mp3").toPath(), new File(folder, "b.mp3").toPath());
		Device.home("alice", "alice123").findViewById(R.id.CYVATO_My_Favorite_Btn).performClick();
		FavoriteActivity favorites = Device.next(FavoriteActivity.class);
		ListView files = (ListView) favorites.findViewById(R.id.file_listview);
		FilesTest.tap(files, "MusicTest");
		FilesTest.tap(files, "b.mp3");
		FolderPlayer player = Device.next(FolderPlayer.class);
		TextView title = (TextView) player.findViewById(R.id.track_title);
		until(() -> FolderPlayerService.mMediaPlayer != null && FolderPlayerService.mMediaPlayer.isPlaying()
				&& "b.mp3".equals(title.getText().toString()));
		assertTrue(played.toString(), played.contains("/mnt/sdcard/cyvato/MusicTest/b.mp3"));

		// at the end of the last song the screen stops following; the previous song brings it back
		SeekBar seek = (SeekBar) player.findViewById(R.id.seekbar);
		// 59700 ms is 300 ms before the end of b.mp3, the last of the folder's two songs.
		seek.setProgress(59700);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		TextView elapsed = (TextView) player.findViewById(R.id.elapsed_time);
		until(() -> "1:00".equals(elapsed.getText().toString())); // the end shows the whole length
		player.findViewById(R.id.prevBtn).performClick();
		until(() -> FolderPlayerService.mMediaPlayer.isPlaying() && "a.mp3".equals(title.getText().toString()));
	}
}
