/*
 * Lets a user sign in to a WebDAV storage site. The user picks a server from a spinner or types a
 * host, enters an account and password, and taps login. CheckAndLogin turns the host into a WebDAV
 * URL and probes a sibling ok.html page. On success it derives the domain, rewrites the static
 * CyvaToEnv endpoints and, on a worker thread, resolves an email to a user id before login() runs.
 * login() checks the credentials off the main thread and signals loadingHandler, which either
 * saves the site and starts InfoUpdate or asks the server whether the account exists. InfoUpdate
 * writes counts and space usage to a local JSON file, then opens InitialPage, while a separate
 * dialog posts password-reset requests through ForgetRequest.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.service.EasySSLSocketFactory;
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
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * The inner task classes read and write this activity's fields directly, so these fields carry the
 * login inputs between the background tasks, the worker threads and loadingHandler.
 */
public class LoginInfoView extends Activity {

	/**
	 * Preference file name and key, read by restore_record and written by save_record.
	 */
	public static final String pref = "pref";
	public static final String pref_first = "pref_first";
	/**
	 * Counts serverAlive calls; each call adds one, and a retry is allowed only while the count is
	 * at most 2.
	 */
	private int isConnect_time;
	private ProgressDialog waitDialog;
	private Button loginBtn = null;
	private EditText phoneNum = null;
	private EditText password = null;
	private boolean loginSuccessful = false;
	/**
	 * The four input fields are filled on the main thread in CheckAndLogin.onPostExecute and read
	 * by loadingHandler after login, which saves them as the new site.
	 */
	private String inputPhone = "";
	private String inputURL = "";
	private String inputID = "";
	private String inputPass = "";
	private ProgressDialog loadingProgressDialog = null;
	private Button forgetBtn = null;
	private TextView domain_view = null;
	private EditText domain_name = null;
	private String domain_location = "";
	private Spinner domainSp = null;
	/**
	 * Both arrays are read by the same index: a spinner position picks its URL from
	 * domain_url_list, and the last entry stands for a user-typed domain.
	 */
	private String[] domain_list = null;
	private String[] domain_url_list = null;
	private String tag = "LoginInfoView";

	/**
	 * 供選單選到某個域名後作事件處理
	 */
	private OnItemSelectedListener SpinnerSelectListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// 使用item的內容為顯示
			String target = parent.getItemAtPosition(position) + "";
			Log.d("debug_tag", position + " = " + target);
			// The last spinner entry is the free-text option, so only then is the domain field
			// shown and focused; INVISIBLE keeps the field's layout space for the other entries.
			if (position == (domain_list.length) - 1)
			{
				// 顯示輸入其他domain的TextView
				domain_name.setVisibility(View.VISIBLE);
				domain_view.setVisibility(View.VISIBLE);
				domain_name.requestFocus();
			}

			else
			{
				domain_name.setVisibility(View.INVISIBLE);
				domain_view.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}; // spinner

