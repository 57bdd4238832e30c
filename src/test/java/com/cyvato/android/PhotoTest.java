/*
 * Robolectric tests of the three photo screens: the single-picture viewer, the thumbnail grid and
 * the paging album. The pictures come either from a cloud folder, uploaded by HTTP PUT, or from a
 * fresh folder on the SD card. The helpers write tiny JPEGs, upload them and prepare the card
 * folder. Each test then taps through a file list into the viewer, waits until cached files or
 * thumbnails appear on disk, and checks the page counter and the adapter counts of the grid and
 * the pager.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.LazyAlbumViewer;
import com.cyvato.android.image.LazyGridViewer;
import com.cyvato.android.image.LazyImageViewer;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/**
	 * The device's SD card with the app's folder on it; the code also names the card
	 * /mnt/sdcard, where name is this test's folder.
	 */
	static File sdcard(String name) throws Exception {
		new File(CyvaToEnv.CYVATO_LOCAL_DIR).mkdirs();
		// The folder sits under /mnt/sdcard/cyvato. It is deleted and then recreated, so it starts
		// empty even if an earlier run left pictures in it.
		File mine = new File("/mnt/sdcard/cyvato", name);
		Device.deleteTree(mine);
		mine.mkdirs();
		return mine;
	}

	/**
	 * Creates the folder if needed and overwrites any file with the same name.
	 */
	static File picture(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// An 8x8 ARGB bitmap compressed as JPEG at quality 90 gives a small picture that really
		// decodes, not just a file with a .jpg name.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Puts files into the user's cloud folder, as the portal's WebDAV takes them. */
	static void upload(String user, String folder, File... files) throws Exception {
		for (File f : files) {
			// The URL is the portal base plus folder plus file name, so the folder must start and
			// end with a slash: "/CameraUpload/" and "a.jpg" give "/CameraUpload/a.jpg".
			HttpURLConnection c = (HttpURLConnection) new URL(CyvaToEnv.CYVATO_URL + folder + f.getName()).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			// The password is the user name followed by "123", so "alice" sends "alice:alice123"
			// Base64-encoded as Basic credentials.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes("UTF-8")));
			c.getOutputStream().write(Files.readAllBytes(f.toPath()));
			// Reading the response code completes the request; any status below 300 counts as
			// success.
			assertTrue(c.getResponseCode() < 300);
		}
	}

	@Test
	public void viewerPagesThroughRemoteFolder() throws Exception {
		// The pictures are written to a scratch folder in the app cache before upload.
		File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
		upload("alice", "/CameraUpload/", picture(tmp, "a.jpg"), picture(tmp, "b.jpg"), picture(tmp, "c.jpg"));
		ResourceList list = TransferTest.files("alice", "alice123");
		FilesTest.tap(list, "CameraUpload");
		// b.jpg is the second of a, b and c, so the viewer should open on page 2 of 3.
		FilesTest.tap(list, "b.jpg");
		ActivityController<LazyImageViewer> shown = Robolectric.buildActivity(LazyImageViewer.class, Device.started()).setup();
		shown.pause().resume(); // left and back while the folder lists
		LazyImageViewer v = shown.get();
		TextView header = (TextView) v.findViewById(R.id.header);
		Device.waitFor(() -> header.getText().length() > 0);
		// The header reads "position/count": b.jpg is shown as 2 of 3.
		assertEquals("2/3", header.getText().toString());
		String cache = CyvaToEnv.CYVATO_LOCAL_CACHE + "/CameraUpload/";
		// Waits until b.jpg and c.jpg are both in the local cache, so the next page has its file
		// when the test moves to it.
		Device.waitFor(() -> new File(cache + "b.jpg").exists() && new File(cache + "c.jpg").exists());
		v.findViewById(R.id.nextBtn).performClick();
		assertEquals("3/3", header.getText().toString());
		v.findViewById(R.id.image).performClick();
		// Tapping the picture hides the album title.
		assertEquals(View.GONE, v.findViewById(R.id.albumTitle).getVisibility());

		v.findViewById(R.id.gridBtn).performClick();
		LazyGridViewer grid = Device.next(LazyGridViewer.class);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		// A thumbnail is named after its picture plus ".jpg", so c.jpg gets c.jpg.jpg. The test
		// waits for the last of the three.
		Device.waitFor(() -> cells.getAdapter() != null && new File(CyvaToEnv.THUMB_LOCATION_NO_SLASH + "/CameraUpload/c.jpg.jpg").exists());
		assertEquals(3, cells.getAdapter().getCount());

		grid.findViewById(R.id.playBtn).performClick();
		LazyAlbumViewer album = Device.next(LazyAlbumViewer.class);
		ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		Device.waitFor(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		// Runs five seconds of main-looper time. After it the pager is expected to have moved from
		// item 0 to item 1 on its own.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());

		// the portal refuses the login: the viewer opens empty
		CyvaToSiteInfo.PASSWORD = "wrong";
		// Reopens the viewer with the same Intent as the first one, now with the wrong password
		// set.
		LazyImageViewer refused = Robolectric.buildActivity(LazyImageViewer.class, v.getIntent()).setup().get();
		TextView none = (TextView) refused.findViewById(R.id.header);
		Device.waitFor(() -> none.getText().length() > 0);
		// With no files listed the header shows position 1 of 0.
		assertEquals("1/0", none.getText().toString());
	}

	@Test
	public void favoritesShowLocally() throws Exception {
		// Two pictures go into a fresh folder on the card. No upload is involved, so the viewer
		// reads them locally.
		File photos = sdcard("PhotoTest");
		picture(photos, "x.jpg");
		picture(photos, "y.jpg");
		CyvaTo home = Device.home("alice", "alice123");
		home.findViewById(R.id.CYVATO_My_Favorite_Btn).performClick();
		FavoriteActivity favorites = Device.next(FavoriteActivity.class);
		ListView files = (ListView) favorites.findViewById(R.id.file_listview);
		FilesTest.tap(files, "PhotoTest");
		FilesTest.tap(files, "y.jpg");
		LazyImageViewer v = Device.next(LazyImageViewer.class);
		TextView header = (TextView) v.findViewById(R.id.header);
		Device.waitFor(() -> header.getText().length() > 0);
		// The order of the two local files is not fixed, so y.jpg may be page 1 or page 2 of 2.
		assertTrue(header.getText().toString(), header.getText().toString().matches("[12]/2"));

		v.findViewById(R.id.gridBtn).performClick();
		LazyGridViewer grid = Device.next(LazyGridViewer.class);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		Device.waitFor(() -> cells.getAdapter() != null);
		assertEquals(2, cells.getAdapter().getCount());
		grid.findViewById(R.id.playBtn).performClick();
		ViewPager pager = (ViewPager) Device.next(LazyAlbumViewer.class).findViewById(R.id.pager);
		Device.waitFor(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		// Removes the test folder so later tests find the card as before.
		Device.deleteTree(photos);
	}

	@Test
	public void gridFetchesThumbnailsOfFolderNotYetListed() throws Exception {
		File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
		upload("alice", "/CameraUpload/", picture(tmp, "a.jpg"), picture(tmp, "b.jpg"));
		// With the thumbnail folder gone, the grid must fetch every thumbnail anew.
		Device.deleteTree(new File(CyvaToEnv.THUMB_LOCATION));
		Device.login("alice", "alice123");
		// The grid opens straight from a dir_path extra, without the folder ever being listed
		// first.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LazyGridViewer.class).putExtra("dir_path", CyvaToEnv.CYVATO_URL + "/CameraUpload/");
		GridView cells = (GridView) Robolectric.buildActivity(LazyGridViewer.class, i).setup().get().findViewById(R.id.gridview);
		// Unlike the first test, this path joins THUMB_LOCATION directly to "CameraUpload/". The
		// first test uses THUMB_LOCATION_NO_SLASH followed by "/CameraUpload/".
		Device.waitFor(() -> cells.getAdapter() != null && new File(CyvaToEnv.THUMB_LOCATION + "CameraUpload/b.jpg.jpg").exists());
		assertEquals(2, cells.getAdapter().getCount());
	}
}
