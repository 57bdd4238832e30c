/*
 * Opens nearly every activity from an Intent shaped like the ones its callers build. Each screen
 * runs until its background work and requested services are done, and the test checks that an
 * expected view exists. Problems are collected in failed rather than thrown at once, so one run
 * reports every broken screen. These are exceptions while opening, missing views, and uncaught
 * exceptions on any thread, each tagged with the screen open at the time. tap and started follow
 * the Intents the app asks for, so screens reached only through another screen are opened that
 * way.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.TabHost;

import com.cyvato.android.avatar.CropperActivity;
import com.cyvato.android.browser.*;
import com.cyvato.android.contact.*;
import com.cyvato.android.ebook.*;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.*;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.message.*;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.qr.scan.QRScanActivity;
import com.cyvato.android.qr.view.QRDisplayActivity;
import com.cyvato.android.recycle.RecycleManagerEX;
import com.cyvato.android.text.TextEditor;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.video.VideoViewer;
import com.cyvato.portal.Portal;

/** Every screen opens from the Intent its callers build, with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.RealTabHost.class, ScreensTest.RealTabSpec.class})
public class ScreensTest extends AppTest {
	/** Robolectric's own TabHost shadow puts the tab indicators beside the TabWidget; Android puts them in it. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Listed with RealTabHost in @Config, so TabSpec gets this empty shadow in place of
	// Robolectric's own.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Synchronized because the uncaught-exception handler may add to it from background threads.
	private final List<String> failed = Collections.synchronizedList(new ArrayList<String>());
	// Volatile so a handler running on another thread reads the name of the screen currently being
	// opened.
	private volatile String screen;

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		// A task that throws in the background ends the app on a device.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed.add(screen + " in " + t.getName() + ": " + e));
	}

	@After
	public void unhook() {
		// Restores the default handler so later tests are not reported through this list.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	// Takes key/value pairs. "data" sets the Uri and "action" sets the action; any other key
	// becomes an extra typed by its value. A String is checked before Parcelable, and anything
	// else, such as a HashMap, is cast to Serializable. An odd number of arguments runs past the
	// array end.
	private static Intent in(Class<?> c, Object... kv) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < kv.length; k += 2) {
			String key = (String) kv[k];
			Object v = kv[k + 1];
			if (key.equals("data"))
				i.setData((Uri) v);
			else if (key.equals("action"))
				i.setAction((String) v);
			else if (v instanceof String)
				i.putExtra(key, (String) v);
			else if (v instanceof Boolean)
				i.putExtra(key, (Boolean) v);
			else if (v instanceof Integer)
				i.putExtra(key, (Integer) v);
			else if (v instanceof Parcelable)
				i.putExtra(key, (Parcelable) v);
			else
				i.putExtra(key, (Serializable) v);
		}
		return i;
	}

	/** A small picture, as a camera would leave. */
	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		// ImageIO writes an 8x8 RGB JPEG, replacing any file already there.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Runs the screen's background tasks to their end, and the service starts it asked for. */
	private static void settleAndStartServices() throws Exception {
		Device.settle();
		Device.services();
	}

	/** Opens the screen as Android would, runs it until it is quiet and looks for the view. */
	private Activity open(Intent i, int id) {
		// Set before anything runs, so a background failure during this screen names it.
		screen = i.getComponent().getShortClassName();
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> c = (Class<Activity>) Class.forName(i.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(c, i).setup().get();
			settleAndStartServices();
			// An id of 0 means only that the screen opens is checked.
			if (id != 0 && a.findViewById(id) == null)
				failed.add(screen + ": no view " + a.getResources().getResourceEntryName(id));
			return a;
		} catch (Throwable t) {
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			// The stack trace is cut to at most 3000 characters to keep the joined report
			// readable.
			failed.add(screen + ": " + w.toString().substring(0, Math.min(3000, w.toString().length())));
			// Returns null after a failure, so the failure is recorded and the test goes on to the
			// next screen.
			return null;
		}
	}

	/** Taps a view of the screen; returns the screen the app asks for. */
	private static Intent tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return started();
	}

	/** The screen the app asked for last. */
	private static Intent started() throws Exception {
		settleAndStartServices();
		Intent last = null;
		// Drains every queued start request and keeps only the last; returns null if none was
		// queued.
		for (Intent i; (i = Device.nextStarted()) != null;)
			last = i;
		return last;
	}

	@Test
	public void startScreensOpen() throws Exception {
		// LogoView is opened without a view check; the screen it starts next must show the email
		// field.
		open(in(LogoView.class), 0);
		open(started(), R.id.email_edit);
		open(in(LoginInfoView.class), R.id.phone_num);
		open(in(ForgetPW.class), R.id.email_edit);
		open(in(NewUserRegister.class, "RegisterURL", CyvaToEnv.SIGN_UP_URL), R.id.webViewLinearLayout);
		// AutoSignUp with fullauto false; the screen it asks for next must show the id field.
		open(in(AutoSignUp.class, "fullauto", false), 0);
		open(started(), R.id.id_edit);
		// Joins all failures with blank lines. An empty string means every screen opened,
		// otherwise the message lists each problem.
		assertEquals("", String.join("\n\n", failed));
	}

	@Test
	public void homeAndPeopleScreensOpen() throws Exception {
		Device.login("alice", "alice123");
		String sd = Environment.getExternalStorageDirectory().getPath();
		// Creates a docs folder in alice's portal storage, matching the entry described by res.
		Portal.store().file("alice", "/docs").mkdirs();
		// res mimics a resource-list row for the docs folder and reaches GroupShareSelect as a
		// Serializable extra.
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("itemPath", "/docs/");
		res.put("itemDirText", "docs");
		res.put("itemAbsPath", CyvaToEnv.CYVATO_URL + "/docs/");
		open(in(InitialPage.class), R.id.initial_pager);
		open(in(CyvaTo.class), R.id.CYVATO_Resource_List_Btn);
		open(in(SettingsView.class, "Sort", CyvaToSiteInfo.LIST_SORT, "Animation", CyvaToSiteInfo.ANIMATION_STATE, "Username", CyvaToSiteInfo.USERNAME, "PhoneNum", CyvaToSiteInfo.PHONE_NUM), R.id.FileList_Sort_Btn);
		open(in(AptgUpdateActivity.class, "RegisterURL", CyvaToEnv.SIGN_UP_URL), R.id.webViewLinearLayout);
		open(in(QRDisplayActivity.class, "id", CyvaToSiteInfo.USERNAME), 0);
		open(in(QRScanActivity.class), 0);
		// The cropper gets a file Uri to a real JPEG under DCIM and a temp path for its output.
		open(in(CropperActivity.class, "data", Uri.fromFile(jpeg(new File(sd, "DCIM/a.jpg"))), "temp", sd + "/.avatar.jpg"), R.id.CropImageView);
		open(in(SecuritySetting1.class, "CheckBoxStatus", true), R.id.cyvaToPwd1);
		// The confirmation screen receives the four digits of the first entry as separate extras.
		open(in(SecuritySetting2.class, "CheckBoxStatus", true, "FirstLetter", "1", "SecondLetter", "2", "ThirdLetter", "3", "FourLetter", "4"), R.id.confirmPwd1);
		open(in(SecurityNoSetting.class, "CheckBoxStatus", false), R.id.noPwd1);
		open(in(SecurityNo.class), R.id.unLockPwd1);
		open(in(SecurityHomeKey.class), R.id.unLockHomekeyPwd1);
		open(in(Help.class), R.id.helpwebview);
		open(in(Historylistfile.class), R.id.HistoryListView);
		open(in(ShortLinkManager.class), R.id.homeBtn);
		open(in(MessageCenter.class), R.id.message_listview);
		open(in(MessageDialogActivity.class), R.id.msgtv);
		open(in(RecycleManagerEX.class), R.id.homeBtn);
		open(in(ContactManagerRoot.class), R.id.contact_listview_member);
		// A group is created first so position 0 exists for ContactGroup.
		CM4allAPI.getInstance().createGroup("family");
		open(in(ContactGroup.class, "position", 0), R.id.contact_listview);
		open(in(ShareManager.class), R.id.homeBtn);
		open(in(GroupShare.class), R.id.textview1);
		open(in(GroupShareSelect.class, "list", res, "from", "ResourceList"), R.id.listViewContact);
		assertEquals("", String.join("\n\n", failed));
	}

	@Test
	public void fileAndMediaScreensOpen() throws Exception {
		Device.login("alice", "alice123");
		String sd = Environment.getExternalStorageDirectory().getPath();
		String dav = CyvaToEnv.CYVATO_URL + "/";
		// A real picture in alice's portal root, for the remote viewers opened below.
		jpeg(Portal.store().file("alice", "/a.jpg"));
		File list = new File(sd, "cyvato/.cyvato-playlists/mine.m3u"), text = new File(sd, "cyvato/a.txt");
		list.getParentFile().mkdirs();
		// The playlist holds only the M3U header, so it opens with no tracks.
		Files.write(list.toPath(), "#EXTM3U\n".getBytes());
		Files.write(text.toPath(), "one".getBytes());
		Activity home = open(in(CyvaTo.class), R.id.CYVATO_Resource_List_Btn);
		open(tap(home, R.id.CYVATO_Resource_List_Btn), R.id.ResourceListView);
		open(tap(home, R.id.CYVATO_Playlist_Btn), R.id.PlaylistView);
		// Opens PlayNow on that playlist and taps add; add is the Intent the app asks for.
		Intent add = tap(open(in(PlayNow.class, "playlist_path", list.getPath(), "playlist_name", "mine"), R.id.PlaylistView), R.id.addSongBtn);
		open(add, R.id.FilePickerView);
		// Copies the same extras onto FilePicker, so it opens as though PlayNow had targeted it
		// directly.
		open(new Intent(add).setClass(RuntimeEnvironment.getApplication(), FilePicker.class), R.id.FilePickerView);
		open(in(SortMusicView.class, "from", "PlayNow", "playlist_name", "mine", "playlist_path", list.getPath()), R.id.sort_music_list);
		// Imitates another app sharing a.txt through ACTION_SEND with EXTRA_STREAM.
		open(in(SendFileDialog.class, "action", Intent.ACTION_SEND, Intent.EXTRA_STREAM, Uri.fromFile(text)), R.id.ResourceListView);
		open(in(Location_SendFileDialog.class, "SD_CM", "move"), R.id.ResourceListView);
		open(in(Favorites.class), R.id.FavoritesListView);
		open(in(FavoriteActivity.class), R.id.file_listview);
		open(in(PictureGrid.class, "location", "/"), R.id.PhoneImageGrid);
		open(in(FileBrowser.class, "origin_path", "/dav/webdav.php", "root", "/mnt/", "sd_path", "sdcard/"), R.id.file_listview);
		open(in(FileBrowserEX.class, "origin_path", "/dav/webdav.php", "root", "/mnt/", "sd_path", "sdcard/"), R.id.file_listview);
		open(in(FileBrowserUploadFolderSelector.class, "from", "eBookWebView", "filePath", text.getParent() + "/", "uploadfileName", "a.txt", "url", "http://portal.example/a.txt"), R.id.file_listview);
		open(in(FileBypasser.class), R.id.textView1);
		open(in(GetFileDialog.class, "filter_ext", "txt"), R.id.ResourceListView);
		open(in(Location_FileDialog.class, "origin_path", "/dav/webdav.php", "root", "/mnt/", "sd_path", "sdcard/", "mode", "download"), R.id.file_listview);
		open(in(Location_FileDialogEX.class, "origin_path", "/dav/webdav.php", "root", "/mnt/", "sd_path", "sdcard/"), R.id.file_listview);
		// Opens the grid on the portal root, taps play and opens the album it asks for.
		open(tap(open(in(GridViewer.class, "dir_path", dav), R.id.gridview), R.id.playBtn), R.id.pager);
		// Viewer on a.jpg, then its grid button, then the grid's play button below.
		Activity grid = open(tap(open(in(LazyImageViewer.class, "pic_path", dav + "a.jpg"), R.id.pager), R.id.gridBtn), R.id.gridview);
		open(tap(grid, R.id.playBtn), R.id.pager);
		open(in(ImageFlipper.class), R.id.viewFlipper);
		open(in(LazyPhotoAndVideoGrid.class), R.id.gridview);
		open(in(LazyPhotoGrid.class), R.id.gridview);
		open(in(LazyVideoGrid.class), R.id.gridview);
		open(in(FolderPlayer.class, "folder_path", "/dav/webdav.php", "remote", true, "preload", dav + "a.mp3"), R.id.track_title);
		open(in(VideoViewer.class, "type", "remote", "dest", dav + "a.mp4", "size", "1 MB"), R.id.surface_view);
		open(in(eBookActivity.class), R.id.listview);
		open(in(eBookWebView.class, "type", "remote", "dest", "http://portal.example/"), R.id.bookWebView);
		open(in(TextEditor.class, "folder_path", "/dav/webdav.php", "file_path", text.getPath()), R.id.text_edit);
		assertEquals("", String.join("\n\n", failed));
	}
}
