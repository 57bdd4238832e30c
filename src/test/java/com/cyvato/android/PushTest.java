/*
 * Checks the push path end to end. Opening the home screen registers the device with the portal
 * under its unique ID and GCM registration id. A broadcast shaped like a GCM delivery must then
 * show a notification with the message text and acknowledge the message id back to the portal.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.cyvato.android.util.DeviceUtils;
import com.cyvato.portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		HomeTest.space(100000);
	}

	@Test
	public void homeRegistersDeviceAndPushedMessageIsShownAndAcked() throws Exception {
		Device.home("alice", "alice123");
		Device.services();
		String hashKey = DeviceUtils.getUniqueID(app);
		// Registration runs in the background, so the test polls the portal store until the device
		// entry appears.
		Device.waitFor(() -> Portal.store().device(hashKey) != null);
		// The portal stores the user name, a space, then the GCM registration id.
		assertEquals("alice " + GCMRegistrar.getRegistrationId(app), Portal.store().device(hashKey));

		// the push service delivers a message to the app's GCM receiver
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "{\"msgId\":7,\"msg\":\"Bob shared trip\",\"msgTitle\":\"Share\"}"));
		// Idling and then running the started services lets the receiver hand the message on and
		// finish its work.
		Device.idle();
		Device.services();
		Device.waitFor(() -> Portal.store().acked(hashKey, "7"));
		// The notification is looked up by id 7, the msgId from the pushed JSON.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Bob shared trip", shadowOf(n).getContentText());
	}
}
