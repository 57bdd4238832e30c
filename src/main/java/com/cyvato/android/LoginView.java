/*
 * Runs the login screen for a WebDAV-backed account: the user picks a server from a list or types
 * a custom domain, and a background task first checks that the server answers. On a positive
 * check, an email address is turned into a user id over the network, and the WebDAV login runs on
 * a worker thread. loadingHandler then stores the site in the database and in the static fields of
 * CyvaToSiteInfo and CyvaToEnv. On success InfoUpdate gathers account statistics into a JSON file
 * and opens InitialPage. The register button queries the server with a subscriber id and opens
 * SignUp or NewUserRegister. The fields inputPhone, inputURL, inputID, inputPass, domain_location
 * and loginSuccessful are written on worker threads or task callbacks and read later on the main
 * thread, so each step depends on the one before it.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.initial.InitialPage;
import com.cyvato.android.service.EasySSLSocketFactory;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.UnitUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginView extends Activity {
	/**
	 * Filled only from the new-user button's label in initializeButtons.
	 */
	public String newUserText = null;
	private EditText email_edit = null, pw_edit = null;
	private Button serverBtn = null, loginBtn = null, regBtn = null, forgetPWBtn=null;
	private Button cyvatoUserBtn, newUserBtn, autoBtn, semi_autoBtn;
	private LinearLayout domain_layout=null;
	private  EditText domain_edit = null;
	private boolean CustomServer=false;
	private boolean loginSuccessful = false;
	private String domain_location = "";
	/**
	 * inputPhone starts as the typed account and is replaced by the looked-up user id when it
	 * contains "@"; inputID copies it and inputURL holds the full WebDAV URL.
	 */
	private String inputPhone = "", inputURL = "", inputID = "", inputPass = "";
	private ProgressDialog loadingProgressDialog = null;
	private final String tag ="LoginView";
	/**
	 * Shared by the login click, SignUpTask and InfoUpdate; each checks isShowing before
	 * dismissing, so a second dismiss is skipped.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * Counts serverAlive calls and limits its retries to calls made while it is at most 2; it is
	 * only ever incremented.
	 */
	private int isConnect_time;
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view_ex);

		// The views must be looked up before setlistener attaches listeners to them, or the fields
		// are still null.
		findviews();
		setlistener();
		// Registers with ViewManager; onKeyDown unregisters this activity, and InfoUpdate clears
		// all views after navigating.
		ViewManager.register(this);
	}

	private void findviews() {

		email_edit = (EditText) findViewById(R.id.email_edit);
		pw_edit = (EditText) findViewById(R.id.pw_edit);
		serverBtn = (Button) findViewById(R.id.serverBtn);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		regBtn = (Button) findViewById(R.id.regBtn);
		forgetPWBtn = (Button) findViewById(R.id.forgetPWBtn);
		domain_layout = (LinearLayout)findViewById(R.id.domain_layout);
		domain_edit = (EditText)findViewById(R.id.domain_edit);
		
	}

	private void setlistener() {
		serverBtn.setOnClickListener(serverBtnClick);
		loginBtn.setOnClickListener(loginBtnClick);
		regBtn.setOnClickListener(regBtnClickListener);
		forgetPWBtn.setOnClickListener(forgetPWBtnClick);
	}

	
	private View.OnClickListener serverBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			closeAllKB();
			showServerList();
		}
	};

	private View.OnClickListener loginBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			closeAllKB();
			// A new dialog opens only when none is showing, so repeated taps do not stack dialogs;
			// it is cancelable by the user.
			if (waitDialog == null || !waitDialog.isShowing()) {
				waitDialog = ProgressDialog.show(LoginView.this, "",
						getString(R.string.dialog_in_progress), true, true);
			}
			if (connection_check()) {
				CheckAndLogin task = new CheckAndLogin();
				String name = domain_edit.getText().toString();
				// Strips every space, so " my host " becomes "myhost".
				name = name.trim().replace(" ", "");
				if ("".equals(name)) {
					// 未輸入網域時使用預設伺服器
					String[] urls = getResources().getStringArray(R.array.domain_url_list);
					// This is the same array showServerList uses, so the default is the first
					// server in the menu.
					name = urls[0];
				}
				Log.i(tag, "try to login : " + name);
				// The thread-pool executor lets this check run alongside other AsyncTasks instead
				// of waiting in the serial queue.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
			} else {
				// With no active network, the dialog opened above is closed before the failure
				// toast.
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				toast(getResources().getString(R.string.msg_login_failed));
			}
		}
	};

	private View.OnClickListener forgetPWBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(LoginView.this, ForgetPW.class));
		}
	};

	private View.OnClickListener regBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// 前綴亂數補零至 10 位
			String h1 = String.valueOf(Math.abs(new Random().hashCode()));
			while (h1.length() < 10) {
				h1 = "0" + h1;
			}
			if (h1.length() > 10) {
				h1 = h1.substring(0, 10);
			}
			// Unlike h1, this number is not padded, so its length varies.
			String f1 = String.valueOf(Math.abs(new Random().nextInt()));
			// Only a ready SIM leads to the server query; otherwise SignUp opens directly without
			// the "auto" extra.
			if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
				// Keeps the subscriber id from its sixth character on.
				String MIN = telMgr.getSubscriberId().substring(5);
				// The sign-up URL carries h1, the shortened subscriber id and f1 joined into one
				// "min" value, while the query below sends only the subscriber id part.
				String SIGN_UP_URL = CyvaToEnv.SIGN_UP_URL + "?min=" + h1 + MIN + f1;
				String query_location = CyvaToEnv.QUERY_URL;
				// The query goes over the network, which the main thread may not do.
				new Thread(new Runnable() {
					public void run() {
						try {
							HttpClient client = new DefaultHttpClient();
							HttpPost request = new HttpPost(query_location);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("min", MIN));
							if (params != null && params.size() > 0) {
								request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
							}
							// The response body must be an integer; anything else throws, is
							// logged by the catch below, and no activity opens.
							int result = Integer.valueOf(EntityUtils.toString(client.execute(request).getEntity()));
							Log.w(tag, "result = " + result);
							// Any value other than 1 opens SignUp with auto=true; exactly 1 opens
							// NewUserRegister with the prepared sign-up URL.
							if (result != 1) {
								Intent regIntent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putBoolean("auto", true);
								regIntent.putExtras(bundle);
								regIntent.setClass(LoginView.this, SignUp.class);
								startActivity(regIntent);
							} else {
								Bundle newUserRegisterBundle = new Bundle();
								newUserRegisterBundle.putString("RegisterURL", SIGN_UP_URL);
								Intent newUserRegisterIntent = new Intent();
								newUserRegisterIntent.putExtras(newUserRegisterBundle);
								newUserRegisterIntent.setClass(LoginView.this, NewUserRegister.class);
								startActivity(newUserRegisterIntent);
							}
						} catch (Exception e) {
							Log.w(tag, "query server failed : " + e.getMessage());
						}
					}
				}).start();
			} else {
				Intent regIntent = new Intent();
				regIntent.setClass(LoginView.this, SignUp.class);
				startActivity(regIntent);
			}
		}
	};
	
	private void showServerList(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.domain_menu_list,
				new DialogInterface.OnClickListener() {
					// Both arrays are read once when the listener is built; the menu is expected
					// to have one entry more than the URL list.
					String[] items = getResources().getStringArray(
							R.array.domain_menu_list);
					String[] urls = getResources().getStringArray(
							R.array.domain_url_list);
					public void onClick(DialogInterface dialog, int which) {
						// The entry just past the last URL is the custom-server choice: it shows
						// the domain field empty for the user to type in.
						if(which==urls.length){	// 自訂server
							String server_name = items[which];
							serverBtn.setText(server_name);
							domain_layout.setVisibility(View.VISIBLE);
							domain_edit.setText("");
						}else{
							// A listed server hides the domain field but still writes its URL into
							// it, because the login click reads the server from domain_edit.
							domain_layout.setVisibility(View.GONE);
							String server_name = items[which];
							String server_url = urls[which];
							serverBtn.setText(server_name);
							domain_edit.setText(server_url);
							Log.d(tag, "===" + server_name + "===");
							Log.i(tag, server_url);
						}
						
						
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void initializeButtons() {
		cyvatoUserBtn = (Button) findViewById(R.id.cyvatoUserBtn);
		newUserBtn = (Button) findViewById(R.id.newUserBtn);
		newUserText = newUserBtn.getText().toString();
		cyvatoUserBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginView.this, LoginInfoView.class));
			}
		});
		newUserBtn.setOnClickListener(regBtnClickListener);

		autoBtn = (Button) findViewById(R.id.autoBtn);
		autoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(LoginView.this, AutoSignUp.class);

				startActivity(intent);
			}
		});
		semi_autoBtn = (Button) findViewById(R.id.semi_autoBtn);
		semi_autoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent();
				Bundle data = new Bundle();
				data.putBoolean("fullauto", false);

				intent.putExtras(data);
				intent.setClass(LoginView.this, AutoSignUp.class);

				startActivity(intent);
			}
		});
	}

	/**
	 * 自動註冊
	 */
	private void autoSignUp() {

		SignUpTask AutoRegTask = new SignUpTask();
		AutoRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	/**
	 * Shows a loading dialog, runs the WebDAV login on a worker thread, and hands the result to
	 * loadingHandler so it is processed on the main thread; the parameters shadow the fields of
	 * the same names.
	 */
	private void login(final String phoneNum, final String inputURL,
			final String inputPass) {
		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setTitle("");
		loadingProgressDialog.setMessage(getResources().getString(
				R.string.msg_progress_loading));
		loadingProgressDialog.setIndeterminate(true);
		// Cancelling only closes the dialog; the worker thread still finishes and loadingHandler
		// still runs.
		loadingProgressDialog.setCancelable(true);
		loadingProgressDialog
				.setOnCancelListener(loadingProgressDialogOnCancelListener);
		loadingProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				WebDavManipulate resource = new WebDavManipulate(inputURL,
						phoneNum, inputPass);
				// The result is stored before the message is sent, so the handler reads the
				// finished value.
				loginSuccessful = resource.login();
				loadingHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void toast(String text) {
		// Expects the default toast view to be a LinearLayout whose first child is a TextView; the
		// casts below throw otherwise.
		Toast t = Toast.makeText(getApplication(), text, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout layout = (LinearLayout) t.getView();
		View view = layout.getChildAt(0);
		TextView tv = (TextView) view;
		tv.setTextSize(25);
		t.show();
	}

	private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			loadingProgressDialog.dismiss();
		}
	};

	/**
	 * Built on the main thread when the activity is created, so its messages are handled on the
	 * main looper.
	 */
	private Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
				loadingProgressDialog.dismiss();
			}

			Log.v("LoginView", "login? " + loginSuccessful);
			if (loginSuccessful) {
				try {
					if (DataBaseHelper.getInstance() != null) {
						// On success the database is prepared, a site row is added, and the static
						// site and environment fields are filled from the login inputs.
						DataBaseHelper.getInstance().createDataBase();
						String siteId = DataBaseHelper.getInstance().newSite(
								inputPhone, inputURL, inputID, inputPass,
								SiteEnum.ServerType.CYVATO);
						CyvaToSiteInfo.PHONE_NUM = inputPhone;
						CyvaToSiteInfo.ANIMATION_STATE = true;
						CyvaToSiteInfo.ID = siteId;
						CyvaToSiteInfo.LIST_SORT = 0;
						CyvaToSiteInfo.PASSWORD = inputPass;
						CyvaToSiteInfo.URL = inputURL;
						CyvaToSiteInfo.USERNAME = inputID;
						CyvaToEnv.CYVATO_URL = inputURL;
						// Gateway path uses port 8443, e.g. "example.org:8443/AudioGateTest/".
						CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
						CyvaToEnv.GATEWAY_URL = domain_location;
						CyvaToEnv.PORTAL_URI = "https://" + domain_location;
						CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
						// Swaps the WebDAV script for the thumbnail script, e.g.
						// ".../dav/webdav.php" becomes ".../dav/thumbdav.php".
						CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php");
						// The stored domain info is reset and rewritten with the same values just
						// placed in CyvaToEnv.
						DataBaseHelper.getInstance().resetDomainInfo();
						DataBaseHelper.getInstance().CheckDomainInfo();
						DataBaseHelper.getInstance().StoreDomainInfo(inputURL,"https://" + domain_location + ":8443/AudioGateTest/" ,domain_location ,"https://" + domain_location ,"https://" + domain_location ,inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));
						// InfoUpdate, which moves on to InitialPage, starts only when at least one
						// site is stored.
						if (DataBaseHelper.getInstance().getSites().size() > 0) {
								InfoUpdate task = new InfoUpdate();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}
				} catch (IOException e) {
					 // A database IOException is reported as an invalid login.
					 toast(getResources().getString(R.string.login_invalid_error));
				}
			} else {
				
				// The check goes over the network, which the main thread may not do.
				new Thread(new Runnable() {
					public void run() {
						HttpToolkit tk = new HttpToolkit();
						// After a failed login, asks whether the username is unused: "true", or an
						// empty id, means the account does not exist; any other reply means the
						// password was wrong.
						final String temp =tk.check_unuse(CyvaToEnv.IDcheck_API, "username", inputID).trim();
						// The toast must be shown from the main thread, so the result is posted
						// back to it.
						runOnUiThread(new Runnable() {
							public void run() {
								if("true".equals(temp) ||"".equals(inputID)){
									toast("帳號不存在");
								}else{
									toast("密碼錯誤");
								}
							}
						});
					}
				}).start();
			}
		}
	};

	/**
	 * Looks up the user id for an email address and returns the trimmed response body, or an empty
	 * string if anything fails; it blocks on the network, so it is called from a worker thread.
	 */
	public String getUserId(String email) {
		String userId = "";
		try {
			String result = "";
			String s = CyvaToEnv.PORTAL_URI + "/api/uid.php?email="+ URLEncoder.encode(email, "UTF-8");
			try {
				s = s.replace("+", "%2B");// 將 + 轉為 %2B
				HttpToolkit tk = new HttpToolkit();
		 		String resp = tk.httpGet(s);
		 		// The status code is only logged; the body is returned whatever the status.
		 		int status = tk.statusCode;
				Log.d(tag, "response : " + resp);
				Log.d(tag, "status Code " + status);
				result  = resp.trim();
			} catch (Exception k) {
				Log.w(tag, "backup plan failed : " + k.getMessage());
			}
			userId = result;
			Log.d(tag, "userid = " + userId);
		} catch (Exception e) {
			Log.v(tag, "get user id failed : " + e.getMessage());
		}
		return userId;
	}

	public boolean connection_check() {
		ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no active network, so the getType call below throws and the
		// result stays false.
		NetworkInfo activeNetworkInfo = CM.getActiveNetworkInfo();
		boolean result = false;
		try {
			activeNetworkInfo.getType();
			result = true;
		} catch (Exception e) {
			Log.w(tag, "取得連線種類失敗, " + e.getMessage());
		}
		return result;
	}

	/**
	 * Completes the typed server address into a WebDAV URL, probes a test page on the same host,
	 * and on success starts the user id lookup and login.
	 */
	class CheckAndLogin extends AsyncTask<String, String, String> {
		boolean status = false;
		String url="";
		@Override
		public void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... arg) {
			// Kept in a field so onPostExecute can build the environment URLs from it.
			url = arg[0];
			//-----自動補上通訊協定-----
			if(url.lastIndexOf("http")==-1){
				url = "https://"+url;
			}
			if(url.lastIndexOf("/dav/webdav.php")==-1){
				url = url+"/dav/webdav.php";
			}
			String dummy = url.replace("/dav/webdav.php", "/ok.html");
		    
			Log.w(tag, "dummy= "+dummy);
		    
		    // The plain client is tried first; serverAlive, with its custom HTTPS client and
		    // retries, is used only if that fails.
		    status = servercheck(dummy);
		    if(status==false){
				status = serverAlive(dummy);
		    }
		    Log.w(tag, "domain = "+url+" exist?= "+status);
			// The outcome is passed through the status field rather than the return value.
			return null;
		}
		@Override
		public void onPostExecute(String result) {
			Log.w(tag, "server status = "+status);
			
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
				
			if (status) {
				domain_location = url.replace("/dav/webdav.php", "").replace("https://", "");
				Log.w(tag, "login domain = " + domain_location);

				CyvaToEnv.PORTAL_URI = url.replace("/dav/webdav.php", "");
				CyvaToEnv.GATEWAY_PATH = domain_location + ":8443/AudioGateTest/";
				CyvaToEnv.GATEWAY_URL = domain_location;
				CyvaToEnv.PORTAL_URI = "https://" + domain_location;
				CyvaToEnv.PORTAL_URI_6GFREE = "https://" + domain_location;
				// The handler sets this again from the confirmed URL after a successful login.
				CyvaToEnv.THUMB_DAV = inputURL.replace("/dav/webdav.php",
						"/dav/thumbdav.php");
				
				CyvaToEnv.host_alternative = "https://" + domain_location ;
				
				// Form fields are read here on the main thread before the worker thread starts.
				inputPhone = email_edit.getText().toString();
				inputPass = pw_edit.getText().toString();
				// The user id lookup goes over the network, which the main thread may not do.
				new Thread(new Runnable() {
					public void run() {
						// 自動轉換email為userid
						if (inputPhone.lastIndexOf("@") != -1) {
							// If the lookup fails, inputPhone becomes an empty string.
							String temp = getUserId(inputPhone);
							inputPhone = temp;
						}
						// Back on the main thread, because login creates and shows a dialog.
						runOnUiThread(new Runnable() {
							public void run() {
								inputID = inputPhone;
								inputURL = url;
								Log.w(tag, "url = " + url);
								Log.v("LoginView", "inputURL = " + inputURL);
								login(inputPhone, inputURL, inputPass);
							}
						});
					}
				}).start();
			}else{
				toast(getResources().getString(R.string.server_not_found));
			}
		}
	}
	
	
	/**
	 * Returns true when the URL answers 200 or 401; a 401 still shows the server is responding
	 * even though it asks for credentials.
	 */
	public boolean servercheck(String url){
		boolean result = false;
		String retSrc = null;
		 try {
			 //-----APACHE-----
	    	 HttpClient client = new DefaultHttpClient();
	         HttpGet request = new HttpGet(url);
	         Log.d(tag, "就緒");
	         HttpResponse response = client.execute(request);
	         retSrc = EntityUtils.toString(response.getEntity()); 
	         int status = response.getStatusLine().getStatusCode();
	         Log.d(tag, "status = " + retSrc);
	         Log.d(tag, "status code = " + status);	         
	         if(status==HttpStatus.SC_OK || status==HttpStatus.SC_UNAUTHORIZED){//200
	        	 result = true;
	         }
	        }catch (Exception e){
	        	Log.w(tag, "server is dead or connection failed");
	        	Log.w(tag, "error : "+e.getMessage());
	        	//=============== java ====================
	     		HttpToolkit tk = new HttpToolkit();
	     		String resp= tk.httpGet(url);
	     		int r = tk.statusCode;
	     		Log.w(tag, "trust, statusCode= "+r);
	     		Log.w(tag, "resp = "+resp);

	     		if(r==200 || r==401){
	     			result=true;
	     		}
	        }
	     
	     return result;
	}
	
	/**
	 * Keeps the most recent response from serverAlive.
	 */
	private HttpResponse getResponse = null;
	/**
	 * Runs on the task's background thread, so the blocking waits are allowed there; an exception
	 * returns false without retrying.
	 */
	private boolean serverAlive(String url){
		boolean result = false;
		isConnect_time++;
		 try {
	         HttpGet get = new HttpGet(url);
	 		 DefaultHttpClient client = createHttpClient();
	 		 getResponse = client.execute(get);
	 		
	 		 StatusLine status = getResponse.getStatusLine();
	 		 int r = status.getStatusCode();
	 		 Log.w(tag, "failed, status code= "+r);
	 		 if(status.getStatusCode()==200){
	 			result = true;
	 		}else{	 				
	 			if(status.getStatusCode()!=200 ){
					// Trace: the first call counts 1 and a non-200 answer waits and retries, the
					// retry counts 2 and retries again, and the third counts 3 and stops, so at
					// most three requests are made while the counter is low.
					if(isConnect_time<=2){
						// wait needs the monitor of this object, hence the synchronized block; it
						// acts as a one-second pause.
						synchronized(this){
							wait(1000);
						}				
						result = serverAlive(url);
					}
	 			}
	 		}
	    	}catch (Exception e){
	    		e.printStackTrace();
	    	}
	     return result;
	}
	
	protected static DefaultHttpClient createHttpClient(){
		 SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 8443));

        HttpParams params = new BasicHttpParams();
        // Allows up to 30 pooled connections in total and 30 per route.
        params.setParameter("http.conn-manager.max-total", 30);
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(
                        30));
        // Turns off Expect: 100-continue, so request bodies are sent without waiting for an
        // interim reply.
        params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
                        schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(cm, params);
        // Every request made by this client gets a fixed User-Agent header.
        client.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(final HttpRequest request,final HttpContext context) 
                        throws HttpException, IOException {
                        request.addHeader("User-Agent", "Mozilla/5.0");
                }

        });
        return client;
}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back unregisters, finishes and then kills the whole app process; search is swallowed,
		// and every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewManager.unRegister(this);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());}
		else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// 攔截搜尋鍵
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the session started in onStart.
		FlurryAgent.onEndSession(this);
	}
	/**
	 * USYNC註冊
	 */
	class SignUpTask extends AsyncTask<String, String, String> {
		int status = 0;
		String userId = "";
		String payload_id, payload_pw, payload_email;
		boolean id_check =  true;
		boolean email_check = true;
		@Override
		protected void onPreExecute() {
			//固定的硬體id
			String id = SystemAPI.getInstance().getAndroidID(LoginView.this);
			String mac = SystemAPI.getInstance().getMacAddress(LoginView.this);
			Log.d(tag, "( ﾟ∀ﾟ )>ID = "+id);
			Log.d(tag, "（ﾟＡﾟ）wifi Mac = "+mac);
			String hash = SystemAPI.getInstance().getMD5(id);
			Log.d(tag, "hash = "+hash);
			hash = "qq"+hash.substring(0, 8);
			Log.d(tag, "(ﾟДﾟ)> hashID = "+hash);
			userId = hash;
			waitDialog = ProgressDialog.show(LoginView.this, "",
					getString(R.string.dialog_in_progress), true, true);
		}
		protected String doInBackground(String... arg) {
			int result = 0;
			payload_id = userId;
			payload_pw = userId;
			payload_email = userId+"@msn.com.abc";
			//=============檢查UserId===========================================
			HttpToolkit tk = new HttpToolkit();
			String temp =tk.check_unuse(CyvaToEnv.IDcheck_API, "username", payload_id).trim();
			if(!"true".equals(temp)){
				id_check = false;
			}
			//=========檢查Email=================
			temp =tk.check_unuse(CyvaToEnv.EMAILcheck_API, "email", payload_email).trim();
			if(!"true".equals(temp)){
				email_check = false;
			}
			      Log.d(tag, "id_check = " + id_check+ ", email_check = " + email_check);
			//==================註冊=======================================================================
			if (id_check && email_check) {
				try {
					String resp= tk.httpPost_reg(CyvaToEnv.regAPI, payload_id, payload_pw, payload_email);
					      if("1".equals(resp.trim())){
					    	  result = 1;
					      }else{
					    	  result = -1;
					      }
					int status = tk.statusCode;
					 Log.d(tag, "tk response : " + resp);
					 Log.d(tag, "tk status Code " + status);
				 } catch (Exception k) {
					 Log.w(tag, "backup plan failed : " + k.getMessage());
				}
			}
			status = result;
			return null;
		}
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			if (status == 1) {
				Log.d(tag, "註冊 id, userId = " + userId);
				
			} else {
				Log.d(tag, "註冊失敗, " + status);
			}
		}
	}
	/**
	 * Logs in again with the stored site credentials, collects share, link, file and space
	 * figures, writes them to a JSON file, and then opens InitialPage whether or not those steps
	 * succeeded.
	 */
	class InfoUpdate extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		int gsc = 0, psc = 0;
		int recv = 0, pa = 0;
		long total = 0, used = 0, remain = 0;
		String temp = "";
		String used_title = "", remain_title = "", total_title = "";
		/**
		 * The path is read when the task is created.
		 */
		String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

		@Override
		protected void onPreExecute() {
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
			// This overload makes the dialog non-cancelable.
			waitDialog = ProgressDialog.show(LoginView.this, "",
					LoginView.this.getString(R.string.dialog_reading_msg));
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				// webdav login
				WebDavManipulate wdm = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
						CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				// This local shadows the activity's loginSuccessful field.
				boolean loginSuccessful = wdm.login();
				if (loginSuccessful) {
					temp_list = CM4allAPI.getInstance().getShareFolders("", "", "",
							"", "", "");
					// Only the count is kept; the list is cleared before being replaced by the
					// next result.
					gsc = temp_list.size();
					temp_list.clear();

					temp_list = CM4allAPI.getInstance().getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();

					temp_list = wdm.list("/GroupShared",
							CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();

					temp = CM4allAPI.getCurrentUsedSpace(CyvaToSiteInfo.USERNAME,
							CyvaToSiteInfo.PASSWORD);
					// A non-numeric reply throws here, and the outer catch skips the remaining
					// figures and the file write.
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);

					temp = CM4allAPI.getCurrentProductName(CyvaToSiteInfo.USERNAME,
							CyvaToSiteInfo.PASSWORD);
					// The value returned by getCurrentProductName is parsed as the total.
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);

					// Example: total 1000 and used 250 give remain 750.
					remain = total - used;
					remain_title = UnitUtils.convertUnit(remain);

					try {
						// 計算使用量所占角度 (0~360)
						float a = used, b = total;
						// Example: 250 of 1000 gives 90 degrees; float division by zero does not
						// throw, so a zero total yields Infinity (cast to Integer.MAX_VALUE) or
						// NaN (cast to 0).
						float p = (a / b) * 360;
						pa = (int) p;
					} catch (Exception k) {
						Log.w(tag, "計算百分比失敗, " + k.getMessage());
					}

					// 系統資訊存檔
					try {
						// The old file is deleted first; if deletion fails, the exists check below
						// skips writing and logs it.
						File f = new File(sd_path);
						if (f.exists()) {
							f.delete();
						}

						JSONObject object = new JSONObject();
						object.put("gsc", gsc); // 總群組數量
						object.put("psc", psc); // 外連分享數量
						object.put("recv", recv); // GroupShared 檔案數量
						object.put("pa", pa); // 使用量角度
						object.put("use", used_title); // 已使用空間數量
						object.put("total", total_title); // 總空間大小
						object.put("remain", remain_title); // 剩餘空間數量

						String charset = "UTF-8";
						int buffer_size = 8192;
						// 寫入檔案
						if (!(new File(sd_path).exists())) {
							Log.d(tag, "寫入本地端檔案");
							FileOutputStream out = new FileOutputStream(sd_path);
							try {
							OutputStreamWriter osw = new OutputStreamWriter(out,
									charset);
							BufferedWriter bw = new BufferedWriter(osw,
									buffer_size);
							// The JSON bytes go straight to the FileOutputStream in the platform
							// charset; the finally block closes the stream even if the write
							// throws.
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
		}

		/**
		 * Runs even after failures above, because doInBackground catches its exceptions; this
		 * activity finishes, and ViewManager then clears the registered views.
		 */
		public void onPostExecute(String result) {
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			Intent intent = new Intent();
			intent.setClass(LoginView.this, InitialPage.class);
			startActivity(intent);
			finish();
			ViewManager.clearViews();
		}
	}	
	
//*********************收鍵盤*****************************************************
private void closeAllKB(){
	// The keyboard is hidden for each field in turn; an exception on one skips the rest and is
	// only logged.
	try{
		closeKB(email_edit);
		closeKB(pw_edit);
		closeKB(domain_edit);
	}catch(Exception e){
		Log.w(tag, "關閉鍵盤失敗, "+e.getMessage());
	}
}
private void closeKB(View v){
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	// Uses the field's window token, so the view must be attached to a window.
	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
}	

}//end of class
