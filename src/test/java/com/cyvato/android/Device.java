package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.service.PlayerService;
import com.cyvato.portal.Portal;

/**
 * The host's part of a device, for the app under Robolectric: the app's data folder at the path the
 * code opens, the portal stand-in, and the binding of CyvaToService that Android would make.
 */
public final class Device {
	public static final File DATA = new File("/data/data/com.cyvato.android");
	/** The card, by the path the app also names it by. */
	public static final File CARD = new File("/mnt/sdcard");
	/** The services running, one per class, as Android keeps them. */
	private static final Map<String, Service> running = new HashMap<String, Service>();
	private static int startId;

	private Device() {
	}

	/**
	 * Starts a fresh portal and the app as a new process (no transfer, service or player state left from an earlier
	 * test); a fresh device also loses the app's data folder, as on a new install, and has an empty card. As a device,
	 * it is on Wi-Fi (Robolectric's default is mobile data), has an ANDROID_ID and its storage mounted.
	 */
	public static void boot(boolean fresh) throws Exception {
		shutdown();
		Portal.start(0, null);
		java.lang.reflect.Field transfers = TransferController.class.getDeclaredField("instance");
		transfers.setAccessible(true);
		transfers.set(null, null);
		PlayerService.current_status = PlayerService.PLAYER_STOP;
		PlayerService.song_list.clear();
		if (fresh) {
			deleteTree(DATA);
			deleteTree(CARD);
		}
		CARD.mkdirs();
		new File(DATA, "databases").mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		CyvaToService service = Robolectric.buildService(CyvaToService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CyvaToService.class),
				service.onBind(new Intent(app, CyvaToService.class)));
		running.put(CyvaToService.class.getName(), service);
		network(ConnectivityManager.TYPE_WIFI);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Ends the app's process: the services it runs are destroyed, and the player's progress thread ends with them. */
	static void shutdown() {
		for (Service s : running.values())
			s.onDestroy();
		running.clear();
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end
				&& (Boolean) ReflectionHelpers.getStaticField(PlayerService.class, "running");)
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
	}

	/** The device's active network. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/**
	 * Android's part of startService (Robolectric only records it): each recorded start goes to the one running
	 * service of its class, created at its first start; CyvaToService is the one that boot bound. Returns the last.
	 */
	static Service services() throws Exception {
		Service s = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			String name = i.getComponent().getClassName();
			s = running.get(name);
			if (s == null)
				running.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get());
			s.onStartCommand(i, 0, ++startId);
		}
		return s;
	}

	/** The next service start the app asked for of class c. */
	static Intent startedService(Class<? extends Service> c) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(c.getName()))
				return i;
		throw new AssertionError("not started: " + c.getName());
	}

	/** Opens a screen as Android would: the service starts of its onCreate run before it goes on. */
	static <T extends Activity> T open(Class<T> c, Intent i) throws Exception {
		ActivityController<T> a = Robolectric.buildActivity(c, i).create();
		services();
		return a.start().postCreate(null).resume().visible().get();
	}

	/** Runs what is queued on the main looper, as Android would between events. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's background tasks end and post their results, as a test ends: a result posted after the end
	 * would run in the next test's set-up. Gives up after 10 s, for tasks that outlive a screen on a device too.
	 */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			idle();
		}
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

	/** Waits for the next activity the app starts and pops it. */
	static Intent started() throws Exception {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextStarted();
	}

	/** Waits for the screen the app opens next, of class screen, and opens it. */
	static <T extends Activity> T next(Class<T> screen) throws Exception {
		Intent i = started();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	/** Waits for the text toast expected to show. */
	static void toast(String expected) throws Exception {
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The message of the alert on top, once it shows (a progress dialog before it does not count). */
	static String dialogText() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** From the start, logs in through LoginView on the default server as a user would; returns the screen it opens. */
	public static Intent login(String user, String password) throws Exception {
		Robolectric.buildActivity(LogoView.class).setup();
		LoginView login = Robolectric.buildActivity(LoginView.class, nextStarted()).setup().get();
		((EditText) login.findViewById(R.id.email_edit)).setText(user);
		((EditText) login.findViewById(R.id.pw_edit)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		return started();
	}

	/** From the start: logs in, passes the first-run pages with InitialPage's start button and opens the home screen. */
	static CyvaTo home(String user, String password) throws Exception {
		InitialPage intro = Robolectric.buildActivity(InitialPage.class, login(user, password)).setup().get();
		intro.findViewById(R.id.initial_start).performClick();
		CyvaTo home = Robolectric.buildActivity(CyvaTo.class, nextStarted()).setup().get();
		idle();
		services();
		return home;
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
