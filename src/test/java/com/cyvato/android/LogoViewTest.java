/*
 * Checks that the splash screen, on a fresh install with no stored login, goes straight on to the
 * login screen.
 */
package com.cyvato.android;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoViewTest extends AppTest {

	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	@Test
	public void freshInstallOpensLogin() throws Exception {
		Robolectric.buildActivity(LogoView.class).setup();
		assertEquals(LoginView.class.getName(), Device.nextStarted().getComponent().getClassName());
	}
}
