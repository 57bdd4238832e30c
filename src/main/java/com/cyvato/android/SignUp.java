/*
 * Runs the account sign-up screen. The register button validates the form locally. The signup task
 * then asks two check endpoints whether the username and email are usable, and posts the
 * account-creation form up to three times. On success, the outcome dialog's OK starts login, whose
 * worker thread reports to loadingHandler. That handler stores the new site and server endpoints
 * in the database and in static CyvaToSiteInfo and CyvaToEnv fields, then InfoUpdate logs in
 * again, writes a JSON summary to a local file and opens InitialPage. Form values pass between
 * these steps through the static id, pw1 and email fields, and both tasks share waitDialog.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.UnitUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 註冊她們的用戶
 */
public class SignUp extends Activity {

	public static final String pref = "pref"; // for shared preference
	public static final String pref_first = "pref_first";

	private static String regAPI = CyvaToEnv.regAPI;
	private static String IDcheck_API = CyvaToEnv.IDcheck_API;
	private static String EMAILcheck_API = CyvaToEnv.EMAILcheck_API;
	private static String TOS = CyvaToEnv.TOS;

	/**
	 * Class-wide copies of the last submitted form. The register click handler fills them, and the
	 * signup task, hopup's login call and loadingHandler read them later; pw2 only serves the
	 * match check.
	 */
	private static String id = "", pw1 = "", pw2 = "", email = "";

	/**
	 * Server address used for the post-registration login and stored as the new site's URL;
	 * nothing in this class reassigns it.
	 */
	private static String inputURL = CyvaToEnv.DEFAULT_URL;

	private EditText id_edit = null;
	private EditText pw_edit = null;
	private EditText pw_confirm = null;
	private EditText email_edit = null;
	private Button regBtn = null;
	private TextView id_view = null;
	private TextView pw_view = null;
	private TextView pw_check_view = null;
	private TextView email_view = null;
	private TextView tos_view1 = null;
	private TextView tos_view2 = null;
	private CheckBox tos_checkbox = null;
	private WebView tos_webview = null;
	/**
	 * Minimum lengths for username and password: with 3, "ab" is rejected and "abc" accepted.
	 */
	private final int id_limit = 3;
	private final int pw_limit = 3;

	private String tag = "SignUp";
	private ProgressDialog loadingProgressDialog = null;
	/**
	 * Set by the login worker thread right before it messages loadingHandler, which reads it when
	 * that message arrives.
	 */
	private boolean loginSuccessful = false;
	/**
	 * Progress dialog shared by the signup and InfoUpdate tasks; each shows its own dialog here
	 * and dismisses whichever is current in onPostExecute.
	 */
	private ProgressDialog waitDialog = null;

	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session for this screen; onStop ends it, keeping the two calls
		// paired.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_view_ex);

		initializeWidgets(); // init all kinds of widgets

