/*
 * Lets a user ask for a password reminder by email. Submit hides the keyboard and trims the input.
 * A non-empty address starts a ForgetRequest task; an empty one shows a hint toast. The task shows
 * a progress dialog, posts four tag/value pairs through HttpToolkit.send_post_multi on a worker
 * thread, and then shows an alert. The alert reports success only when the trimmed reply is
 * exactly "1", and only then does its OK button close the screen.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgetPW extends Activity {
	private EditText email_edit = null;
	private Button submitBtn = null;
	/**
	 * Shared between the activity and the task: onPreExecute creates it and onPostExecute
	 * dismisses it.
	 */
	private ProgressDialog waitDialog = null;

	private String tag = "ForgetPW";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pw_layout);
		findviews();
		setlistener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void findviews() {
		email_edit = (EditText) findViewById(R.id.email_edit);
		
		submitBtn = (Button) findViewById(R.id.submitBtn);
	}
	
	private void setlistener() {
		submitBtn.setOnClickListener(submitBtnClick);
	}
	
	//鍵盤軟體隱藏
	private void closeKB(View v){
		InputMethodManager imm = (InputMethodManager) ForgetPW.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	//各個按鈕的動作
	
	private View.OnClickListener submitBtnClick = new View.OnClickListener(){
		public void onClick(View v) {
			closeKB(email_edit);
			// Appending "" turns the Editable into a String. Trimming makes whitespace-only input
			// count as empty, so it takes the hint branch.
			String mail_content = (email_edit.getText() + "").trim();
			if (!"".equals(mail_content)) {
				ForgetRequest task = new ForgetRequest();
				// The thread-pool executor lets the task run in parallel instead of queueing
				// behind other AsyncTasks on the default serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mail_content);
			} else {
				Toast.makeText(ForgetPW.this, getResources().getString(R.string.forget_pass_hint), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * The reply travels through the response field, not the return value. doInBackground returns
	 * null and onPostExecute reads response.
	 */
	class ForgetRequest extends AsyncTask<String, String, String> {
		String email = "";
		String response = "";
		JSONArray array = new JSONArray();
		
		@Override
		protected void onPreExecute()  {
			// 呼叫系統內建的 ProgressDialog 方法 產生一個處理轉圈圈的動畫
			waitDialog = ProgressDialog.show(ForgetPW.this, getResources().getString(R.string.dialog_title),getResources().getString(R.string.dialog_in_progress), true, true);
		}
		
		@Override
		protected String doInBackground(String... arg) {
			try {
				HttpToolkit tk = new HttpToolkit();
								
				email = arg[0];
				String url = "https://portal.example/home/index.php";
				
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
				// Trimming lets a reply such as "1\n" still match the success check.
				response = tk.send_post_multi(url, array).trim();
			} catch (Exception e) {
				Log.w(tag, "重設密碼失敗, " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();					
				}
			}
			
			AlertDialog.Builder alert = new AlertDialog.Builder(ForgetPW.this);

	    	alert.setTitle(getResources().getString(R.string.pw_reset_title));
	    	// Only the exact string "1" counts as success. Any other reply, including the empty
	    	// one left by a failure, selects the error text.
	    	if ("1".equals(response)) {
	    		alert.setMessage(getResources().getString(R.string.pw_reset_mail_notify));
	    	} else {
				alert.setMessage(getResources().getString(R.string.pw_reset_mail_error));
			}
	    	
	    	alert.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
	    			new DialogInterface.OnClickListener(){
	                        public void onClick(DialogInterface dialog, int whichButton){
	                        	// The screen closes only after success, so after an error the user
	                        	// stays on the form and can retry.
	                        	if ("1".equals(response)) {
	                        		finish();
								}
	                        	
	                        }
	                    });

	    	alert.setCancelable(true);

	    	alert.show();
			
		}
	}
	
}
