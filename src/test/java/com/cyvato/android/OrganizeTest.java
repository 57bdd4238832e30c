/*
 * Robolectric tests for the text editor and for renaming, copying, moving and deleting remote
 * files in ResourceList. Each test seeds the portal store, drives the screens through the
 * statically imported FilesTest helpers, then checks the rows shown, the files in the portal
 * store, the favorites database and the recycle list. favorite and favorites write and read the
 * favorites database directly, so the test can check that deleting a remote file also drops its
 * favorite. paste bundles the copy-or-move flow, which picks a target in the root listing and
 * confirms there.
 */
package com.cyvato.android;

import static com.cyvato.android.FilesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.MyFavorite;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.text.TextEditor;
import com.cyvato.portal.Portal;

/** The text editor and organizing remote files (rename, copy, move, delete) in ResourceList. */
@RunWith(RobolectricTestRunner.class)
public class OrganizeTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/** A favorite kept on the device for the remote file at path. */
	static void favorite(String path) {
		// For "/Docs/d.txt", the local path is CYVATO_LOCAL_DIR + "/Docs/d.txt" and the name after
		// the last slash is "d.txt".
		DataBaseHelper.getInstance().newFavorite(CyvaToEnv.CYVATO_LOCAL_DIR + path, path.substring(path.lastIndexOf('/') + 1), "", 0L,
				"1 B", R.drawable.file_txt);
	}

	static List<String> favorites() {
		List<String> l = new ArrayList<String>();
		for (MyFavorite f : DataBaseHelper.getInstance().getFavorites())
			l.add(f.getItemLocalPath().replace(CyvaToEnv.CYVATO_LOCAL_DIR, ""));
		return l;
	}

	/** Copies or moves name by the long-press menu entry action into the root folder target, picking it and pasting. */
	static void paste(ResourceList rl, String name, int action, String target, String... after) throws Exception {
		longPress(rl, name);
		choose(action);
		// Picking a target starts from the root listing, so the test waits for it; U-Drive appears
		// there as well as the user's folders.
		waitRows(rl, "CameraUpload", "Docs", "Target", "U-Drive");
		tap(rl, target);
		// Waits until the target folder's own rows have loaded before confirming, so file_ok acts
		// inside the target. The after rows are the target's listing once the paste is done.
		Device.waitFor(() -> !rows(rl).isEmpty());
		rl.findViewById(R.id.file_ok).performClick();
		waitRows(rl, after);
	}

	/**
	 * Saving an edited note uploads it, and inside a folder shared through groupshare_request.php
	 * the editor refuses to save.
	 */
	@Test
	public void textEditor() throws Exception {
		put("alice", "/Docs/n.txt", "note".getBytes());
		put("bob", "/Team/t.txt", "team".getBytes());
		api("groupshare_request.php?action=updateGroupShare&userId=bob&source=/Team&uids=alice");
		CyvaTo home = Device.home("alice", "alice123");
		ResourceList rl = tile(home, R.id.CYVATO_Resource_List_Btn);
		Device.waitFor(() -> rows(rl).contains("Docs"));
		tap(rl, "Docs");
		waitRows(rl, "n.txt");
		tap(rl, "n.txt");
		edit(rl, Device.started(), "note, edited", null);
		// 12 is the byte length of "note, edited", so the saved text has reached the store.
		Device.waitFor(() -> Portal.store().file("alice", "/Docs/n.txt").length() == 12);

		// Inside a read-only share the editor refuses to save.
		ResourceList gs = tile(home, R.id.CYVATO_Groupshare_Btn);
		waitRows(gs, "Team - [owner-bob]");
		tap(gs, "Team - [owner-bob]");
		waitRows(gs, "t.txt");
		tap(gs, "t.txt");
		// The editor is built from the Intent the share list just started, so it opens the shared
		// file.
		TextEditor te = Robolectric.buildActivity(TextEditor.class, Device.started()).setup().get();
		shadowOf(te).clickMenuItem(R.id.save_note);
		// The alert text must match exactly.
		alert("很抱歉\n你的權限不足, 無法儲存");
		assertFalse(te.isFinishing());
	}

	/**
	 * Renames, copies, moves and deletes in /Docs, checking the listing after each step. Favorites
	 * were added for d, e and a in that order, so deleting d and later e and f leaves only a's
	 * entry.
	 */
	@Test
	public void organize() throws Exception {
		put("alice", "/Target/t.txt", "t".getBytes());
		for (String f : new String[] { "a", "b", "c", "d", "e", "f" })
			put("alice", "/Docs/" + f + ".txt", f.getBytes());
		CyvaTo home = Device.home("alice", "alice123");
		favorite("/Docs/d.txt");
		favorite("/Docs/e.txt");
		favorite("/Docs/a.txt");
		MyFavoriteList.refresh();
		ResourceList rl = tile(home, R.id.CYVATO_Resource_List_Btn);
		Device.waitFor(() -> rows(rl).contains("Docs"));
		tap(rl, "Docs");
		waitRows(rl, "a.txt", "b.txt", "c.txt", "d.txt", "e.txt", "f.txt");

		longPress(rl, "a.txt");
		choose(R.string.context_menu_rename);
		AlertDialog d = latest();
		((EditText) shadowOf(d).getView()).setText("z");
		confirm(d);
		// Rows are sorted by name, so the renamed z.txt is listed last.
		waitRows(rl, "b.txt", "c.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		assertTrue(Portal.store().file("alice", "/Docs/z.txt").isFile());

		// A copy leaves b.txt in /Docs and adds it to /Target beside t.txt.
		paste(rl, "b.txt", R.string.files_copy, "Target", "b.txt", "t.txt");
		assertTrue(Portal.store().file("alice", "/Docs/b.txt").isFile());
		rl.findViewById(R.id.backBtn).performClick();
		waitRows(rl, "CameraUpload", "Docs", "Target");
		tap(rl, "Docs");
		waitRows(rl, "b.txt", "c.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		// After a move, /Target lists c.txt and /Docs no longer has it.
		paste(rl, "c.txt", R.string.files_move, "Target", "b.txt", "c.txt", "t.txt");
		assertFalse(Portal.store().file("alice", "/Docs/c.txt").exists());
		rl.findViewById(R.id.backBtn).performClick();
		waitRows(rl, "CameraUpload", "Docs", "Target");
		tap(rl, "Docs");
		waitRows(rl, "b.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		// Into its own folder: a copy is named copy_, a move is refused.
		paste(rl, "b.txt", R.string.files_copy, "Docs", "b.txt", "copy_b.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		longPress(rl, "b.txt");
		choose(R.string.files_move);
		waitRows(rl, "CameraUpload", "Docs", "Target", "U-Drive");
		tap(rl, "Docs");
		waitRows(rl, "b.txt", "copy_b.txt", "d.txt", "e.txt", "f.txt", "z.txt");
		// Confirming a move into the file's own folder shows the dont_move toast, and b.txt stays
		// in place.
		rl.findViewById(R.id.file_ok).performClick();
		assertEquals(rl.getString(R.string.dont_move), ShadowToast.getTextOfLatestToast());
		assertTrue(Portal.store().file("alice", "/Docs/b.txt").isFile());

		longPress(rl, "d.txt");
		choose(R.string.files_delete);
		confirm(latest());
		waitRows(rl, "b.txt", "copy_b.txt", "e.txt", "f.txt", "z.txt");
		// Deleting d.txt also dropped its favorite. a's favorite keeps its old path /Docs/a.txt,
		// because the rename did not change it.
		assertEquals(Arrays.asList("/Docs/e.txt", "/Docs/a.txt"), favorites());

		// After FilesDownloadButton, taps on e.txt and f.txt mark both files, and file_process
		// offers a delete that acts on them together.
		rl.findViewById(R.id.FilesDownloadButton).performClick();
		tap(rl, "e.txt");
		tap(rl, "f.txt");
		rl.findViewById(R.id.file_process).performClick();
		choose(R.string.extra_menu_delete);
		confirm(latest());
		waitRows(rl, "b.txt", "copy_b.txt", "z.txt");
		assertEquals(Arrays.asList("/Docs/a.txt"), favorites());
		// The (?s) flag lets .* cross lines, so the recycle list must name d, e and f in that
		// order.
		assertTrue(api("recycle_request.php?action=getRecList&userId=alice").matches("(?s).*d\\.txt.*e\\.txt.*f\\.txt.*"));
	}
}
