/*
 * Shows a folder of device storage so the user can pick files, and returns the choice as a JSON
 * list file. onResume starts at root + sd_path. getList scans a folder on a worker thread,
 * replaces and sorts file_list, and signals myThreadHandler, which rebuilds the adapter and path
 * title on the UI thread. Tapping a folder lists it, and the back key climbs to the parent until
 * it reaches root. Tapping a file, or Upload in multi-choose mode, passes select_list to
 * SaveAndUpload, which writes a timestamped .upload file and finishes with its path.
 */
package com.cyvato.android.browser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.android.R;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.view.list.CustomListAdapter;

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

public class FileBrowser extends SherlockActivity{
	
	/**
	 * Values of currentMode: IN_NORMAL uses the plain row layout and normal menu, IN_MULTICHOOSE
	 * the check-box layout and contextual menu.
	 */
	private static final int 		IN_NORMAL 					= 0;
	private static final int 		IN_MULTICHOOSE				= 1;
	private static final String 		tag 						= "FileBrowser";
	
	/**
	 * Static, so it outlives this instance; onResume resets it to IN_NORMAL each time the screen
	 * returns.
	 */
	private static int 				currentMode 				= IN_NORMAL;
	
	/**
	 * Compared for equality with each file's lower-cased extension while listing; used only when
	 * filter_status is true.
	 */
	private static String 			filter_ext 					= "";
	
	private ListView 				file_lv						= null;
	private CustomListAdapter 		adapter 					= null;

	private TextView 				emptyText 					= null;
	private TextView 				title_path					= null;
	
	/**
	 * Rows for the shown folder, one map per entry; getList's worker swaps in a whole new list,
	 * and the adapter is rebuilt afterwards.
	 */
	private ArrayList<HashMap<String, Object>> file_list 		= new ArrayList<HashMap<String, Object>>();
	/**
	 * Entries picked for saving; every mode switch clears it, and SaveAndUpload copies it before
	 * its background work.
	 */
	private ArrayList<HashMap<String, Object>> select_list 		= new ArrayList<HashMap<String, Object>>();
	private ActionBar 				bar							= null;
	
	private boolean 				contextual_menu_open 		= false;
	
	private ProgressDialog 			waitDialog 					= null;
	private ProgressDialog 			progressDialog 				= null;
	
	/**
	 * Defaults that onCreate replaces with the "root" and "sd_path" extras; root + sd_path is the
	 * first folder shown, and root is where the back key leaves the browser.
	 */
	private String 					root 						= "/mnt/"; 
	private String 					sd_path 					= "sdcard/";
	private String 					origin_path 				= "";
	/**
	 * Path of the saved .upload file, sent in the "store_path" extra; it stays empty unless a save
	 * succeeded.
	 */
	private String 					store_path 					= "";
	
	/**
	 * Sent in the "type" extra, since the result code is RESULT_OK either way.
	 */
	public final int				FILE_SELECTION_OK			= 998;
	public final int				FILE_SELECTION_ABORT		= -998;
	
	
	private Handler 				focus_alternate_handler 	= new Handler();
	private boolean 				filter_status 				= false;
	/**
	 * Set when a "single_mode" extra is present, whatever its value; it blocks the multiSelect
	 * menu item. It is a different member from the single_mode() method.
	 */
	private boolean 				single_mode 				= false;

