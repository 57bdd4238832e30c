/*
 * Lets the user browse directories on the device and pick one, handing the chosen path back to the
 * calling activity through setResult. onCreate reads the start folder from the intent extras, and
 * onResume shows and lists it. Each listing is built on a worker thread in getList, then passed to
 * myThreadHandler, which rebinds the list on the main thread. The title_path text is the only
 * record of the current directory: folder creation, the back key and the returned result all read
 * it. In download mode, a storage button lists the readable and writable entries under /mnt so the
 * user can switch to another volume.
 */
package com.cyvato.android.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.android.R;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 選取路徑
 */
public class Location_FileDialog extends Activity {

	private static final String tag = "Location_FileDialog";
	private CustomListAdapter listAdapter = null;
	/**
	 * Rows for the current directory, one map per entry keyed by the item* names built in getList;
	 * getList's posted runnable replaces the whole list rather than changing it in place.
	 */
	private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
	
	private ListView 	file_lv = null;
	private Button 		okBtn = null, cancelBtn = null, newDirBtn = null;
	private TextView 	emptyText = null, title_path = null, title_text  = null;
	private ImageButton	storageBtn = null;
	
	private ProgressDialog  progressDialog = null;
	
	/**
	 * root + sd_path is the start folder shown in title_path; onCreate overwrites these defaults
	 * from the extras, and the storage chooser can change them.
	 */
	private String mode = "", root = "/mnt/sdcard/", sd_path;
	private String origin_path = "";
	
