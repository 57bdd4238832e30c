/*
 * Tests folder sharing from two entry points, a folder's long-press menu and the ShareManager
 * list, and both lead to GroupShareSelect, where recipients are chosen. people() creates the same
 * contacts and group through CM4allAPI before each flow. Results are checked through the app's
 * API, through WebDAV logins as each recipient and through direct portal requests made by get().
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.contact.ShareManager;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.util.CM4allAPI;

/**
 * ScreensTest's tab host shadows replace the defaults for this class. GroupShareSelect's tabs are
 * switched with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ScreensTest.RealTabHost.class, ScreensTest.RealTabSpec.class })
public class ShareTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/** Alice's contacts bob and carol, her group team with carol, through the app's own API calls. */
	private static void people() {
		// Adds bob and carol as contacts and creates the team group. Removing entry 0 from
		// getContacts before updateGroup leaves carol alone in team, assuming bob is listed first.
		CM4allAPI api = CM4allAPI.getInstance();
		api.ContactModified("addContact", "bob", "bob");
		api.ContactModified("addContact", "carol", "carol");
		api.createGroup("team");
		ArrayList<HashMap<String, Object>> team = api.getContacts();
		team.remove(0);
		api.updateGroup("team", team);
	}

	// A plain GET to the portal's /api/ path that bypasses the app's screens, returning the body
	// as HttpToolkit gives it.
	private static String get(String api) {
		return new HttpToolkit().httpGet(CyvaToEnv.PORTAL_URI + "/api/" + api);
	}

	/** J28: a folder's menu opens GroupShareSelect; a contact, a group and upload rights are chosen. */
	@Test
	public void shareFolder() throws Exception {
		// The folder is made over WebDAV as alice before the list opens, so it appears in the
		// first listing.
		WebDavManipulate dav = new WebDavManipulate(CyvaToEnv.CYVATO_URL, "alice", "alice123");
		assertTrue(dav.login() && dav.mkdir("Trip"));
		ResourceList rl = FilesTest.tile("alice", R.id.CYVATO_Resource_List_Btn);
		people();
		ListView files = (ListView) rl.findViewById(R.id.ResourceListView);
		int row = 0;
		while (!"Trip".equals(((HashMap<?, ?>) files.getAdapter().getItem(row)).get("itemText")))
			row++;
		files.getOnItemLongClickListener().onItemLongClick(files, null, row, row);
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.poplist);
		// The menu position is found by looking up the groupshare label in the folder context
		// array, so it follows the array's order.
		int share = Arrays.asList(rl.getResources().getStringArray(R.array.longclickfoldercontext)).indexOf(rl.getString(R.string.context_menu_groupshare));
		menu.performItemClick(null, share, share);

		GroupShareSelect gs = Robolectric.buildActivity(GroupShareSelect.class, Device.nextStarted()).setup().get();
		ListView contacts = (ListView) gs.findViewById(R.id.listViewContact);
		Device.waitFor(() -> contacts.getAdapter() != null);
		// Contact 0 is clicked with its own row view passed as the clicked view. The listing below
		// shows this contact is bob.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		TabHost tabs = (TabHost) gs.findViewById(android.R.id.tabhost);
		// Tab 1 holds the groups, and the first group's checkbox is clicked in a freshly built
		// group view. Tab 2 holds the upload switch.
		tabs.setCurrentTab(1);
		ExpandableListView groups = (ExpandableListView) gs.findViewById(R.id.expGroupListView);
		Device.waitFor(() -> groups.getExpandableListAdapter() != null);
		groups.getExpandableListAdapter().getGroupView(0, false, null, groups).findViewById(R.id.cbGroup).performClick();
		tabs.setCurrentTab(2);
		((Switch) gs.findViewById(R.id.switch_upload)).setChecked(true);
		// The complete item saves the choices. The activity finishes after the update, and the
		// success toast follows.
		shadowOf(gs).clickMenuItem(R.id.complete);
		Device.waitFor(gs::isFinishing); // updated off the main thread
		assertEquals(gs.getString(R.string.groupshare_update_success), ShadowToast.getTextOfLatestToast());

		// The display labels passed in come back inside the fields: permission "all", "groups: "
		// before team and "contacts: " before bob.
		HashMap<String, Object> listed = CM4allAPI.getInstance().getShareFolders("all", "", "", "", "groups: ", "contacts: ").get(0);
		assertEquals("/Trip all groups: team contacts: bob", listed.get("PATH") + " " + listed.get("PERMISSION_DISPLAY") + " "
				+ listed.get("GROUP_LIST") + " " + listed.get("CONTACT_LIST"));
		// bob, as a direct contact, and carol, through team, each see the folder under
		// /GroupShared named with its owner, and each has a notification naming that path.
		for (String who : new String[] { "bob", "carol" }) {
			WebDavManipulate theirs = new WebDavManipulate(CyvaToEnv.CYVATO_URL, who, who + "123");
			assertTrue(theirs.login());
			assertEquals("Trip - [owner-alice]", theirs.list("/GroupShared", "/tmp").getFileInfoList().get(0).getName());
			assertTrue(get("notification_request.php?action=getNotification&userId=" + who).contains("/GroupShared/Trip - [owner-alice]"));
		}
	}

	/** J29: ShareManager lists the share with its recipients, edits it in GroupShareSelect, and stops it. */
	@Test
	public void shareManager() throws Exception {
		CyvaTo home = Device.home("alice", "alice123");
		WebDavManipulate dav = new WebDavManipulate(CyvaToEnv.CYVATO_URL, "alice", "alice123");
		assertTrue(dav.login() && dav.mkdir("Trip"));
		people();
		// The share is made directly through the API for bob and carol on /Trip, so ShareManager
		// has exactly one row.
		assertTrue(CM4allAPI.getInstance().updateShareList("", "bob;carol", "/Trip"));
		ShareManager sm = ContactsTest.fromMenu(home, R.string.cyvato_sharemanager_btn_label, ShareManager.class);
		ListView shares = (ListView) sm.findViewById(R.id.SharedList);
		Device.waitFor(() -> shares.getAdapter() != null);
		HashMap<?, ?> row = (HashMap<?, ?>) shares.getAdapter().getItem(0);
		assertEquals("/Trip Contacts: bob, carol", row.get("PATH") + " " + row.get("CONTACT_LIST"));
		shares.performItemClick(null, 0, 0);

		GroupShareSelect gs = Robolectric.buildActivity(GroupShareSelect.class, Device.nextStarted()).setup().get();
		ListView contacts = (ListView) gs.findViewById(R.id.listViewContact);
		Device.waitFor(() -> contacts.getAdapter() != null);
		// Clicking contact 0 (bob) removes him, which leaves only carol, as the relisting shows.
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		shadowOf(gs).clickMenuItem(R.id.complete);
		Device.waitFor(gs::isFinishing); // updated off the main thread
		assertEquals(gs.getString(R.string.groupshare_update_success), ShadowToast.getTextOfLatestToast());

		// Finishing GroupShareSelect starts ShareManager again, and that new activity's list shows
		// the edit.
		ShareManager again = Robolectric.buildActivity(ShareManager.class, Device.nextStarted()).setup().get();
		ListView after = (ListView) again.findViewById(R.id.SharedList);
		Device.waitFor(() -> after.getAdapter() != null);
		assertEquals("Contacts: carol", ((HashMap<?, ?>) after.getAdapter().getItem(0)).get("CONTACT_LIST"));
		// A long press and its confirmation stop the share. The list empties and the portal's
		// manager list becomes an empty JSON array.
		after.getOnItemLongClickListener().onItemLongClick(after, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.toast(again.getString(R.string.close_complete));
		assertEquals(again.getString(R.string.close_complete), ShadowToast.getTextOfLatestToast());
		Device.waitFor(() -> after.getAdapter().getCount() == 0);
		assertTrue(get("groupshare_request.php?action=getGroupShareManagerList&userId=alice").equals("[]"));
	}
}
