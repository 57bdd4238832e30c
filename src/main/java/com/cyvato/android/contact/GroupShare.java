/*
 * Shows a screen that logs in to the WebDAV server on a background thread, shows the login result
 * in a text view and logs the names of the entries listed under /GroupShared/. Tapping the text
 * view closes this screen and opens ResourceList with /GroupShared/ as the intent data. Home and
 * Back launch the home screen or the CyvaTo screen instead of the default key handling, and a
 * Flurry session is opened in onStart and closed in onStop.
 */
package com.cyvato.android.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoList;
import com.cyvato.android.service.WebDavManipulate;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupShare extends Activity {

	// 範例用
	private TextView tv = null;

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before test() runs, because test() looks up textview1 in it and
		// the click listener below is attached to that view.
		setContentView(R.layout.groupshare);

		// 範例用
		test();

		// 範例用
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle bundle = new Bundle();
				bundle.putString("playlist_path", "/GroupShared");

				Intent intent = new Intent();
				Uri uri = Uri.parse("/GroupShared/");
				intent.setData(uri);
				intent.setClass(GroupShare.this, ResourceList.class);
				// finish() only marks this screen for closing, so the startActivity call after it
				// still runs, and this screen is not left on the back stack.
				finish();
				startActivity(intent);
			}
		});

	}

	/**
	 * 測試功能, 連接群組資料夾, 並抓群組資料夾檔案清單
	 */
	private void test() {

		tv = (TextView) findViewById(R.id.textview1);
		// Logging in and listing go over the network, which the main thread may not do.
		new Thread(new Runnable() {
			public void run() {
				WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
						CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				// The login result decides whether listing is tried at all, and it is passed to
				// the UI thread because views may only be changed there.
				final boolean status = mani.login();
				runOnUiThread(new Runnable() {
					public void run() {
						tv.setText("" + status);
					}
				});

				try {
					if (status) {
						String sdpath = Environment.getExternalStorageDirectory() + "/"
								+ CyvaToEnv.CONTENT_FOLDER_NAME;
						// The list call is given the local content folder on external storage
						// along with the server folder.
						FileInfoList infoList = mani.list("/GroupShared/", sdpath);
						ArrayList<HashMap<String, Object>> localList = infoList
								.getFileInfoListByMap();

						for (int i = 0; i < localList.size(); i++) {
							Log.d("debug_tag", "name = "
									+ localList.get(i).get("itemText"));
						}
					}
				} catch (Exception e) {
					// Any failure while listing, including a null result, is only logged, and the
					// text view keeps showing the login result.
					Log.w("debug_tag", "grab file list failed");
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back both return true, so the system's default handling of these keys is
		// skipped.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent();
			i.setAction("android.intent.action.MAIN");
			i.addCategory("android.intent.category.HOME");
			startActivity(i);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always finishes this screen and opens CyvaTo rather than going to whatever
			// screen was before.
			finish();
			Intent intent = new Intent();
			intent.setClass(GroupShare.this, CyvaTo.class);
			startActivity(intent);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_share, menu);
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
