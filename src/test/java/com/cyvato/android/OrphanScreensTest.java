/*
 * Robolectric tests for activities that no screen in the app launches. Each test builds its
 * activity directly from an Intent carrying the extras its caller would set, acts on it, then
 * checks the started Intent, the result Intent, files on the card or the portal store. Images is a
 * content provider that the picture-grid test registers under the "media" authority, so image
 * queries return one photo; its latch can hold a query back while the activity's lifecycle moves.
 * Folders from card() live on the device card and are deleted in finally blocks, so a failing test
 * leaves nothing behind.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.android.browser.FileBrowser;
import com.cyvato.android.browser.FileBypasser;
import com.cyvato.android.browser.GetFileDialog;
import com.cyvato.android.browser.Location_FileDialogEX;
import com.cyvato.android.contact.GroupShare;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.image.AlbumViewer2;
import com.cyvato.android.image.GridViewer;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.view.dialog.CreateSiteDialog;
import com.cyvato.android.view.dialog.EditSiteDialog;
import com.cyvato.portal.Portal;

/** The screens no screen opens: each from the Intent its caller would build, doing its job. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	static Intent in(Class<?> c) {
		// An explicit Intent for the activity class, bound to the Robolectric application context.
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() runs the activity through create, start, resume and becoming visible before it
		// is returned.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static File local(File dir, String name, String text) throws Exception {
		// Parent folders are made first. The text's byte count sets the file length, for example 7
		// for "seven!!" and 3 for "two".
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** The device's media store, holding one photo. */
	public static class Images extends ContentProvider {
		/**
		 * Set by the test before any query runs; its path and length fill the single row.
		 */
		static File photo;
		/**
		 * A count of zero lets await return at once. A test swaps in a latch of count 1 to block
		 * queries until it counts down.
		 */
		static CountDownLatch hold = new CountDownLatch(0);

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_data", "_id", "_size" });
			// Only paths under /external/images/media get the photo row; any other URI gets an
			// empty cursor with the same three columns.
			if (uri.getPath().startsWith("/external/images/media"))
				c.addRow(new Object[] { photo.getPath(), 1, photo.length() });
			return c;
		}

		public boolean onCreate() {
			// Returning true lets Robolectric finish creating the provider.
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A fresh folder of this test on the device's card. */
	static File card() {
		File d = new File("/mnt/sdcard/OrphanScreensTest");
		// Clearing the folder first drops anything an earlier run left behind.
		Device.deleteTree(d);
		d.mkdirs();
		return d;
	}

	/**
	 * Two favorites with the same name but from different folders are copied into one local
	 * folder. The first keeps its name, the second gets a "(1)" prefix, and their lengths of 7 and
	 * 3 bytes show which file is which.
	 */
	@Test
	public void favoritesCopyIntoLocalFolder() throws Exception {
		TransferTest.files("alice", "alice123");
		File dir = card(), dest = new File(dir, "to");
		dest.mkdirs();
		File fav = local(new File(dir, "fav"), "orphan.txt", "seven!!");
		DataBaseHelper.getInstance().newFavorite(fav.getPath(), "orphan.txt", "", 0, "7 B", IconParser.file_Icon("txt"));
		File other = local(new File(dir, "other"), "orphan.txt", "two");
		DataBaseHelper.getInstance().newFavorite(other.getPath(), "orphan.txt", "", 0, "3 B", IconParser.file_Icon("txt"));
		try {
			Favorites f = open(Favorites.class, in(Favorites.class));
			f.findViewById(R.id.Favorite_FilesButton).performClick();
			ListView favs = (ListView) f.findViewById(R.id.FavoritesListView);
			TransferTest.tapIn(favs, "orphan.txt");
			favs.performItemClick(null, 1, 1); // the other orphan.txt: both go into one folder
			// Menu.FIRST starts the location picker; the next assertion checks which class was
			// started.
			shadowOf(f).clickMenuItem(Menu.FIRST);
			Intent pick = Device.nextStarted();
			assertEquals(Location_SendFileDialog.class.getName(), pick.getComponent().getClassName());
			Location_SendFileDialog d = open(Location_SendFileDialog.class, pick);
			ListView lv = (ListView) d.findViewById(R.id.ResourceListView);
			TransferTest.tapIn(lv, dir.getName());
			// The picker's title becomes the path of the folder it is showing, which confirms each
			// navigation step.
			Device.waitFor(() -> d.getTitle().toString().equals(dir.getPath()));
			TransferTest.tapIn(lv, "to");
			Device.waitFor(() -> d.getTitle().toString().equals(dest.getPath()));
			d.findViewById(R.id.Send_This_Folder_Button).performClick();
			Device.toast(d.getString(R.string.copy_complete));
			assertEquals(7, new File(dest, "orphan.txt").length());
			assertEquals(3, new File(dest, "(1)orphan.txt").length());
		} finally {
			Device.deleteTree(dir);
		}
	}

	@Test
	public void filePickerNamesPlaylistAndReturnsToIt() throws Exception {
		// The title ends with the playlist_name extra, and the back key starts PlayNow.
		FilePicker p = open(FilePicker.class, in(FilePicker.class).putExtra("playlist_name", "mix").putExtra("playlist_path", "/x"));
		assertTrue(((TextView) p.findViewById(R.id.FilePickerTitleLabel)).getText().toString().endsWith("mix"));
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(PlayNow.class.getName(), Device.nextStarted().getComponent().getClassName());
	}

	@Test
	public void pictureGridUploadsCheckedPhotos() throws Exception {
		// Registers Images under the "media" authority, so the grid's image queries reach it.
		Robolectric.setupContentProvider(Images.class, "media");
		File dir = card();
		Images.photo = PhotoTest.picture(dir, "p1.jpg");
		TransferTest.put("alice", "/Docs/x.txt", 1);
		try {
			ResourceList rl = TransferTest.files("alice", "alice123");
			FilesTest.tap(rl, "Docs");
			FilesTest.row(FilesTest.list(rl), "x.txt");
			// From here on, the grid's photo query blocks until the latch is counted down.
			Images.hold = new CountDownLatch(1);
			ActivityController<PictureGrid> c = Robolectric.buildActivity(PictureGrid.class, in(PictureGrid.class).putExtra("location", "/Docs")).setup();
			c.pause().stop(); // left while the photos load, and back
			// The query is released while the activity is stopped; it then returns to the
			// foreground and must still show the one photo.
			Images.hold.countDown();
			c.restart().start().resume();
			PictureGrid g = c.get();
			GridView gv = (GridView) g.findViewById(R.id.PhoneImageGrid);
			Device.waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == 1);
			ViewGroup cell = (ViewGroup) gv.getAdapter().getView(0, null, gv);
			// The test treats the cell's last child as its check control.
			cell.getChildAt(cell.getChildCount() - 1).performClick();
			g.findViewById(R.id.selectBtn).performClick();
			// The upload is complete when the stored copy is as long as the card file.
			Device.waitFor(() -> Portal.store().file("alice", "/Docs/p1.jpg").length() == new File(dir, "p1.jpg").length());
		} finally {
			Device.deleteTree(dir);
		}
	}

	@Test
	public void groupShareLogsInAndOpensSharedFolder() throws Exception {
		Device.login("alice", "alice123");
		GroupShare g = open(GroupShare.class, in(GroupShare.class));
		TextView status = (TextView) g.findViewById(R.id.textview1);
		// The status text reads "true" once login has finished.
		Device.waitFor(() -> "true".equals(status.getText().toString())); // logged in off the main thread
		status.performClick();
		Intent list = Device.nextStarted();
		assertEquals(ResourceList.class.getName(), list.getComponent().getClassName());
		// Tapping the status opens ResourceList with "/GroupShared/" as its data.
		assertEquals("/GroupShared/", list.getData().toString());
	}

	/**
	 * With filter_ext "txt", the browser lists only a.txt in the folder and hides b.jpg. Picking
	 * a.txt ends the activity with a result whose store_path file names the pick.
	 */
	@Test
	public void fileBrowserReturnsPickedFileList() throws Exception {
		File dir = card();
		// Creating the cache folder makes the card look like one the app has used before.
		new File(CyvaToEnv.CYVATO_LOCAL_CACHE).mkdirs(); // the app's folders on a card it has used
		local(dir, "a.txt", "a");
		local(dir, "b.jpg", "b");
		try {
			FileBrowser b = open(FileBrowser.class, in(FileBrowser.class).putExtra("origin_path", "/").putExtra("root", "/mnt/")
					.putExtra("sd_path", "sdcard/").putExtra("filter_ext", "txt"));
			ListView lv = (ListView) b.findViewById(R.id.file_listview);
			TransferTest.tapIn(lv, dir.getName());
			Device.waitFor(() -> lv.getAdapter().getCount() == 1 && ((HashMap<?, ?>) lv.getAdapter().getItem(0)).containsValue("a.txt"));
			TransferTest.tapIn(lv, "a.txt");
			Device.waitFor(() -> b.isFinishing());
			Intent r = shadowOf(b).getResultIntent();
			// 998 is the type code the test expects in this result.
			assertEquals(998, r.getIntExtra("type", 0));
			String list = new String(Files.readAllBytes(new File(r.getStringExtra("store_path")).toPath()));
			// The stored list must contain the picked file's path with each slash written as \/.
			assertTrue(list, list.contains(new File(dir, "a.txt").getPath().replace("/", "\\/")));
		} finally {
			Device.deleteTree(dir);
		}
	}

	@Test
	public void locationDialogExPicksFolderOnUsbStorage() throws Exception {
		File usb = new File("/mnt/usb"), docs = new File(usb, "stick/Docs");
		// Records whether /mnt/usb existed before, so cleanup removes all of it only when the test
		// created it.
		boolean made = !usb.exists();
		docs.mkdirs();
		try {
			Location_FileDialogEX d = open(Location_FileDialogEX.class, in(Location_FileDialogEX.class).putExtra("origin_path", usb.getPath())
					.putExtra("root", "/mnt/").putExtra("sd_path", "usb/"));
			ListView files = (ListView) d.findViewById(R.id.file_listview);
			Device.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
			// The first row is the USB root given as origin_path.
			assertEquals(usb.getPath(), ((Map<?, ?>) files.getAdapter().getItem(0)).get("itemPath"));
			// Waits for a showing alert that is not a progress dialog, then picks its first item
			// before browsing into Docs.
			Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			TransferTest.tapIn(files, "Docs");
			Device.waitFor(() -> ((TextView) d.findViewById(R.id.title_path)).getText().toString().equals(docs.getPath()));
			d.findViewById(R.id.okBtn).performClick();
			// The result carries type 999 and the folder shown when OK was pressed.
			assertEquals(999, shadowOf(d).getResultIntent().getIntExtra("type", 0));
			assertEquals(docs.getPath(), shadowOf(d).getResultIntent().getStringExtra("selected_path"));
		} finally {
			Device.deleteTree(made ? usb : new File(usb, "stick"));
		}
	}

	@Test
	public void fileBypasserFetchesItsFile() throws Exception {
		TransferTest.put("alice", "/pic/snow_miku.jpg", 9);
		Device.login("alice", "alice123");
		File got = new File(Environment.getExternalStorageDirectory(), "bypass/snow_miku.jpg");
		open(FileBypasser.class, in(FileBypasser.class));
		// Opening the activity is enough: it fetches the 9-byte file into the bypass folder on
		// external storage.
		Device.waitFor(() -> got.length() == 9);
	}

	@Test
	public void getFileDialogReturnsFilteredCloudFile() throws Exception {
		TransferTest.put("alice", "/Backup/mine.upl", 5);
		TransferTest.put("alice", "/Backup/other.txt", 3);
		Device.login("alice", "alice123");
		// With filter_ext "upl", Backup lists only mine.upl. The result carries type 978 and a
		// list_path file of 5 bytes, the length of mine.upl.
		GetFileDialog g = open(GetFileDialog.class, in(GetFileDialog.class).putExtra("filter_ext", "upl"));
		ListView lv = (ListView) g.findViewById(R.id.ResourceListView);
		TransferTest.tapIn(lv, "Backup");
		Device.waitFor(() -> lv.getAdapter().getCount() == 1 && ((HashMap<?, ?>) lv.getAdapter().getItem(0)).containsValue("mine.upl"));
		TransferTest.tapIn(lv, "mine.upl");
		Device.waitFor(() -> g.isFinishing());
		Intent r = shadowOf(g).getResultIntent();
		assertEquals(978, r.getIntExtra("type", 0));
		assertEquals(5, new File(r.getStringExtra("list_path")).length());
	}

	@Test
	public void gridViewerPlaysFolderAsAlbum() throws Exception {
		File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
		Portal.store().file("alice", "/Pics").mkdirs();
		PhotoTest.upload("alice", "/Pics/", PhotoTest.picture(tmp, "a.jpg"), PhotoTest.picture(tmp, "b.jpg"));
		Device.login("alice", "alice123");
		new File(CyvaToEnv.THUMB_LOCATION_NO_SLASH).mkdirs(); // the app's folders on a card it has used
		ActivityController<GridViewer> c = Robolectric.buildActivity(GridViewer.class,
				in(GridViewer.class).putExtra("dir_path", CyvaToEnv.CYVATO_URL + "/Pics")).setup();
		File thumbs = new File(CyvaToEnv.THUMB_LOCATION_NO_SLASH + "/Pics");
		// Thumbnails are saved as the picture name plus ".jpg" under the thumbnail folder's /Pics.
		Device.waitFor(() -> new File(thumbs, "a.jpg.jpg").exists() && new File(thumbs, "b.jpg.jpg").exists());
		// A pause and resume before the grid is checked; it must still show exactly two pictures.
		c.pause().resume();
		GridView gv = (GridView) c.get().findViewById(R.id.gridview);
		Device.waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == 2);
		c.get().findViewById(R.id.playBtn).performClick();
		Intent play = Device.started();
		assertEquals(AlbumViewer2.class.getName(), play.getComponent().getClassName());
		ActivityController<AlbumViewer2> a = Robolectric.buildActivity(AlbumViewer2.class, play).setup();
		File shown = new File(play.getStringExtra("folder_path") + "/Pics/a.jpg");
		// The viewer downloads each picture under folder_path at its cloud path.
		Device.waitFor(() -> shown.length() == new File(tmp, "a.jpg").length());
		ViewPager pages = (ViewPager) a.get().findViewById(R.id.pager);
		Device.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
		a.pause().resume(); // left and back: the album loads anew, each picture once
		// The loading dialog must be dismissed, and the count must stay at 2, so reloading adds no
		// duplicate pages.
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, pages.getAdapter().getCount());
	}

	@Test
	public void siteDialogsSaveAndEditSite() throws Exception {
		Device.login("alice", "alice123");
		CyvaTo home = open(CyvaTo.class, in(CyvaTo.class));
		// Creating a user-defined site adds a second site to the database; the first stays the
		// logged-in account's own site.
		new CreateSiteDialog(home, home.getLayoutInflater()).show(SiteEnum.ServerType.USER_DEFINE.ordinal());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.display_name_anywebdav)).setText("Office");
		((EditText) d.findViewById(R.id.url_anywebdav)).setText("https://dav.example/");
		((EditText) d.findViewById(R.id.user_id_anywebdav)).setText("carol");
		((EditText) d.findViewById(R.id.password_anywebdav)).setText("carol123");
		FilesTest.confirm(d);
		List<WebDAVSite> sites = DataBaseHelper.getInstance().getSites();
		assertEquals(2, sites.size());
		String id = sites.get(1).getId();
		assertEquals(SiteEnum.ServerType.USER_DEFINE, sites.get(1).getType());
		assertEquals("carol", sites.get(1).getUsername());
		assertEquals("alice", sites.get(0).getUsername()); // each site keeps its own account

		// The map keys and values that EditSiteDialog's show reads. Only the display name is
		// changed, and the test checks that the URL is saved unchanged.
		HashMap<String, Object> site = new HashMap<String, Object>();
		site.put("SiteType", SiteEnum.ServerType.USER_DEFINE);
		site.put("Id", id);
		site.put("DisplayName", "Office");
		site.put("Url", "https://dav.example/");
		site.put("Username", "carol");
		site.put("Password", "carol123");
		new EditSiteDialog(home, home.getLayoutInflater(), 1).show(site);
		AlertDialog e = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("https://dav.example/", ((EditText) e.findViewById(R.id.url_anywebdav)).getText().toString());
		((EditText) e.findViewById(R.id.display_name_anywebdav)).setText("Home office");
		FilesTest.confirm(e);
		WebDAVSite saved = DataBaseHelper.getInstance().getSite(id);
		assertEquals("Home office", saved.getDisplayName());
		assertEquals("https://dav.example/", saved.getUrl());
	}
}
