/*
 * Drives the home dashboard end to end against the test portal: helper methods fake free storage,
 * send portal requests as other clients would, supply an 8×8 PNG and stand in for the media store.
 * Each test first builds portal or device state, opens home as alice, then waits on views for work
 * done in the background. Tests cover the quota and share counts, the avatar and landscape layout,
 * exit stopping three services, the low-space warning, camera upload that waits for Wi-Fi, the
 * mini player driving PlayerService, and the update offer. Every test starts from Device.boot with
 * 100000 free blocks, so only the low-space test sees a warning.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.service.FolderPlayerService;
import com.cyvato.android.service.PhotoUploader;
import com.cyvato.android.service.PlayerService;
import com.cyvato.portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		// A large free count keeps the low-space warning from appearing in tests that do not ask
		// for it.
		space(100000);
	}

	/** The storage card has this many free 4 KB blocks. */
	static void space(int blocks) {
		// The total is fixed at 200000 blocks; free and available are both set to the given count.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, blocks, blocks);
	}

	/** A request to the portal as another client of it would make (basic auth as user); returns the body. */
	static String portal(String user, String method, String path, byte[] body) throws Exception {
		// Any method other than PUT and MKCOL is sent as GET.
		String url = "https://portal.example" + path;
		HttpMethodBase m = method.equals("PUT") ? new PutMethod(url) : method.equals("MKCOL") ? new MkColMethod(url) : new GetMethod(url);
		// A body can only go with PUT, because it is attached through the PutMethod cast.
		if (body != null)
			((PutMethod) m).setRequestEntity(new ByteArrayRequestEntity(body));
		HttpClient c = new HttpClient();
		// Every test account's password is its name plus "123", e.g. alice / alice123, matching
		// Device.home.
		c.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, user + "123"));
		// Preemptive authentication sends the credentials with the first request instead of
		// waiting for a challenge.
		c.getParams().setAuthenticationPreemptive(true);
		c.executeMethod(m);
		return m.getResponseBodyAsString();
	}

	/** The device's media store: the rows inserted through the ContentResolver, any columns asked. */
	public static class Media extends ContentProvider {
		/**
		 * Each inserted ContentValues is one row; rows live as long as this provider instance.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Selection, arguments and sort order are ignored, so every query returns all rows in
		 * insertion order; a column a row lacks comes back as null.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			for (ContentValues v : rows) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = v.get(columns[i]);
				c.addRow(row);
			}
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			// Ids are 1-based in insertion order, so the first inserted photo gets id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String selection, String[] args) {
			return 0;
		}
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// A black 8×8 RGB image encoded as PNG, small but a real image for the app to decode.
		ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", b);
		return b.toByteArray();
	}

	private static String text(CyvaTo home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void dashboardShowsPortalFiguresAndExitStopsServices() throws Exception {
		// 40 << 20 bytes is 41,943,040, exactly 40 MB, which the dashboard shows as used space.
		portal("alice", "PUT", "/dav/webdav.php/big.bin", new byte[40 << 20]);
		portal("alice", "MKCOL", "/dav/webdav.php/docs", null);
		// Alice shares a folder with bob, publishes big.bin below, and bob shares a folder with
		// her; each count on the dashboard should then be 1.
		portal("alice", "GET", "/api/groupshare_request.php?action=updateGroupShare&userId=alice&source=/docs&uids=bob&gids=", null);
		portal("alice", "GET", "/api/publicshare_request.php?action=insert&userId=alice&sourcePath=/big.bin", null);
		portal("alice", "PUT", "/dav/webdav.php/me.png", png());
		// Uploads me.png first, then asks the portal to take it as alice's avatar, which the app
		// later downloads.
		portal("alice", "GET", "/api/avatar_request.php?action=put&userId=alice", null);
		portal("bob", "MKCOL", "/dav/webdav.php/trip", null);
		portal("bob", "GET", "/api/groupshare_request.php?action=updateGroupShare&userId=bob&source=/trip&uids=alice&gids=", null);

		CyvaTo home = Device.home("alice", "alice123");
		// The figures are filled in after the screen opens, so the test waits for the first one
		// before asserting.
		Device.waitFor(() -> !text(home, R.id.space_used_content).isEmpty());
		assertEquals("40.00 MB", text(home, R.id.space_used_content));
		// Remaining space is 6.00 GB minus 40 MB: 6144 − 40 = 6104 MB ≈ 5.96 GB.
		assertEquals("5.96 GB", text(home, R.id.space_remain_content));
		// 40 MB of 6144 MB is about 0.65 %, shown as 1%.
		assertEquals("1%", home.findViewById(R.id.quata_circle).getContentDescription());
		assertEquals("1", text(home, R.id.gs_info_content));
		assertEquals("1", text(home, R.id.ps_info_content));
		assertEquals("1", text(home, R.id.recv_info_content));
		Device.waitFor(() -> shadowOf(((ImageView) home.findViewById(R.id.btn_user_avatar)).getDrawable()).getCreatedFromResId() != R.drawable.icon);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "cyvato/.thumbs/.avatar0000000001.png").exists());

		RuntimeEnvironment.setQualifiers("+land"); // turned sideways, the screen is made anew and shows the nickname
		// A new activity is built for the landscape layout and fetches its own data, so its views
		// are read rather than the old home's.
		CyvaTo land = Robolectric.buildActivity(CyvaTo.class).setup().get();
		Device.waitFor(() -> text(land, R.id.user_info_content).equals("Alice"));
		assertEquals("40.00 MB of 6.00 GB", text(land, R.id.usage_info_land));

		// Menu.FIRST opens the exit confirmation; accepting it is expected to finish the activity
		// and stop services.
		shadowOf(land).clickMenuItem(android.view.Menu.FIRST);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(land.isFinishing());
		// Stopped services come back in the order they were stopped, so these three asserts also
		// check the order.
		assertEquals(CyvaToService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(FolderPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void lowFreeSpaceWarnsOnResume() throws Exception {
		// 1000 free blocks is enough to trigger the warning when home resumes; the 100000 set in
		// boot is not.
		space(1000);
		CyvaTo home = Device.home("alice", "alice123");
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.space_warning_content), shadowOf((AlertDialog) warning).getMessage());
		space(100000);
		Robolectric.buildActivity(CyvaTo.class).setup();
		// The latest dialog is still the first warning, so the second screen, with plenty of
		// space, opened no new one.
		assertSame(warning, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cameraPhotosUploadOnWifiWithPauseAndResume() throws Exception {
		// Registering the provider under MediaStore's authority makes the app's media queries
		// reach Media, which holds the one photo inserted below.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.png");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), png());
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.ImageColumns.TITLE, "IMG_1");
		v.put(MediaStore.Images.ImageColumns.DATA, photo.getPath());
		v.put(MediaStore.Images.ImageColumns.DATE_ADDED, 1L);
		v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, 1L);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// On a mobile network the upload must wait, since uploads run only on Wi-Fi.
		Device.network(ConnectivityManager.TYPE_MOBILE);

		CyvaTo home = Device.home("alice", "alice123");
		TextView status = (TextView) home.findViewById(R.id.upload_info_content);
		status.performClick();
		// Accepting the dialog turns camera upload on; idling lets PhotoUploader start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		Service uploader = Device.services();
		assertTrue(uploader instanceof PhotoUploader);
		// "0/1" means the one photo was found but not yet sent.
		Device.waitFor(() -> status.getText().toString().equals("0/1"));
		File uploaded = Portal.store().file("alice", "/CameraUpload/IMG_1.png");
		assertFalse(uploaded.exists()); // Wi-Fi only, on a mobile network

		// Tapping again pauses the running uploader rather than starting a new one, which the
		// upload_go icon shows.
		status.performClick();
		assertSame(uploader, Device.services());
		Device.waitFor(() -> shadowOf(((ImageView) home.findViewById(R.id.upload_icon)).getDrawable()).getCreatedFromResId() == R.drawable.upload_go);
		Device.network(ConnectivityManager.TYPE_WIFI);
		// After switching to Wi-Fi, a further tap resumes the same uploader, and the photo reaches
		// CameraUpload.
		status.performClick();
		assertSame(uploader, Device.services());
		Device.waitFor(() -> status.getText().toString().equals("1/1"));
		assertTrue(uploaded.exists());
	}

	@Test
	public void miniPlayerDrivesPlayerServiceAndFollowsItsProgress() throws Exception {
		CyvaTo home = Device.home("alice", "alice123");
		// a playlist with its two songs downloaded, as PlayNow and the playlist download leave them
		File list = new File(CyvaToEnv.ABOX_PLAYLIST, "mine.m3u");
		StringBuilder m3u = new StringBuilder("#EXTM3U\n");
		for (String song : new String[] { "A", "B" }) {
			File local = new File(CyvaToEnv.ABOX_PLAYLIST + "mine/music/" + song + ".mp3");
			local.getParentFile().mkdirs();
			Files.write(local.toPath(), new byte[16]);
			// Each local file is given a 60-second duration with no preparation delay, so playback
			// can start without real audio.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
			m3u.append("#EXTINF:-1, Song " + song + "\n" + CyvaToEnv.CYVATO_URL + "/music/" + song + ".mp3\n");
		}
		Files.write(list.toPath(), m3u.toString().getBytes("UTF-8"));
		app.startService(new Intent(app, PlayerService.class).putExtra("cmd", PlayerService.PLAYER_PLAY)
				.putExtra("playlist_name", "mine").putExtra("playlist_path", list.getPath()).putExtra("song_index", 0));
		// PlayerService is started directly, as another screen would start it, and home must
		// follow its state.
		Service player = Device.services();
		try {
			ImageView play = (ImageView) home.findViewById(R.id.main_playBtn);
			Device.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.playback_pause_mini_selector);
			assertEquals("Song A", home.song_title);
			// Next, previous, next moves A→B→A→B, and the last play press pauses; each press must
			// reach the same service instance.
			for (int button : new int[] { R.id.main_nextBtn, R.id.main_prevBtn, R.id.main_nextBtn, R.id.main_playBtn }) {
				home.findViewById(button).performClick();
				assertSame(player, Device.services());
				Device.idle();
			}
			Device.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.playback_play_mini_selector);
			assertEquals("Song B", home.song_title);
			home.findViewById(R.id.main_nextBtn).performClick(); // paused: next does nothing
			// While paused, next starts no service, so nothing new is queued.
			assertNull(shadowOf(app).getNextStartedService());

			home.findViewById(R.id.main_playnowBtn).performClick();
			Intent now = Device.nextStarted();
			assertEquals(PlayNow.class.getName(), now.getComponent().getClassName());
			assertEquals(list.getPath(), now.getStringExtra("playlist_path"));
			home.findViewById(R.id.main_playlistBtn).performClick();
			assertEquals(Playlists.class.getName(), Device.nextStarted().getComponent().getClassName());
		} finally {
			Device.shutdown();
			list.delete();
			Device.deleteTree(new File(CyvaToEnv.ABOX_PLAYLIST + "mine"));
		}
	}

	@Test
	public void newerVersionOffersStorePage() throws Exception {
		// The portal's update file is set to version 2, and clearing lastUpdateTime makes the app
		// check again on start.
		Files.write(Portal.store().www("version/update_phone.txt").toPath(), "2".getBytes("UTF-8"));
		app.getSharedPreferences("CyvaTo", 0).edit().putLong("lastUpdateTime", 0).commit(); // last checked long ago
		CyvaTo home = Device.home("alice", "alice123");
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& home.getString(R.string.New_version_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent store = Device.nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Accepting the offer opens the store page for this package.
		assertEquals("https://play.google.com/store/apps/details?id=com.cyvato.android", store.getDataString());
	}
}