	/**
	 * Close the browser whenever it leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        
        // Only logged; browsing starts at root + sd_path, not at this path.
        origin_path = bundle.getString("origin_path");
        root = bundle.getString("root");
        sd_path = bundle.getString("sd_path");
        
        Log.v(tag, "origin_path = " + origin_path);
        
        setContentView(R.layout.file_browser);
        
        // Actionbar
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bar = this.getSupportActionBar();
      	bar.setDisplayShowTitleEnabled(true);
      	bar.setTitle(getResources().getString(R.string.file_browser_activity_title));
      	bar.setIcon(R.drawable.ic_menu_home);
        
        // Without a "filter_ext" extra every file is listed.
        if(bundle.containsKey("filter_ext")){
        	filter_ext = bundle.getString("filter_ext");
        	filter_status = true;
        }else{
        	filter_ext = "";
        	filter_status = false;
        }
        
        if(bundle.containsKey("single_mode")){
        	single_mode = true;
        }else{
        	single_mode = false;
        }
        
        if(bundle.containsKey("mod_title")){
        	String title = bundle.getString("mod_title");
        	bar.setTitle(title);
        }
        
        
        init();
    }
	
    @Override
	protected void onResume() {
		super.onResume();
		
		currentMode = IN_NORMAL;
		
		title_path.setText(root + sd_path);
		
		setAdapter();
		// The adapter set just before still shows the previous rows; the worker's message brings
		// in the new ones.
		getList(root + sd_path);

		setlistener();
	}
    
    private void init(){
    	file_lv 					= (ListView)	findViewById(R.id.file_listview);
    	emptyText 					= (TextView)	findViewById(R.id.EmptyTextView);
    	title_path 					= (TextView)	findViewById(R.id.title_path);
    }
    
    private void setlistener(){
    	file_lv.setOnItemClickListener(file_lv_click_listener);
    	file_lv.setOnFocusChangeListener(fileListFocusListener);
    }
    
    private void openFolder(String folderURI){

    	file_list.clear();
    	getList(folderURI);
    	// myThreadHandler later replaces the adapter and sets the empty text.
    	adapter.notifyDataSetChanged();
    	title_path.setText(folderURI);
    }
    
    // Sort by Name
 	// Sorted by default
 	public static void sortByName(ArrayList<HashMap<String, Object>> list)
 	{
 		Comparator<HashMap<String, Object>> comparator = new FileInfoListComparator.SortByName();
 		// Sets the comparator's sort setting from CyvaToSiteInfo.LIST_SORT before each sort, so
 		// the order follows that setting at call time.
 		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
 		Collections.sort(list, comparator);
 	}
 	
 	// Getting file list
 	private ArrayList<HashMap<String, Object>> getList(String root)
 	{	
 		// Not cancelable by the user; myThreadHandler dismisses it when the scan's message
 		// arrives.
 		progressDialog = ProgressDialog.show(FileBrowser.this, getString(R.string.msg_progress_loading), getString(R.string.msg_progress_login), true, false);
 		 
 		new Thread(new Runnable() {
 			public void run() {

 				// Points the field at a new list rather than clearing the old one; myThreadHandler
 				// later builds a new adapter on it.
 				file_list = new ArrayList<HashMap<String, Object>>();

 				File f = new File(root);
 				File[] files = f.listFiles();
 				// an unreadable folder is listed as empty
 				if (files == null)
 					files = new File[0];

 				for (int i=0; i<files.length; i++)
 				{		
 					HashMap<String, Object> map = new HashMap<String, Object>();

 					File file = files[i];

 					// Names starting with a dot are treated as hidden and skipped.
 					if(file.getName().substring(0, 1).equals(".")){
 						//don't show hidden file to user
 						continue;
 					}else if(file.getName().equals("com.vbox.android") || file.getName().equals("iDC") ) {
 						//don't show system folder 
 						continue;
 					}else if(file.isDirectory()){ // Folder Check
 						map.put("itemDirText", file.getName());						// Last folder name ( i.e.: com.vbox.android )
 						map.put("itemFileText", "");									// 
 						map.put("itemSize", ""); 										// Folder size
 						map.put("itemTime", UnitUtils.convertTime(file.lastModified())); // Folder modified time
 						map.put("itemFileImage", String.valueOf(R.drawable.folder_blue)); 	// Icon
 						map.put("itemSyncStateIcon", ""); 									// Icon type ( i.e.: local, sync, unsync )
 						map.put("itemType", true); 										// Check Folder or File
 						map.put("itemAbsPath", file.getPath()); 						// absolute path
 						map.put("itemPath", file.getParent());							// path
 						map.put("itemText", file.getName());							// text
 						// "dir" marks folders in the check-box column; files start at "" and
 						// toggle to "selected" in multi-choose mode.
 						map.put("itemListCheckBox", "dir" );							// check box
 					}else {
 						// File size unit conversion
 						map.put("itemDirText", "");									
 						map.put("itemFileText", file.getName());						
 						map.put("itemSize", UnitUtils.convertUnit(file.length())); 		
 						map.put("itemTime", UnitUtils.convertTime(file.lastModified())); 
 						map.put("itemFileImage", String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
 						map.put("itemSyncStateIcon", "");									// Not in use, default no Icon
 						map.put("itemType", false);										// Check Folder or File
 						map.put("itemAbsPath", file.getPath());
 						map.put("itemPath", file.getParent());							
 						map.put("itemText", file.getName());
 						map.put("itemListCheckBox", "" );								// check box

 					}

 					// Checking Existing Extension filter and Folder
 					if(filter_status){
 						// Folders pass the extension filter so the user can still open them.
 						if(file.isDirectory()){
 							file_list.add(map);
 						}else{	
 							String ext = FileUtils.getExtension(file.getName()).toLowerCase();
 							if(filter_ext.equals(ext)){
 								file_list.add(map);
 							}
 						}
 					}else{
 						file_list.add(map);
 					}

 				}

 				// Sorting by name
 				sortByName(file_list);
 				// myThreadHandler was created on the UI thread, so its handler runs there and may
 				// touch views.
 				myThreadHandler.sendEmptyMessage(0);
 			}
 		}).start();

 		return file_list;	
 	}
 	
 	// set normal Adapter
 	private void setAdapter(){
 		sortByName(file_list);
	
 		// Adapter setting
 		adapter = new CustomListAdapter(this, 
 										file_list, 
 										R.layout.file_browser_listitem, 
 										Item.FileList.ITEMS_FOR_FAVORITE,
 										new int[] {
 												R.id.DirTextView,
 												R.id.FileTextView,
 												R.id.FileSizeTextView,
 												R.id.LastModifiedTimeTextView,
 												R.id.File_ResImageView	});
 		file_lv.setAdapter(adapter);
 	}
 	
 	// set check mark Adapter
 	private void setAdapters(){
 		sortByName(file_list);
 		
 		adapter = new CustomListAdapter(this, 
										file_list, 
										R.layout.file_browser_listitems, 
										Item.FileList.ITEMS_FOR_FAVORITE_SELECT,
										new int[] {
												R.id.DirTextView,
												R.id.FileTextView,
												R.id.FileSizeTextView,
												R.id.LastModifiedTimeTextView,
												R.id.File_ResImageView,
												R.id.CheckBox1 	});
 	
 		file_lv.setAdapter(adapter);
 	}
 	
 	// File listener
    // File browser Listeners
 	private AdapterView.OnItemClickListener file_lv_click_listener 	= new AdapterView.OnItemClickListener() {
 		@SuppressWarnings({ "unchecked", "rawtypes" })
 		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter)parent.getAdapter()).getItem(position);
 			// itemType false means a file, which is picked; a folder is opened instead.
 			if(!(Boolean) selectedRes.get("itemType")){
 				if(currentMode != IN_MULTICHOOSE){	
 					// Outside multi-choose mode one tap adds the file and saves at once, which
 					// ends the activity through back.
 					select_list.add(selectedRes);
 					save_list();
 				}else{
 					// Toggles the row's mark and keeps select_list in step; contains and remove
 					// use HashMap equality, so rows with identical contents count as one.
 					if((""+selectedRes.get("itemListCheckBox")).equals("selected")){
 						if(select_list.contains(selectedRes)){
							select_list.remove(selectedRes);
							Log.v(tag , "del " + selectedRes.get("itemText"));
 						}
 						selectedRes.remove("itemListCheckBox");
 						selectedRes.put("itemListCheckBox", "");
 					}else{
 						selectedRes.remove("itemListCheckBox");
 						selectedRes.put("itemListCheckBox", "selected");

 						if(!select_list.contains(selectedRes)){
 							select_list.add(selectedRes);
 							Log.v(tag , "add " + selectedRes.get("itemText"));
 						}
 					}
 					
 					adapter.notifyDataSetChanged();
 				}		
 			}else{	
 				// leave multi-select before opening a folder
 				if(currentMode == IN_MULTICHOOSE)
 					single_mode();

 				String aUri =  "" +selectedRes.get("itemAbsPath");
 				Log.v(tag , "aUri = " + aUri);
 				openFolder(aUri);
 			}
 		}
 	};
 	
 	private View.OnFocusChangeListener fileListFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				// Posted at the front of the queue so the first row is selected as soon as the
				// list gains focus.
				focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
					@Override
					public void run() {
						file_lv.setSelection(0);
					}
				});
			}
		}
	};
	
	// Thread Handler
	 	private Handler myThreadHandler = new Handler() {

	 		// Both branches rebuild the adapter from the new file_list. Only a non-empty list
	 		// updates the title, so an empty folder keeps the title set before the scan.
	 		public void handleMessage(Message msg) {
	 			if (file_list.size() == 0) {
	 				setAdapter();
	 				emptyText.setText(R.string.empty_folder);
	 			}else {
	 					emptyText.setText("");
	 					setAdapter();
	 					refreshListTitle();
	 			}
	 			
	 			if (progressDialog != null && progressDialog.isShowing())
	 				progressDialog.dismiss();
	 		}
	 	};
	 	
	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		String current_path;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			current_path = "" +title_path.getText();
			// Keeps everything up to and including the last "/" before the final character.
			// "/mnt/sdcard/" and "/mnt/sdcard", as set from an entry's parent, both
			// become "/mnt/", which equals the default root and exits.
			current_path = current_path.substring(0, current_path.lastIndexOf("/", current_path.length() - 2) +1);

			// With the defaults, going back from /mnt/sdcard/ yields /mnt/, so the starting folder
			// is the last one before the browser exits with FILE_SELECTION_ABORT.
			if(current_path.equals(root)){
				if(currentMode == IN_MULTICHOOSE)
					single_mode();
				
				back(FILE_SELECTION_ABORT);
				
				res = super.onKeyDown(keyCode, event);
			}else{
				if(emptyText.getText().length() !=0)
					emptyText.setText("");
				
				if(currentMode == IN_MULTICHOOSE)
					single_mode();
				// The title is not set here; myThreadHandler sets it from the parent's entries,
				// without a trailing slash.
				getList( current_path);
			}
				
		}else{
			res = super.onKeyDown(keyCode,event);
		}
 		
 		return res;
 	}
	
	/**
	 * Every exit reports RESULT_OK, so the caller must read "type" to tell a selection from an
	 * abort.
	 */
	private void back(int type){
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("store_path", store_path);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// Refresh Folder List, switchBack to File Adapter
 	public void refreshListTitle(){

 		if(file_list != null){
 			// The first entry's parent is the folder just listed; myThreadHandler calls this only
 			// when the list is non-empty.
 			title_path.setText(file_list.get(0).get("itemPath").toString());
 		
 		}else{
 			title_path.setText(root);
 		}
 	}
	
	private String getCurrentPath(){
		String title = "" + title_path.getText();
 		
 		return title;
	}
	
	private void save_list(){
 		SaveAndUpload task = new SaveAndUpload();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	// Async task save and upload
 	class SaveAndUpload extends AsyncTask<String, String, String> {
 		/**
 		 * Snapshot taken on the UI thread in onPreExecute, so later changes to select_list do not
 		 * reach the background write.
 		 */
 		ArrayList<HashMap<String, Object>> tmp_list = new ArrayList<HashMap<String, Object>>();
 		String dir_path = CyvaToEnv.CYVATO_LOCAL_CACHE + "/";
 		String path = "";
 		String time = "";
 		@Override
 		protected void onPreExecute() {
 			tmp_list.addAll(select_list);
 			waitDialog = ProgressDialog.show(FileBrowser.this, 
 					FileBrowser.this.getResources().getString(R.string.dialog_title), 
 					FileBrowser.this.getResources().getString(R.string.dialog_title), 
 					true, 
					true);
 		}

 		@Override
 		protected String doInBackground(String... arg) {
 			try{				
 				//check and creat dir
 				File home = new File(dir_path);
 				if(!home.exists())
 					home.mkdir();
 				
 				Time t = new Time();
 				t.setToNow();
 				// The name is the current local time as year-month-day-hour-minute-second plus
 				// ".upload", so two saves within one second share a name.
 				time = t.format("%Y-%m-%d-%H-%M-%S");
 				String filename = time + ".upload";
 				
 				Log.v(tag , "filename = " + filename);
 				
 				//get Json data of tmp_list
 				JSONArray array = new JSONArray();
 				for(HashMap<String, Object> res: tmp_list){
 					JSONObject object = new JSONObject();
 					object.put("file_path",""+res.get("itemAbsPath"));
 					object.put("fileName"	,""+res.get("itemText"));
 					array.put(object);
 				}
 				
 				// Setting UTF-8
 				path = dir_path + filename;
 				String charset = "UTF-8";
				int buffer_size = 8192;
				
 				Log.v(tag , "save_path" + path);

 				File file = new File(path);
 				// An existing file of that name is left as it is, yet its path is still returned
 				// as a success.
 				if(!file.exists()){
 					FileOutputStream out = new FileOutputStream(path);
 					OutputStreamWriter osw = new OutputStreamWriter(out,charset);
 					BufferedWriter bw = new BufferedWriter(osw,buffer_size);
 					String rawData = array.toString();
 					out.write(rawData.getBytes());
 					out.close();
 					bw.close();
 				}
 				return path;
 			}catch(Exception e){
 				Log.w(tag ,"儲存清單失敗, " + e.getMessage());
 			}
 			// Reached only after an exception while writing; onPostExecute then aborts.
 			return null;
 		}
 		@Override
 		public void onPostExecute(String result) {
 			if( waitDialog != null && waitDialog.isShowing()){
 				waitDialog.dismiss();
 			}
 			
 			if(result == null){
 				back(FILE_SELECTION_ABORT);
 				return;
 			}
 			
 			// Reads the file back and logs each entry; a read failure is only logged and still
 			// ends in FILE_SELECTION_OK.
 			try{
 				//read test
				FileInputStream fis = new FileInputStream(path);
	            InputStreamReader isr = new InputStreamReader(fis);
	            BufferedReader br = new BufferedReader(isr);
	            String content = "";
	            String line;
	            while((line = br.readLine()) != null)
	                content += line;
	            br.close();
	            
	            JSONArray array = new JSONArray(content);
	            for(int i=0; i<array.length(); i++){
	            	JSONObject object = array.getJSONObject(i);
	            	String file_path	= object.getString("file_path");
	            	String name 		= object.getString("fileName");
	            	Log.v(tag ,"file_path = " + file_path);
	            	Log.v(tag ,"name = " + name);
	            }
 			}catch(Exception e){
 				Log.w(tag , "讀取檔案失敗, " + e.getMessage());
 			}
 			
 			// Set only when saving did not fail, so the caller gets the saved path.
 			store_path = path;
 			back(FILE_SELECTION_OK);
 		}
 	}

 	/**
 	 * Switches to the plain layout and drops the picks; invalidateOptionsMenu makes
 	 * onPrepareOptionsMenu load the normal menu.
 	 */
 	private void single_mode() {
 		currentMode = IN_NORMAL;
 		setAdapter();
 		select_list.clear();
 		invalidateOptionsMenu();
 	}

 	/**
 	 * Switches to the check-box layout with an empty selection and the contextual menu.
 	 */
 	private void multi_mode() {
 		currentMode = IN_MULTICHOOSE;
 		setAdapters();
 		select_list.clear();
 		invalidateOptionsMenu();
 	}
 	
 	// Menu Item clicked detail
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {

 		switch (item.getItemId()) {
 		case android.R.id.home:
 			back(FILE_SELECTION_ABORT);
 			break;
 		case R.id.upload:
 			// Saves whatever select_list holds, so an empty selection still writes an empty JSON
 			// array and finishes with FILE_SELECTION_OK.
 			save_list();
 			break;
 		case R.id.CancelMultiSelect:
 			single_mode();
 			break;
 		case R.id.multiSelect:
 			if(!single_mode)
 				multi_mode();
 			break;
 		default:
 			Log.d(tag, "default");
 			break;
 		}

 		return super.onOptionsItemSelected(item);
 	}

 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {

 		getSupportMenuInflater().inflate(R.menu.file_browser_menu, menu);

 		return super.onCreateOptionsMenu(menu);
 	}

 	
 	@Override
 	public boolean onPrepareOptionsMenu(Menu menu) {
 		// Clears and reinflates on each prepare so the items match currentMode.
 		menu.clear();
 		if (currentMode == IN_NORMAL) {
 			getSupportMenuInflater().inflate(R.menu.file_browser_menu, menu);
 		} else {
 			getSupportMenuInflater().inflate(R.menu.file_browser_contextual_menu, menu);
 		}

 		return super.onPrepareOptionsMenu(menu);
 	}
 	
}
