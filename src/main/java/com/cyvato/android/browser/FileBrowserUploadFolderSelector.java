/*
 * Lets the user pick a remote WebDAV folder as the destination for a file, then hands that choice
 * to the ebook web view's download call. Each folder listing runs in the GrabList background task.
 * It reloads the DomainController list for a path, keeps only folders other than four named ones,
 * and updates the shared fields path, title, parentPath and parentTitle. Tapping a row descends
 * into that folder. Back climbs to parentPath, or at the root asks whether to cancel. The complete
 * menu item sends the chosen path relative to defaultPath. The cancel flag, set when the network
 * check fails, stops navigation and the hand-off.
 */
package com.cyvato.android.browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.android.R;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.ebook.eBookWebView;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.view.list.BrowserUploadSelectorListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FileBrowserUploadFolderSelector extends SherlockActivity {
	
	
	private static final String tag = "FileBrowserUploadFolderSelector";

	private ListView file_lv = null;

	private BrowserUploadSelectorListAdapter adapter = null;

	private TextView emptyText = null;

	DomainController domain = null;

	/**
	 * Rows actually shown, which are the folder entries from temp_list after filtering. The list
	 * is replaced with a new one on each load, so setAdapter builds a fresh adapter instead of
	 * notifying the old one.
	 */
	private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();

	/**
	 * Raw listing from DomainController.getCurrentListItem() for the last loaded path, with
	 * folders and files alike.
	 */
	private ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();

	private ActionBar bar = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Root of the WebDAV tree. A path equal to this counts as the top level, and paths sent on
	 * completion are made relative to it by cutting its length plus the following slash.
	 */
	private String defaultPath = "/dav/webdav.php";
	private Handler focus_alternate_handler = new Handler();
	private String title = "";
	/**
	 * Path that Back loads. It is set from the tapped item's itemParentPath and is rederived from
	 * itself when going back.
	 */
	private String parentPath = "";
	private String parentTitle = "";
	/**
	 * Tells GrabList whether the load came from Back, which decides how title and the parent
	 * fields are recomputed.
	 */
	private boolean isBack = false;
	private String fileUploadName = "";
	private String filePath = "";
	private String url = "";
	/**
	 * Set in GrabList when the network check fails and never cleared here. Afterwards Back and the
	 * menu items no longer navigate or hand off.
	 */
	boolean cancel = false;

	AlertDialog cancelDialog;

	ProgressDialog checkDialog;

	AdapterView.OnItemClickListener file_lv_click_listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, final View v,
				int position, long id) {
			// isBack is cleared before the task starts so GrabList takes the descend branch. There
			// the tapped folder's name becomes the title and the old title becomes parentTitle.
			isBack = false;
			GrabList task = new GrabList();
			parentPath = file_list.get(position).get("itemParentPath")
					.toString();
			// Passes the folder path and its display name. GrabList reads arg[1] only when not
			// going back.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { (file_list.get(position).get("itemPath")
							.toString()), (file_list.get(position)
							.get("itemDirText").toString()) });
		}
 
	};
 
	private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Posting at the front of the queue selects the first row right after focus
				// arrives, ahead of other pending messages.
				focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						file_lv.setSelection(0);
					}
				});
			}
		}
	};
 
	@Override
	protected void onPause() {
		super.onPause();
 	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate start");
		setContentView(R.layout.file_browser_upload_select);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(getResources().getString(R.string.file_upload_to));
		bar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));
		// init must run after setContentView, since it looks up the list and empty-text views.
		init();
		Intent it = getIntent();
		// The caller must supply the from, uploadfileName, filePath and url extras, because each
		// is trimmed right away.
		fromActivity = it.getStringExtra("from");
		fromActivity = fromActivity.trim();

		fileUploadName = it.getStringExtra("uploadfileName");
		fileUploadName = fileUploadName.trim();

		filePath = it.getStringExtra("filePath");
		filePath = filePath.trim();

		url = it.getStringExtra("url");
		url = url.trim();

		Log.i(tag, "onCreate end");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag, "onResume start");
		// Reloads the root listing on every resume, so coming back to the activity resets
		// navigation to defaultPath.
		GrabList task = new GrabList();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, defaultPath);
		setlistener();
		Log.i(tag, "onResume end");
 	}

	private void init() {
		// One controller serves the activity and is shared by every GrabList run. Its default path
		// is set to the same root as defaultPath.
		domain = new DomainController(CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		Log.i(tag, "domain: " + domain);
		file_lv = (ListView) findViewById(R.id.file_listview);
		emptyText = (TextView) findViewById(R.id.EmptyTextView);
		domain.setDefaultPath(defaultPath);
 	}

	private void setlistener() {
		file_lv.setOnItemClickListener(file_lv_click_listener);
		file_lv.setOnFocusChangeListener(fileListFocusListener);

	}

	/**
	 * The negative button (switch_on text) shows a toast and closes the activity without a
	 * selection. The positive button only dismisses the dialog.
	 */
	private void showCancelDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(
				FileBrowserUploadFolderSelector.this)
				.setTitle(
						getResources().getString(
								R.string.file_browser_cancel_upload))
				.setMessage(R.string.file_upload_cancel)
				.setNegativeButton(
						getResources().getString(R.string.switch_on),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Toast.makeText(
										FileBrowserUploadFolderSelector.this,
										getResources()
												.getString(
														R.string.file_browser_cancel_upload),
										Toast.LENGTH_LONG).show();
								finish();
							}
						})
				.setPositiveButton(
						getResources().getString(R.string.switch_off),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing;
							}
						});
		cancelDialog = ad.create();
		cancelDialog.show();

	}

	private void setAdapter() {
		adapter = new BrowserUploadSelectorListAdapter(this, file_list);
		file_lv.setAdapter(adapter);
	}

	/**
	 * At the root, Back asks whether to cancel. Deeper in the tree it sets isBack and loads
	 * parentPath. Once cancel is set, Back falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !cancel) {
			if (path.equals(defaultPath)) {
				showCancelDialog();
			} else {
				isBack = true;
				GrabList task = new GrabList();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { parentPath });

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The title reads as the file name, then the file_upload_to text, then the current folder
	 * title.
	 */
	public void refreshListTitle() {
		bar.setTitle(new StringBuilder(fileUploadName)
				.append(getResources().getString(R.string.file_upload_to))
				.append(title).toString());
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		String folderPath = "";
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up asks before leaving unless cancel is already set, in which case it simply
			// finishes.
			if (!cancel)
				showCancelDialog();
			else
				finish();
			break;
		case R.id.complete:
			if (!cancel) {
				// Example: with path /dav/webdav.php/books/novels, folderPath becomes
				// books/novels, while at the root it stays empty. The hand-off happens only when
				// the caller was eBookWebView, through its static eWeb instance, and the activity
				// finishes either way.
				if (!path.equals(defaultPath)) {
					folderPath = path.substring(defaultPath.length() + 1);
				}
				if (fromActivity.equals("eBookWebView")) {
					eBookWebView eb = eBookWebView.eWeb;
					eb.downloadItems(url, fileUploadName, folderPath);
				}
				Toast.makeText(FileBrowserUploadFolderSelector.this,
						getResources().getString(R.string.process_favo_msg),
						Toast.LENGTH_SHORT).show();
			}
			finish();
			break; 
		default:
			Log.d(tag, "default");
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(
				R.menu.file_browser_upload_select_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears and reinflates the same menu each time it is prepared, so items never pile up.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getSupportMenuInflater().inflate(
				R.menu.file_browser_upload_select_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true when DomainController.isConnect() reports no connection.
	 */
	public boolean detectNetworkFailed() {
		boolean isNetwolrkFail = false;

		if (!DomainController.isConnect()) {
			isNetwolrkFail = true;
		}

		return isNetwolrkFail;
	}

	class GrabList extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(tag, "GrabList start");
			// A modal, non-cancelable spinner is shown during the load and dismissed in
			// onPostExecute.
			progressDialog = ProgressDialog
					.show(FileBrowserUploadFolderSelector.this,
							getString(R.string.msg_progress_loading),
							getString(R.string.msg_progress_login), true, false);

		}

		@Override
		protected String doInBackground(String... arg) {
			if (detectNetworkFailed()) {
				Log.i(tag, "detectNetworkFailed!!");
				// cancel stays set for the rest of the activity, so this load and every later one
				// skips the listing.
				cancel = true;
			}
			if (!cancel) {
				domain.resetListItem(arg[0]);
				domain.loadFileList();
				temp_list = DomainController.getCurrentListItem();

				Log.i(tag, "temp_list: " + String.valueOf(temp_list));
				Log.i(tag, "temp_list size: " + temp_list.size());
				file_list = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < temp_list.size(); i++) {
					// itemType holds a Boolean that is true for folders, so file entries are
					// dropped.
					boolean isFolder = ((Boolean) temp_list.get(i).get(
							"itemType"));
					if (isFolder) {
						String foldername = temp_list.get(i).get("itemDirText")
								.toString();
						// These four names are hidden at every level of the tree, not only at the
						// root.
						if (!foldername.equals("MediaWizard")
								&& !foldername.equals("U-Drive")
								&& !foldername.equals("GroupShared")
								&& !foldername.equals("Recycled")) {
							file_list.add(temp_list.get(i));
						}
					}
				}
				// path is updated only after a listing is loaded, so onKeyDown and the complete
				// item see the folder last shown.
				path = arg[0];
				if (path.equals(defaultPath)) {
					title = getResources().getString(
							R.string.cyvato_resourcelist_btn_label);

					parentPath = "";
					parentTitle = "";
				} else {
					// Going back, title is taken from parentPath starting at the last occurrence
					// of parentTitle. parentPath then loses that segment and its slash, and
					// parentTitle becomes its new last segment. Example: parentPath
					// /dav/webdav.php/a/b with parentTitle b gives title b, parentPath
					// /dav/webdav.php/a and parentTitle a.
					if (isBack) {
						title = parentPath.substring(parentPath
								.lastIndexOf(parentTitle));
						parentPath = parentPath.substring(0,
								parentPath.lastIndexOf(title) - 1);
						parentTitle = parentPath.substring(parentPath
								.lastIndexOf("/") + 1);
					} else {
						// When descending, the previous title becomes parentTitle and the tapped
						// folder's name becomes the title.
						parentTitle = title;
						title = arg[1];
					}

				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(tag, "onPostExecute");
			// UI changes happen here on the main thread. An empty folder list shows the
			// file_upload_hint text instead of rows.
			if (!cancel) {
				if (file_list.size() == 0) {
					emptyText.setText(R.string.file_upload_hint);
				} else
					emptyText.setText("");
				refreshListTitle();
				setAdapter();

			} else {
				emptyText.setText(getResources().getString(
						R.string.msg_network_failed));
			}

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}

	/**
	 * Caller name from the from extra. Only eBookWebView triggers the download hand-off.
	 */
	public String fromActivity = "";

	/**
	 * Path of the listing currently shown. It stays empty until the first load completes.
	 */
	private String path = "";

}