		// 自動化模式, autoReg function init
		try {
			// A launch without extras leaves bundle null, so containsKey throws and the catch
			// below only logs it, leaving the form empty.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle.containsKey("automode")) {
				boolean check = bundle.getBoolean("automode");
				// In auto mode the form is prefilled, the password goes into both password boxes
				// so the match check passes, and the email is masked like a password.
				if (check) {
					String id = bundle.getString("id");
					String pw = bundle.getString("pw");
					String mail = bundle.getString("mail");

					id_edit.setText(id);
					pw_edit.setText(pw);
					pw_confirm.setText(pw);
					email_edit.setText(mail); // autoReg 把mail隱藏起來
					email_edit.setTransformationMethod(PasswordTransformationMethod.getInstance());

				}
			}
		} catch (Exception e) {
			Log.w(tag, "error: " + e.getMessage());
		}

		// Paired with ViewManager.unRegister in onKeyDown and ViewManager.clearViews after
		// InfoUpdate finishes.
		ViewManager.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 是否有註冊紀錄
	 * 
	 * @return
	 */
	private boolean restore_record() {
		SharedPreferences settings = getSharedPreferences(pref, 0);
		String version = settings.getString(SignUp.pref_first, "");
		return ("".equals(version)) ? true : false;
	}

	/**
	 * 記錄註冊訊息
	 * 
	 * @param input
	 */
	private void save_record(String input) {
		SharedPreferences settings = getSharedPreferences(pref, 0);
		settings.edit().putString(SignUp.pref_first, input).commit();
	}

	/**
	 * 初始化所有介面元件
	 */
	private void initializeWidgets() {
		id_edit = (EditText) findViewById(R.id.id_edit);
		pw_edit = (EditText) findViewById(R.id.pw_edit);
		pw_confirm = (EditText) findViewById(R.id.pw_confirm);
		email_edit = (EditText) findViewById(R.id.email_edit);
		regBtn = (Button) findViewById(R.id.regBtn);

		id_view = (TextView) findViewById(R.id.id_view);
		pw_view = (TextView) findViewById(R.id.pw_view);
		pw_check_view = (TextView) findViewById(R.id.pw_check_view);
		email_view = (TextView) findViewById(R.id.email_view);
		tos_view1 = (TextView) findViewById(R.id.tos_view1);
		tos_view2 = (TextView) findViewById(R.id.tos_view2);
		tos_checkbox = (CheckBox) findViewById(R.id.tos_checkbox);
		tos_webview = (WebView) findViewById(R.id.tos_webview);

		// Underlines the trailing terms label through HTML; tapping it opens the terms dialog.
		String temp = "<u>" + getResources().getString(R.string.tos_rear) + "</u>";
		tos_view2.setText(Html.fromHtml(temp));
		tos_view2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				show_tos();

			}

		});

		regBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is validated or sent until the terms box is checked; otherwise only a
				// notice toast appears.
				if (tos_checkbox.isChecked()) {
					// 取得帳號密碼然後註冊使用
					Boolean check_status = true;
					// Concatenating with an empty string turns each Editable into a String
					// snapshot kept in the shared static fields.
					id = "" + id_edit.getText();
					pw1 = "" + pw_edit.getText();
					pw2 = "" + pw_confirm.getText();
					email = "" + email_edit.getText();

					// check id info
					if ("".equals(id) || (id.length() < id_limit) || ((id.lastIndexOf(" ") != -1))) {
						check_status = false;
						id_view.setTextColor(Color.RED);
					} else
						id_view.setTextColor(Color.BLACK);
					// check email
					if ("".equals(email)) {
						check_status = false;
						email_view.setTextColor(Color.RED);
					} else {
						// Email passes only if '@' exists and is not first, there is no space, and
						// a dot appears anywhere: "a@b" fails for lack of a dot and "@x.com"
						// fails, while "a.b@c" passes because the dot need not follow the '@'.
						int index = email.lastIndexOf("@");
						int space_index = email.lastIndexOf(" ");
						int dot_index = email.lastIndexOf(".");
						if (index == 0 || index == -1 || space_index != -1 || dot_index == -1) {
							check_status = false;
							email_view.setTextColor(Color.RED);
						} else {
							email_view.setTextColor(Color.BLACK);
						}

					}

					// check pw info
					if ("".equals(pw1) || (pw1.length() < pw_limit)) {
						pw_view.setTextColor(Color.RED);
						check_status = false;
					} else {
						pw_view.setTextColor(Color.BLACK);
					}
					// pw2 must equal pw1 exactly; a mismatch marks only the confirm label.
					if (!pw1.equals(pw2)) {
						pw_check_view.setTextColor(Color.RED);
						check_status = false;
					} else {
						pw_check_view.setTextColor(Color.BLACK);
					}

					if (check_status) {
						// The thread pool executor lets this task run alongside other AsyncTasks
						// instead of queuing behind them; doInBackground ignores the empty string
						// argument.
						signup task = new signup();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						// Duration 1 is Toast.LENGTH_LONG.
						Toast.makeText(getApplication(), getResources().getString(R.string.column_error), 1).show();
					}

				} else
					Toast.makeText(getApplication(), getResources().getString(R.string.tos_uncheck_notification), 1)
							.show();

			}

		});
	}

	private void show_clip_tos() {
	}

	/**
	 * 跳出條款dialog
	 */
	private void show_tos() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.terms_of_service);
		alert.setCancelable(true);
		WebView wv = new WebView(this);
		// Loads the terms page straight into a WebView inside the dialog.
		wv.loadUrl(TOS);
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any tapped link reloads the terms page instead, and only from then on are
				// scrollbars and zoom controls enabled. Returning true tells the WebView this
				// method handled the load.
				view.loadUrl(TOS);
				view.setVerticalScrollBarEnabled(true);
				view.setHorizontalScrollBarEnabled(true);
				WebSettings settings = view.getSettings();
				settings.setBuiltInZoomControls(true);
				return true;
			}

		});
		alert.setView(wv);
		// The OK button does nothing beyond the dialog's default dismissal.
		alert.setNegativeButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alert.show();
	}

	/**
	 * Shows the registration outcome. Result 1 gives the success text. Any other value (0 when a
	 * check rejected the fields so nothing was posted, -1 when the server refused) gives the
	 * failure text, with a hint appended for each rejected field. Only on success does OK go on to
	 * log in with the stored username and password.
	 */
	public void hopup(final int result, boolean id_check, boolean email_check) {
		String content = "";
		if (result == 1) {
			content = getResources().getString(R.string.reg_successful_notification);
		} else {
			content = getResources().getString(R.string.reg_failed);
			if (!id_check)
				content += getResources().getString(R.string.id_invalid);
			if (!email_check)
				content += getResources().getString(R.string.email_invalid);
		}

		new AlertDialog.Builder(SignUp.this).setTitle(R.string.app_name).setMessage(content)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (result == 1) {
							// 註冊成功
							login(id, inputURL, pw1);
						}
					}

				}).show();

	}

	// 註冊成功自動登入
	private void login(String phoneNum, String inputURL, String inputPass) {

		// 跳出正在登入的dialog
		loadingProgressDialog = new ProgressDialog(this);
		// Cancelling only hides this dialog; the worker thread keeps running and loadingHandler
		// still handles its result.
		loadingProgressDialog.setTitle("");
		loadingProgressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
		loadingProgressDialog.setIndeterminate(true);
		loadingProgressDialog.setCancelable(true);
		loadingProgressDialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
		loadingProgressDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Logs in off the main thread, stores the outcome in loginSuccessful, then hands
				// control to loadingHandler with an empty message.
				WebDavManipulate manipulate = new WebDavManipulate(inputURL, phoneNum, inputPass);
				loginSuccessful = manipulate.login();
				loadingHandler.sendEmptyMessage(0);
			}

		}).start();

	}

	private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			loadingProgressDialog.dismiss();

		}
	};

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch dialogs and toasts.
	 */
	private Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingProgressDialog.dismiss();
			Log.v(tag, "login? " + loginSuccessful);
			if (loginSuccessful) {
				try {
					// Without a database helper instance it returns with no toast at all.
					if (DataBaseHelper.getInstance() == null)
						return;
					DataBaseHelper.getInstance().createDataBase();
					// The username doubles as the site name and login name. The returned site id
					// becomes the current site in the static CyvaToSiteInfo fields that InfoUpdate
					// reads next.
					String siteId = DataBaseHelper.getInstance().newSite(SignUp.id, SignUp.inputURL, SignUp.id,
							SignUp.pw1, SiteEnum.ServerType.CYVATO);
					CyvaToSiteInfo.PHONE_NUM = SignUp.id;
					CyvaToSiteInfo.ANIMATION_STATE = true;
					CyvaToSiteInfo.ID = siteId;
					CyvaToSiteInfo.LIST_SORT = 0;
					CyvaToSiteInfo.PASSWORD = SignUp.pw1;
					CyvaToSiteInfo.URL = SignUp.inputURL;
					CyvaToSiteInfo.USERNAME = SignUp.id;
					CyvaToEnv.CYVATO_URL = SignUp.inputURL;

					CyvaToEnv.GATEWAY_PATH = "https://portal.example:8443/AudioGateTest/";
					CyvaToEnv.GATEWAY_URL = "portal.example";
					CyvaToEnv.PORTAL_URI = "https://portal.example";
					CyvaToEnv.PORTAL_URI_6GFREE = "https://portal.example";
					CyvaToEnv.THUMB_DAV = "https://portal.example/dav/thumbdav.php";

					// 傳入要選擇的伺服器的網址
					DataBaseHelper.getInstance().resetDomainInfo(); // 重置domain資訊
					DataBaseHelper.getInstance().CheckDomainInfo(); // 檢查domain資訊
					DataBaseHelper.getInstance().StoreDomainInfo(SignUp.inputURL,
							"https://portal.example:8443/AudioGateTest/", "portal.example", "https://portal.example",
							"https://portal.example", SignUp.inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));

					// InfoUpdate starts only when at least one site is stored; with none, control
					// falls to the error toast below, as it does after a failed login.
					if (DataBaseHelper.getInstance().getSites().size() > 0) {
						InfoUpdate task = new InfoUpdate();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						return;
					}
				} catch (IOException e) {
					AppUtils.showToastShort(SignUp.this, R.string.login_invalid_error);
					return;
				}
			}
			AppUtils.showToastShort(SignUp.this, R.string.login_invalid_error);
		}
	};

	/**
	 * register task
	 */
	class signup extends AsyncTask<String, String, String> {
		/**
		 * 0 means no account request got a reply, 1 success, and -1 a reply other than "1".
		 */
		int result = 0;
		boolean id_check = true;
		boolean email_check = true;
		String payload_id, payload_pw, payload_email;

		@Override
		public void onPreExecute() {

			// Copies the shared form values on the main thread before background work starts, so
			// the request uses what was validated.
			payload_id = id;
			payload_pw = pw1;
			payload_email = email;

			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			waitDialog = ProgressDialog.show(SignUp.this, getResources().getString(R.string.app_name),
					getResources().getString(R.string.regesting), true, false);

		}

		@Override
		protected String doInBackground(String... params) {

			HttpToolkit tk = new HttpToolkit();

			// Each check endpoint must answer exactly "true" after trimming; any other text marks
			// that field as rejected.
			String temp = tk.check_unuse(IDcheck_API, "username", payload_id).trim();
			if (!"true".equals(temp)) {
				id_check = false; // id check
			}
			temp = tk.check_unuse(EMAILcheck_API, "email", payload_email).trim();
			if (!"true".equals(temp)) {
				email_check = false; // email check
			}

			Log.d(tag, "id_check= " + id_check + ", email_check= " + email_check);

			int count = 0; // retry count
			// Posts only when both checks passed, and stops after a success or three tries. A
			// non-"1" reply sets -1 and retries; an exception leaves result unchanged and also
			// uses up a try.
			while (id_check && email_check && result != 1 && count < 3) {

				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost request;

					request = new HttpPost(regAPI);

					List<NameValuePair> payload = new ArrayList<NameValuePair>();
					payload.add(new BasicNameValuePair("option", "com_users"));
					payload.add(new BasicNameValuePair("format", "xmlrpc"));
					payload.add(new BasicNameValuePair("task", "cloud.AccountCreate"));

					payload.add(new BasicNameValuePair("name", payload_id));
					payload.add(new BasicNameValuePair("password", payload_pw));
					payload.add(new BasicNameValuePair("email", payload_email));
					payload.add(new BasicNameValuePair("productname", "Basic-6GB"));
					payload.add(new BasicNameValuePair("server_name", "key1"));
					payload.add(new BasicNameValuePair("server_password", "SERVER_PASSWORD"));

					if (payload != null && payload.size() > 0) {
						request.setEntity(new UrlEncodedFormEntity(payload, HTTP.UTF_8));
					}

					HttpResponse response = client.execute(request);

					// The whole response body, trimmed, must be "1" to count as success.
					if ("1".equals(EntityUtils.toString(response.getEntity()).trim())) {
						result = 1; // 註冊成功
					} else
						result = -1; // 註冊失敗

					Log.w(tag, "result = " + result);

				} catch (Exception e) {
					Log.w(tag, "reg failed : " + e.getMessage());
				}
				count++;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String res) {

			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();

			// Only a successful registration points the static environment endpoints at the portal
			// before the outcome dialog appears.
			if (result == 1) {
				CyvaToEnv.PORTAL_URI = "https://portal.example";
				CyvaToEnv.GATEWAY_PATH = "https://portal.example:8443/AudioGateTest/";
				CyvaToEnv.GATEWAY_URL = "portal.example";
				CyvaToEnv.PORTAL_URI_6GFREE = "https://portal.example";
				CyvaToEnv.THUMB_DAV = "https://portal.example/dav/thumbdav.php";
				CyvaToEnv.host_alternative = "https://portal.example";
			}

			// Server-side rejections reuse the red labels from local validation.
			if (!id_check) {
				id_view.setTextColor(Color.RED);
			}
			if (!email_check) {
				email_view.setTextColor(Color.RED);
			}

			hopup(result, id_check, email_check);
		}
	}

	/**
	 * 註冊成功後,收集系統資訊
	 */
	class InfoUpdate extends AsyncTask<String, String, String> {

		/**
		 * Reused for each listing, just to count its entries.
		 */
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();

		int gsc = 0;
		int psc = 0;
		int recv = 0;
		int pa = 0;
		long total = 0L;
		long used = 0L;
		long remain = 0L;

		String temp = "";
		String used_title = "";
		String remain_title = "";
		String total_title = "";
		String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

		@Override
		protected void onPreExecute() {
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");

			waitDialog = ProgressDialog.show(SignUp.this, "", getString(R.string.dialog_reading_msg));
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				// Reads the URL and credentials that loadingHandler placed in the static fields,
				// so this task must start after that handler fills them.
				WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME,
						CyvaToSiteInfo.PASSWORD);
				// If this login fails, nothing is counted or written, but onPostExecute still
				// opens the next screen.
				if (wdm.login()) { // 登入成功

					temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
					// gsc counts shared folders, psc short URLs, and recv the entries listed under
					// /GroupShared into the local cache directory.
					gsc = temp_list.size();
					temp_list.clear();
					temp_list = CM4allAPI.getInstance().getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();
					temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();

					// 查詢已使用空間
					temp = CM4allAPI.getInstance().getCurrentUsedSpace(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					// The server text is parsed as a whole number; a non-numeric reply throws, and
					// the outer catch skips everything after it, including the file write.
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);

					// 查詢總空間
					temp = CM4allAPI.getInstance().getCurrentProductName(CyvaToSiteInfo.USERNAME,
							CyvaToSiteInfo.PASSWORD);
					// The value from getCurrentProductName is used as the total space.
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);

					// 查詢剩餘空間
					remain = total - used;
					// remain, set just above as total minus used (6000 − 1500 = 4500), is
					// formatted like the other two; it goes negative when used exceeds total.
					remain_title = UnitUtils.convertUnit(remain);

					// 百分比換算
					try {
						float a = (float) used;
						float b = (float) total;
						// pa scales the used share to 360 rather than 100: used 1500 of total 6000
						// gives 0.25 × 360 = 90. Float division by zero does not throw, so a zero
						// total yields NaN or infinity, and the cast gives 0 or Integer.MAX_VALUE
						// instead of reaching the catch.
						float p = (a / b) * 360;
						pa = (int) p;
					} catch (Exception k) {
						Log.w(tag, "計算百分比失敗, " + k.getMessage());
					}

					// 寫系統資訊到本地端
					try {
						File f = new File(sd_path);

						// If deletion fails, the existence check below skips the write and logs a
						// warning.
						if (f.exists()) { // 若有舊的系統資訊檔將其刪除
							f.delete();
						}

						JSONObject object = new JSONObject();

						object.put("gsc", gsc);
						object.put("psc", psc);
						object.put("recv", recv);
						object.put("pa", pa);
						object.put("use", used_title);
						object.put("total", total_title);
						object.put("remain", remain_title);

						String charset = "UTF-8";
						int buffer_size = 8192;

						// 真正寫資料
						if (!new File(sd_path).exists()) {
							Log.d(tag, "寫入本地端檔案");
							FileOutputStream out = new FileOutputStream(sd_path);
							try {
							OutputStreamWriter osw = new OutputStreamWriter(out, charset);
							BufferedWriter bw = new BufferedWriter(osw, buffer_size);
							out.write(object.toString().getBytes());
							bw.close();
							} finally {
							out.close();
							}
						} else {
							Log.w(tag, "檔案沒被刪除");
						}
					} catch (Exception k) {
						Log.w(tag, "寫入系統資訊失敗, " + k.getMessage());
					}

				}
			} catch (Exception e) {
				Log.w(tag, "嘗試更新系統資訊失敗, " + e.getMessage());
			}

			return null;
		} // doInBackground

		@Override
		public void onPostExecute(String result) {
			// Runs whether or not the update worked: it opens InitialPage, finishes this activity
			// and clears ViewManager's views.
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();

			Intent intent = new Intent();
			intent.setClass(SignUp.this, InitialPage.class);
			startActivity(intent);
			SignUp.this.finish();
			ViewManager.clearViews();
		}

	}

	/**
	 * grab terms of service webpage
	 */
	class TOSgrab extends AsyncTask<String, String, String> {
		String payload = "";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				// get request
				HttpClient client = new DefaultHttpClient();
				// Fetches the terms page body into payload with a GET; a failure is only logged
				// and leaves payload empty.
				HttpGet request = new HttpGet(TOS);

				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				payload = EntityUtils.toString(entity);
				Log.w(tag, "payload = " + payload);

			} catch (Exception e) {
				Log.w(tag, "get TOS failed : " + e.getMessage());
			}

			return null;
		}

		protected void onPostExecute(String result) {
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back unregisters from ViewManager and finishes. Search is consumed by returning true
		// with no default handling. All other keys go to the default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewManager.unRegister(this);
			this.finish();
		} else if (keyCode != KeyEvent.KEYCODE_SEARCH) {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session begun in onStart.
		FlurryAgent.onEndSession(this);
	}

}
