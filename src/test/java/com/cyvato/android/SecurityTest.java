/*
 * Tests of the app lock, a four-digit PIN kept in the database and checked on keypad screens. It
 * is asked at the start and after Home, and it is set or removed through the settings check box.
 * Each test boots the device and logs in as alice. pin presses keypad buttons by resource name,
 * lock reads the stored state, and dialogMessage reads the latest alert. startApp launches
 * LogoView and opens the screen it requests.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.db.DataBaseHelper;

/** The app lock: asked at the start and after Home (J6), set and removed from the settings (J7). */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
		Device.login("alice", "alice123");
	}

	/** Presses the digits on the screen's keypad (buttons named prefix + digit). */
	private static void pin(Activity a, String prefix, String digits) {
		for (char c : digits.toCharArray())
			a.findViewById(a.getResources().getIdentifier(prefix + c, "id", a.getPackageName())).performClick();
		Device.idle();
	}

	private static ApplicationSecurity lock() {
		return DataBaseHelper.getInstance().selectApplicationSecurity();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static Activity startApp() throws Exception {
		Robolectric.buildActivity(LogoView.class).setup();
		// Opens whatever screen LogoView asked for next.
		return AccountTest.open(Device.nextStarted());
	}

	/** J6: with the lock on, the start asks the PIN, which opens the home screen; after Home it is asked again. */
	@Test
	public void lockAsksPinAtStartAndAfterHome() throws Exception {
		// Turning the lock on with PIN 1234 before the start makes the start open the SecurityNo
		// screen.
		DataBaseHelper.getInstance().updateApplicationPassword(true, "1234");
		Activity unlock = startApp();
		assertEquals(SecurityNo.class, unlock.getClass());
		pin(unlock, "keypad_", "1234");
		Intent home = Device.nextStarted();
		assertEquals(CyvaTo.class.getName(), home.getComponent().getClassName());
		ActivityController<CyvaTo> cyvaTo = Robolectric.buildActivity(CyvaTo.class, home).setup();
		// The Home key followed by pause and stop makes the app start the launcher's main action.
		cyvaTo.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		cyvaTo.pause().stop();
		assertEquals(Intent.ACTION_MAIN, Device.nextStarted().getAction());
		// Coming back after Home must open the Home-key lock screen.
		cyvaTo.restart();
		Activity relock = AccountTest.open(Device.nextStarted());
		assertEquals(SecurityHomeKey.class, relock.getClass());
		pin(relock, "HomekeyKeypad_", "1234");
		// The right PIN closes the lock screen.
		assertTrue(relock.isFinishing());
	}

	/** J6 errors: a wrong PIN is refused at the start (the screen closes) and after Home (asked again). */
	@Test
	public void wrongPinIsRefused() throws Exception {
		DataBaseHelper.getInstance().updateApplicationPassword(true, "1234");
		Activity unlock = startApp();
		pin(unlock, "keypad_", "4321");
		assertEquals(unlock.getString(R.string.unlock_password_msg), dialogMessage());
		// After a wrong PIN no further screen is started.
		assertNull(Device.nextStarted());
		// Confirming the error dialog closes the start lock screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(unlock.isFinishing());
		Activity relock = Robolectric.buildActivity(SecurityHomeKey.class).setup().get();
		pin(relock, "HomekeyKeypad_", "4321");
		assertEquals(relock.getString(R.string.unlock_homekey_msg), dialogMessage());
		// After Home a wrong PIN keeps the lock screen open, so the PIN is asked again.
		assertFalse(relock.isFinishing());
	}

	private static SettingsView settings() throws Exception {
		// Extras copied from the current site settings, as the callers of SettingsView pass them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		return Robolectric.buildActivity(SettingsView.class, intent).setup().get();
	}

	/** J7: the settings' lock box sets the PIN (typed twice), and with the PIN clears it again. */
	@Test
	public void setAndRemoveLockFromSettings() throws Exception {
		SettingsView settings = settings();
		CheckBox box = (CheckBox) settings.findViewById(R.id.Security_Checkbox);
		// Checking the box starts the first PIN screen; its PIN leads to the confirmation screen.
		box.setChecked(true);
		Activity first = AccountTest.open(Device.nextStarted());
		assertEquals(SecuritySetting1.class, first.getClass());
		pin(first, "securityOneKeypad_", "2468");
		Activity confirm = AccountTest.open(Device.nextStarted());
		pin(confirm, "securityTwoKeypad_", "2468");
		assertTrue(confirm.isFinishing());
		// A matching confirmation stores the status as 1 and the PIN itself.
		assertEquals(1, lock().getCheckBoxStatus());
		assertEquals("2468", lock().getPassword());

		// Unchecking starts the removal screen, which needs the current PIN.
		box.setChecked(false);
		Activity off = AccountTest.open(Device.nextStarted());
		assertEquals(SecurityNoSetting.class, off.getClass());
		pin(off, "noSettingKeypad_", "2468");
		assertTrue(off.isFinishing());
		assertEquals(0, lock().getCheckBoxStatus());
		// Removal stores status 0 and an empty password.
		assertEquals("", lock().getPassword());
	}

	/** J7 errors: a confirmation that differs stores nothing; a wrong PIN does not remove the lock. */
	@Test
	public void mismatchedPinIsRefused() throws Exception {
		// Opened directly with 1, 2, 3, 4 as the first entry; typing 1235 differs only in the last
		// digit.
		Activity confirm = Robolectric.buildActivity(SecuritySetting2.class, new Intent().putExtra("CheckBoxStatus", true)
				.putExtra("FirstLetter", "1").putExtra("SecondLetter", "2").putExtra("ThirdLetter", "3").putExtra("FourLetter", "4"))
				.setup().get();
		pin(confirm, "securityTwoKeypad_", "1235");
		assertEquals(confirm.getString(R.string.invalid_password_msg), dialogMessage());
		// Status 0 shows the mismatch stored nothing.
		assertEquals(0, lock().getCheckBoxStatus());

		// The lock is set first so the removal screen has a PIN to check against.
		DataBaseHelper.getInstance().updateApplicationPassword(true, "1234");
		Activity off = Robolectric.buildActivity(SecurityNoSetting.class, new Intent().putExtra("CheckBoxStatus", false)).setup().get();
		pin(off, "noSettingKeypad_", "4321");
		assertEquals(off.getString(R.string.en_invalid_password_msg), dialogMessage());
		// The stored PIN is unchanged after the wrong entry.
		assertEquals("1234", lock().getPassword());
	}
}
