/*
 * Lets the user browse readable local storage folders and pick files, returning the chosen list to
 * the calling activity. getList scans a folder on a worker thread into HashMap rows (keys such as
 * "itemType", "itemAbsPath" and "itemListCheckBox"), and myThreadHandler swaps those rows into
 * file_list and rebuilds the adapter on the UI thread. A tap on a file either returns it at once
 * or, in multi-choose mode, toggles it in select_list. SaveAndUpload writes the selection as a
 * JSON array to a timestamped ".upload" file under the local cache and returns its path through
 * back(). StorageCheck offers the /mnt entries as alternative roots, and the title_path text
 * doubles as the current folder for Back navigation.
 */
package com.cyvato.android.browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvato.android.R;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.view.list.BrowserListAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileBrowserEX extends SherlockActivity {
	private static final int IN_NORMAL = 0;
	private static final int IN_MULTICHOOSE = 1;
	/**
	 * Static, so it outlives any single instance; onResume forces it back to IN_NORMAL, and
	 * onPrepareOptionsMenu picks the menu from it.
	 */
	private static int currentMode = IN_NORMAL;
	private static final String tag = "FileBrowser";
	
	/**
	 * Compared only when filter_status is true, against FileUtils.getExtension output lowercased,
	 * so it must be held in that same lowercase form.
	 */
	private static String filter_ext = "";
	
	private ListView file_lv = null;
	private BrowserListAdapter adapter = null;
	private TextView emptyText = null;
	private TextView title_path = null;
	
	/**
	 * file_list is what the adapter shows and is replaced as a whole by myThreadHandler;
	 * select_list holds the same map objects, so toggling a row's flag changes it in both lists.
	 */
	private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> select_list = new ArrayList<HashMap<String, Object>>();
	
	private ActionBar bar = null;
	
	private boolean contextual_menu_open = false;
	private ProgressDialog waitDialog = null;
	ProgressDialog checkDialog;
    private ProgressDialog progressDialog = null;
	
	// storage info
    private String root = "/mnt/";
    private String sd_path = "sdcard/";
    private String origin_path = "";
	
   // Intent Parameter
    private String store_path = "";
    /** intent parameter */
    public final int FILE_SELECTION_OK = 998;
    public final int FILE_SELECTION_ABORT = -998;
    
    /**
     * Posting at the front of the queue makes the reset to the first row run before other pending
     * messages on the UI thread.
     */
    private Handler focus_alternate_handler = new Handler();
    private boolean filter_status = false;
    private boolean single_mode = false;
	
	private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
					
					@Override
					public void run() {
						file_lv.setSelection(0);
					}
				});
			}
		}
	};
	
	private AdapterView.OnItemClickListener file_lv_click_listener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			// getList stores true for folders and false for files, so the unboxing here expects
			// every row to carry this key.
			Boolean type = (Boolean) selectedRes.get("itemType");
			
			if (!type) {
				//if the item is not folder
				
				if (currentMode == IN_MULTICHOOSE) {
					//check box operation
					
					String checkFlag = "" + selectedRes.get("itemListCheckBox");
					
					if ("selected".equals(checkFlag)) {
						
						
						if (select_list.contains(selectedRes)) {
							select_list.remove(selectedRes);
							Log.v(tag, "del " + selectedRes.get("itemText"));
						}
						
						// The adapter reads this flag to draw the check box, hence
						// notifyDataSetChanged after either branch.
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");
						
					} else {
						
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "selected");
						
						if (!select_list.contains(selectedRes)) {
							select_list.add(selectedRes);
							Log.v(tag, "add " + selectedRes.get("itemText"));
						}
					}
					
					adapter.notifyDataSetChanged();
				} else {
					//multi-choose not open, then only select one file to return
					select_list.add(selectedRes);
					save_list();
				}
			} else {
				if (currentMode == IN_MULTICHOOSE) {
					// Entering a folder drops multi-choose and clears select_list, so a selection
					// never spans folders.
					single_mode();
				}
				
				// if the type is folder
				String aUri = "" + selectedRes.get("itemAbsPath");
				Log.v(tag, "aUri"+" = "+ aUri); 
				
				openFolder(aUri);
			}
		}
	};
	
	 /**
	  * Created as a field on the UI thread, so handleMessage runs there and may touch views the
	  * loader thread cannot.
	  */
	 private Handler myThreadHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
        	Log.d(tag, "畫面更新");
        	file_list = (ArrayList<HashMap<String, Object>>) msg.obj;
        	if (file_list.size() == 0) {
        		setAdapter();
        		emptyText.setText(R.string.empty_folder);
        	} else {
        		emptyText.setText("");
        		refreshListTitle();
        		setAdapter();
        	}
        	
			// Closes the dialog getList opened; it stays up until this message arrives.
			if (progressDialog != null && progressDialog.isShowing()) {
			
				progressDialog.dismiss();
			}

        }
	 };
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The ImageLoader singleton is destroyed and the activity finished on every pause, so
		// leaving the screen ends the browse session.
		ImageLoader.getInstance().destroy();
		
		finish();
	}
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		// Requires extras "origin_path", "root" and "sd_path"; getExtras returns null when the
		// intent has none, and the next line would then throw.
		Bundle bundle = getIntent().getExtras();
		origin_path = bundle.getString("origin_path");
		root = bundle.getString("root");
		sd_path = bundle.getString("sd_path");
		
		Log.v(tag, "origin_path = " + origin_path);
		
		setContentView(R.layout.file_browser);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(getResources().getString(R.string.file_browser_activity_title));
		bar.setIcon(R.drawable.ic_menu_home);
		
		init();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		currentMode = IN_NORMAL;
		
		title_path.setText(root + sd_path);
		
		// Every resume reloads the start folder, not the last folder viewed.
		getList(root + sd_path);

		
		setlistener();
	}

	
	/**
	 * Initial
	 */
	private void init() {
		
		file_lv = (ListView) findViewById(R.id.file_listview);
		emptyText = (TextView) findViewById(R.id.EmptyTextView);
		title_path = (TextView) findViewById(R.id.title_path);
	}
	
	private void setlistener() {
		file_lv.setOnItemClickListener(file_lv_click_listener);
		file_lv.setOnFocusChangeListener(fileListFocusListener);
	}
	
	/**
	 * A running check is replaced only if cancel(false) succeeds; mCheck is nulled in
	 * onPostExecute, so a finished check always allows a new one.
	 */
	private void access_check() {
		if (mCheck == null) {
		
			newCheck();
		} else if (mCheck.cancel(false)) {
			
			newCheck();
		}
	}
	
	private void newCheck() {
		mCheck = new StorageCheck();
		mCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	private void openFolder(String folderURI) {
		file_list.clear();
		
		// getList returns at once, so the notify below shows the cleared list until the handler
		// installs the new one.
		getList(folderURI);
		
		adapter.notifyDataSetChanged();
		title_path.setText(folderURI);
	}	

	
	/**
	 * Sets the shared sort type from CyvaToSiteInfo.LIST_SORT before sorting, so SortByName follows
	 * that setting.
	 */
	public static void sortByName(ArrayList<HashMap<String, Object>> list) {
		Comparator<? super HashMap<String, Object>> comp = new FileInfoListComparator.SortByName();
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(list, comp);
	}
	
	/**
	 * Builds the entry list on a background thread into a fresh list, then passes it to
	 * myThreadHandler, which assigns it to file_list and rebuilds the adapter on the UI thread. A progress dialog
	 * stays up until that handler runs.
	 */
	private ArrayList<HashMap<String, Object>> getList(final String root){
		/*
		 *	the list is loaded in a background thread; the handler then resets the adapter
		 */
		progressDialog = ProgressDialog.show(FileBrowserEX.this, getString(R.string.msg_progress_loading), getString(R.string.msg_progress_login), true, false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		File f = new File(root);
		
		File[] files = f.listFiles();
		// unreadable or missing folder: show it as empty
		if (files == null) {
			files = new File[0];
		}

		for (int i = 0; i < files.length; i++) {
		
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			File file = files[i];
			
			boolean r = file.canRead();
			// Write access is only logged; unreadable entries are skipped whatever their write
			// state.
			boolean w = file.canWrite();
			
			if (r) {
			
				// Entries whose names start with "." are hidden, as are the two exact names
				// listed.
				if (file.getName().substring(0, 1).equals(".") || file.getName().equals("com.vbox.android") || file.getName().equals("iDC")) {
				
					continue;
				}
				
				if (file.isDirectory()) {
					map.put("itemDirText", file.getName());
					map.put("itemFileText", "");
					map.put("itemSize", "");
					map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
					// The icon is stored as the text of a drawable resource id; files get theirs
					// from IconParser by lowercased extension.
					map.put("itemFileImage", String.valueOf(R.drawable.folder_blue));
					map.put("itemSyncStateIcon", "");
					
					map.put("itemType", true);
					map.put("itemAbsPath", file.getPath());
					map.put("itemPath", file.getParent());
					map.put("itemText", file.getName());
					

					// Folders carry "dir" instead of "" in the check-box slot; setAdapters later
					// resets every row, folders included, to "".
					map.put("itemListCheckBox", "dir");
					
				} else {

					map.put("itemDirText", "");
					map.put("itemFileText", file.getName());
					map.put("itemSize", UnitUtils.convertUnit(file.length()));
					map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
					map.put("itemFileImage", String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
					map.put("itemSyncStateIcon", "");
					
					map.put("itemType", false);
					map.put("itemAbsPath", file.getPath());
					map.put("itemPath", file.getParent());
					map.put("itemText", file.getName());
					
					map.put("itemListCheckBox", "");
				}
				
				// Filtering never hides folders, so the user can still move through the tree to
				// matching files.
				if (filter_status) {
					
					if (file.isDirectory()) {
						
						list.add(map);
					} else {
						
						String extn = FileUtils.getExtension(file.getName()).toLowerCase();
						
						if (filter_ext.equals(extn)) {
							list.add(map);
						}
					}	
				} else {
					
					list.add(map);
				}
			} else {
				Log.w(tag, file.getName() + "," + r + "," + w);
			}
		}
		
		sortByName(list);
		// The fresh list travels as msg.obj; file_list itself is not touched by this thread.
		myThreadHandler.obtainMessage(0, list).sendToTarget();
			}
		}).start();
		
		// This is the previous file_list, not the list being built; every caller in this class
		// ignores the return value.
		return file_list;
	}
	
	private void setAdapter() {
		// Sorting again here also covers lists not produced by getList.
		sortByName(file_list);
		adapter = new BrowserListAdapter(this, file_list, false);
		file_lv.setAdapter(adapter);
	}
	
	/**
	 * Builds the multi-choose view: every row's flag is reset to "" and the adapter is created
	 * with true instead of false.
	 */
	private void setAdapters() {
		sortByName(file_list);
		
		String check = "";
		for (HashMap<String, Object> res : file_list) {
			
			check = "" + res.get("itemListCheckBox");
			
			if ("selected".equals(check)) {
				
			} 
			
			res.remove("itemListCheckBox");
			res.put("itemListCheckBox", "");
			
		}
		
		adapter = new BrowserListAdapter(this, file_list, true);
		file_lv.setAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// true consumes the Back key when it only moves up a folder.
		boolean result = true;
		
		String current_path = ""  + title_path.getText();
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	
			// Back goes up one level by cutting the title after its last "/" before the final character. With root "/mnt/",
			// "/mnt/sdcard/DCIM" becomes "/mnt/sdcard/" and is reloaded. "/mnt/sdcard" becomes
			// "/mnt/", which equals root, so the browser closes with FILE_SELECTION_ABORT.
			current_path = current_path.substring(0, current_path.lastIndexOf("/", current_path.length() - 2) + 1);
			
			
			
			if (current_path.equals(root)) {
				
				if (currentMode == IN_MULTICHOOSE) {
					single_mode();
				}
				
				
				back(FILE_SELECTION_ABORT);
				// back() has already finished the activity with its result; super is called only
				// to report the key result.
				result = super.onKeyDown(keyCode, event);
			} else {
				
				if (currentMode == IN_MULTICHOOSE) {
					single_mode();
				}
				
				// Cleared so a stale "empty folder" note doesn't linger; the handler sets it again
				// if the parent is empty too.
				if (emptyText.getText().length() != 0) {
					emptyText.setText("");
				}
				
				// The title is not set here; the handler's refreshListTitle sets it from the first
				// row's parent path.
				getList(current_path);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}	
		
		return result;
	}
	
	private void back(int type) {
		Intent intent = new Intent();
		intent.putExtra("type", type);
		// store_path stays empty unless SaveAndUpload finished and set it before calling back().
		intent.putExtra("store_path", store_path);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void refreshListTitle() {
		if (file_list != null) {
			// Every row's "itemPath" is the scanned folder, so the first one gives the folder
			// shown; the handler calls this only for non-empty lists.
			title_path.setText(file_list.get(0).get("itemPath").toString());
		} else {
			title_path.setText(root);
		}
	}
	
	private String getCurrentPath() {
		String title = "" + title_path.getText();
		return title;
	}
	
	/**
	 * call SaveAndUpload Task
	 */
	private void save_list() {
		SaveAndUpload task = new SaveAndUpload();
		// The "" argument is not read by doInBackground.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private void single_mode() {
		// The mode must change before invalidateOptionsMenu, since onPrepareOptionsMenu picks the
		// menu from currentMode.
		currentMode = IN_NORMAL;
		setAdapter();
		select_list.clear();
		invalidateOptionsMenu();
	}
	
	private void multi_mode() {
		currentMode = IN_MULTICHOOSE;
		setAdapters();
		select_list.clear();
		invalidateOptionsMenu();
	}
	
	
	// Save and Upload list of file path  
	class SaveAndUpload extends AsyncTask<String, String, String> {
		
		/**
		 * tmp_list is filled on the UI thread in onPreExecute, so the worker iterates a snapshot
		 * while select_list may still change.
		 */
		ArrayList<HashMap<String, Object>> tmp_list = new ArrayList<HashMap<String, Object>>();
		String dir_path = CyvaToEnv.CYVATO_LOCAL_CACHE + "/";
		String path = "";
		String time = "";
		
		
		@Override
		protected void onPreExecute() {
			tmp_list.addAll(select_list);
			waitDialog = ProgressDialog.show(FileBrowserEX.this, 
					FileBrowserEX.this.getResources().getString(R.string.dialog_title),
					FileBrowserEX.this.getResources().getString(R.string.dialog_title), 
					true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			
			try {
				File home = new File(dir_path);
				if (!home.exists()) {
					home.mkdirs();
				}
					Time t = new Time();
					t.setToNow();
					// The name is year-month-day-hour-minute-second joined by hyphens, plus
					// ".upload", so two saves in the same second share one name.
					time = t.format("%Y-%m-%d-%H-%M-%S");
				String filename = time + ".upload";
				
				Log.v(tag, "filename" + " = " + filename);
				
				JSONArray array = new JSONArray();
				
				for (HashMap<String, Object> res : tmp_list) {
					
					Log.i("here", "file_path" + res.get("itemAbsPath"));
					Log.i("here", "fileName" + res.get("itemText"));
					JSONObject object = new JSONObject();
					// Each JSON element holds the absolute path under "file_path" and the display
					// name under "fileName".
					object.put("file_path", "" + res.get("itemAbsPath"));
					object.put("fileName", "" + res.get("itemText"));
					array.put(object);
				}
				
				path = dir_path + filename;
				Log.i("here", "dir_path: " + dir_path);
				Log.i("here", "filename: " + filename);
				Log.i("here", "path: " + path);
				
				String charset = "UTF-8";
				int buffer_size = 8 * 1024;
				
				Log.v(tag, "save_path" + path);
				FileOutputStream out = null;
				OutputStreamWriter osw = null;
				BufferedWriter bw = null;
				File file = new File(path);
				// An existing file of the same name is left unwritten, yet its path is still
				// returned as a success.
				if (!file.exists()) {
					out = new FileOutputStream(path);
					try {
					osw = new OutputStreamWriter(out, charset);
					bw = new BufferedWriter(osw, buffer_size);

					
					String rawData = array.toString();
					
					Log.i("here", "rawData: " + rawData);	
					out.write(rawData.getBytes());
					out.close();
					bw.close();
					} finally {
						out.close();
					}
				}
				// null is returned only when something above threw, which onPostExecute treats as
				// an abort.
				return path;
			} catch(Exception e) {
				Log.w(tag, "儲存清單失敗, " + e.getMessage());
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			if (result == null) {
				back(FILE_SELECTION_ABORT);
				return;
			}
			
			try {
				
				// The file is read back only to log its entries; a failure here is logged and does
				// not stop the OK result.
				FileInputStream in = new FileInputStream(path);
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isr);
				String str1 = "";
				
				String str2 = "";
				
				try {
				while((str1 = br.readLine()) != null) {
					str2 += str1;
				}
				
				} finally {
					br.close();
				}
				
				Log.i("here", "str2: " + str2);
				JSONArray array = new JSONArray(str2);

				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String file_path = object.getString("file_path");
					String name = object.getString("fileName");
					Log.v(tag, "file_path" + " = " + file_path);
					Log.v(tag, "name" + " = " + name);
				}
				
			} catch (Exception e) {
				Log.w(tag, "讀取檔案失敗, " + e.getMessage());
			}
			
			// The caller receives the list path with FILE_SELECTION_OK once writing the list did
			// not fail.
			store_path = path;
			back(FILE_SELECTION_OK);
		}
	}
	
	StorageCheck mCheck;
	/**
	 * Lists /mnt entries that are both readable and writable and offers them as new roots in a
	 * dialog.
	 */
	class StorageCheck extends AsyncTask<Void, Void, String> {
		
		ArrayList<HashMap<String, Object>> dev_list = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> title_list = new ArrayList<String>();
		
		@Override
		protected void onPreExecute() {
			checkDialog = ProgressDialog.show(FileBrowserEX.this, "",
					getString(R.string.dialog_reading_msg));
		}
		
		@Override
		protected String doInBackground(Void... arg) {

			try {
				File mnt = new File("/mnt");
				File[] items = mnt.listFiles();
				
				// If listFiles returns null, the loop throws, the catch logs it and the dialog
				// shows an empty list.
				for (File item : items) {
					if (item.canRead() && item.canWrite()) {
						HashMap<String, Object> res = new HashMap<String, Object>();
						String phy_path = item.getAbsolutePath();
						String title = item.getName();
						
						res.put("phy_path", phy_path);
						res.put("title", title);
						dev_list.add(res);
						title_list.add(title);
					}

				}
			} catch (Exception e) {
				Log.w(tag, "get dev list failed, " + e.getMessage());
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (checkDialog != null && checkDialog.isShowing()) {
				checkDialog.dismiss();
			}
			
			// Cleared so access_check starts a fresh task next time instead of trying to cancel
			// this one.
			mCheck = null;
			
			AlertDialog.Builder b2 = new AlertDialog.Builder(FileBrowserEX.this);
			String[] items = title_list.toArray(new String[title_list.size()]);

			b2.setItems(items, new DialogInterface.OnClickListener() {    
			    
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					HashMap<String, Object> item = dev_list.get(which);
					root = "" + item.get("phy_path");
					String title = "" + item.get("title");
					// Splits the chosen path into root and folder, e.g. phy_path "/mnt/usb" with
					// title "usb" gives root "/mnt/" and sd_path "usb/".
					root = root.replace(title, "");
					sd_path = title + "/";
					
					Log.d(tag, "sd_path = " + sd_path);
					Log.d(tag, "root = " + root);
					
					title_path.setText(root + sd_path);
				    getList(root + sd_path);
				    // Runs before the background load finishes, so the handler rebuilds the
				    // adapter again when the new rows arrive.
				    setAdapter();
				}
			});
			b2.setCancelable(true);
			final AlertDialog dialog = b2.create();
			dialog.show();
		}

	}
	
	/**
	 * Menu Item click
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			back(FILE_SELECTION_ABORT);
			break;
			
		// Saves whatever select_list holds and ends the activity with the result.
		case R.id.upload:
			save_list();
			
			break;
			
		case R.id.CancelMultiSelect:
			single_mode();
			break;
			
		case R.id.usb:
			access_check();
			break;
			
		case R.id.multiSelect:
			multi_mode();
			break;
			
		default:
			Log.d(tag, "default");
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Create Menu Item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.file_browser_menu, menu);
	
		
		return super.onCreateOptionsMenu(menu);
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt on each prepare so it matches currentMode after single_mode or
		// multi_mode invalidates it.
		menu.clear();
		
		if (currentMode == IN_NORMAL) {
			MenuInflater menuInflater = getSupportMenuInflater();
			menuInflater.inflate(R.menu.file_browser_menu, menu);
		} else {
			MenuInflater menuInflater = getSupportMenuInflater();
			menuInflater.inflate(R.menu.file_browser_contextual_menu, menu);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
}
