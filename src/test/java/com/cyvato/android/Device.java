package com.cyvato.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.portal.Portal;

/**
 * The host's part of a device, for the app under Robolectric: the app's data folder at the path the
 * code opens, the portal stand-in, and the binding of CyvaToService that Android would make.
 */
public final class Device {
	public static final File DATA = new File("/data/data/com.cyvato.android");
	/** The card, by the path the app also names it by. */
	public static final File CARD = new File("/mnt/sdcard");

	private Device() {
	}

	/**
	 * Starts a fresh portal and the app as a new process (no transfer left from an earlier test); a fresh device
	 * also loses the app's data folder, as on a new install, and has an empty card.
	 */
	public static void boot(boolean fresh) throws Exception {
		Portal.start(0, null);
		java.lang.reflect.Field transfers = TransferController.class.getDeclaredField("instance");
		transfers.setAccessible(true);
		transfers.set(null, null);
		if (fresh) {
			deleteTree(DATA);
			deleteTree(CARD);
		}
		new File(DATA, "databases").mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		CyvaToService service = Robolectric.buildService(CyvaToService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CyvaToService.class),
				service.onBind(new Intent(app, CyvaToService.class)));
	}

	/** Runs what is queued on the main looper, as Android would between events. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds (background tasks post their results to it), 20 s at most. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
					System.err.println(t.getKey() + "\n\tat " + java.util.Arrays.toString(t.getValue()).replace(", ", "\n\tat "));
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}

	/** The activity the app asked to start last, or null. */
	public static Intent nextStarted() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** From the start, logs in through LoginView on the default server as a user would; returns the screen it opens. */
	public static Intent login(String user, String password) throws Exception {
		Robolectric.buildActivity(LogoView.class).setup();
		LoginView login = Robolectric.buildActivity(LoginView.class, nextStarted()).setup().get();
		((EditText) login.findViewById(R.id.email_edit)).setText(user);
		((EditText) login.findViewById(R.id.pw_edit)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextStarted();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