	/**
	 * Holds the latest response from serverAlive; only its status line is read.
	 */
	private HttpResponse getResponse = null;
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views; login() posts to it once the worker thread has set loginSuccessful.
	 */
	private Handler loadingHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			// The user may already have cancelled the dialog, hence the isShowing check.
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
				loadingProgressDialog.dismiss();
			}
			Log.v("debug_tag", "login? " + loginSuccessful);

			if (loginSuccessful) {
				/** update data ***************************************************************************************************/
				try {
					// createDataBase runs before newSite, whose returned id becomes the active
					// site id; the static site info and endpoints are then set so later screens
					// use this account.
					if (DataBaseHelper.getInstance() != null) {
						DataBaseHelper.getInstance().createDataBase();
						String siteId =  DataBaseHelper.getInstance().newSite(inputPhone, inputURL, inputID, 
								inputPass, SiteEnum.ServerType.CYVATO);

						CyvaToSiteInfo.PHONE_NUM = inputPhone;
						CyvaToSiteInfo.ANIMATION_STATE = true;
						CyvaToSiteInfo.ID = siteId;
						CyvaToSiteInfo.LIST_SORT = 0;
						CyvaToSiteInfo.PASSWORD = inputPass;
						CyvaToSiteInfo.URL = inputURL;
						CyvaToSiteInfo.USERNAME = inputID;
						CyvaToEnv.CYVATO_URL = inputURL;
						CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
						CyvaToEnv.GATEWAY_URL = domain_location;
						CyvaToEnv.PORTAL_URI = "https://" + domain_location;
						CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
						CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php");
						// Domain info is reset and stored again with the same values just placed
						// in CyvaToEnv; the thumbnail URL swaps the webdav.php path for
						// thumbdav.php.
						DataBaseHelper.getInstance().resetDomainInfo();
						DataBaseHelper.getInstance().CheckDomainInfo();
						DataBaseHelper.getInstance().StoreDomainInfo(inputURL,  "https://" + domain_location+ ":8443/AudioGateTest/", domain_location, "https://" + domain_location, "https://" + domain_location, inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));



						// InfoUpdate starts only when at least one site is stored, and it is the
						// step that moves on to the next screen.
						if (DataBaseHelper.getInstance().getSites().size() > 0) {
							InfoUpdate task = new InfoUpdate();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}
				} catch (IOException ioe) {
					toast(getResources().getString(R.string.login_invalid_error));
				}
			}
			else
			{
				// 測試帳號是否存在; the check goes over the network, which the main thread may not do.
				new Thread(new Runnable() {
					public void run() {
						HttpToolkit tk = new HttpToolkit();
						// trim() drops surrounding whitespace so the reply can be compared exactly
						// with true; the toast is posted through runOnUiThread because this runs
						// on a worker thread.
						final String temp = tk.check_unuse(CyvaToEnv.IDcheck_API, "username", inputID).trim();
						runOnUiThread(new Runnable() {
							public void run() {
								// 若為true, 表示此帳號未被使用, 為一無效帳號
								if (("true".equals(temp)) || ("".equals(inputID)))
								{
									toast("帳號不存在");
								} 
								else
								{
									toast("密碼錯誤");
								}
							}
						});
					}
				}).start();
			}

		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();

		// The analytics session opened here is closed in onStop, so each visible period of the
		// screen forms one session.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.site_setting);

		// 綁定元件
		initializeWidgets();
		// Registered so that ViewManager.clearViews, called after InfoUpdate, closes this screen
		// along with the others; the back key unregisters it.
		ViewManager.register(this);
	} // onCreate END

	private void initializeWidgets() {
		loginBtn = (Button) findViewById(R.id.loginBtn);
		phoneNum = (EditText) findViewById(R.id.phone_num);
		password = (EditText) findViewById(R.id.password);

		forgetBtn = (Button) findViewById(R.id.forgetBtn);
		domain_name = (EditText) findViewById(R.id.domain_name);
		domain_view = (TextView) findViewById(R.id.domain_view);
		domainSp = (Spinner) findViewById(R.id.domain_spinner);
		// multi_domain Array
		domain_list = this.getResources().getStringArray(R.array.domain_list);
		domain_url_list = this.getResources().getStringArray(R.array.domain_url_list);
		ArrayAdapter<String> domainList_adapter = new ArrayAdapter<String>(LoginInfoView.this, R.layout.spinner_style, domain_list);

		// 設定下拉選單的選項的樣式
		domainList_adapter.setDropDownViewResource(R.layout.spinner_style_context);

		domainSp.setAdapter(domainList_adapter);
		domainSp.setOnItemSelectedListener(SpinnerSelectListener);

		domain_name.setText("");

		// spinner
		Spinner domain_spinner = (Spinner) findViewById(R.id.domain_spinner);

		// 忘記密碼事件處理
		forgetBtn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view) {
				forget_pass();

			}

		});

		loginBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				try {
					// Each keyboard is closed in turn; a failure is logged and the login still
					// proceeds.
					closeKB(phoneNum);
					closeKB(password);
					closeKB(domain_name);
				}
				catch (Exception e)
				{
					Log.w(tag, "關閉鍵盤失敗, " + e.getMessage());
				}
				// The server check starts only with an active network; CheckAndLogin receives the
				// raw host or URL and normalises it itself.
				if(connection_check()) 
				{
					CheckAndLogin task = new CheckAndLogin();
					
					// domain選單的位置及內容
					int position = domainSp.getSelectedItemPosition(); // 位置
					String content = domain_list[position];
					
					// Free-text choice: all spaces are removed, so ' my host ' becomes 'myhost',
					// and an empty field falls back to the first preset URL.
					if (position == (domain_list.length - 1))
					{
						
							// 若輸入有東西
						    String name = domain_name.getText().toString();
							name = name.trim().replace(" ", "");
							Log.w("debug_tag", "name = " + name);
							if ("".equals(name))
							{
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, domain_url_list[0]);
							}
							else
							{
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
							}
					}
					else
					{
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, domain_url_list[position]);
					}

				}
				else
				{
					toast("請檢查網路連線");
				}
			}
			
		}); // loginBtn.setOnClickListener
	} // initializeWidgets

	/**
	 * 確認是否有連線在
	 * @return
	 */
	public boolean connection_check()
	{
		// getActiveNetworkInfo returns null without a default network, so getType throws and the
		// catch reports false; any non-null network counts as connected.
		boolean result = false;
		ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo  networkInfo = CM.getActiveNetworkInfo();

		try
		{
			networkInfo.getType();
			result = true;
		}
		catch (Exception e)
		{
			Log.w("debug_tag", "取得連線種類失敗, " + e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * 檢查webdav的https是否相通
	 * @param url
	 * @return
	 */
	public boolean servercheck(String url)
	{
		// Treats 200 and 401 as a live server, since 401 still means the host answered and only
		// wants credentials. The plain client is tried first; any exception, such as a refused
		// connection or a certificate failure, falls back to HttpToolkit.httpGet and its
		// statusCode under the same rule.
		boolean result = false;
		try
		{
			// 帶入連線位置資訊
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);

			HttpResponse httpResponse;
			Log.d("debug_tag", "就緒");
			httpResponse = client.execute(get);
			// The body is read before the status code but is only logged.
			String str = EntityUtils.toString(httpResponse.getEntity());
			int stateCode = httpResponse.getStatusLine().getStatusCode();
			Log.d("debug_tag", "status = " + str);
			Log.d("debug_tag", "status code = " + stateCode);
			if ((stateCode == HttpStatus.SC_OK) || (stateCode == HttpStatus.SC_UNAUTHORIZED))
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			Log.w("debug_tag", "server is dead or connection failed");
			Log.w("debug_tag", "error : " + e.getMessage());

			HttpToolkit tk = new HttpToolkit();
			String resp = tk.httpGet(url);
			int r = tk.statusCode;
			Log.w("debug_tag", "trust, statusCode= " + r);
			Log.w("debug_tag", "resp = " + resp);
			if ((r == 200) || (r == 401))
			{
				result = true;
			}
		}
		return result;
	} // servercheck END

	/**
	 * Uses createHttpClient, so https goes through EasySSLSocketFactory. On a non-200 status it
	 * waits one second and calls itself. With the counter starting at 0 the calls see 1, 2 and 3,
	 * so at most three requests are made and the third returns false without retrying. Any
	 * exception ends the attempt with false, and unlike servercheck a 401 does not count as alive.
	 */
	private boolean serverAlive(String url)
	{
		boolean result = false;
		isConnect_time  = isConnect_time + 1;
		try
		{

			// 判斷連線是否成功
				HttpGet get = new HttpGet(url); 
				DefaultHttpClient httpClient =  createHttpClient();
				getResponse = httpClient.execute(get); 

				StatusLine statusLine = getResponse.getStatusLine(); 

				int r = statusLine.getStatusCode(); 

				Log.w("debug_tag", "failed, status code= " + r); 

				if(statusLine.getStatusCode() == HttpStatus.SC_OK) 
				{ 
					result = true;
				} 
				else if (statusLine.getStatusCode() != HttpStatus.SC_OK) 
				{ 
					if (isConnect_time <= 2)
					{
						synchronized (this) {
							// wait needs this object's monitor, hence the synchronized block; it
							// pauses the background thread for 1000 ms between attempts.
							wait(1000);
						}
						result = serverAlive(url); 
					}
				} 

		} 
		catch (Exception e)
		{ 
			e.printStackTrace(); 
		}
		return result;
	}	

	/**
	 * 以EasySSLSocketFactory檢查HTTPS憑證 CHECK HTTPS CERTIFICATES WITH EasySSLSocketFactory
	 * @return
	 */
	protected static DefaultHttpClient createHttpClient() 
	{
		// Builds a client whose https scheme uses EasySSLSocketFactory, with 8443 as the port when
		// a URL names none; http defaults to 80.
		SchemeRegistry schemeRegistry = new SchemeRegistry(); 
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
		schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 8443)); 

		HttpParams params = new BasicHttpParams(); 
		// Up to 30 connections overall and per route are shared through a thread-safe manager;
		// expect-continue is off, so request bodies are sent without waiting for a 100 response.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30); 
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30)); 
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false); 

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); 

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		// The interceptor adds the same User-Agent header to every request this client sends.
		client.addRequestInterceptor(new HttpRequestInterceptor()
		{
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
			{
				request.addHeader("User-Agent", "Mozilla/5.0");
			}
		});

		return client;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private boolean restore_record()
	{
		// Returns true when pref_first is missing or empty, that is, when no record has been saved
		// with save_record.
		SharedPreferences ref = this.getSharedPreferences(pref, LoginInfoView.MODE_PRIVATE);
		String version = ref.getString(pref_first, "");
		if ("".equals(version))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void save_record(String input)
	{
		SharedPreferences settings = this.getSharedPreferences(pref, LoginInfoView.MODE_PRIVATE);
		// commit writes synchronously and returns only once the value is stored.
		settings.edit().putString(pref_first, input).commit();
	}

	private void forget_pass()
	{
		// Shows a dialog with one text field. OK hides the keyboard and hands the text, unchecked,
		// to ForgetRequest; Cancel only hides the keyboard.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(this.getResources().getString(R.string.forget_pass_title));
		alert.setMessage(this.getResources().getString(R.string.forget_pass_hint));

		// Set an EditText view to get user input 
		final EditText editText = new EditText(this);
		editText.setText("");

		alert.setView(editText);
		alert.setCancelable(true);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				// Concatenating with an empty string turns the Editable into a String; an empty
				// field is sent as an empty email.
				String payload = editText.getText() + "";
				ForgetRequest forget = new ForgetRequest(); 
				forget.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
			}
		};

		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		};
		alert.setPositiveButton(this.getResources().getString(R.string.alert_dialog_ok), OkClick);
		alert.setNegativeButton(this.getResources().getString(R.string.alert_dialog_cancel), CancelClick);

		alert.show();
	} // forget_pass

	/**
	 * 顯示提示SMS字串加大功能, toast提示已全域加大
	 *
	 */
	private void toast(String text)
	{
		// Uses the application context, so the toast outlives this activity. The cast assumes the
		// default toast view is a LinearLayout whose first child is its TextView, whose text size
		// is then set to 25.
		Toast t = Toast.makeText(getApplication(), text, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout toastView = (LinearLayout) t.getView();
		View toastText = toastView.getChildAt(0);
		((TextView) toastText).setTextSize(25);
		t.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back unregisters from ViewManager before finishing; search is consumed and does nothing.
		// Both return true, so no default handling follows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewManager.unRegister(this);
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// 屏蔽搜尋鍵
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 檢查輸入欄位是否為空及格式是否正確
	 * @return
	 */
	private boolean checkFields(String inputPhone, String inputPass) {
		// Checks the phone first, then the password, and shows the toast for the first failure
		// only; an empty phone and an empty password give only the phone message.
		boolean state = false;

		if ((inputPhone.length() == 0) || (!UnitUtils.isNumeric(inputPhone))) {
			AppUtils.showToastShort(LoginInfoView.this, R.string.phone_num_error);
		}
		else if (inputPass.length() == 0) {
			AppUtils.showToastShort(LoginInfoView.this, R.string.password_error);
		}
		else {
			state = true;
		}

		return state;
	}

	private void login(final String phoneNum, final String inputURL, final String inputPass) {
		// The dialog is cancellable, but cancelling only dismisses it; the worker thread keeps
		// going and loadingHandler still runs with the result.
		loadingProgressDialog = new ProgressDialog(LoginInfoView.this);
		loadingProgressDialog.setTitle("");
		loadingProgressDialog.setMessage(this.getResources().getString(R.string.msg_progress_loading));
		loadingProgressDialog.setIndeterminate(true);
		loadingProgressDialog.setCancelable(true);
		loadingProgressDialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
		loadingProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				WebDavManipulate resource = new WebDavManipulate(inputURL, phoneNum, inputPass);
				// The field is set before the message is sent, so the handler sees the result of
				// this attempt.
				loginSuccessful = resource.login();
				loadingHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	private OnCancelListener loadingProgressDialogOnCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			loadingProgressDialog.dismiss();
		}
	};

	/** 取得webdav帳號 */
	private String getWebDAVAccount(String account, String password) {
		// Returns the account from CM4allAPI, or an empty string when any of the four caught
		// exceptions occurs.
		String result = "";
		try {
			result = CM4allAPI.getInstance().getWebDAVAccount(account, password);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 依使用者輸入的信箱取得六維userid
	 * @param email - string use type
	 * @return userid - string
	 */
	public String getUserId(String email)
	{
		// Calls the portal's uid.php with the email URL-encoded, e.g. a@b becomes a%40b, and
		// returns the trimmed reply as the user id. Any failure, including a null reply, is logged
		// and yields an empty string. The status code is only logged and does not affect the
		// result.
		String status = "";
		try
		{
			String result = "", uuid = "";
			String resource = CyvaToEnv.PORTAL_URI + "/api/uid.php?email=" + URLEncoder.encode(email, "UTF-8");
			try
			{
				String url = resource.replace("+", "%2B");
				HttpToolkit tk = new HttpToolkit();
				String resp = tk.httpGet(url);
				int stCode  = tk.statusCode;
				Log.d("debug_tag", "response : " + resp);
				Log.d("debug_tag", "status Code "  +stCode );

				result = resp.trim();        
			}
			catch (Exception k)
			{
				Log.w("debug_tag", "backup plan failed : " + k.getMessage());
			}

			uuid = result;
			status = uuid;
			Log.d("debug_tag", "userid = " + status);

		}
		catch (Exception e)
		{
			Log.v("debug_tag", "get user id failed : " + e.getMessage());
		}

		return status;
	}
	
	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	private void closeKB(View v)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * 檢查連線的URL是否合法
	 *
	 */
	class CheckAndLogin extends AsyncTask<String, String, String>
	{
		/**
		 * status and url are set in doInBackground and read in onPostExecute, which AsyncTask runs
		 * afterwards on the main thread.
		 */
		boolean status = false;
		String url = "";

		@Override
		public void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(String...arg) {
			url = arg[0];
			
			if (url.lastIndexOf("http") == -1)
			{
				url = "https://" + url;
			}
			
			if (url.lastIndexOf("/dav/webdav.php") == -1)
			{
				url = url + "/dav/webdav.php";
			}
			
			String dummy = url.replace("/dav/webdav.php", "/ok.html");
			Log.w("debug_tag", "dummy= " + dummy);

			// The quick check runs first; the slower serverAlive, with its retries, runs only if
			// that check fails.
			status = servercheck(dummy);
			if(!status) 
			{
				status = serverAlive(dummy);
			}
			
			Log.w("debug_tag", "domain = " + url + " exist?= " + status);
			// The result travels in the status field, so null is returned.
			return null;
		}

		@Override
		public void onPostExecute(String result)
		{
			Log.w("debug_tag", "server status = " + status);
			
			if (status)
			{
				// 取得網域位置
				domain_location = url.replace("/dav/webdav.php", "").replace("https://", "");
				Log.w("debug_tag", "login domain = " + domain_location);
				
				// 更改相關URL
				CyvaToEnv.PORTAL_URI =  url.replace("/dav/webdav.php", "");
				CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
				
				CyvaToEnv.GATEWAY_URL = domain_location;
				CyvaToEnv.PORTAL_URI = "https://" + domain_location;
				CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
				CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php");
				
				CyvaToEnv.host_alternative = "https://" + domain_location;
				
				// The inputs are read here on the main thread; the worker thread below only reads
				// and replaces inputPhone.
				inputPhone = phoneNum.getText().toString();
				inputPass = password.getText().toString();
				// The user id lookup goes over the network, which the main thread may not do.
				new Thread(new Runnable() {
					public void run() {
						// 若使用者輸入的有@, 則將六維的user id取回
						if (inputPhone.lastIndexOf("@") != -1)
						{
							// A failed lookup returns an empty string, which then becomes the id
							// passed to login.
							String temp = getUserId(inputPhone);
							inputPhone = temp;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								// Back on the main thread, the id and URL are stored for
								// loadingHandler, and login starts the credential check.
								inputID = inputPhone;
								// add to db
								inputURL = url;
								
								Log.w("debug_tag", "url = " + url);

								Log.v("debug_tag", "inputURL = " + inputURL);
								login(inputPhone, inputURL, inputPass);
							}
						});
					}
				}).start();
			}
			else
			{
				toast(getResources().getString(R.string.server_not_found));
			}
		}
	}

	/**
	 * 發送mail給user以利密碼重設
	 *
	 */
	class ForgetRequest extends AsyncTask<String, String, String>
	{
		/**
		 * The request is a JSON array of tag/value pairs, one per form field, posted by
		 * send_post_multi; response stays empty if anything throws.
		 */
		String email = "";
		String response = "";
		JSONArray array = new JSONArray();

		@Override
		protected void onPreExecute() {

			// waitDialog is shared with InfoUpdate; this one is indeterminate and cancellable.
			waitDialog = ProgressDialog.show(LoginInfoView.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress), true, true);

		}

		@Override
		protected String doInBackground(String... arg)
		{
			try {
				email = arg[0];

				HttpToolkit tk = new HttpToolkit();
				String url = "https://cyvato.example/home/index.php";
				
				// 包json
				JSONObject obj1 = new JSONObject();
				obj1.put("tag", "option");
				obj1.put("value", "com_users");

				JSONObject obj2 = new JSONObject();
				obj2.put("tag", "format");
				obj2.put("value", "xmlrpc");
				
				JSONObject obj3 = new JSONObject();
				obj3.put("tag", "task");
				obj3.put("value", "pwreset.RemindSend");
				
				JSONObject obj4 = new JSONObject();
				obj4.put("tag", "email");
				obj4.put("value", email);
				
				array.put(obj1);
				array.put(obj2);
				array.put(obj3);
				array.put(obj4);
				
				response = tk.send_post_multi(url, array).trim();

			} catch (Exception e) {
				Log.w("debug_tag", "重設密碼失敗, " + e.getMessage());
			}
			return null;
		}

		@Override
		public void onPostExecute(String result)
		{
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(LoginInfoView.this);
			alert.setTitle(getResources().getString(R.string.pw_reset_title));
			// Only a trimmed reply of exactly 1 counts as a sent reset mail; any other reply, or
			// an empty one after a failure, shows the error text.
			if ("1".equals(response))
			{
				alert.setMessage(getResources().getString(R.string.pw_reset_mail_notify));
			}
			else
			{
				alert.setMessage(getResources().getString(R.string.pw_reset_mail_error));
			}

			alert.setPositiveButton(LoginInfoView.this.getResources().getString(R.string.alert_dialog_ok), null);
			alert.setCancelable(true);

			alert.show();
		}
	}

	/**
	 * 平板登入後抓取系統資訊供畫面顯示
	 *
	 */
	class InfoUpdate extends AsyncTask<String, String, String>
	{

		/**
		 * gsc, psc and recv count share folders, short URLs and GroupShared entries; pa is the
		 * used space as degrees of a circle; the titles are sizes formatted by UnitUtils.
		 */
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		// tabFolder, publicFolder, recvFolder
		int gsc = 0, psc = 0, recv = 0, pa = 0;
		long total = 0, used = 0, remain = 0;
		String temp = "";
		String used_title = "", remain_title = "", total_title = "";
		String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

		@Override
		protected void onPreExecute()
		{
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
			waitDialog = ProgressDialog.show(LoginInfoView.this, "", getString(R.string.dialog_reading_msg));
		}

		@Override
		protected String doInBackground(String... arg) {

			try
			{
				// Reads the account from the static values set by loadingHandler, so it must start
				// after them. If the WebDAV login fails, nothing is gathered, but the next screen
				// still opens.
				WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				
				// 登入WebDAV
				if (wdm.login())
				{
					temp_list = CM4allAPI.getInstance().getShareFolders("", "", "", "", "", "");
					gsc = temp_list.size();
					temp_list.clear();

					temp_list = CM4allAPI.getInstance().getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();

					// temp_list is reused: each call replaces it, and only its size is kept.
					temp_list = wdm.list("/GroupShared", CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();

					// 取得空間狀態
					temp = CM4allAPI.getInstance().getCurrentUsedSpace(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					// Both sizes arrive as strings; a non-numeric reply throws
					// NumberFormatException, which the outer catch handles, skipping the rest,
					// including the file.
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);

					temp = CM4allAPI.getInstance().getCurrentProductName(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);

					remain = total - used;
					remain_title = UnitUtils.convertUnit(remain);

					// 計算已用空間比例 (以360度表示)
					try {
						float a = used;
						float b = total;
						// Used 256 and total 1024 give 256/1024*360 = 90. Float division by a zero
						// total does not throw: the cast yields Integer.MAX_VALUE for a positive
						// used value and 0 for 0/0.
						float p = (a / b) * 360;
						pa = (int) p;
					} catch (Exception k) {
						Log.w(tag, "計算百分比失敗, " + k.getMessage());
					}

					// 系統資訊輸出
					try {
						File f = new File(sd_path); // 儲存系統資訊位置
						// The old file is deleted first, and a new one is written only if the
						// delete worked; otherwise a warning is logged and the old file stays.
						if (f.exists()) f.delete(); // 若已存在刪除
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
						
						if (!(new File(sd_path).exists())) 
						{
							Log.d(tag, "寫入本地端檔案");
							FileOutputStream out = new FileOutputStream(sd_path);
							try {
							OutputStreamWriter osw = new OutputStreamWriter(out, charset);
							BufferedWriter bw = new BufferedWriter(osw, buffer_size);
							out.write(object.toString().getBytes());
							bw.close();
							} finally {
							// The finally block closes the file stream even if writing throws.
							out.close();
							}
						}
						else
						{
							Log.w(tag, "檔案沒被刪除");
						}

					} 
					catch (Exception k)
					{
						Log.w(tag, "寫入系統資訊失敗, " + k.getMessage());
					}
				}

			} catch (Exception e)
			{
				Log.w(tag, "嘗試更新系統資訊失敗, " + e.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
			if (waitDialog != null && waitDialog.isShowing()) 
			{
			}
			
			// InitialPage opens whether or not the update succeeded; this activity then finishes
			// and the views registered with ViewManager are cleared.
			Intent intent = new Intent();
			intent.setClass(LoginInfoView.this, InitialPage.class);
			startActivity(intent);
			LoginInfoView.this.finish();
			ViewManager.clearViews();
		}
	}
}
