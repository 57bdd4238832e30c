/*
 * Tests the message flow between the portal and the app: bob shares folders with alice, the portal
 * leaves her messages, and the home screen shows them as a badge and a popup. The popup opens a
 * share and leads to MessageCenter, where messages are removed by long-press and by the remove
 * menu item. Each list action is followed by a wait on the adapter count, because messages load
 * and change in the background. A separate test opens MessageDialogActivity on its own and closes
 * it.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvato.android.message.MessageCenter;
import com.cyvato.android.message.MessageDialogActivity;
import com.cyvato.android.util.CM4allAPI;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		// Keeps free space high so the low-space warning dialog does not cover the message
		// dialogs.
		HomeTest.space(100000);
	}

	/** bob shares a new folder with alice: the portal leaves her a message. */
	private static void share(String folder) throws Exception {
		// The folder must exist before it can be shared; the share request then creates alice's
		// message.
		HomeTest.portal("bob", "MKCOL", "/dav/webdav.php/" + folder, null);
		HomeTest.portal("bob", "GET", "/api/groupshare_request.php?action=updateGroupShare&userId=bob&source=/" + folder + "&uids=alice&gids=", null);
	}

	private static void click(ListView list, int position) {
		// Idling first lets the list lay out its rows so getChildAt returns a view for the
		// position.
		Device.idle();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void badgePopupMarkReadAndMessageCenter() throws Exception {
		share("trip");
		share("pics");
		CyvaTo home = Device.home("alice", "alice123");
		Device.waitFor(() -> home.badge.getVisibility() == View.VISIBLE);
		// Two shares leave two unread messages, shown as "2" on the badge.
		assertEquals("2", home.badge.getText().toString());

		home.findViewById(R.id.msgCenterBtn).performClick();
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView popList = (ListView) pop.getContentView().findViewById(R.id.poplist);
		assertEquals(2, popList.getAdapter().getCount());
		// Opening the popup marks the messages as read, so the unread amount drops to 0.
		Device.waitFor(() -> CM4allAPI.getInstance().getMessageAmount() == 0);
		click(popList, 0);
		// Row 0 is the later share, pics, so the newest message is listed first.
		assertEquals("/GroupShared/pics - [owner-bob]", Device.nextStarted().getData().toString());

		home.findViewById(R.id.msgCenterBtn).performClick();
		Device.waitFor(() -> pop.isShowing());
		pop.getContentView().findViewById(R.id.moreBtn).performClick();
		MessageCenter center = Device.next(MessageCenter.class);
		ListView list = (ListView) center.findViewById(R.id.message_listview);
		Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		Device.idle();
		// Long-pressing the first message and confirming deletes it, leaving only the trip
		// message.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
		click(list, 0);
		Intent open = Device.nextStarted();
		assertEquals(ResourceList.class.getName(), open.getComponent().getClassName());
		assertEquals("/GroupShared/trip - [owner-bob]", open.getData().toString());

		// remove picks: the first remove lets a tap pick a message, the next removes the picked
		shadowOf(center).clickMenuItem(R.id.remove_message);
		// Between the two remove actions, this tap only picks the message instead of opening it.
		click(list, 0);
		shadowOf(center).clickMenuItem(R.id.remove_message);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void messageDialogShowsAndCloses() throws Exception {
		// Built with a plain intent and no extras, the dialog still has to show its text and close
		// with OK.
		MessageDialogActivity dialog = Robolectric.buildActivity(MessageDialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageDialogActivity.class)).setup().get();
		assertTrue(dialog.findViewById(R.id.msgtv).isShown());
		dialog.findViewById(R.id.okBtn).performClick();
		assertTrue(dialog.isFinishing());
	}
}
