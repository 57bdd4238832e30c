/*
 * Calls the portal client singletons directly, after a fresh boot and login, and checks their
 * replies. The sequence covers the uid lookup, adding an unknown and a known contact, creating a
 * group, sharing a folder with a contact, reading the share back both ways, and deleting the
 * contact.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvato.android.api.ContactAPI;
import com.cyvato.android.api.GroupAPI;
import com.cyvato.android.api.GroupshareAPI;
import com.cyvato.android.api.ReqTools;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.portal.Portal;

/** The portal clients no screen calls, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest extends AppTest {

	@Before
	public void boot() throws Exception {
		// Each test starts from a booted device with a logged-in account, so the API singletons
		// have a session to use.
		Device.boot(true);
		Device.login("alice", "alice123");
	}

	@Test
	public void clientsAnswerFromPortal() throws Exception {
		assertEquals("bob", ReqTools.getInstance().MakeRequest(CyvaToEnv.PORTAL_URI + "/api/uid.php?email=bob@example.com"));
		assertTrue(ContactAPI.getInstance().addContact("nobody").contains("User not exists"));
		assertEquals("true", ContactAPI.getInstance().addContact("bob"));
		assertEquals("true", GroupAPI.getInstance().createGroup("family"));

		// The folder has to exist in the user's store before it can be shared.
		Portal.store().file("alice", "/Photos").mkdirs();
		GroupshareAPI share = GroupshareAPI.getInstance();
		assertTrue(share.updateShareList("", "bob", "/dav/webdav.php/Photos"));
		// The share comes back as one entry whose PATH lacks the /dav/webdav.php prefix that
		// updateShareList was given.
		ArrayList<HashMap<String, Object>> shared = share.getShareFolder("rw", "r", "w", "-", "G: ", "C: ");
		assertEquals(1, shared.size());
		assertEquals("/Photos", shared.get(0).get("PATH"));
		assertEquals("bob", shared.get(0).get("CONTACT_ID_LIST"));
		assertEquals("bob", share.getShareList("/dav/webdav.php/Photos").get(0).get("ACCOUNT"));
		assertEquals("true", ContactAPI.getInstance().delContact("bob"));
	}
}