    /**
     * Sent back in the "type" extra; setResult always uses RESULT_OK, so callers must read "type"
     * to tell OK from cancel.
     */
    public final int PATH_SELECTION_OK  =  999;
    public final int PATH_SELECTION_ABORT = -999;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must hold root and sd_path; mode is optional and stays "" when absent.
        Bundle bundle = getIntent().getExtras();
        this.origin_path = bundle.getString("origin_path");
        this.root = bundle.getString("root");
        this.sd_path = bundle.getString("sd_path");
        Log.v(tag, "origin_path = " + origin_path);
		if (bundle.containsKey("mode")) {
			this.mode = bundle.getString("mode");
		}
        // The custom title feature must be requested before setContentView, and the title layout
        // can only be set with setFeatureInt afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.location_pick_dir);
        this.getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.location_pick_dir_title); 
        
        // init must run first because setlistener and the title text below use the views it looks
        // up.
        this.init();
        this.setlistener();
        
        if ("download".equals(this.mode)) {
			title_text.setText(getString(R.string.download_dialog_title));
			storageBtn.setVisibility(View.VISIBLE);
        } else {
        	title_text.setText(getString(R.string.favorite_dialog_title));
        }
    }

    @Override
	protected void onResume() {
    	super.onResume();
    	// Only logged; listing goes ahead whether or not the folder could be created.
    	Boolean result = false;
    	try {
    		// Every resume goes back to root + sd_path, so any folder the user had opened is
    		// replaced by the start folder again.
    		File file = new File(root + sd_path);
			if (!file.exists()) result = file.mkdirs();
			else				result = true;
		} catch (Exception e) {
			Log.w(tag, "建立 CyvaTo 資料夾失敗, " + e.getMessage());
		}
		Log.v(tag, "folder exist? " + result);
		title_path.setText(root + sd_path);
        getList(root + sd_path);
        // Binds the list held right now; the fresh listing arrives later through myThreadHandler,
        // which calls setAdapter again.
        this.setAdapter();

	}
    
    private void init() {
		file_lv = (ListView) this.findViewById(R.id.file_listview);
		emptyText = (TextView) this.findViewById(R.id.EmptyTextView);
		okBtn = (Button) this.findViewById(R.id.okBtn);
		cancelBtn = (Button) this.findViewById(R.id.cancelBtn);
		newDirBtn = (Button) this.findViewById(R.id.newDirBtn);
		title_path = (TextView) this.findViewById(R.id.title_path);
		title_text = (TextView) this.findViewById(R.id.title_text);
		storageBtn = (ImageButton) this.findViewById(R.id.storageBtn);
    }
    
    private void setlistener() {
    	file_lv.setOnItemClickListener(file_lv_click_listener);
    	cancelBtn.setOnClickListener(
    			new View.OnClickListener() 
    			{
					public void onClick(View v) {
						back(PATH_SELECTION_ABORT);
					}
    			}
    	);
    	
    	newDirBtn.setOnClickListener(
    			new View.OnClickListener() 
    			{
					public void onClick(View v) {
						createFolder();
					}
    			}
    	);
    	
    	okBtn.setOnClickListener(
    			new View.OnClickListener() 
    			{
					public void onClick(View v) {
						back(PATH_SELECTION_OK);
					}
    			}
    	);
    	
    	storageBtn.setOnClickListener(
    			new View.OnClickListener() 
    			{
					public void onClick(View v) {
						access_check();
					}
    			}
    	); 	
        file_lv.setOnFocusChangeListener(fileListFocusListener);	
	}
    
    StorageCheck mCheck;
    /**
     * A running check is replaced only if cancel succeeds; a cancelled task never reaches
     * onPostExecute, so only the new task opens a chooser.
     */
    private void access_check() {
        if (mCheck == null) {
        	newCheck();
		} else {
            if (mCheck.cancel(false)) 
            	newCheck();
		}
    }

    private void newCheck() {
    	mCheck = new StorageCheck();
    	// Runs on the thread pool instead of the default serial executor, so it does not wait
    	// behind other AsyncTasks.
    	mCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    private Handler focus_alternate_handler = new Handler(); 
    /**
     * Whenever the list gains focus, the selection moves to row 0; posting at the front of the
     * queue makes this run before other pending work.
     */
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
    
	ProgressDialog checkDialog;
    class StorageCheck extends AsyncTask<Void, Void, String> {
    	/**
    	 * Both lists are filled in the same order, so the index picked in the chooser also indexes
    	 * dev_list.
    	 */
    	ArrayList<HashMap<String, Object>> dev_list = new ArrayList<HashMap<String,Object>>();
    	ArrayList<String>	title_list = new ArrayList<String>();
    	@Override
		protected void onPreExecute() {
			checkDialog = ProgressDialog.show(Location_FileDialog.this, "", getString(R.string.dialog_reading_msg));
		}


		@Override
		protected String doInBackground(Void... arg) {
	    	try {	
	    		// If /mnt cannot be listed, listFiles gives null and the loop throws; the catch
	    		// logs it and the chooser opens with whatever was gathered, possibly nothing.
	    		File mnt = new File("/mnt");
	        	File items[] = mnt.listFiles();
	        	for(File item : items) {
	        		// Entries that are not both readable and writable are left out of the chooser.
	        		if (!item.canRead() || !item.canWrite()) continue;
	        		HashMap<String, Object> res = new HashMap<String, Object>();
	        		String phy_path = item.getAbsolutePath();
	        		String title = item.getName();
	        		res.put("phy_path", phy_path);
	        		res.put("title", title);
	        		dev_list.add(res);
	        		title_list.add(title);
	        	}
	    	} catch(Exception e) {
	    		Log.w(tag, "get dev list failed, " + e.getMessage());
	    	}
			return null;
		}

		
		@Override
		public void onPostExecute(String result) {
			if (checkDialog != null && checkDialog.isShowing()) {
				checkDialog.dismiss();
			}
			mCheck = null;
		
			AlertDialog.Builder b2 = new AlertDialog.Builder(Location_FileDialog.this);
			String items[] = title_list.toArray(new String[title_list.size()]);
			b2.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, Object> item = dev_list.get(which);
					root = item.get("phy_path") + "";
					String title = item.get("title") + "";
					// Splits the picked path into root and folder, e.g. "/mnt/sdcard" with title
					// "sdcard" gives root "/mnt/" and sd_path "sdcard/", shown as "/mnt/sdcard/".
					root = root.replace(title, "");
					sd_path = title + "/";
					Log.d(tag, "sd_path = " + sd_path);
					Log.d(tag, "root = " + root);
					title_path.setText(root + sd_path); //change path
			        getList(root + sd_path);
			        setAdapter();
				}
			});
			b2.setCancelable(true);
     	    AlertDialog dialog = b2.create();
     	    dialog.show();
		}
    }
    
    //新增資料夾結果
	Handler new_dir_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = new Bundle();
			Boolean result = msg.getData().getBoolean("result");
			if (result) {
		    	 Toast.makeText(
		    			 Location_FileDialog.this, 
		    			 getResources().getString(R.string.folder_create_complete),
		    			 Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(
						Location_FileDialog.this, 
		    			getResources().getString(R.string.folder_create_failed), 
		    			Toast.LENGTH_SHORT).show();
			}
			String path = ""+title_path.getText();
			openFolder(path);
		}
	 };
    
    /**
     * The new folder goes under the folder in title_path; the Create button hides the keyboard and
     * does the work on a separate thread, then reports through new_dir_handler.
     */
    private void createFolder() {
    	AlertDialog alert = new AlertDialog.Builder(this).create();
    	View alertView = getLayoutInflater().inflate(R.layout.new_folder, null);
    	final EditText text = (EditText)alertView.findViewById(R.id.new_folder_name);
    	alert.setView(alertView);
    	alert.setCancelable(true);
    	
    	alert.setButton(DialogInterface.BUTTON_POSITIVE, 
    					getResources().getString(R.string.alert_dialog_create), 
            			new DialogInterface.OnClickListener() {
	    	         public void onClick(DialogInterface dialog, int which) {
	    	        	 InputMethodManager imm = (InputMethodManager) Location_FileDialog.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
	                     imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	    	        	 new Thread(new Runnable() {
								
	    			    	 @Override
	    					public void run() {
	    			    		String title = ""+title_path.getText();
	    			    		// A title ending in "/" yields a double slash, e.g.
	    			    		// "/mnt/sdcard/CyvaTo//Music", which java.io.File reduces to a
	    			    		// single separator.
	    			    		String path = title + "/" + text.getText();
	    	    	        	Boolean result = false;
	    			    		try {
	    			    			File file = new File(path);
	    			    			// mkdir creates one level only: it returns false if the name
	    			    			// exists already or the parent is missing, and a failure is
	    			    			// reported, not thrown.
	    			    			result = file.mkdir();
	    						} catch (Exception e) {
	    							Log.w(tag, "建立資料夾失敗, "+e.getMessage());
	    						}
	    						Message m = new Message();
	    						Bundle data = new Bundle();
	    						data.putBoolean("result",result);
	    						m.setData(data);
	    						new_dir_handler.sendMessage(m);
	    			    	 }
	    	        	 }).start();
	    	         }
    	     });
    	
    	alert.setButton(DialogInterface.BUTTON_NEGATIVE, 
    						getResources().getString(R.string.alert_dialog_cancel),
    						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								InputMethodManager imm = (InputMethodManager) Location_FileDialog.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
							}
    						});
    	     
    	alert.show();
    }
    
    /**
     * The title is updated at once, though the rows arrive later; when the new folder has entries,
     * refreshListTitle then sets the title again from the first row.
     */
    private void openFolder(String folderURI) {
    	file_list.clear();
        getList(folderURI);
    	title_path.setText(folderURI);
    }
    
    /**
     * Sorts in place; called on the worker thread in getList and again on the main thread in
     * setAdapter.
     */
    public static void sortByName(ArrayList<HashMap<String, Object>> f_listCell) {
		Comparator<HashMap<String, Object>> sortByName = new FileInfoListComparator.SortByName();
		// The sort type is set on FileInfoListComparator from CyvaToSiteInfo.LIST_SORT before
		// sorting, since the comparator reads it from there.
		FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
		Collections.sort(f_listCell, sortByName);
	}
    
    /**
	 * 讀取媒體資料
	 */
    private ArrayList<HashMap<String, Object>> getList(final String root) {
    	// The dialog cannot be cancelled by the user; only myThreadHandler dismisses it, once the
    	// listing has been delivered.
    	progressDialog = ProgressDialog.show(this, "", getString(R.string.msg_progress_login), true, false);
    	new Thread(new Runnable() {
			public void run() {
				final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            	File f = new File(root);
            	File[] files = f.listFiles();
            	if (files == null) {
            		// 無法讀取的路徑視為空資料夾
            		files = new File[0];
            	}
				for (int i = 0; i < files.length; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					File file = files[i];
					// w is only logged; rows are kept or skipped by readability alone.
					boolean r = file.canRead(), w = file.canWrite();
					if (r) { 
						// Names starting with "." and the two listed names are left out of the
						// listing.
						if ( file.getName().substring(0, 1).equals(".")
								|| file.getName().equals("com.vbox.android")
								|| file.getName().equals("iDC")){
							continue; //system hidden folder
						}
						// itemType true marks a folder for the click listener, and itemPath (the
						// parent folder) is what refreshListTitle shows.
						if(file.isDirectory()) {  //file is a directory 
							map.put("itemDirText", file.getName());
							map.put("itemFileText", "");
							map.put("itemSize", "");
							map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
							map.put("itemDirImage", String.valueOf(R.drawable.folder_blue));
							map.put("itemFileImage", "");
							map.put("itemSyncStateIcon", "");
							map.put("itemType", true);
							map.put("itemAbsPath",file.getPath());
							map.put("itemPath", file.getParent());
							map.put("itemText", file.getName());
						} else {
							map.put("itemDirText", "");
							map.put("itemFileText", file.getName());
							map.put("itemSize", UnitUtils.convertUnit(file.length()));
							map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
							map.put("itemDirImage", "");
							// The file icon is picked from the lower-cased extension.
							map.put("itemFileImage", String.valueOf(IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())));
							map.put("itemSyncStateIcon", "");
							map.put("itemType", false);
							map.put("itemAbsPath",file.getPath());
							map.put("itemPath", file.getParent());
							map.put("itemText", file.getName());
						}
						list.add(map);
						
					} else {
						Log.w(tag, file.getName() +"," +r + "," + w);
					}
				}
				sortByName(list);

				// Both the post and the message go to the same main-thread queue in order, so
				// file_list is replaced before handleMessage reads it.
				myThreadHandler.post(new Runnable() {
					public void run() {
						file_list = list;
					}
				});
        		myThreadHandler.sendEmptyMessage(0);
			}
		}).start();
        
        // Returns the list held at call time, not the one being built; the new rows reach
        // file_list only through myThreadHandler.
        return file_list;
    }
    
    /**
	 * 綁定Adapter
	 */
	private void setAdapter() {
		// Builds a new adapter on each call; the keys in Item.FileList.ITEMS_FOR_SEND_FILE map in
		// order onto the seven view ids.
		sortByName(file_list);

		listAdapter = new CustomListAdapter(this, file_list, R.layout.location_send_file_listitem, Item.FileList.ITEMS_FOR_SEND_FILE, new int[] {R.id.DirTextView, 
				R.id.FileTextView,R.id.FileSizeTextView,R.id.LastModifiedTimeTextView, R.id.Dir_ResImageView, R.id.File_ResImageView,R.id.SyncStateImageView});
		file_lv.setAdapter(listAdapter);
		
	
		
	}
	
	private Handler myThreadHandler = new Handler() {
		// Runs on the main thread after each listing; an empty folder leaves the title unchanged,
		// while a non-empty one gets its title from the first row.
		public void handleMessage(Message msg) {
	       	if( file_list.size() == 0 ) {
		   		setAdapter();
		   		emptyText.setText(R.string.empty_folder);
		   	} else {
		   		emptyText.setText("");
		   		setAdapter();	        		
			    refreshListTitle();    //此行到這可能會有問題,不應該更動原有path
		   	}
	       	if (progressDialog != null && progressDialog.isShowing()) {
	       		progressDialog.dismiss();
        	}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}
    
	private AdapterView.OnItemClickListener file_lv_click_listener = 
			new AdapterView.OnItemClickListener() {
        	
    		@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{
    			//檢查此位置是否為資料夾,若是則變化後路徑並變動顯示內容
    			HashMap<String, Object> selectedRes = (HashMap<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);//利用selectedRes對應座標取出選取物件hash表
    			// Only folder rows respond to a tap; tapping a file does nothing.
    			if( (Boolean) selectedRes.get("itemType") ) {
    				String aUri = "" + selectedRes.get("itemAbsPath");
    				Log.v(tag, "aUri = " + aUri);
    				openFolder(aUri);
    			}
    		}
    	};    
    	
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
   	   // Back moves up one level: "/mnt/sdcard/CyvaTo/Music" lists "/mnt/sdcard/CyvaTo/" and
   	   // consumes the key, while "/mnt/sdcard/CyvaTo" with root "/mnt/sdcard/" finishes with
   	   // PATH_SELECTION_ABORT.
   	   if (keyCode == KeyEvent.KEYCODE_BACK) {
   		   String current_path = ""+title_path.getText();
   		   if (current_path.endsWith("/")) current_path = current_path.substring(0, current_path.length()-1);
   		   // Keeps everything up to and including the last "/", e.g. "/mnt/sdcard/CyvaTo" becomes
   		   // "/mnt/sdcard/", so it can be compared with root, which ends in "/".
   		   current_path = current_path.substring(0, current_path.lastIndexOf("/")+1);
   		   if (current_path.equals(root)) {
   			   DomainController.resetTmpListItem_fa();
   			   back(PATH_SELECTION_ABORT);
   			   return super.onKeyDown(keyCode, event);
   		   } else {
   			   if( emptyText.getText().length() != 0 ) {
               	emptyText.setText("");
   			   }
   			   // title_path is not set here; it is updated from the first row once the listing
   			   // arrives, and an empty parent folder keeps the old title.
   			   getList(current_path);
   			   return true;
   		   }
   	   }
       return super.onKeyDown(keyCode, event);
   }
   
   /**
    * Both OK and cancel return the folder in title_path; only the "type" extra differs.
    */
   private void back(int type) {
	   	listAdapter = null;
        Intent intent = new Intent();
        String selected_path = getCurrentPath();
        // Strips one trailing slash, e.g. "/mnt/sdcard/CyvaTo/" is returned as "/mnt/sdcard/CyvaTo".
        if( selected_path.lastIndexOf("/") == selected_path.length()-1 )
        	selected_path = selected_path.substring(0, selected_path.length()-1);
        intent.putExtra("type", type); 
        intent.putExtra("selected_path", selected_path);
        this.setResult(RESULT_OK, intent);
        this.finish();
   }
   
   /**
    * Called only when file_list has rows, since get(0) needs one; a row at
    * "/mnt/sdcard/CyvaTo/a.mp3" sets the title to "/mnt/sdcard/CyvaTo", with no trailing slash.
    */
   public void refreshListTitle() {
		if (file_list != null)
			title_path.setText(file_list.get(0).get("itemPath").toString());
        else
        	title_path.setText(root);
   }
   
	/**
	 * The current directory is not stored anywhere else, so this text is the path that gets
	 * returned.
	 */
	private String getCurrentPath() {
		String title = ""+title_path.getText();
		return title;
	}
}
