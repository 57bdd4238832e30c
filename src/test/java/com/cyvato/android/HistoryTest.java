/*
 * Checks the history screen against files really opened from the cloud: three PDFs are put on the
 * portal, each is tapped in the resource list so an external viewer receives a local copy, and one
 * copy is then deleted. The test then reads the history rows through names, compares them with the
 * history table in DataBaseHelper, reopens a row, re-sorts through the sort dialog and clears
 * everything in multi-select mode. Each step reads the same ListView, so the asserted order and
 * contents build on the step before.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.db.DataBaseHelper;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/**
	 * Joins the itemText value of every adapter row with commas, in adapter order, so a whole list
	 * can be checked with one assertEquals; an empty adapter gives "" as the clearing step
	 * expects.
	 */
	private static String names(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(sb.length() > 0 ? "," : "").append(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("itemText"));
		return sb.toString();
	}

	/** J34: files opened from the cloud are listed, a gone one dropped; a row opens, the list sorts and clears. */
	@Test
	public void history() throws Exception {
		// A viewer that accepts application/pdf has to exist, or tapping a PDF would find no
		// activity to start and no started intent would carry the local copy's path.
		ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Pdf");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addDataType("application/pdf");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		for (String n : new String[] { "a.pdf", "b.pdf", "c.pdf" })
			FilesTest.dav("alice", "PUT", "/" + n, n.getBytes());
		CyvaTo home = Device.home("alice", "alice123");
		ResourceList rl = FilesTest.tile(home, R.id.CYVATO_Resource_List_Btn);
		File[] opened = new File[3];
		for (int i = 0; i < 3; i++) {
			FilesTest.tap(rl, "abc".charAt(i) + ".pdf");
			// The viewer's intent data points at the downloaded copy on the device; keeping these
			// files lets the test delete one and later match the reopened path.
			opened[i] = new File(Device.started().getData().getPath());
		}
		// Removing b's copy is what makes the history drop that entry, so only c.pdf and a.pdf are
		// expected below.
		assertTrue(opened[1].delete());

		// the list opens in the stored sort (name, descending), whatever sort another list left
		FileInfoListComparator.setSort(SiteEnum.ListSortType.BY_NAME);
		home.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("pref_sorting", 5).commit();
		Historylistfile h = ContactsTest.fromMenu(home, R.string.history_view, Historylistfile.class);
		ListView lv = (ListView) h.findViewById(R.id.HistoryListView);
		assertEquals("c.pdf,a.pdf", names(lv));
		// Two rows in the table, not three, shows the missing file is removed from storage as well
		// as hidden from the list.
		assertEquals(2, DataBaseHelper.getInstance().getHistory().size());

		lv.performItemClick(null, 0, 0);
		// Row 0 is c.pdf in descending order, so the viewer must receive the third copy again.
		assertEquals(opened[2].getPath(), Device.started().getData().getPath());

		h.findViewById(R.id.sortBtn).performClick();
		ListView sorts = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sortlist);
		// Picking the first sort entry turns the order around, e.g. c.pdf,a.pdf becomes
		// a.pdf,c.pdf.
		sorts.performItemClick(sorts.getAdapter().getView(0, null, sorts), 0, 0);
		assertEquals("a.pdf,c.pdf", names(lv));

		h.findViewById(R.id.multiBtn).performClick();
		h.findViewById(R.id.file_process).performClick();
		// The second entry of the action list is chosen, and its confirmation is accepted next;
		// idling lets the removal finish before the list and table are read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("", names(lv));
		assertEquals(0, DataBaseHelper.getInstance().getHistory().size());
	}
}
