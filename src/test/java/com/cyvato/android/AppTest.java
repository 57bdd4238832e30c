package com.cyvato.android;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The tests of the app: each runs on the device's one card, at the path the app also names it by (Robolectric would
 * give each test a new folder, while the app keeps the path it first found), and lets the app's background work settle
 * before it ends.
 */
public abstract class AppTest {
	@Before
	public void oneCard() {
		ShadowEnvironment.setExternalStorageDirectory(Device.CARD.toPath());
	}

	@After
	public void settle() throws Exception {
		Device.settle();
	}
}
