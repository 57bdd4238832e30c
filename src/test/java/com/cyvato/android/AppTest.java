package com.cyvato.android;

import org.junit.After;

/** The tests of the app: each lets the app's background work settle before it ends. */
public abstract class AppTest {
	@After
	public void settle() throws Exception {
		Device.settle();
	}
}
