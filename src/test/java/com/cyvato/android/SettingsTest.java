/*
 * Drives the Settings screen end to end under Robolectric. Each test reaches it through
 * settings(), which logs in on its first call, opens the avatar popup on home, clicks the row
 * titled with the Settings label and builds SettingsView from the intent that click started.
 * back() replays Android's return path so that home receives the result Settings set before
 * finishing. The home and request fields link these two helpers, so back() must follow a
 * settings() call. The effects are then read from the database, CyvaToSiteInfo statics, shared
 * preferences, the portal's store, started intents, toasts and dialogs.
 */
package com.cyvato.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.avatar.CropperActivity;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.qr.view.QRDisplayActivity;
import com.cyvato.android.service.PhotoUploader;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.DeviceUtils;
import com.cyvato.android.widget.CircleImageView;
import com.cyvato.portal.Portal;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The Settings jobs, each from home's avatar menu against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
	/**
	 * Home activity from the first settings() call in a test. Later calls in the same test reuse
	 * it, and tests that check what home shows read it.
	 */
	private CyvaTo home;
	/**
	 * Intent that started the latest SettingsView. back() hands it to home's receiveResult so the
	 * result is matched to that request.
	 */
	private Intent request;

	/**
	 * Every test starts from Device.boot(true); Start uses boot(false) for its own run.
	 */
	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	/** From the start: log in, pass the intro, tap the avatar on home and pick Settings. */
	private ActivityController<SettingsView> settings() throws Exception {
		// Only the first call logs in. A second call in the same test opens the popup again on the
		// same home.
		if (home == null)
			home = Device.home("alice", "alice123");
		home.findViewById(R.id.btn_user_avatar).performClick();
		// The avatar click shows a PopupWindow, which is taken from the application shadow as the
		// latest one shown.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView lv = (ListView) pop.getContentView().findViewById(R.id.poplist);
		String label = home.getString(R.string.settings_label);
		// Rows are adapter maps. The row whose TITLE equals the localized Settings label is
		// clicked, so the choice follows the label and not a fixed position. If no row matches,
		// nothing starts and the checks below fail.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (label.equals(((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("TITLE")))
				lv.performItemClick(null, i, i);
		// The click only records a started intent. The activity is built from that intent, so it
		// sees whatever extras home put in it.
		request = Device.nextStarted();
		assertEquals(SettingsView.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsView.class, request).setup();
	}

	/** Back to home as Android would: Settings pauses and finishes, home gets its result. */
	private void back(ActivityController<SettingsView> c) {
		// Back goes to the activity's own onKeyDown. The assert fails if Settings handles Back
		// without finishing.
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		// Follows the device order: Settings pauses, then home receives the result, then Settings
		// stops and is destroyed.
		c.pause();
		// The result code and data are whatever Settings set before finishing. Home reacts to them
		// as it would after a real return.
		shadowOf(home).receiveResult(request, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		c.stop().destroy();
	}

	/**
	 * Clicks each id in the given order. An id with no matching view gives a NullPointerException.
	 */
	private static void click(Activity a, int... ids) {
		for (int id : ids)
			a.findViewById(id).performClick();
	}

	@Test
	public void preferences() throws Exception {
		ActivityController<SettingsView> c = settings();
		SettingsView s = c.get();
		click(s, R.id.FileList_Sort_Btn);
		// The sort button opens a list dialog. Item 1 is picked, which the asserts below read as
		// BY_SIZE in the site and 1 in LIST_SORT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Each click toggles one checkbox from its starting state. The asserts show the results:
		// animation on, transmission alert off, photo upload on, and the other four off.
		click(s, R.id.Animation_Checkbox, R.id.TransmissionAlert_Checkbox, R.id.ShareNotify_Checkbox, R.id.FileBrowser_Checkbox,
				R.id.Player_Checkbox, R.id.PhotoUpload_Checkbox, R.id.WifiUpload_Checkbox);
		back(c);
		// The first stored site holds the sort type and the animation state.
		WebDAVSite site = DataBaseHelper.getInstance().getSites().get(0);
		assertEquals(SiteEnum.ListSortType.BY_SIZE, site.getListSortType());
		assertTrue(site.getAnimationState());
		assertFalse(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE);

		// the next start of home reads them back
		CyvaTo next = Robolectric.buildActivity(CyvaTo.class).setup().get();
		assertEquals(1, CyvaToSiteInfo.LIST_SORT);
		assertTrue(CyvaToSiteInfo.ANIMATION_STATE);
		assertFalse(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE);
		assertFalse(next.share_notify || next.file_browser || next.video_player || next.wifi_upload);
		assertTrue(next.photo_upload);
	}

	@Test
	public void sortAndAnimationBackToDefaultAreStored() throws Exception {
		// The first visit sets sort item 1. The second visit returns to item 0, which must be
		// stored as BY_NAME, so a choice back to the first item is kept and not dropped.
		ActivityController<SettingsView> c = settings();
		click(c.get(), R.id.FileList_Sort_Btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		back(c);
		// The second visit reuses home and overwrites request. The first request has already been
		// answered by back().
		c = settings();
		click(c.get(), R.id.FileList_Sort_Btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(c.get(), R.id.Animation_Checkbox);
		back(c);
		WebDAVSite site = DataBaseHelper.getInstance().getSites().get(0);
		assertEquals(SiteEnum.ListSortType.BY_NAME, site.getListSortType());
		assertTrue(site.getAnimationState());
	}

	@Test
	public void changeAvatar() throws Exception {
		// An 800x600 JPEG on external storage serves as the picked photo.
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ActivityController<SettingsView> c = settings();
		SettingsView s = c.get();
		click(s, R.id.circle_iv);
		// The avatar tap asks for content with ACTION_GET_CONTENT. The test answers with the
		// photo's file URI, as a picker would.
		Intent pick = Device.nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Settings then starts the cropper. The cropper is built from that intent and its crop
		// button is pressed.
		Intent crop = Device.nextStarted();
		ActivityController<CropperActivity> cropper = Robolectric.buildActivity(CropperActivity.class, crop).setup();
		click(cropper.get(), R.id.cropBtn);
		// The cropper finishes later, so the test polls for that before passing its result back to
		// Settings.
		Device.waitFor(() -> cropper.get().isFinishing());
		shadowOf(s).receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
		// The uploaded avatar is expected as avatar.jpg in the parent folder of the user's root in
		// the portal store.
		File avatar = new File(Portal.store().file("alice", "").getParentFile(), "avatar.jpg");
		// Waiting on avatar_path shows that Settings took the new avatar. The portal copy must
		// then be 400 by 400, whatever the 800x600 source.
		Device.waitFor(() -> s.avatar_path.endsWith(".avatar0000000001.jpg"));
		BufferedImage img = ImageIO.read(avatar);
		assertEquals(400, img.getWidth());
		assertEquals(400, img.getHeight());
		// Home's drawable is captured before back(). The test passes once home replaces it after
		// receiving Settings' result.
		CircleImageView shown = (CircleImageView) home.findViewById(R.id.btn_user_avatar);
		Drawable before = shown.getDrawable();
		back(c);
		Device.waitFor(() -> shown.getDrawable() != before);
	}

	@Test
	public void inviteFriendsAndVerifyEmail() throws Exception {
		SettingsView s = settings().get();
		click(s, R.id.Invite_Btn);
		// The invite dialog appears after background work. dialogWith waits for the dialog that
		// holds copyBtn.
		AlertDialog invite = dialogWith(R.id.copyBtn);
		String link = ((TextView) invite.findViewById(R.id.invite_link)).getText().toString();
		// The link must be a portal /u/ link made of word characters. On failure the link itself
		// is the message.
		assertTrue(link, link.matches("https://portal.example/u/\\w+"));
		invite.findViewById(R.id.copyBtn).performClick();
		// Copy must place exactly the shown link on the clipboard.
		assertEquals(link, ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// A second Invite opens a fresh dialog. Its share button starts an intent that wraps, in
		// EXTRA_INTENT, a message/rfc822 mail whose text contains the link.
		click(s, R.id.Invite_Btn);
		dialogWith(R.id.copyBtn).findViewById(R.id.shareBtn).performClick();
		Intent mail = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));

		// the account changes its e-mail on the web and has not confirmed it yet
		portal("/home/index.php?task=cloud.AccountEmailUpdate&name=alice&email=alice@new.example");
		click(s, R.id.Invite_Btn);
		AlertDialog verify = dialogWith(R.id.sendBtn);
		assertEquals("alice@new.example", ((TextView) verify.findViewById(R.id.mail_text)).getText().toString());
		verify.findViewById(R.id.sendBtn).performClick();
		// Sending is confirmed by the toast text alone. The toast is polled for because it appears
		// later.
		String done = s.getString(R.string.email_verify_dialog_send_response_done);
		Device.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void feedbackMailsTheFeedbackAddress() throws Exception {
		SettingsView s = settings().get();
		click(s, R.id.Feedback_Btn);
		// The started intent wraps an ACTION_SEND whose EXTRA_EMAIL is exactly one address,
		// CyvaToEnv.FEEDBACK_EMAIL.
		Intent mail = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { CyvaToEnv.FEEDBACK_EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void unlinkSignsOut() throws Exception {
		ActivityController<SettingsView> c = settings();
		Application app = RuntimeEnvironment.getApplication();
		// The portal knows the device by this unique ID. The test waits until the portal has
		// registered it, so that its removal can be seen.
		String hashKey = DeviceUtils.getUniqueID(app);
		Device.waitFor(() -> Portal.store().device(hashKey) != null);
		// The thumbnail folder is created so that unlink's deletion of it can be observed.
		new File(CyvaToEnv.THUMB_LOCATION).mkdirs();
		click(c.get(), R.id.Unlink_Device_Btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// started() drains the started intents until LoginView appears, skipping any others
		// started on the way.
		started(LoginView.class);
		c.pause();
		// After unlink the device is gone from the portal, the DB holds no sites, the pref file is
		// empty, the thumbnails are removed and PhotoUploader got STOP in its cmd extra.
		assertNull(Portal.store().device(hashKey));
		assertTrue(DataBaseHelper.getInstance().getSites().isEmpty());
		assertTrue(app.getSharedPreferences("pref", 0).getAll().isEmpty());
		assertFalse(new File(CyvaToEnv.THUMB_LOCATION).exists());
		assertEquals(PhotoUploader.STOP, Device.startedService(PhotoUploader.class).getIntExtra("cmd", 0));

		// A fresh LogoView launch goes to LoginView again, so the cleared state leaves the app
		// signed out.
		Robolectric.buildActivity(LogoView.class).setup();
		started(LoginView.class);
	}

	@Test
	public void clearCacheAndStopTransfers() throws Exception {
		SettingsView s = settings().get();
		// One empty file goes in the local cache and one in the thumbnail folder, with their
		// parents created first.
		File cached = new File(CyvaToEnv.CYVATO_LOCAL_CACHE, "a.txt"), thumb = new File(CyvaToEnv.THUMB_LOCATION, "b.jpg");
		for (File f : new File[] { cached, thumb }) {
			f.getParentFile().mkdirs();
			new FileOutputStream(f).close();
		}
		click(s, R.id.Clear_Cache_Btn);
		// Clear cache must remove both files, and the check is polled.
		Device.waitFor(() -> !cached.exists() && !thumb.exists());
		// With no downloads running, stopping transfers only shows the no_download_task toast.
		click(s, R.id.Clear_Downloads_Btn);
		assertEquals(s.getString(R.string.no_download_task), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myQrCodeShowsTheUserId() throws Exception {
		SettingsView s = settings().get();
		click(s, R.id.qrCodeBtn);
		Intent i = Device.nextStarted();
		QRDisplayActivity qr = Robolectric.buildActivity(QRDisplayActivity.class, i).setup().get();
		// The QR image is the first child of the content root. Its pixels are passed to ZXing's
		// QRCodeReader.
		ViewGroup content = qr.findViewById(android.R.id.content);
		Bitmap bm = ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
		// getPixels fills px row by row with a stride equal to the width, which is the ARGB layout
		// that RGBLuminanceSource reads.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)));
		// The decoded text must be QRDisplayActivity.PREFIX followed by the user name.
		assertEquals(QRDisplayActivity.PREFIX + "alice", new QRCodeReader().decode(image).getText());
	}

	/**
	 * Makes the telephony shadow report a ready SIM with the given subscriber ID. It is called
	 * before settings(), so the check in Settings sees it.
	 */
	private void sim(String imsi) {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		tm.setSubscriberId(imsi);
	}

	@Test
	public void partnerSimOpensUpgradePage() throws Exception {
		// The subscriber ID is a fixed leading part plus ten digits. Those ten digits must
		// reappear inside the min parameter of the upgrade URL.
		sim("46605" + "0123456789");
		SettingsView s = settings().get();
		View upgrade = s.findViewById(R.id.aptg_Btn);
		// The button becomes visible only after the check completes, so the test polls for
		// VISIBLE.
		Device.waitFor(() -> upgrade.getVisibility() == View.VISIBLE);
		upgrade.performClick();
		AptgUpdateActivity page = Robolectric.buildActivity(AptgUpdateActivity.class, Device.nextStarted()).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.webview_new_user_register)).getLastLoadedUrl();
		// min holds ten digits, then the subscriber's ten digits, then at least one more digit,
		// followed by username=alice.
		assertTrue(url, url.matches("http://m\\.portal\\.example/partner/\\?min=\\d{10}0123456789\\d+&username=alice"));
	}

	@Test
	public void otherSimHasNoUpgrade() throws Exception {
		sim("46605" + "9999999999");
		SettingsView s = settings().get();
		// A hidden button cannot be waited for directly. The test waits for SettingsView's "aptg
		// check:" log, then idles so any follow-up view change has run before GONE is asserted.
		Device.waitFor(() -> ShadowLog.getLogsForTag("SettingsView").stream().anyMatch(l -> l.msg.startsWith("aptg check:")));
		Device.idle();
		assertEquals(View.GONE, s.findViewById(R.id.aptg_Btn).getVisibility());
	}

	@Test
	public void helpOpensItsPage() throws Exception {
		SettingsView s = settings().get();
		click(s, R.id.help_Btn);
		Help help = Robolectric.buildActivity(Help.class, Device.nextStarted()).setup().get();
		// The Help activity must load the Android help page from the portal's web host.
		assertEquals("http://www.portal.example/help/android/help.html",
				shadowOf((WebView) help.findViewById(R.id.helpwebview)).getLastLoadedUrl());

		// and from the file list's menu
		home.findViewById(R.id.CYVATO_Resource_List_Btn).performClick();
		ResourceList files = Device.open(ResourceList.class, started(ResourceList.class));
		RoboMenu menu = new RoboMenu(files);
		// onPrepareOptionsMenu fills the RoboMenu, so that findItem(4) finds the entry that starts
		// Help.
		files.onPrepareOptionsMenu(menu);
		files.onOptionsItemSelected(menu.findItem(4));
		assertEquals(Help.class.getName(), Device.nextStarted().getComponent().getClassName());
	}

	/** The dialog on top once the background task behind it is done: the one holding view id. */
	private static AlertDialog dialogWith(int id) throws InterruptedException {
		// Polls until the latest dialog is showing and holds the id. Checking the id keeps an
		// earlier dialog from being returned.
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The portal's answer to a request made outside the app. */
	private static String portal(String path) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole body,
		// which is then trimmed. An empty body makes next() throw NoSuchElementException.
		try (Scanner in = new Scanner(new URL("https://portal.example" + path).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next().trim();
		}
	}

	/** Android's part: the next activity the app started of class c, waiting for it. */
	private static Intent started(Class<?> c) throws InterruptedException {
		// The match is kept in an array because the lambda can only write through an effectively
		// final reference.
		Intent[] found = new Intent[1];
		Device.waitFor(() -> {
			// Each poll drains every intent started so far. Intents without a component are
			// skipped, the others are dropped unless they match, and the last match is kept.
			for (Intent i; (i = Device.nextStarted()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

}
