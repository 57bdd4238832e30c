package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.image.LazyAlbumViewer;
import com.cyvato.android.image.LazyGridViewer;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.service.CyvaToService;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	static final Map<String, Service> running = new HashMap<String, Service>();

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		running.clear();
	}

	/**
	 * The device's SD card: mounted, with the app's folder on it; the code also names the card
	 * /mnt/sdcard, where name is this test's folder.
	 */
	static File sdcard(String name) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(CyvaToEnv.CYVATO_LOCAL_DIR).mkdirs();
		File mine = new File("/mnt/sdcard/cyvato", name);
		Device.deleteTree(mine);
		mine.mkdirs();
		return mine;
	}

	/** Taps the row named name in a list whose rows carry itemText, once it shows. */
	static void tapItem(Activity screen, int list, String name) throws Exception {
		ListView rows = (ListView) screen.findViewById(list);
		int[] at = { -1 };
		Device.waitFor(() -> {
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
				if (name.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("itemText")))
					return (at[0] = i) >= 0;
			return false;
		});
		rows.performItemClick(null, at[0], at[0]);
	}

	/** Android's part of startService: each started service is created once and gets the intents sent to it. */
	static Service services() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Service s = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String name = i.getComponent().getClassName();
			s = running.get(name);
			if (s == null && name.equals(CyvaToService.class.getName())) {
				Service[] bound = { null };
				app.bindService(new Intent(app, CyvaToService.class), new ServiceConnection() {
					public void onServiceConnected(ComponentName n, IBinder b) {
						bound[0] = ((CyvaToService.MyBinder) b).getService();
					}

					public void onServiceDisconnected(ComponentName n) {
					}
				}, Context.BIND_AUTO_CREATE);
				Device.idle();
				s = bound[0];
			} else if (s == null)
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
			running.put(name, s);
			s.onStartCommand(i, 0, 1);
		}
		return s;
	}

	/** From the start: logs in and passes the intro to the home screen. */
	static CyvaTo home(String user, String password) throws Exception {
		InitialPage intro = Robolectric.buildActivity(InitialPage.class, Device.login(user, password)).setup().get();
		intro.findViewById(R.id.initial_start).performClick();
		CyvaTo home = Robolectric.buildActivity(CyvaTo.class, Device.nextStarted()).setup().get();
		services();
		return home;
	}

	/** From the start: taps the home screen's files tile and returns the cloud list. */
	static ResourceList files(String user, String password) throws Exception {
		home(user, password).findViewById(R.id.CYVATO_Resource_List_Btn).performClick();
		ResourceList list = next(ResourceList.class);
		services();
		return list;
	}

	/** Waits for the screen the app opens next and opens it. */
	static <T extends Activity> T next(Class<T> screen) throws Exception {
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = Device.nextStarted();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Taps the row named name in the cloud list once it shows. */
	static void tap(ResourceList list, String name) throws Exception {
		tapItem(list, R.id.ResourceListView, name);
	}

	static File picture(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Puts files into the user's cloud folder, as the portal's WebDAV takes them. */
	static void upload(String user, String folder, File... files) throws Exception {
		for (File f : files) {
			HttpURLConnection c = (HttpURLConnection) new URL(CyvaToEnv.CYVATO_URL + folder + f.getName()).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes("UTF-8")));
			c.getOutputStream().write(Files.readAllBytes(f.toPath()));
			assertTrue(c.getResponseCode() < 300);
		}
	}

	@Test
	public void viewerPagesThroughRemoteFolder() throws Exception {
		File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
		upload("alice", "/CameraUpload/", picture(tmp, "a.jpg"), picture(tmp, "b.jpg"), picture(tmp, "c.jpg"));
		ResourceList list = files("alice", "alice123");
		tap(list, "CameraUpload");
		tap(list, "b.jpg");
		LazyImageViewer v = next(LazyImageViewer.class);
		TextView header = (TextView) v.findViewById(R.id.header);
		Device.waitFor(() -> header.getText().length() > 0);
		assertEquals("2/3", header.getText().toString());
		String cache = CyvaToEnv.CYVATO_LOCAL_CACHE + "/CameraUpload/";
		Device.waitFor(() -> new File(cache + "b.jpg").exists() && new File(cache + "c.jpg").exists());
		v.findViewById(R.id.nextBtn).performClick();
		assertEquals("3/3", header.getText().toString());
		v.findViewById(R.id.image).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.albumTitle).getVisibility());

		v.findViewById(R.id.gridBtn).performClick();
		LazyGridViewer grid = next(LazyGridViewer.class);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		Device.waitFor(() -> cells.getAdapter() != null && new File(CyvaToEnv.THUMB_LOCATION_NO_SLASH + "/CameraUpload/c.jpg.jpg").exists());
		assertEquals(3, cells.getAdapter().getCount());

		grid.findViewById(R.id.playBtn).performClick();
		LazyAlbumViewer album = next(LazyAlbumViewer.class);
		ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		Device.waitFor(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void favoritesShowLocally() throws Exception {
		File photos = sdcard("PhotoTest");
		picture(photos, "x.jpg");
		picture(photos, "y.jpg");
		CyvaTo home = home("alice", "alice123");
		// The viewers name the card by the external storage path, the favorites by /mnt/sdcard: one card on the device.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/mnt/sdcard"));
		home.findViewById(R.id.CYVATO_My_Favorite_Btn).performClick();
		FavoriteActivity favorites = next(FavoriteActivity.class);
		tapItem(favorites, R.id.file_listview, "PhotoTest");
		tapItem(favorites, R.id.file_listview, "y.jpg");
		LazyImageViewer v = next(LazyImageViewer.class);
		TextView header = (TextView) v.findViewById(R.id.header);
		Device.waitFor(() -> header.getText().length() > 0);
		assertTrue(header.getText().toString(), header.getText().toString().matches("[12]/2"));

		v.findViewById(R.id.gridBtn).performClick();
		LazyGridViewer grid = next(LazyGridViewer.class);
		GridView cells = (GridView) grid.findViewById(R.id.gridview);
		Device.waitFor(() -> cells.getAdapter() != null);
		assertEquals(2, cells.getAdapter().getCount());
		grid.findViewById(R.id.playBtn).performClick();
		ViewPager pager = (ViewPager) next(LazyAlbumViewer.class).findViewById(R.id.pager);
		Device.waitFor(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		Device.deleteTree(photos);
	}

	@Test
	public void gridFetchesThumbnailsOfFolderNotYetListed() throws Exception {
		File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
		upload("alice", "/CameraUpload/", picture(tmp, "a.jpg"), picture(tmp, "b.jpg"));
		Device.deleteTree(new File(CyvaToEnv.THUMB_LOCATION));
		Device.login("alice", "alice123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LazyGridViewer.class).putExtra("dir_path", CyvaToEnv.CYVATO_URL + "/CameraUpload/");
		GridView cells = (GridView) Robolectric.buildActivity(LazyGridViewer.class, i).setup().get().findViewById(R.id.gridview);
		Device.waitFor(() -> cells.getAdapter() != null && new File(CyvaToEnv.THUMB_LOCATION + "CameraUpload/b.jpg.jpg").exists());
		assertEquals(2, cells.getAdapter().getCount());
	}
}
