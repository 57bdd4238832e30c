package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Scanner;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.browser.FileBrowserEX;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.image.LazyPhotoAndVideoGrid;
import com.cyvato.android.image.LazyPhotoGrid;
import com.cyvato.android.image.LazyVideoGrid;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.service.MyFavorite;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.text.TextEditor;
import com.cyvato.portal.Portal;

/** The cloud file jobs of ResourceList, each from the home tiles against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		ShadowLog.stream = System.out;
	}

	/** Logs in as user (password user+"123"), goes through the intro to home and taps a tile; returns the listing it opens. */
	static ResourceList tile(String user, int tile) throws Exception {
		return tile(home(user), tile);
	}

	static CyvaTo home(String user) throws Exception {
		InitialPage intro = Robolectric.buildActivity(InitialPage.class, Device.login(user, user + "123")).setup().get();
		intro.findViewById(R.id.initial_start).performClick();
		return Robolectric.buildActivity(CyvaTo.class, Device.nextStarted()).setup().get();
	}

	static ResourceList tile(CyvaTo home, int tile) throws Exception {
		home.findViewById(tile).performClick();
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		final ResourceList rl = open(ResourceList.class, Device.nextStarted());
		Device.waitFor(() -> list(rl).getAdapter() != null);
		return rl;
	}

	/** Opens a screen as Android would, delivering the startService calls of its onCreate before its bindings connect. */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		CyvaToService service = service();
		ActivityController<T> a = Robolectric.buildActivity(c, i).create();
		Application app = RuntimeEnvironment.getApplication();
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
			if (s.getComponent().getClassName().equals(CyvaToService.class.getName()))
				service.onStartCommand(s, 0, 1);
		return a.start().postCreate(null).resume().visible().get();
	}

	static CyvaToService service() {
		final CyvaToService[] s = new CyvaToService[1];
		Application app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, CyvaToService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) {
				s[0] = ((CyvaToService.MyBinder) b).getService();
			}

			public void onServiceDisconnected(ComponentName n) {
			}
		}, 0);
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		return s[0];
	}

	/** A WebDAV request to the portal as user; returns the status. */
	static int dav(String user, final String method, String path, byte[] body) throws Exception {
		HttpEntityEnclosingRequestBase r = new HttpEntityEnclosingRequestBase() {
			public String getMethod() {
				return method;
			}
		};
		r.setURI(URI.create("https://portal.example/dav/webdav.php" + path.replace(" ", "%20")));
		r.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes("UTF-8")));
		if (body != null)
			r.setEntity(new ByteArrayEntity(body));
		DefaultHttpClient c = new DefaultHttpClient();
		try {
			return c.execute(r).getStatusLine().getStatusCode();
		} finally {
			c.getConnectionManager().shutdown();
		}
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.ResourceListView);
	}

	/** The names the listing shows, in order. */
	static List<String> rows(Activity a) {
		return rows(a, R.id.ResourceListView);
	}

	static List<String> rows(Activity a, int list) {
		List<String> l = new ArrayList<String>();
		ListAdapter ad = ((ListView) a.findViewById(list)).getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			l.add("" + ((Map<?, ?>) ad.getItem(i)).get("itemText"));
		return l;
	}

	static void waitRows(Activity a, String... names) throws Exception {
		waitRows(a, R.id.ResourceListView, names);
	}

	static void waitRows(Activity a, int list, String... names) throws Exception {
		try {
			Device.waitFor(() -> rows(a, list).equals(Arrays.asList(names)));
		} catch (AssertionError e) {
			throw new AssertionError("rows " + rows(a, list));
		}
	}

	static void tap(Activity a, String name) {
		tap(a, R.id.ResourceListView, name);
	}

	static void tap(Activity a, int list, String name) {
		ListView lv = (ListView) a.findViewById(list);
		int i = rows(a, list).indexOf(name);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** A GET of a portal API as the app makes it; returns the body. */
	static String api(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/api/" + query.replace(" ", "%20")).openConnection();
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	static void longPress(Activity a, String name) {
		ListView lv = list(a);
		int i = rows(a).indexOf(name);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Taps the entry labelled label in the long-press menu on screen. */
	static void choose(int label) throws Exception {
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.poplist) != null);
		ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.poplist);
		String text = RuntimeEnvironment.getApplication().getString(label);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(lv.getAdapter().getItem(i).toString())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		throw new AssertionError("no menu entry " + text);
	}

	/** Waits for the alert showing message msg. */
	static AlertDialog alert(int msg) throws Exception {
		String text = RuntimeEnvironment.getApplication().getString(msg);
		AlertDialog[] found = new AlertDialog[1];
		Device.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && text.equals("" + shadowOf((AlertDialog) d).getMessage()))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	static byte[] png() throws Exception {
		return image("png");
	}

	static byte[] jpg() throws Exception {
		return image("jpg");
	}

	static byte[] image(String type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), type, out);
		return out.toByteArray();
	}

	static File find(File dir, String name) {
		File[] c = dir.listFiles();
		for (int i = 0; c != null && i < c.length; i++) {
			File f = c[i].getName().equals(name) ? c[i] : find(c[i], name);
			if (f != null)
				return f;
		}
		return null;
	}

	static void sort(ResourceList rl, int row) {
		rl.findViewById(R.id.sortBtn).performClick();
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortlist);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
	}

	@Test
	public void browse() throws Exception {
		dav("alice", "MKCOL", "/Docs", null);
		dav("alice", "MKCOL", "/Docs/Sub", null);
		dav("alice", "PUT", "/Docs/b.txt", "bee".getBytes());
		Thread.sleep(1100);
		dav("alice", "PUT", "/Docs/a.png", png());
		ResourceList rl = tile("alice", R.id.CYVATO_Resource_List_Btn);
		waitRows(rl, "CameraUpload", "Docs");
		tap(rl, "Docs");
		waitRows(rl, "Sub", "a.png", "b.txt");
		Device.waitFor(() -> find(new File(CyvaToEnv.THUMB_LOCATION), "a.png.jpg") != null);
		tap(rl, "Sub");
		waitRows(rl);
		rl.findViewById(R.id.backBtn).performClick();
		waitRows(rl, "Sub", "a.png", "b.txt");
		dav("alice", "PUT", "/Docs/c.txt", "c".getBytes());
		rl.findViewById(R.id.refreshBtn).performClick();
		waitRows(rl, "Sub", "a.png", "b.txt", "c.txt");
		sort(rl, 1);
		waitRows(rl, "Sub", "c.txt", "b.txt", "a.png");
		sort(rl, 2);
		waitRows(rl, "Sub", "b.txt", "a.png", "c.txt");
		sort(rl, 3);
		waitRows(rl, "Sub", "c.txt", "a.png", "b.txt");
		sort(rl, 0);
		waitRows(rl, "Sub", "a.png", "b.txt", "c.txt");
		rl.findViewById(R.id.FilesDownloadButton).performClick();
		assertEquals(View.VISIBLE, rl.findViewById(R.id.extra_menu_layout).getVisibility());
		tap(rl, "b.txt");
		assertEquals("selected", ((Map<?, ?>) list(rl).getAdapter().getItem(2)).get("itemListCheckBox"));
		rl.findViewById(R.id.FilesDownloadButton).performClick();
		assertEquals(View.GONE, rl.findViewById(R.id.extra_menu_layout).getVisibility());
		rl.findViewById(R.id.HomeButton).performClick();
		assertTrue(rl.isFinishing());
	}

	@Test
	public void sharedWithMe() throws Exception {
		dav("bob", "MKCOL", "/Team", null);
		dav("bob", "PUT", "/Team/x.txt", "x".getBytes());
		dav("bob", "PUT", "/me.jpg", jpg());
		api("avatar_request.php?action=put&userId=bob");
		api("groupshare_request.php?action=updateGroupShare&userId=bob&source=/Team&uids=alice");
		ResourceList rl = tile("alice", R.id.CYVATO_Groupshare_Btn);
		waitRows(rl, "Team - [owner-bob]");
		Device.waitFor(() -> new File(CyvaToEnv.THUMB_AVATAR, "bob/bob0000000001.jpg").length() > 0);
		tap(rl, "Team - [owner-bob]");
		waitRows(rl, "x.txt");
		shadowOf(rl).clickMenuItem(2);
		alert(R.string.access_denied_msg).dismiss();
		rl.findViewById(R.id.backBtn).performClick();
		waitRows(rl, "Team - [owner-bob]");
		longPress(rl, "Team - [owner-bob]");
		choose(R.string.context_menu_stop_share);
		waitRows(rl);
		assertEquals("[]", api("groupshare_request.php?action=getGroupShareByUidSharedWith&userId=alice"));
	}

	@Test
	public void mediaWizardAndUDrive() throws Exception {
		dav("alice", "PUT", "/MediaWizard/clip_phone.mp4", "v".getBytes());
		dav("alice", "PUT", "/U-Drive/u.txt", "u".getBytes());
		CyvaTo home = home("alice");
		ResourceList rl = tile(home, R.id.CYVATO_MediaWizard_Btn);
		waitRows(rl, "clip_phone.mp4");
		rl = tile(home, R.id.CYVATO_UDrive_Btn);
		waitRows(rl, "u.txt");
		Device.deleteTree(Portal.store().file("alice", "/U-Drive"));
		home.findViewById(R.id.CYVATO_UDrive_Btn).performClick();
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		open(ResourceList.class, Device.nextStarted());
		alert(R.string.udrive_unused_hint);
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static Intent started() throws Exception {
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return Device.nextStarted();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void openFile() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Pdf");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addDataType("application/pdf");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		dav("alice", "MKCOL", "/Docs", null);
		dav("alice", "PUT", "/Docs/p.png", png());
		dav("alice", "PUT", "/Docs/n.txt", "note".getBytes());
		dav("alice", "PUT", "/Docs/r.pdf", "remote".getBytes());
		dav("alice", "PUT", "/Docs/big.zip", new byte[15 << 20]);
		ResourceList rl = tile("alice", R.id.CYVATO_Resource_List_Btn);
		waitRows(rl, "CameraUpload", "Docs");
		tap(rl, "Docs");
		waitRows(rl, "big.zip", "n.txt", "p.png", "r.pdf");
		tap(rl, "p.png");
		Intent i = started();
		assertEquals(LazyImageViewer.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("pic_path").endsWith("/dav/webdav.php/Docs/p.png"));
		tap(rl, "n.txt");
		i = started();
		assertEquals(TextEditor.class.getName(), i.getComponent().getClassName());
		assertEquals("note", read(new File(i.getStringExtra("file_path"))));
		tap(rl, "r.pdf");
		i = started();
		assertEquals("application/pdf", i.getType());
		File cached = new File(i.getData().getPath());
		assertEquals("remote", read(cached));
		Files.write(cached.toPath(), "local".getBytes());
		tap(rl, "r.pdf");
		assertEquals(cached.getPath(), started().getData().getPath());
		assertEquals("local", read(cached));
		cached.setLastModified(946684800000L);
		tap(rl, "r.pdf");
		started();
		assertEquals("remote", read(cached));
		Files.write(cached.toPath(), "edited here".getBytes());
		shadowOf(rl).receiveResult(i, Activity.RESULT_OK, null);
		File remote = Portal.store().file("alice", "/Docs/r.pdf");
		Device.waitFor(() -> remote.length() == 11);
		network(ConnectivityManager.TYPE_MOBILE);
		tap(rl, "big.zip");
		alert(R.string.transmission_alert_txt);
	}

	/** The device's MediaStore: rows (_data, _id, _size) of the files added per kind (images, video, audio). */
	public static class Media extends ContentProvider {
		static final Map<String, List<File>> rows = new HashMap<String, List<File>>();

		static Uri add(String kind, File f) {
			if (!rows.containsKey(kind))
				rows.put(kind, new ArrayList<File>());
			rows.get(kind).add(f);
			return Uri.parse("content://media/external/" + kind + "/media/" + (kind.hashCode() % 100 * 100 + rows.get(kind).size()));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String kind = uri.getPathSegments().get(1);
			String[] cols = projection != null ? projection : new String[] { "_data", "_id", "_size" };
			MatrixCursor c = new MatrixCursor(cols);
			List<File> l = rows.containsKey(kind) ? rows.get(kind) : new ArrayList<File>();
			for (int i = 0; i < l.size(); i++) {
				int id = kind.hashCode() % 100 * 100 + i + 1;
				if (uri.getPathSegments().size() > 3 && !uri.getLastPathSegment().equals("" + id))
					continue;
				Object[] row = new Object[cols.length];
				for (int k = 0; k < cols.length; k++)
					row[k] = cols[k].equals("_data") ? l.get(i).getPath() : cols[k].equals("_id") ? (Object) id : cols[k].equals("_size") ? (Object) l.get(i).length() : null;
				c.addRow(row);
			}
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		/** Android scans a file:// output a camera Intent names and hands on its content Uri. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, add("images", new File(arg)));
			return b;
		}

		static File file(Uri uri) {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			c.moveToFirst();
			return new File(c.getString(0));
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

	/** A fresh folder of this test on the device's /mnt/sdcard. */
	static File sdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File d = new File("/mnt/sdcard/FilesTest");
		Device.deleteTree(d);
		d.mkdirs();
		return d;
	}

	static File local(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Menu Upload, then the entry labelled item; returns the Intent the app starts. */
	static Intent upload(ResourceList rl, int item) throws Exception {
		shadowOf(rl).clickMenuItem(2);
		chooseItem(item);
		return started();
	}

	/** Taps the entry labelled item in the list dialog on screen. */
	static void chooseItem(int item) throws Exception {
		String text = RuntimeEnvironment.getApplication().getString(item);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text.equals(lv.getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		throw new AssertionError("no entry " + text);
	}

	static CheckBox box(View v) {
		if (v instanceof CheckBox)
			return (CheckBox) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (box(((ViewGroup) v).getChildAt(i)) != null)
				return box(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Ticks the first n cells of a media grid and taps its upload button. */
	static void grid(Activity g, int n) throws Exception {
		GridView gv = (GridView) g.findViewById(R.id.gridview);
		Device.waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() >= n);
		for (int i = 0; i < n; i++)
			box(gv.getAdapter().getView(i, null, gv)).performClick();
		g.findViewById(R.id.uploadBtn).performClick();
	}

	@Test
	public void upload() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		Robolectric.setupContentProvider(Media.class, "media");
		File sd = sdcard();
		local(new File(sd, "up"), "f1.txt", "new one");
		local(new File(sd, "up"), "f2.txt", "two");
		Media.add("images", local(sd, "p1.jpg", "jpeg"));
		Media.add("video", local(sd, "v1.mp4", "mp4"));
		Uri song = Media.add("audio", local(sd, "s.mp3", "mp3"));
		dav("alice", "MKCOL", "/Docs", null);
		dav("alice", "PUT", "/Docs/f1.txt", "old".getBytes());
		ResourceList rl = tile("alice", R.id.CYVATO_Resource_List_Btn);
		waitRows(rl, "CameraUpload", "Docs");
		tap(rl, "Docs");
		waitRows(rl, "f1.txt");

		Intent pick = upload(rl, R.string.upload_anyfile_item);
		FileBrowserEX fb = open(FileBrowserEX.class, pick);
		Device.waitFor(() -> rows(fb, R.id.file_listview).contains("FilesTest"));
		tap(fb, R.id.file_listview, "FilesTest");
		waitRows(fb, R.id.file_listview, "up", "p1.jpg", "s.mp3", "v1.mp4");
		tap(fb, R.id.file_listview, "up");
		waitRows(fb, R.id.file_listview, "f1.txt", "f2.txt");
		shadowOf(fb).clickMenuItem(R.id.multiSelect);
		tap(fb, R.id.file_listview, "f1.txt");
		tap(fb, R.id.file_listview, "f2.txt");
		shadowOf(fb).clickMenuItem(R.id.upload);
		Device.waitFor(() -> fb.isFinishing());
		shadowOf(rl).receiveResult(pick, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		alert(R.string.alert_dialog_overwrite_context).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/f1.txt").length() == 7 && Portal.store().file("alice", "/Docs/f2.txt").exists());

		grid(open(LazyPhotoGrid.class, upload(rl, R.string.upload_picture_item)), 1);
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/p1.jpg").exists());
		grid(open(LazyVideoGrid.class, upload(rl, R.string.upload_video_item)), 1);
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/v1.mp4").exists());
		dav("alice", "DELETE", "/Docs/p1.jpg", null);
		dav("alice", "DELETE", "/Docs/v1.mp4", null);
		rl.findViewById(R.id.refreshBtn).performClick();
		waitRows(rl, "f1.txt", "f2.txt");
		grid(open(LazyPhotoAndVideoGrid.class, upload(rl, R.string.upload_picture_and_video_item)), 2);
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/p1.jpg").exists() && Portal.store().file("alice", "/Docs/v1.mp4").exists());

		Intent get = upload(rl, R.string.upload_audio_item);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		shadowOf(rl).receiveResult(get, Activity.RESULT_OK, new Intent().setData(song));
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/s.mp3").exists());
	}

	/** Menu New, then the entry labelled item. */
	static void create(ResourceList rl, int item) throws Exception {
		shadowOf(rl).clickMenuItem(1);
		chooseItem(item);
	}

	static void newFolder(ResourceList rl, String name) throws Exception {
		create(rl, R.string.new_folder_item);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.new_folder_name)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void toast(int text) throws Exception {
		String t = RuntimeEnvironment.getApplication().getString(text);
		Device.waitFor(() -> ("" + ShadowToast.getTextOfLatestToast()).contains(t));
	}

	/** In the editor opened by i: types text, saves (naming a new file name) and hands the result back to rl. */
	static void edit(ResourceList rl, Intent i, String text, String name) throws Exception {
		TextEditor te = Robolectric.buildActivity(TextEditor.class, i).setup().get();
		EditText box = (EditText) te.findViewById(R.id.text_edit);
		Device.waitFor(() -> box.getText().length() > 0 || !i.hasExtra("file_path"));
		box.setText(text);
		shadowOf(te).clickMenuItem(R.id.save_note);
		if (name != null) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.new_text_name)).setText(name);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Device.idle();
		assertTrue(te.isFinishing());
		shadowOf(rl).receiveResult(i, shadowOf(te).getResultCode(), shadowOf(te).getResultIntent());
	}

	@Test
	public void createNew() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		Robolectric.setupContentProvider(Media.class, "media");
		File sd = sdcard();
		Uri voice = Media.add("audio", local(sd, "voice.amr", "amr"));
		Uri clip = Media.add("video", local(sd, "clip.3gp", "3gp"));
		dav("alice", "MKCOL", "/Docs", null);
		ResourceList rl = tile("alice", R.id.CYVATO_Resource_List_Btn);
		waitRows(rl, "CameraUpload", "Docs");
		tap(rl, "Docs");
		waitRows(rl);
		newFolder(rl, " ");
		toast(R.string.toast_folder_empty_name);
		newFolder(rl, "Made");
		waitRows(rl, "Made");
		assertTrue(Portal.store().file("alice", "/Docs/Made").isDirectory());

		create(rl, R.string.new_audio_item);
		Intent rec = started();
		assertEquals("android.provider.MediaStore.RECORD_SOUND", rec.getAction());
		shadowOf(rl).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(voice));
		create(rl, R.string.new_video_item);
		Intent cam = started();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cam.getAction());
		shadowOf(rl).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(clip));
		create(rl, R.string.new_picture_item);
		Intent photo = started();
		File out = Media.file(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.write(out.toPath(), jpg());
		shadowOf(rl).receiveResult(photo, Activity.RESULT_OK, null);
		create(rl, R.string.new_text_item);
		edit(rl, started(), "hello", "memo");
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/voice.amr").exists() && Portal.store().file("alice", "/Docs/clip.3gp").exists()
				&& Portal.store().file("alice", "/Docs/" + out.getName()).exists()
				&& Portal.store().file("alice", "/Docs/memo.txt").length() == 5);
	}

	@Test
	public void textEditor() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		dav("alice", "MKCOL", "/Docs", null);
		dav("alice", "PUT", "/Docs/n.txt", "note".getBytes());
		dav("bob", "MKCOL", "/Team", null);
		dav("bob", "PUT", "/Team/t.txt", "team".getBytes());
		api("groupshare_request.php?action=updateGroupShare&userId=bob&source=/Team&uids=alice");
		CyvaTo home = home("alice");
		ResourceList rl = tile(home, R.id.CYVATO_Resource_List_Btn);
		waitRows(rl, "CameraUpload", "Docs");
		tap(rl, "Docs");
		waitRows(rl, "n.txt");
		tap(rl, "n.txt");
		edit(rl, started(), "note, edited", null);
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/n.txt").length() == 12);

		rl = tile(home, R.id.CYVATO_Groupshare_Btn);
		waitRows(rl, "Team - [owner-bob]");
		tap(rl, "Team - [owner-bob]");
		waitRows(rl, "t.txt");
		tap(rl, "t.txt");
		Intent i = started();
		TextEditor te = Robolectric.buildActivity(TextEditor.class, i).setup().get();
		shadowOf(te).clickMenuItem(R.id.save_note);
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("無法儲存"));
		assertTrue(!te.isFinishing());
	}

	static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	static AlertDialog latest() throws Exception {
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A favorite kept on the device for the remote file at path, as the favorites job stores it. */
	static void favorite(String path) {
		DataBaseHelper.getInstance().newFavorite(CyvaToEnv.CYVATO_LOCAL_DIR + path, path.substring(path.lastIndexOf('/') + 1), "", 0L, "1 B", R.drawable.file_txt);
	}

	static List<String> favorites() {
		List<String> l = new ArrayList<String>();
		for (MyFavorite f : DataBaseHelper.getInstance().getFavorites())
			l.add(f.getItemLocalPath().replace(CyvaToEnv.CYVATO_LOCAL_DIR, ""));
		return l;
	}

	@Test
	public void organize() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		dav("alice", "MKCOL", "/Docs", null);
		dav("alice", "MKCOL", "/Target", null);
		for (String f : new String[] { "a", "b", "c", "d", "e", "f" })
			dav("alice", "PUT", "/Docs/" + f + ".txt", f.getBytes());
		CyvaTo home = home("alice");
		favorite("/Docs/d.txt");
		favorite("/Docs/e.txt");
		favorite("/Docs/a.txt");
		MyFavoriteList.refresh();
		ResourceList rl = tile(home, R.id.CYVATO_Resource_List_Btn);
		waitRows(rl, "CameraUpload", "Docs", "Target");
		tap(rl, "Docs");
		waitRows(rl, "a.txt", "b.txt", "c.txt", "d.txt", "e.txt", "f.txt");

		longPress(rl, "a.txt");
		choose(R.string.context_menu_rename);
		AlertDialog d = latest();
		((EditText) shadowOf(d).getView()).setText("z");
		confirm(d);
		waitRows(rl, "b.txt", "c.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		assertTrue(Portal.store().file("alice", "/Docs/z.txt").isFile());

		longPress(rl, "b.txt");
		choose(R.string.files_copy);
		waitRows(rl, "CameraUpload", "Docs", "Target", "U-Drive");
		tap(rl, "Target");
		waitRows(rl);
		rl.findViewById(R.id.file_ok).performClick();
		waitRows(rl, "b.txt");
		rl.findViewById(R.id.HomeButton).performClick();
		rl = tile(home, R.id.CYVATO_Resource_List_Btn);
		waitRows(rl, "CameraUpload", "Docs", "Target");
		tap(rl, "Docs");
		waitRows(rl, "b.txt", "c.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		longPress(rl, "c.txt");
		choose(R.string.files_move);
		waitRows(rl, "CameraUpload", "Docs", "Target", "U-Drive");
		tap(rl, "Target");
		waitRows(rl, "b.txt");
		rl.findViewById(R.id.file_ok).performClick();
		waitRows(rl, "b.txt", "c.txt");
		assertTrue(!Portal.store().file("alice", "/Docs/c.txt").exists() && Portal.store().file("alice", "/Docs/b.txt").exists());

		rl.findViewById(R.id.backBtn).performClick();
		waitRows(rl, "CameraUpload", "Docs", "Target");
		tap(rl, "Docs");
		waitRows(rl, "b.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		longPress(rl, "d.txt");
		choose(R.string.files_delete);
		confirm(latest());
		waitRows(rl, "b.txt", "e.txt", "f.txt", "z.txt");
		assertEquals(Arrays.asList("/Docs/e.txt", "/Docs/a.txt"), favorites());

		rl.findViewById(R.id.FilesDownloadButton).performClick();
		tap(rl, "e.txt");
		tap(rl, "f.txt");
		rl.findViewById(R.id.file_process).performClick();
		choose(R.string.extra_menu_delete);
		confirm(latest());
		waitRows(rl, "b.txt", "z.txt");
		assertEquals(Arrays.asList("/Docs/a.txt"), favorites());
		assertTrue(api("recycle_request.php?action=getRecList&userId=alice").matches("(?s).*d\\.txt.*e\\.txt.*f\\.txt.*"));
	}
}
