package com.cyvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.service.WebDAVSite;
import com.cyvato.android.service.db.DataBaseHelper;

/** The account jobs, from the start (LogoView) or the Intent that opens them, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
	@Before
	public void boot() throws Exception {
		Device.boot(true);
	}

	static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static LoginView loginView() throws Exception {
		Robolectric.buildActivity(LogoView.class).setup();
		return (LoginView) open(Device.nextStarted());
	}

	private static String toastAfter(Runnable click) throws Exception {
		ShadowToast.reset();
		click.run();
		Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static WebDAVSite site() {
		List<WebDAVSite> sites = DataBaseHelper.getInstance().getSites();
		assertEquals(1, sites.size());
		return sites.get(0);
	}

	/** Chooses "custom" in the server list and types the server, as a user would. */
	private static void customServer(LoginView login, String server) {
		login.findViewById(R.id.serverBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(login.getResources().getStringArray(R.array.domain_menu_list).length - 1);
		type(login, R.id.domain_edit, server);
	}

	/** J1: e-mail login on a server typed after choosing "custom": probe, uid, WebDAV login, site and domain stored. */
	@Test
	public void loginByEmailOnTypedServer() throws Exception {
		LoginView login = loginView();
		customServer(login, "localhost:443");
		type(login, R.id.email_edit, "alice@example.com");
		type(login, R.id.pw_edit, "alice123");
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals(InitialPage.class.getName(), screen(Device.started()));
		assertEquals("alice", site().getUsername());
		assertEquals("https://localhost:443/dav/webdav.php", site().getUrl());
		assertEquals("https://localhost:443", DataBaseHelper.getInstance().GetDomainInfo().get("PORTAL_URI"));
	}

	/** J1 errors: no answer to the probe; the portal tells a wrong password from an unknown user; an empty account reads as unknown. */
	@Test
	public void failedLoginTellsWhy() throws Exception {
		LoginView login = loginView();
		type(login, R.id.email_edit, "alice");
		type(login, R.id.pw_edit, "wrong");
		customServer(login, "nohost.example");
		assertEquals(login.getString(R.string.server_not_found), toastAfter(() -> login.findViewById(R.id.loginBtn).performClick()));
		customServer(login, "");
		assertEquals("密碼錯誤", toastAfter(() -> login.findViewById(R.id.loginBtn).performClick()));
		type(login, R.id.email_edit, "nobody");
		assertEquals("帳號不存在", toastAfter(() -> login.findViewById(R.id.loginBtn).performClick()));
		type(login, R.id.email_edit, "");
		assertEquals("帳號不存在", toastAfter(() -> login.findViewById(R.id.loginBtn).performClick()));
		assertEquals(0, DataBaseHelper.getInstance().getSites().size());
	}

	/** J5: after the login, the first-run pages, then the home screen. */
	@Test
	public void firstRunPagesEndInCyvaTo() throws Exception {
		InitialPage first = (InitialPage) open(Device.login("bob", "bob123"));
		assertEquals(3, ((android.support.v4.view.ViewPager) first.findViewById(R.id.initial_pager)).getAdapter().getCount());
		first.findViewById(R.id.initial_start).performClick();
		assertEquals(CyvaTo.class.getName(), screen(Device.nextStarted()));
		assertTrue(first.isFinishing());
	}

	/** The register button of the start's LoginView, with a SIM of the given subscriber id. */
	private static Intent register(String imsi) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId(imsi);
		loginView().findViewById(R.id.regBtn).performClick();
		return Device.started(); // the query runs off the main thread
	}

	private static String clickForDialog(Activity a, int id) throws Exception {
		ShadowAlertDialog.reset();
		a.findViewById(id).performClick();
		return Device.dialogText();
	}

	/** J2: a SIM that is no partner's gets SignUp: terms, checks, the account made on the portal, then logged in. */
	@Test
	public void signUpCreatesAccountAndLogsIn() throws Exception {
		SignUp signUp = (SignUp) open(register("46697" + "5550001"));
		signUp.findViewById(R.id.tos_view2).performClick();
		WebView terms = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(CyvaToEnv.TOS, shadowOf(terms).getLastLoadedUrl());
		type(signUp, R.id.id_edit, "dave");
		type(signUp, R.id.pw_edit, "dave123");
		type(signUp, R.id.pw_confirm, "dave123");
		type(signUp, R.id.email_edit, "dave@example.com");
		((CheckBox) signUp.findViewById(R.id.tos_checkbox)).setChecked(true);
		assertEquals(signUp.getString(R.string.reg_successful_notification), clickForDialog(signUp, R.id.regBtn));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(InitialPage.class.getName(), screen(Device.started()));
		assertEquals("false", new HttpToolkit().check_unuse(CyvaToEnv.IDcheck_API, "username", "dave"));
		assertEquals("dave", site().getUsername());
	}

	/** J2 errors: terms unchecked, a malformed field, a confirmation that differs, a taken name. */
	@Test
	public void signUpRefusesBadInput() throws Exception {
		SignUp signUp = (SignUp) open(new Intent(RuntimeEnvironment.getApplication(), SignUp.class));
		type(signUp, R.id.id_edit, "alice");
		type(signUp, R.id.pw_edit, "secret");
		type(signUp, R.id.pw_confirm, "secret");
		type(signUp, R.id.email_edit, "new@example");
		assertEquals(signUp.getString(R.string.tos_uncheck_notification), toastAfter(() -> signUp.findViewById(R.id.regBtn).performClick()));
		((CheckBox) signUp.findViewById(R.id.tos_checkbox)).setChecked(true);
		assertEquals(signUp.getString(R.string.column_error), toastAfter(() -> signUp.findViewById(R.id.regBtn).performClick()));
		type(signUp, R.id.email_edit, "new@example.com");
		type(signUp, R.id.pw_confirm, "secret2");
		assertEquals(signUp.getString(R.string.column_error), toastAfter(() -> signUp.findViewById(R.id.regBtn).performClick()));
		type(signUp, R.id.pw_confirm, "secret");
		assertEquals(signUp.getString(R.string.reg_failed) + signUp.getString(R.string.id_invalid), clickForDialog(signUp, R.id.regBtn));
	}

	/** J2: a partner's SIM gets the partner sign-up page in NewUserRegister's WebView. */
	@Test
	public void partnerSimOpensPartnerPage() throws Exception {
		Intent page = register("46697" + "0123456789");
		assertEquals(NewUserRegister.class.getName(), screen(page));
		NewUserRegister register = (NewUserRegister) open(page);
		String url = shadowOf((WebView) register.findViewById(R.id.webview_new_user_register)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(CyvaToEnv.SIGN_UP_URL + "?min=") && url.contains("0123456789"));
	}

	/** J3: the start's "forgot password" sends the reminder request; the portal knows the address. */
	@Test
	public void forgotPasswordReachesPortal() throws Exception {
		loginView().findViewById(R.id.forgetPWBtn).performClick();
		ForgetPW forget = (ForgetPW) open(Device.nextStarted());
		type(forget, R.id.email_edit, "alice@example.com");
		assertEquals(forget.getString(R.string.pw_reset_mail_notify), clickForDialog(forget, R.id.submitBtn));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(forget.isFinishing());
	}

	/** J3 errors: an empty field shows its hint; an address the portal refuses shows the error. */
	@Test
	public void forgotPasswordRefusesBadAddress() throws Exception {
		ForgetPW forget = (ForgetPW) open(new Intent(RuntimeEnvironment.getApplication(), ForgetPW.class));
		assertEquals(forget.getString(R.string.forget_pass_hint), toastAfter(() -> forget.findViewById(R.id.submitBtn).performClick()));
		type(forget, R.id.email_edit, "alice.example.com");
		assertEquals(forget.getString(R.string.pw_reset_mail_error), clickForDialog(forget, R.id.submitBtn));
	}

	/** J4: LoginInfoView, opened by its Intent, logs in on the listed server. */
	@Test
	public void loginInfoViewLogsIn() throws Exception {
		loginView();
		LoginInfoView login = (LoginInfoView) open(new Intent(RuntimeEnvironment.getApplication(), LoginInfoView.class));
		type(login, R.id.phone_num, "carol");
		type(login, R.id.password, "carol123");
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals(InitialPage.class.getName(), screen(Device.started()));
		assertEquals("carol", site().getUsername());
	}

	/** AutoSignUp, opened by its Intent: its dialog, once it has made the device's account on the portal. */
	private static AlertDialog autoSignUp() throws Exception {
		loginView();
		open(new Intent(RuntimeEnvironment.getApplication(), AutoSignUp.class).putExtra("fullauto", true));
		Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okBtn) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** J4: AutoSignUp makes the device's account on the portal and logs in with it. */
	@Test
	public void autoSignUpMakesDeviceAccount() throws Exception {
		AlertDialog shown = autoSignUp();
		String id = ((EditText) shown.findViewById(R.id.idBox)).getText().toString();
		shown.findViewById(R.id.okBtn).performClick();
		assertEquals(InitialPage.class.getName(), screen(Device.started()));
		assertTrue(id, id.startsWith("yy"));
		assertEquals("false", new HttpToolkit().check_unuse(CyvaToEnv.IDcheck_API, "username", id));
		assertEquals(id, site().getUsername());
	}

	/** J4: AutoSignUp logs in with the account typed into its dialog instead of the one it proposes. */
	@Test
	public void autoSignUpLogsInWithTypedAccount() throws Exception {
		AlertDialog shown = autoSignUp();
		((EditText) shown.findViewById(R.id.idBox)).setText("alice");
		((EditText) shown.findViewById(R.id.pwBox)).setText("alice123");
		shown.findViewById(R.id.okBtn).performClick();
		assertEquals(InitialPage.class.getName(), screen(Device.started()));
		assertEquals("alice", site().getUsername());
	}
}
