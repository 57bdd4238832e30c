/*
 * Signs a device up automatically or hands its derived credentials to the sign-up screen,
 * depending on the "fullauto" extra. In register mode, SignUpTask builds a user ID and e-mail from
 * the device's Android ID and checks or registers them. It then shows a prefilled dialog whose OK
 * button logs in on a background thread. The result passes through loadingHandler, which saves the
 * site and domain settings to the database and static environment fields, then starts InfoUpdate.
 * InfoUpdate writes account statistics to a JSON file and moves on to InitialPage. The tasks share
 * the id/pw fields, loginSuccessful and waitDialog, and each step starts only after the one before
 * it finishes.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cyvato.android.api.SystemAPI;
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

import org.json.JSONObject;

public class AutoSignUp extends Activity {
	
	/* Fields */
	private static String inputURL = CyvaToEnv.CYVATO_URL;
	private String tag = "AutoSignUp";
	private EditText idBox = null;
	private EditText pwBox = null;
	private CheckBox pw_checkbox = null;
	private Button okBtn = null;
	/**
	 * Filled from the registration result and then from the dialog's text boxes; loadingHandler
	 * saves whatever they hold when the login finishes.
	 */
	private String id = "";
	private String pw = ""; 
	/**
	 * True only when the launching intent carries "fullauto" set to true; it picks SignUpTask over
	 * GenTask in onCreate.
	 */
	private boolean reg_mode = false;
	
	/* Progress Dialog Field */
	private ProgressDialog waitDialog = null;
	private ProgressDialog loadingProgressDialog = null;
	
	/* 背景登入用 Field */
	private boolean loginSuccessful = false;

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auto_sign_up);
		
		try{
			// getExtras returns null when the intent has no extras; containsKey then throws, the
			// catch logs it, and reg_mode stays false, so GenTask runs.
			Bundle bundle = getIntent().getExtras();
			if(bundle.containsKey("fullauto")){
				reg_mode = bundle.getBoolean("fullauto");
			}			
		}catch(Exception e){
			Log.w(tag, "error: " + e.getMessage());
		}
		
		if(reg_mode){
			SignUpTask task = new SignUpTask();
			// The "" argument is ignored by both tasks; the thread pool executor lets them start
			// without queuing behind other AsyncTasks on the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}else{
			GenTask task = new GenTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
				
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	/**
	 * Offers two ways on: LoginInfoView for an existing account or SignUp for a new one. This
	 * activity is not finished, so it stays under the new screen.
	 */
	private void regFail(int status){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("哎呀, 好像出了點小問題\n\n請問你有帳號嗎 ? ");
		builder.setPositiveButton("我有帳號",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent regIntent = new Intent();
						regIntent.setClass(AutoSignUp.this, LoginInfoView.class);
						startActivity(regIntent);
					}
		});

		builder.setNegativeButton("我要註冊",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent regIntent = new Intent();
						regIntent.setClass(AutoSignUp.this, SignUp.class);
						startActivity(regIntent);
					}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	
	/**
	 * The widget fields are reassigned each time this runs. OK cancels the dialog, points the
	 * static environment endpoints at fixed hosts, takes the ID and password from the boxes (which
	 * the user may have edited) and starts login.
	 */
	private void showUp(String userId, String userPw, String userEmail){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View alertView = inflater.inflate(R.layout.auto_sign_up_dialog, null);
		builder.setView(alertView);
		
		/* 設定 Dialog 具有 Back 功能 */
		final AlertDialog alert = builder.create();
		alert.setCancelable(true);
		
		idBox = (EditText) alertView.findViewById(R.id.idBox);
		pwBox = (EditText) alertView.findViewById(R.id.pwBox);
		okBtn = (Button) alertView.findViewById(R.id.okBtn);
				
		pw_checkbox = (CheckBox) alertView.findViewById(R.id.pwCheckBox);
		// 跟據checkbox init passwordd欄位
		pw_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text and unchecked masks it; until the box
				// is first toggled, the field keeps whatever its layout sets.
				if (isChecked == true) {
					pwBox.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					pwBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		
		/* 確認登入 */
		okBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
				

				CyvaToEnv.PORTAL_URI = "https://storage.example";
				CyvaToEnv.GATEWAY_PATH = "https://storage.example:8443/AudioGateTest/";
				CyvaToEnv.GATEWAY_URL = "storage.example";
				CyvaToEnv.PORTAL_URI_6GFREE = "https://storage.example";
				CyvaToEnv.THUMB_DAV = "https://storage.example/dav/thumbdav.php";
				CyvaToEnv.host_alternative = inputURL.replace("/dav/webdav.php", "");
				
				id = idBox.getText().toString();
				pw = pwBox.getText().toString();
				CyvaToSiteInfo.USERNAME = id;
				CyvaToSiteInfo.PASSWORD = pw;
				
				login(id, inputURL, pw);
			}
		});
		
		idBox.setText(userId);
		pwBox.setText(userPw);
		
		alert.show();
		
	}
	
	
	/**
	 * Cancelling only closes the dialog; the login thread keeps running and loadingHandler still
	 * acts on its result.
	 */
	private DialogInterface.OnCancelListener loadingProgressDialogOnCancelListener = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog){
			loadingProgressDialog.dismiss();
		}
	};
	
	/**
	 * Built during activity construction on the main thread, so the no-argument Handler is bound
	 * to the main looper and handleMessage can touch the UI.
	 */
	private Handler loadingHandler = new Handler(){
		public void handleMessage(Message msg){
			loadingProgressDialog.dismiss();
			
			Log.v(tag, "login? " + loginSuccessful);
			
			if(loginSuccessful){
				
				try {
					// With no helper instance nothing is saved and no message is shown; the
					// loading dialog is already gone.
					if (DataBaseHelper.getInstance() != null) {
						DataBaseHelper.getInstance().createDataBase();
						// The ID serves as both the site name and the user name; the returned site
						// ID goes into CyvaToSiteInfo.ID just below.
						String siteId = DataBaseHelper.getInstance().newSite(id, inputURL, id, pw, SiteEnum.ServerType.CYVATO);
						
						// 加入db後將新資訊紀錄高處
						CyvaToSiteInfo.PHONE_NUM = id;
						CyvaToSiteInfo.ANIMATION_STATE = true;
						CyvaToSiteInfo.ID = siteId;
						CyvaToSiteInfo.LIST_SORT = 0;
						CyvaToSiteInfo.PASSWORD = pw;
						CyvaToSiteInfo.URL = inputURL;
						CyvaToSiteInfo.USERNAME = id;
										
						// 寫入帳號設定
						CyvaToEnv.CYVATO_URL = inputURL;
						CyvaToEnv.GATEWAY_PATH = "https://storage.example:8443/AudioGateTest/";
						CyvaToEnv.GATEWAY_URL = "storage.example";
						CyvaToEnv.PORTAL_URI = "https://storage.example";
						CyvaToEnv.PORTAL_URI_6GFREE = "https://storage.example";
						CyvaToEnv.THUMB_DAV = "https://storage.example/dav/thumbdav.php";
								
						// 寫入DB
						DataBaseHelper.getInstance().resetDomainInfo();
						DataBaseHelper.getInstance().CheckDomainInfo();
						DataBaseHelper.getInstance().StoreDomainInfo(inputURL, "https://storage.example:8443/AudioGateTest/", "storage.example", "https://storage.example", "https://storage.example",
								inputURL.replace("/dav/webdav.php", "/dav/thumbdav.php"));
								
						// InfoUpdate, which leaves this screen, starts only when at least one site
						// is stored; otherwise the user stays here.
						if (DataBaseHelper.getInstance().getSites().size() > 0) {
							InfoUpdate task = new InfoUpdate();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}
				} catch (IOException e) {
					// A database IOException gives the same toast as a failed login.
					AppUtils.showToastShort(AutoSignUp.this, R.string.login_invalid_error);
				}
			}else{
				AppUtils.showToastShort(AutoSignUp.this, R.string.login_invalid_error);
			}		
		}    	
	};
	
    /**
     * Shows a cancelable spinner, then a plain thread waits one second, runs the WebDAV login,
     * stores the outcome in loginSuccessful and posts message 0 to loadingHandler. The inputURL
     * parameter hides the static field of the same name.
     */
    private void login(final String phoneNum, final String inputURL, final String inputPass) {
    	// Loading Dialog
    	loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setTitle("");
		loadingProgressDialog.setMessage(getResources().getString(R.string.msg_progress_loading));
		loadingProgressDialog.setIndeterminate(true);
		loadingProgressDialog.setCancelable(true);
		loadingProgressDialog.setOnCancelListener(loadingProgressDialogOnCancelListener);
		loadingProgressDialog.show();
		
		// Background task
		new Thread(new Runnable(){
    		public void run(){
    			try{
    				// An interrupted sleep is only logged, and the login still goes ahead.
    				Thread.sleep(1000);
    			}catch(Exception e){
    				Log.w(tag, "sleep failed, " + e.getMessage());
    			}
    			
    			Log.d(tag, ("開始登入")); 
    			WebDavManipulate resource = new WebDavManipulate(inputURL, phoneNum, inputPass);   			
    			loginSuccessful = resource.login();
    			loadingHandler.sendEmptyMessage(0); 			
    		}
    	}).start();
    }
	
	
	/*****************************************************
	 *  簡單註冊
	 *****************************************************/
	class SignUpTask extends AsyncTask<String, String, String> {
		/**
		 * Outcome codes: 1 means registered, or the e-mail is already bound to this same ID; -1
		 * means registration was refused; 3 means the e-mail belongs to another ID. It stays 0 if
		 * the register call throws. Only 1 leads on to showUp.
		 */
		int status = 0;
		String payload_id, payload_pw, payload_email;
		String userId = "";
		String userMail = "";
		boolean id_check = true;
		boolean email_check = true;
		
		@Override
		protected void onPreExecute() {
			
			String id = SystemAPI.getInstance().getAndroidID(AutoSignUp.this);
			String mac = SystemAPI.getInstance().getMacAddress(AutoSignUp.this);
			Log.d(tag, "( ﾟ∀ﾟ )>ID = "+id);
			Log.d(tag, "（ﾟＡﾟ）wifi Mac = "+mac);
			
			//加密ID
			String hash =SystemAPI.getInstance().getMD5(id);
			Log.d(tag,"hash = "+hash);
			
			userMail = hash+"@yahoo.com.ccc";
			String crc = SystemAPI.getInstance().getCRC(hash);			
			userId = "yy"+(crc.substring(0,8));
			Log.d(tag, "(ﾟДﾟ)> hashID = "+userId);
			Log.d(tag, "(ﾟДﾟ)> hashMAIL = "+userMail);
			
			// The spinner is indeterminate and can be cancelled; onPostExecute dismisses it only
			// if it is still showing.
			waitDialog = ProgressDialog.show(AutoSignUp.this, "",
					getString(R.string.dialog_reading_msg), true ,true);
			
		}

		@Override
		protected String doInBackground(String... arg) {
			
			try{
				Thread.sleep(2000);
			}catch(Exception e){
				Log.w(tag, "sleep failed, " + e.getMessage());
			}
			
			int result = 0;
			payload_id = userId;
			// The password is set equal to the derived user ID, which is how GenTask fills its
			// "pw" extra as well.
			payload_pw = userId;
			payload_email = userMail;
			
			HttpToolkit tk = new HttpToolkit();
			
			
			/* 檢查帳號 E-Mail */
			String temp = tk.check_unuse(CyvaToEnv.IDcheck_API, "username", payload_id).trim();
			if (!"true".equals(temp)) {
				id_check = false;
			}

			temp = tk.check_unuse(CyvaToEnv.EMAILcheck_API, "email", payload_email).trim();
			if (!"true".equals(temp)) {
				email_check = false;
			}
			
			Log.d(tag, "id_check = "+id_check+", email_check = "+email_check);
			
			if(id_check && email_check){
				
				try{
					String resp = tk.httpPost_reg(CyvaToEnv.regAPI, payload_id, payload_pw, payload_email);

					if ("1".equals(resp.trim())) {
						result = 1;
					} else {
						result = -1;
					}
					
					// This local hides the status field and is only logged.
					int status = tk.statusCode;
					Log.d(tag, "tk response : " + resp);
					Log.d(tag, "tk status Code " + status);
					
				}catch(Exception k){
					Log.w(tag, "backup plan failed : " + k.getMessage());
				}
				
			}else{
				//重複註冊時將ID綁回
				String testId = SystemAPI.getInstance().getUserIdByEmail(payload_email).trim();
				Log.v(tag,"testId = "+testId);
				
				if (payload_id.equals(testId)) {
					result = 1;
				} else {
					result = 3;
				}
			}
			// Set in the background and read in onPostExecute, which AsyncTask runs after
			// doInBackground returns.
			status = result;
			return null;			
			
		}

		@Override
		public void onPostExecute(String result) {
			
			if(waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			if(status == 1){
				Log.d(tag, "註冊 id, userId = "+userId);
				
				id = payload_id;
				pw = payload_pw;
				showUp(payload_id, payload_pw, payload_email);
			}else{
				Log.d(tag, "註冊失敗, "+ status);
				regFail(status);
			}
				
			
		}
	}
		
	/*****************************************************
	 *  懶人登入
	 *****************************************************/
	class GenTask extends AsyncTask<String, String, String> {
		/**
		 * Derives the same ID and e-mail as SignUpTask; the background step does nothing, and
		 * onPostExecute hands the values to SignUp.
		 */
		int status = 0;
		String payload_id, payload_pw, payload_email;
		String userId = "";
		String userMail = "";
		boolean id_check = true;
		boolean email_check = true;
		
		@Override
		protected void onPreExecute() {
			
			String id = SystemAPI.getInstance().getAndroidID(AutoSignUp.this);
			String mac = SystemAPI.getInstance().getMacAddress(AutoSignUp.this);
			Log.d(tag, "( ﾟ∀ﾟ )>ID = "+id);
			Log.d(tag, "（ﾟＡﾟ）wifi Mac = "+mac);
			
			//加密ID
			String hash =SystemAPI.getInstance().getMD5(id);
			Log.d(tag,"hash = "+hash);
			
			userMail = hash+"@yahoo.com.ccc";
			String crc = SystemAPI.getInstance().getCRC(hash);			
			userId = "yy"+(crc.substring(0,8));
			Log.d(tag, "(ﾟДﾟ)> hashID = "+userId);
			Log.d(tag, "(ﾟДﾟ)> hashMAIL = "+userMail);
			
			waitDialog = ProgressDialog.show(AutoSignUp.this, "",
					getString(R.string.dialog_reading_msg), true ,true);
			
		}

		@Override
		protected String doInBackground(String... arg) {
			
			return null;			
			
		}

		@Override
		public void onPostExecute(String result) {
			
			if(waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			Intent intent = new Intent();
			Bundle data = new Bundle();
			// "automode" tells SignUp to prefill: the password extra is the user ID, matching
			// SignUpTask.
			data.putBoolean("automode", true);
			data.putString("id", userId);
			data.putString("pw", userId);
			data.putString("mail", userMail);
			intent.putExtras(data);
			intent.setClass(AutoSignUp.this, SignUp.class);

			startActivity(intent);
				
			
		}
	}
	
	/*****************************************************
	 *  更新系統資訊, 假裝讀到execute結束
	 *****************************************************/
	
	
	class InfoUpdate extends AsyncTask<String, String, String> {

		/* WEBDAV相關資料 */
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();

		/* gsc psc recv pa */
		int gsc = 0;
		/**
		 * gsc counts share folders, psc counts short-URL entries and recv counts entries under
		 * /GroupShared; pa is used/total scaled to the range 0–360.
		 */
		int psc = 0;
		int recv = 0;
		int pa = 0;

		/* 容量資訊 */
		long total = 0;
		/**
		 * Parsed from the server's strings; remain is total minus used. The *_title fields hold
		 * the same values after UnitUtils.convertUnit.
		 */
		long used = 0;
		long remain = 0;

		String temp = "";

		String used_title = "";
		String remain_title = "";
		String total_title = "";

		/* 設定檔相關 */
		String sd_path = CyvaToEnv.CyvaTo_SYSINFO_PATH;

		@Override
		protected void onPreExecute() {
			
			// 開始更新
			Log.d(tag, "開始更新 ヽ(ﾟ∀ﾟ)ﾉ");
			// This three-argument show cannot be cancelled with Back, unlike the spinner in the
			// registration tasks.
			waitDialog = ProgressDialog.show(AutoSignUp.this, "",
					getString(R.string.dialog_reading_msg));
		}

		@Override
		protected String doInBackground(String... arg) {
			try {

				// Relies on the URL and credentials that loadingHandler wrote into the static
				// fields before starting this task.
				WebDavManipulate wdm = new WebDavManipulate(
						CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME,
						CyvaToSiteInfo.PASSWORD);

				// A failed login is only logged; onPostExecute still opens InitialPage.
				if (wdm.login()) {

					/* 撈取資訊並寫入檔案 */
					temp_list = CM4allAPI.getInstance().getShareFolders("",
							"", "", "", "", "");
					gsc = temp_list.size();
					temp_list.clear();
					temp_list = CM4allAPI.getInstance()
							.getShortURLList("", "");
					psc = temp_list.size();
					temp_list.clear();
					temp_list = wdm.list("/GroupShared",
							CyvaToEnv.CYVATO_LOCAL_CACHE).getFileInfoListByMap();
					recv = temp_list.size();
					temp_list.clear();

					/* 容量資訊 */
					CM4allAPI.getInstance();
					// A non-numeric reply makes parseLong throw into the outer catch, so no file
					// is written, but navigation still follows.
					temp = CM4allAPI.getCurrentUsedSpace(
							CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					used = Long.parseLong(temp);
					used_title = UnitUtils.convertUnit(used);
					CM4allAPI.getInstance();
					temp = CM4allAPI.getCurrentProductName(
							CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					total = Long.parseLong(temp);
					total_title = UnitUtils.convertUnit(total);
					remain = total - used;
					remain_title = UnitUtils.convertUnit(remain);

					try {
						/* 計算百分比 */
						pa = (int) (((float) (used) / (float) (total)) * 360);
					} catch (Exception k) {
						Log.w(tag, "計算百分比失敗, " + k.getMessage());
					}

					/* 寫入檔案, JSON格式 */
					try {
						// 移除舊有資料
						File f = new File(sd_path);
						// The old file is removed first; if removal fails, the exists check below
						// skips writing and logs a warning.
						if (f.exists()) {
							f.delete();
						}

						// Keys stored: gsc, psc, recv, pa, use, total and remain, with the sizes
						// as their converted strings.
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

						/* 寫入檔案 */
						if (!(new File(sd_path).exists())) {
							Log.d(tag, "寫入本地端檔案");
							FileOutputStream out = new FileOutputStream(sd_path);
							try {
							OutputStreamWriter osw = new OutputStreamWriter(
									out, charset);
							BufferedWriter bw = new BufferedWriter(osw,
									buffer_size);
							// The JSON text's bytes go straight to the file stream. Closing bw
							// closes the writer chain, and the finally block closes the stream
							// even if building the writers throws.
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

				} else {
					Log.w(tag, "登入失敗");
				}
			} catch (Exception e) {
				Log.w(tag, "嘗試更新系統資訊失敗, " + e.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			
			// UI初始化
			Log.d(tag, "更新─wwﾍ√ﾚvv～─(ﾟ∀ﾟ)─wwﾍ√ﾚvv～(ﾟ∀ﾟ)─完成");
			
			// Runs whether or not the update worked: it opens InitialPage, finishes this activity
			// and calls ViewManager.clearViews.
			if(waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			Intent intent = new Intent();
			intent.setClass(AutoSignUp.this, InitialPage.class);
			startActivity(intent);
			
			AutoSignUp.this.finish();
		    ViewManager.clearViews();
		}
	}
	
}
