/*
 * Drives the e-book screen, eBookActivity, through whole user journeys against the portal's store,
 * each test starting from a wiped device via Device.boot(true). One test edits the bookcase list
 * that the app keeps in the .ubooks file on the card, checks what is saved when a screen pauses,
 * and follows a portal book from the in-app browser through the download manager into a cloud
 * folder. The other reaches the screen from home's menu and checks that back returns to home.
 * dialog, fill and saved are shared steps, and download plays the system's part once the app has
 * queued a request.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyvato.android.avatar.CropperActivity;
import com.cyvato.android.browser.FileBrowserUploadFolderSelector;
import com.cyvato.android.ebook.eBookActivity;
import com.cyvato.android.ebook.eBookWebView;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.portal.Portal;

/** The e-book bookcase: its list, its books, and a book downloaded into the cloud. */
@RunWith(RobolectricTestRunner.class)
public class EbookTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/**
	 * Idles the main looper first, so a dialog the app posted is created and counted as the latest
	 * before it is read.
	 */
	static AlertDialog dialog() {
		Device.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void fill(AlertDialog d, String name, String url) {
		((EditText) d.findViewById(R.id.editNameEditText)).setText(name);
		((EditText) d.findViewById(R.id.editUrlEditText)).setText(url);
	}

	/** Waits until the bookcase list saved on the card holds text. */
	static void saved(String text) throws Exception {
		// The file may be absent or half written while the app saves it; a read that throws counts
		// as not yet, and waitFor keeps polling for up to 20 s.
		File list = new File(CyvaToEnv.SaveUBooksDir, ".ubooks");
		Device.waitFor(() -> {
			try {
				return new String(Files.readAllBytes(list.toPath())).contains(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void keepsBooksAndUploadsOneToTheCloud() throws Exception {
		// The 50 here is the length checked at the end, once the book has been uploaded into
		// /Saved.
		TransferTest.put("alice", "/Books/a.pdf", 50);
		Portal.store().file("alice", "/Saved").mkdirs();
		// A real 300 by 200 JPEG on the card, so the picker's result points at an image the
		// cropper can decode.
		File photo = new File(Environment.getExternalStorageDirectory(), "cover.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Device.login("alice", "alice123");
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<eBookActivity> c = Robolectric.buildActivity(eBookActivity.class, new Intent(app, eBookActivity.class)).setup();
		eBookActivity e = c.get();
		ListView lv = (ListView) e.findViewById(R.id.listview);
		// Row 0 is the portal's bookcase, opened at the end of this test; the user's books follow
		// it.
		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);

		// add a book with a cropped cover
		shadowOf(e).clickMenuItem(R.id.AddItem);
		// The image button asks for a picture with ACTION_GET_CONTENT; that result starts the
		// cropper, whose own result must come back before the dialog is confirmed.
		AlertDialog add = dialog();
		fill(add, "Mine", "books.example");
		add.findViewById(R.id.editImageView).performClick();
		Intent pick = Device.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = Device.nextStarted();
		CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, crop).setup().get();
		cropper.findViewById(R.id.cropBtn).performClick();
		Device.waitFor(() -> cropper.isFinishing());
		// The cropper's code and data are handed back by hand, since Robolectric does not route
		// one activity's result to another.
		shadowOf(e).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		FilesTest.confirm(add);
		assertEquals(2, lv.getAdapter().getCount());
		// The cover is kept beside the list as a hidden file named after the book, here .Mine.jpg.
		assertTrue(new File(CyvaToEnv.SaveUBooksDir, ".Mine.jpg").length() > 0);

		// edit it, leave the screen: the list is saved
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		// Row 1 is the book just added; entry 0 of its long-press menu edits it, and entry 1, used
		// further down, deletes it.
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog edit = dialog();
		fill(edit, "Mine", "other.example");
		FilesTest.confirm(edit);
		// Pausing is what writes the list; resuming lets the screen go on for the later steps.
		c.pause();
		saved("other.example");
		c.resume();

		// a second screen left while its list still loads: the saved list stays, the load's dialog closes
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks now wait in tasks until runAll, so the second screen can be paused while its
		// list load has not yet run.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<eBookActivity> early = Robolectric.buildActivity(eBookActivity.class, new Intent(app, eBookActivity.class)).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		early.pause();
		tasks.runAll();
		// Restores the normal executor, so the rest of the test runs its tasks on their own again.
		ShadowPausedAsyncTask.reset();
		Device.idle();
		assertFalse(loading.isShowing());
		// The late load must not have written over the list saved at the edit step.
		assertTrue(new String(Files.readAllBytes(new File(CyvaToEnv.SaveUBooksDir, ".ubooks").toPath())).contains("other.example"));
		early.destroy();

		// delete it
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		shadowOf(dialog()).clickOnItem(1);
		FilesTest.confirm(dialog());
		// Only the portal's row is left, and the list saved on pause is empty.
		assertEquals(1, lv.getAdapter().getCount());
		c.pause();
		saved("[]");

		// the portal's bookcase opens in the browser; its book goes to a cloud folder
		lv.performItemClick(null, 0, 0);
		Intent open = Device.started();
		assertEquals(eBookWebView.class.getName(), open.getComponent().getClassName());
		eBookWebView web = Robolectric.buildActivity(eBookWebView.class, open).setup().get();
		String page = new Scanner(new URL(open.getStringExtra("dest")).openStream(), "UTF-8").useDelimiter("\\A").next();
		// The greedy leading .* makes the capture the last href on the page, which is taken as the
		// book's link.
		String book = page.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		DownloadListener links = shadowOf((WebView) web.findViewById(R.id.bookWebView)).getDownloadListener();
		// The Content-Disposition names the file a.pdf; entry 2 of the dialog that follows sends
		// it to a cloud folder.
		links.onDownloadStart(book, "", "attachment; filename=\"a.pdf\"", "application/pdf", 50);
		shadowOf(dialog()).clickOnItem(2);
		Intent select = Device.started();
		FileBrowserUploadFolderSelector sel = Robolectric.buildActivity(FileBrowserUploadFolderSelector.class, select).setup().get();
		TransferTest.tapIn((ListView) sel.findViewById(R.id.file_listview), "Saved");
		Device.waitFor(() -> sel.getSupportActionBar().getTitle().toString().endsWith("Saved"));
		shadowOf(sel).clickMenuItem(R.id.complete);
		// Completes the queued download and broadcasts it, after which the app uploads the file
		// into /Saved.
		download(app);
		Device.toast(web.getString(R.string.ebook_upload_success));
		assertEquals(50, Portal.store().file("alice", "/Saved/a.pdf").length());

		// a second book in the same browser, named by its link, is opened once (no viewer here)
		links.onDownloadStart(book, "", "", "application/pdf", 50);
		// Without a Content-Disposition the name comes from the link; entry 1 opens the file, and
		// with no PDF viewer installed only the not-available toast appears.
		shadowOf(dialog()).clickOnItem(1);
		int toasts = ShadowToast.shownToastCount();
		download(app);
		assertEquals(web.getString(R.string.application_not_available), ShadowToast.getTextOfLatestToast());
		// A single new toast shows the open ran once for this download.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void channelScreenStandsInForHomeUntilBack() throws Exception {
		// a fresh process: no screen of an earlier test is registered
		for (Activity stale; (stale = ViewManager.getView("CyvaTo")) != null;)
			ViewManager.unRegister(stale);
		// the portal's list: an entry without an icon, then one with
		Files.write(Portal.store().www("version/update_book_case.txt").toPath(), ("[{\"name\":\"Plain\",\"url\":\"https://bookcase.example/shelf\"},"
				+ "{\"name\":\"Shelf\",\"url\":\"https://bookcase.example/shelf\",\"icon\":\"http://m.bookcase.example/icons/bookcase.png\"}]").getBytes());
		// The portal list written above is what the channel screen later shows as its two rows.
		CyvaTo home = Device.home("alice", "alice123");
		home.findViewById(R.id.btn_user_avatar).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.poplist);
		// home's menu handler, given the channel entry its caller picks (the menu itself lists none)
		HashMap<String, Object> entry = new HashMap<String, Object>();
		entry.put("TITLE", home.getString(R.string.channel_selector_label));
		ListView picked = new ListView(home);
		// The handler receives this list as its parent, so position 0 resolves to the map holding
		// the channel label; the empty from and to arrays bind no views.
		picked.setAdapter(new SimpleAdapter(home, Arrays.asList(entry), R.layout.icon_list_item, new String[0], new int[0]));
		menu.getOnItemClickListener().onItemClick(picked, null, 0, 0);
		assertTrue(home.isFinishing());
		// Leaving home takes it off ViewManager, which is why stale registrations are cleared
		// first.
		assertFalse(ViewManager.contains("CyvaTo"));
		Intent channels = Device.nextStarted();
		assertEquals(eBookActivity.class.getName(), channels.getComponent().getClassName());
		eBookActivity e = Robolectric.buildActivity(eBookActivity.class, channels).setup().get();
		ListView lv = (ListView) e.findViewById(R.id.listview);
		Device.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// The second entry's icon is saved on the card under the entry's name; the first entry has
		// no icon.
		Device.waitFor(() -> new File(CyvaToEnv.SaveUBooksDir, "Shelf").length() > 0);
		// Back on the channel screen starts CyvaTo again, since home was finished when this screen
		// opened.
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(e.isFinishing());
		assertEquals(CyvaTo.class.getName(), Device.nextStarted().getComponent().getClassName());
	}

	/** The system's DownloadManager: fetches each request not yet fetched, names it by its file and announces it. */
	static void download(Context app) throws Exception {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The bound is inclusive, so ids 0 through the request count are all tried; ids without a
		// request give null and, like requests already done, are skipped, so a second call fetches
		// only new ones.
		for (long id = 0; id <= shadowOf(dm).getRequestCount(); id++) {
			DownloadManager.Request r = shadowOf(dm).getRequest(id);
			if (r == null || shadowOf(r).getStatus() == DownloadManager.STATUS_SUCCESSFUL)
				continue;
			// on a device the public Downloads folder is the one on the card
			File to = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/"
					+ shadowOf(r).getDestination().getLastPathSegment());
			// A fresh device's card is empty, so the Downloads folder has to be created.
			to.getParentFile().mkdirs();
			try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
				Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The title is set to the file name before the broadcast, so a receiver looking the
			// request up finds the name there.
			r.setTitle(to.getName());
			shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		// Receivers of the broadcast run on the main looper; idling runs them before the caller
		// checks the outcome.
		Device.idle();
	}
}
