/*
 * Tests ResourceList, the cloud file list, as reached from the home tiles against the portal
 * store: browsing and sorting, a folder shared by another user, the MediaWizard and U-Drive
 * folders, and opening files of each kind. The helpers near the top are also used by other test
 * classes: put writes into a user's tree, api calls the portal's API, rows reads the names a list
 * adapter shows, and tap, longPress, choose and alert act on lists and dialogs. Most helpers poll
 * through Device.waitFor, because the app loads lists and files in the background and posts the
 * results to the main looper.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.service.FileInfo;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.text.TextEditor;
import com.cyvato.portal.Portal;

/** Cloud file jobs of ResourceList from the home tiles: browse, shared with me, MediaWizard/U-Drive, open a file. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/** Taps a home tile and opens the listing it starts. */
	static ResourceList tile(CyvaTo home, int tile) throws Exception {
		// The tile starts ResourceList; Device.open also delivers the service starts of its
		// onCreate before it resumes.
		home.findViewById(tile).performClick();
		ResourceList rl = Device.open(ResourceList.class, Device.started());
		Device.waitFor(() -> list(rl).getAdapter() != null);
		return rl;
	}

	static ResourceList tile(String user, int tile) throws Exception {
		// The password is the user name plus "123", as for alice and alice123.
		return tile(Device.home(user, user + "123"), tile);
	}

	/** For HistoryTest: a file PUT into user's tree. */
	static void dav(String user, String method, String path, byte[] body) throws Exception {
		// Writes straight into the store, the same as put.
		put(user, path, body);
	}

	static ResourceList files(String user, String... path) throws Exception {
		ResourceList rl = tile(user, R.id.CYVATO_Resource_List_Btn);
		for (String p : path)
			tap(rl, p);
		return rl;
	}

	/** Writes a file (with its folders) into user's tree on the portal. */
	static File put(String user, String path, byte[] data) throws Exception {
		// Creates missing parent folders; an existing file is overwritten.
		File f = Portal.store().file(user, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** A GET of a portal API; returns the body. */
	static String api(String query) throws Exception {
		// The \A delimiter reads the whole body as one token; an empty body has no token, where
		// next() would throw, so "" is returned.
		Scanner in = new Scanner(new URL("https://portal.example/api/" + query).openStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	static byte[] image(String type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), type, out);
		return out.toByteArray();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ResourceListView);
	}

	static List<String> rows(Activity a) {
		return rows((ListView) a.findViewById(R.id.ResourceListView));
	}

	/** The names a list shows, in order. */
	static List<String> rows(ListView lv) {
		// Each row is a map whose itemText is its name; a list with no adapter yet gives an empty
		// result instead of failing.
		List<String> l = new ArrayList<String>();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			l.add("" + ((Map<?, ?>) ad.getItem(i)).get("itemText"));
		return l;
	}

	static void waitRows(Activity a, String... names) throws Exception {
		waitRows(list(a), names);
	}

	static void waitRows(ListView lv, String... names) throws Exception {
		try {
			Device.waitFor(() -> rows(lv).equals(Arrays.asList(names)));
		} catch (AssertionError e) {
			// Replaces the bare timeout with the rows actually shown, so a mismatch is readable.
			throw new AssertionError("rows " + rows(lv));
		}
	}

	/** The position of the row named name, once the list shows it. */
	static int row(ListView lv, String name) throws Exception {
		// Waits for the name first, so a list still loading never yields -1.
		Device.waitFor(() -> rows(lv).contains(name));
		return rows(lv).indexOf(name);
	}

	static void tap(Activity a, String name) throws Exception {
		tap(list(a), name);
	}

	static void tap(ListView lv, String name) throws Exception {
		int i = row(lv, name);
		// Passes a real row view built by the adapter, with position and id both set to the row
		// index.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	static void longPress(Activity a, String name) throws Exception {
		ListView lv = list(a);
		int i = row(lv, name);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Taps the entry labelled label in the icon menu (long press, extra menu) on screen. */
	static void choose(int label) throws Exception {
		// latest() never returns null, so this stays false, rather than throwing, until a menu
		// dialog with a poplist shows.
		Device.waitFor(() -> latest().isShowing() && latest().findViewById(R.id.poplist) != null);
		ListView lv = (ListView) latest().findViewById(R.id.poplist);
		String text = RuntimeEnvironment.getApplication().getString(label);
		// Matches the label against each entry's toString; the first match is tapped.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(lv.getAdapter().getItem(i).toString())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		throw new AssertionError("no menu entry " + text);
	}

	/** Taps the entry labelled label in the list dialog on screen. */
	static void chooseItem(int label) {
		String text = RuntimeEnvironment.getApplication().getString(label);
		ListView lv = latest().getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(lv.getAdapter().getItem(i).toString())) {
				shadowOf(latest()).clickOnItem(i);
				return;
			}
		throw new AssertionError("no entry " + text);
	}

	static AlertDialog latest() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With no alert yet, returns a fresh dialog that was never shown, so callers can test
		// isShowing without a null check.
		return d != null ? d : new AlertDialog.Builder(RuntimeEnvironment.getApplication()).create();
	}

	/** Waits for the alert showing the text msg. */
	static AlertDialog alert(String msg) throws Exception {
		// A one-element array, because the lambda may only capture an effectively final local; if
		// several shown alerts match, the last in the list is kept.
		AlertDialog[] found = new AlertDialog[1];
		Device.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && msg.equals("" + shadowOf((AlertDialog) d).getMessage()))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	static AlertDialog alert(int msg) throws Exception {
		return alert(RuntimeEnvironment.getApplication().getString(msg));
	}

	static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/** In the editor that i opens: types text, saves (naming a new file) and hands the result back to rl. */
	static void edit(ResourceList rl, Intent i, String text, String name) throws Exception {
		TextEditor te = Robolectric.buildActivity(TextEditor.class, i).setup().get();
		EditText box = (EditText) te.findViewById(R.id.text_edit);
		// An existing file's text loads in the background, so this waits for it; a new file has no
		// file_path extra and nothing to wait for.
		Device.waitFor(() -> box.getText().length() > 0 || !i.hasExtra("file_path"));
		box.setText(text);
		shadowOf(te).clickMenuItem(R.id.save_note);
		if (name != null) {
			((EditText) latest().findViewById(R.id.new_text_name)).setText(name);
			confirm(latest());
		}
		Device.idle();
		assertTrue(te.isFinishing());
		shadowOf(rl).receiveResult(i, shadowOf(te).getResultCode(), shadowOf(te).getResultIntent());
	}

	static void sort(ResourceList rl, int row) {
		rl.findViewById(R.id.sortBtn).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortlist);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
	}

	@Test
	public void browse() throws Exception {
		put("alice", "/Docs/Sub/s.txt", "s".getBytes());
		// b.txt gets the older time and a.png the newer, while c.txt, added later, has the current
		// time; the time sorts below rely on this.
		put("alice", "/Docs/b.txt", "bee".getBytes()).setLastModified(1000000000000L);
		put("alice", "/Docs/a.png", image("png")).setLastModified(1100000000000L);
		ResourceList rl = files("alice");
		// The root also lists CameraUpload, which this test never put.
		waitRows(rl, "CameraUpload", "Docs");
		tap(rl, "Docs");
		waitRows(rl, "Sub", "a.png", "b.txt");
		// The image's thumbnail is written under THUMB_LOCATION at its path plus .jpg.
		Device.waitFor(() -> new File(CyvaToEnv.THUMB_LOCATION, "Docs/a.png.jpg").length() > 0);
		tap(rl, "Sub");
		waitRows(rl, "s.txt");
		rl.findViewById(R.id.backBtn).performClick();
		waitRows(rl, "Sub", "a.png", "b.txt");
		put("alice", "/Docs/c.txt", "c".getBytes());
		rl.findViewById(R.id.refreshBtn).performClick();
		waitRows(rl, "Sub", "a.png", "b.txt", "c.txt");
		// Folders stay first in every order: sort 1 gives names in reverse, 2 oldest first (b, a,
		// c), 3 newest first (c, a, b), and 0 names again.
		sort(rl, 1);
		waitRows(rl, "Sub", "c.txt", "b.txt", "a.png");
		sort(rl, 2);
		waitRows(rl, "Sub", "b.txt", "a.png", "c.txt");
		sort(rl, 3);
		waitRows(rl, "Sub", "c.txt", "a.png", "b.txt");
		sort(rl, 0);
		waitRows(rl, "Sub", "a.png", "b.txt", "c.txt");
		// Toggles multi-select and its extra menu; while it is on, a tap marks a row instead of
		// opening it.
		rl.findViewById(R.id.FilesDownloadButton).performClick();
		assertEquals(View.VISIBLE, rl.findViewById(R.id.extra_menu_layout).getVisibility());
		tap(rl, "b.txt");
		// Row 2 is b.txt in the name order Sub, a.png, b.txt, c.txt.
		assertEquals("selected", ((Map<?, ?>) list(rl).getAdapter().getItem(2)).get("itemListCheckBox"));
		rl.findViewById(R.id.FilesDownloadButton).performClick();
		assertEquals(View.GONE, rl.findViewById(R.id.extra_menu_layout).getVisibility());
		rl.findViewById(R.id.HomeButton).performClick();
		assertTrue(rl.isFinishing());
	}

	/** The sync mark of a downloaded copy, listed through the path for folders named with '+' and "%2b". */
	@Test
	public void plusFolderListsSyncState() throws Exception {
		// Drops the milliseconds, e.g. 1234567 becomes 1234000, so a time kept to the whole second
		// compares equal; the same time is set back on the portal file.
		long modified = put("alice", "/a+b%2bc/r.pdf", "r".getBytes()).lastModified() / 1000 * 1000;
		Portal.store().file("alice", "/a+b%2bc/r.pdf").setLastModified(modified);
		Device.login("alice", "alice123");
		File copy = new File(CyvaToEnv.CYVATO_LOCAL_DIR + "/a+b%2bc/r.pdf");
		copy.getParentFile().mkdirs();
		Files.write(copy.toPath(), "r".getBytes());
		WebDavManipulate dav = new WebDavManipulate(CyvaToEnv.CYVATO_URL, "alice", "alice123");
		dav.login();
		// A local time equal to the portal's must read as Sync_OK, one 60 s later as No_Sync.
		for (long local : new long[] { modified, modified + 60000 }) {
			copy.setLastModified(local);
			// The path holds both a literal '+' and the text %2b and must still list r.pdf with
			// its state.
			Object state = dav.list("/a+b%2bc/", CyvaToEnv.CYVATO_LOCAL_DIR).findFileByName("r.pdf").getSyncState();
			assertEquals(local == modified ? FileInfo.SyncState.Sync_OK : FileInfo.SyncState.No_Sync, state);
		}
	}

	@Test
	public void sharedWithMe() throws Exception {
		put("bob", "/Team/x.txt", "x".getBytes());
		put("bob", "/me.jpg", image("jpg"));
		api("avatar_request.php?action=put&userId=bob");
		// Bob shares /Team with alice through the portal API, and alice's row shows the owner.
		api("groupshare_request.php?action=updateGroupShare&userId=bob&source=/Team&uids=alice");
		ResourceList rl = tile(Device.home("alice", "alice123"), R.id.CYVATO_Groupshare_Btn);
		waitRows(rl, "Team - [owner-bob]");
		Device.waitFor(() -> new File(CyvaToEnv.THUMB_AVATAR, "bob/bob0000000001.jpg").length() > 0);
		tap(rl, "Team - [owner-bob]");
		waitRows(rl, "x.txt");
		// Menu item 2 is refused at first; after the permission call below, the same item opens a
		// list dialog of five entries.
		shadowOf(rl).clickMenuItem(2);
		alert(R.string.access_denied_msg).dismiss();
		api("groupshare_request.php?action=updatePermission&userId=bob&source=/Team&permission=3");
		shadowOf(rl).clickMenuItem(2);
		Device.waitFor(() -> latest().isShowing() && latest().getListView() != null && latest().getListView().getCount() == 5);
		latest().dismiss();
		rl.findViewById(R.id.backBtn).performClick();
		waitRows(rl, "Team - [owner-bob]");
		longPress(rl, "Team - [owner-bob]");
		// Stopping the share empties alice's list, and the API then reports no share for her.
		choose(R.string.context_menu_stop_share);
		waitRows(rl);
		assertEquals("[]", api("groupshare_request.php?action=getGroupShareByUidSharedWith&userId=alice"));
	}

	@Test
	public void mediaWizardAndUDrive() throws Exception {
		put("alice", "/MediaWizard/clip_phone.mp4", "v".getBytes());
		put("alice", "/U-Drive/u.txt", "u".getBytes());
		CyvaTo home = Device.home("alice", "alice123");
		waitRows(tile(home, R.id.CYVATO_MediaWizard_Btn), "clip_phone.mp4");
		waitRows(tile(home, R.id.CYVATO_UDrive_Btn), "u.txt");
		// With the U-Drive folder gone, opening the tile shows a hint instead of a list.
		Device.deleteTree(Portal.store().file("alice", "/U-Drive"));
		home.findViewById(R.id.CYVATO_UDrive_Btn).performClick();
		Device.open(ResourceList.class, Device.started());
		alert(R.string.udrive_unused_hint);
	}

	@Test
	public void openFile() throws Exception {
		ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Pdf");
		// Registers an app that views PDFs, so the view intent for r.pdf resolves.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addDataType("application/pdf");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		put("alice", "/Docs/p.png", image("png"));
		put("alice", "/Docs/n.txt", "note".getBytes());
		File remote = put("alice", "/Docs/r.pdf", "remote".getBytes());
		RandomAccessFile big = new RandomAccessFile(put("alice", "/Docs/big.zip", new byte[0]), "rw");
		// 15 << 20 is 15,728,640 bytes; the size matters only at the last step, over mobile data.
		big.setLength(15 << 20);
		big.close();
		ResourceList rl = files("alice", "Docs");
		waitRows(rl, "big.zip", "n.txt", "p.png", "r.pdf");
		tap(rl, "p.png");
		Intent i = Device.started();
		assertEquals(LazyImageViewer.class.getName(), i.getComponent().getClassName());
		// The image viewer gets the portal's WebDAV path, not a downloaded copy.
		assertTrue(i.getStringExtra("pic_path").endsWith("/dav/webdav.php/Docs/p.png"));
		tap(rl, "n.txt");
		i = Device.started();
		assertEquals(TextEditor.class.getName(), i.getComponent().getClassName());
		assertEquals("note", read(new File(i.getStringExtra("file_path"))));
		tap(rl, "r.pdf");
		i = Device.started();
		assertEquals("application/pdf", i.getType());
		File cached = new File(i.getData().getPath());
		assertEquals("remote", read(cached));
		// Not newer on the portal: the cached copy opens as it is.
		Files.write(cached.toPath(), "local".getBytes());
		// The cached copy is not older than the portal's, so it opens as it is, still "local".
		tap(rl, "r.pdf");
		assertEquals(cached.getPath(), Device.started().getData().getPath());
		assertEquals("local", read(cached));
		// Now older than the portal file, so the next open fetches "remote" again.
		cached.setLastModified(946684800000L);
		tap(rl, "r.pdf");
		Device.started();
		assertEquals("remote", read(cached));
		// The viewer edited it: back from the viewer, it goes up again.
		Files.write(cached.toPath(), "edited here".getBytes());
		// i is still the intent of the first r.pdf open; an OK result after the copy changed
		// uploads it, making the portal file the 11 bytes of "edited here".
		shadowOf(rl).receiveResult(i, Activity.RESULT_OK, null);
		Device.waitFor(() -> remote.length() == 11);
		// On mobile data, opening the 15 MiB file first brings up the transmission alert.
		Device.network(ConnectivityManager.TYPE_MOBILE);
		tap(rl, "big.zip");
		alert(R.string.transmission_alert_txt);
	}
}
