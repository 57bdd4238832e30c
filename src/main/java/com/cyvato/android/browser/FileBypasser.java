/*
 * Downloads one fixed remote file from a WebDAV folder into a bypass directory on external storage
 * each time the activity resumes. The Bypasser task logs in with WebDavManipulate, creates the
 * local folder if it is missing, and records the outcome in grab_result. Nothing is shown on
 * screen.
 */
package com.cyvato.android.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.cyvato.android.R;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.WebDavManipulate;

import java.io.File;

public class FileBypasser extends Activity {

	
	/**
	 * The remote path is target_folder followed by target_file, so the folder keeps its trailing
	 * slash.
	 */
	String target_folder = "/dav/webdav.php/pic/";
	String target_file = "snow_miku.jpg";
	String local_dir = Environment.getExternalStorageDirectory() + "/bypass/";
	
	TextView tv1;
	ProgressDialog waitDialog;
	String tag = "FileBypasser";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_bypass_activity);
		findviews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts a new download on every resume, including the first one after onCreate.
		download();
	}
	
	private void findviews() {
		tv1 = (TextView)findViewById(R.id.textView1);
	}
	
	private void download() {
		new Bypasser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	class Bypasser extends AsyncTask<String, String, String> {
		
		/**
		 * Stays false unless both the login and the download succeed. Any exception also leaves it
		 * false.
		 */
		boolean grab_result = false;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			
			
			try {
				
				WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
						CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				boolean login = mani.login();
				
				if(login) {
					
					// create local folder if not exists
					File dir = new File(local_dir); 
					
					// mkdirs also creates any missing parent folders of local_dir.
					if(!dir.exists()) {
						dir.mkdirs();
					}
					
					String remote_path = target_folder + target_file;
					
					boolean download = mani.download(remote_path, local_dir, false);
					if(download) {
						grab_result = true;
					} else {
						grab_result = false;
					}
					
				} else {
					Log.w(tag, "login failed");
					grab_result = false;
				}
				
			} catch(Exception e) {
				Log.w(tag, "grab target failed, " + e.getMessage());
				grab_result = false;
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {
		}
	}
}
