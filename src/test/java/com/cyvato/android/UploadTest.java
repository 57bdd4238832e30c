package com.cyvato.android;

import static com.cyvato.android.FilesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.browser.FileBrowserEX;
import com.cyvato.android.image.LazyPhotoAndVideoGrid;
import com.cyvato.android.image.LazyPhotoGrid;
import com.cyvato.android.image.LazyVideoGrid;
import com.cyvato.portal.Portal;

/** Uploads to the current folder and new content (folder, recording, camera, text) in ResourceList. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTest {

	/** The device's MediaStore: (_data, _id, _size) of the files added under images, video or audio. */
	public static class Media extends ContentProvider {
		static final List<String> kinds = new ArrayList<String>();
		static final List<File> files = new ArrayList<File>();

		static Uri add(String kind, File f) {
			kinds.add(kind);
			files.add(f);
			return Uri.parse("content://media/external/" + kind + "/media/" + files.size());
		}

		/** The file behind a content Uri. */
		static File file(Uri uri) {
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		public boolean onCreate() {
			kinds.clear();
			files.clear();
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] cols = projection != null ? projection : new String[] { "_data", "_id", "_size" };
			MatrixCursor c = new MatrixCursor(cols);
			for (int i = 0; i < files.size(); i++) {
				if (!kinds.get(i).equals(uri.getPathSegments().get(1)) || uri.getPathSegments().size() > 3 && !uri.getLastPathSegment().equals("" + (i + 1)))
					continue;
				Object[] row = new Object[cols.length];
				for (int k = 0; k < cols.length; k++)
					row[k] = cols[k].equals("_data") ? files.get(i).getPath() : cols[k].equals("_id") ? (Object) (i + 1)
							: cols[k].equals("_size") ? (Object) files.get(i).length() : null;
				c.addRow(row);
			}
			return c;
		}

		/** Android scans the file:// output that a camera Intent names and hands on its content Uri. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, add("images", new File(arg)));
			return b;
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

	File sd;

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		Robolectric.setupContentProvider(Media.class, "media");
		// This test's folder on the device's SD card, where the in-app file browser starts.
		sd = new File("/mnt/sdcard/UploadTest");
		Device.deleteTree(sd);
		sd.mkdirs();
	}

	static File local(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	static boolean remote(String... paths) {
		for (String p : paths)
			if (!Portal.store().file("alice", p).exists())
				return false;
		return true;
	}

	/** Menu item (1 New, 2 Upload), then the dialog entry labelled entry; returns the Intent it starts. */
	static Intent menu(ResourceList rl, int item, int entry) throws Exception {
		shadowOf(rl).clickMenuItem(item);
		chooseItem(entry);
		return item == 2 || entry != R.string.new_folder_item ? Device.started() : null;
	}

	static CheckBox box(View v) {
		if (v instanceof CheckBox)
			return (CheckBox) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (box(((ViewGroup) v).getChildAt(i)) != null)
				return box(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Ticks the first n cells of the media grid that i opens and taps its upload button. */
	static void grid(Class<? extends Activity> c, Intent i, int n) throws Exception {
		Activity g = Robolectric.buildActivity(c, i).setup().get();
		GridView gv = (GridView) g.findViewById(R.id.gridview);
		Device.waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() >= n);
		for (int k = 0; k < n; k++)
			box(gv.getAdapter().getView(k, null, gv)).performClick();
		g.findViewById(R.id.uploadBtn).performClick();
	}

	static void toast(int text) throws Exception {
		String t = RuntimeEnvironment.getApplication().getString(text);
		Device.waitFor(() -> ("" + ShadowToast.getTextOfLatestToast()).contains(t));
	}

	static void newFolder(ResourceList rl, String name) throws Exception {
		menu(rl, 1, R.string.new_folder_item);
		((EditText) latest().findViewById(R.id.new_folder_name)).setText(name);
		confirm(latest());
	}

	@Test
	public void upload() throws Exception {
		local(new File(sd, "up"), "f1.txt");
		local(new File(sd, "up"), "f2.txt");
		Media.add("images", local(sd, "p1.jpg"));
		Media.add("video", local(sd, "v1.mp4"));
		Uri song = Media.add("audio", local(sd, "s.mp3"));
		put("alice", "/Docs/Sub/x.txt", "x".getBytes());
		put("alice", "/Docs/f1.txt", "old".getBytes());
		ResourceList rl = files("alice", "Docs");
		waitRows(rl, "Sub", "f1.txt");

		Intent pick = menu(rl, 2, R.string.upload_anyfile_item);
		FileBrowserEX fb = Device.open(FileBrowserEX.class, pick);
		ListView lv = (ListView) fb.findViewById(R.id.file_listview);
		Device.waitFor(() -> rows(lv).contains("UploadTest"));
		tap(lv, "UploadTest");
		waitRows(lv, "up", "p1.jpg", "s.mp3", "v1.mp4");
		tap(lv, "up");
		waitRows(lv, "f1.txt", "f2.txt");
		shadowOf(fb).clickMenuItem(R.id.multiSelect);
		tap(lv, "f1.txt");
		tap(lv, "f2.txt");
		shadowOf(fb).clickMenuItem(R.id.upload);
		Device.waitFor(() -> fb.isFinishing());
		shadowOf(rl).receiveResult(pick, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		confirm(alert(R.string.alert_dialog_overwrite_context));
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/f1.txt").length() == 6 && remote("/Docs/f2.txt"));

		grid(LazyPhotoGrid.class, menu(rl, 2, R.string.upload_picture_item), 1);
		Device.waitFor(() -> remote("/Docs/p1.jpg"));
		grid(LazyVideoGrid.class, menu(rl, 2, R.string.upload_video_item), 1);
		Device.waitFor(() -> remote("/Docs/v1.mp4"));
		Portal.store().file("alice", "/Docs/p1.jpg").delete();
		Portal.store().file("alice", "/Docs/v1.mp4").delete();
		rl.findViewById(R.id.refreshBtn).performClick();
		waitRows(rl, "Sub", "f1.txt", "f2.txt");
		grid(LazyPhotoAndVideoGrid.class, menu(rl, 2, R.string.upload_picture_and_video_item), 2);
		Device.waitFor(() -> remote("/Docs/p1.jpg", "/Docs/v1.mp4"));

		Intent get = menu(rl, 2, R.string.upload_audio_item);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		shadowOf(rl).receiveResult(get, Activity.RESULT_OK, new Intent().setData(song));
		// The upload ends while Sub is open: its row goes into the kept listing of Docs.
		tap(rl, "Sub");
		Device.waitFor(() -> remote("/Docs/s.mp3"));
		waitRows(rl, "x.txt");
		rl.findViewById(R.id.backBtn).performClick();
		Device.waitFor(() -> rows(rl).contains("s.mp3"));
	}

	@Test
	public void createNew() throws Exception {
		Uri voice = Media.add("audio", local(sd, "voice.amr"));
		Uri clip = Media.add("video", local(sd, "clip.3gp"));
		put("alice", "/Docs/r.txt", "r".getBytes());
		ResourceList rl = files("alice", "Docs");
		waitRows(rl, "r.txt");
		newFolder(rl, " ");
		toast(R.string.toast_folder_empty_name);
		newFolder(rl, "Made");
		waitRows(rl, "Made", "r.txt");
		assertTrue(Portal.store().file("alice", "/Docs/Made").isDirectory());
		newFolder(rl, "Made");
		toast(R.string.toast_folder_existed_name);
		newFolder(rl, "cs"); // a name that also occurs in "Docs"
		waitRows(rl, "Made", "cs", "r.txt");

		Intent rec = menu(rl, 1, R.string.new_audio_item);
		assertEquals("android.provider.MediaStore.RECORD_SOUND", rec.getAction());
		shadowOf(rl).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(voice));
		Intent cam = menu(rl, 1, R.string.new_video_item);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cam.getAction());
		shadowOf(rl).receiveResult(cam, Activity.RESULT_OK, new Intent().setData(clip));
		Intent photo = menu(rl, 1, R.string.new_picture_item);
		File shot = Media.file(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.write(shot.toPath(), image("jpg"));
		shadowOf(rl).receiveResult(photo, Activity.RESULT_OK, null);
		edit(rl, menu(rl, 1, R.string.new_text_item), "hello", "memo");
		Device.waitFor(() -> remote("/Docs/voice.amr", "/Docs/clip.3gp", "/Docs/" + shot.getName())
				&& Portal.store().file("alice", "/Docs/memo.txt").length() == 5);
	}
}
