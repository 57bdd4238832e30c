/*
 * Lets the user pick a folder and returns its path to the Activity that started it. The starting
 * Intent supplies the first folder and a root path. Each folder is read on a worker thread into a
 * list of maps, sorted, and handed to the main thread, which rebuilds the list adapter and sets
 * the title to the folder shown. The title text is the shared state: opening a folder, going up
 * with Back, making a folder and the returned result all read or write it. On each resume a
 * background scan offers writable USB devices as other places to browse.
 */
package com.cyvato.android.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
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

//##########################
// 選擇「路徑」（或目標）的Dialog
public class Location_FileDialogEX extends Activity {
	private static final String tag = "Location_FileDialogEX";
	
	// 資料夾內容放這，再給畫面顯示的listview列表
	private CustomListAdapter listAdapter=null;
	/**
	 * One map per visible entry, keyed by item fields such as itemType, itemAbsPath and itemPath;
	 * getList replaces it on a worker thread and the main-thread handler then binds it.
	 */
	private ArrayList<HashMap<String,Object>> file_list=new ArrayList<HashMap<String,Object>>();
	
	private ListView file_lv=null;
	private Button okBtn=null;
	private Button cancelBtn=null;
	private Button newDirBtn=null;
	private TextView emptyText=null;
	/**
	 * createFolder, the Back key, new_dir_handler and back() all take the current folder from this
	 * text.
	 */
	private TextView title_path=null; //現在所在根目錄名稱，要做比較用的
	/**
	 * Shown by getList and dismissed by myThreadHandler once the listing is bound.
	 */
	private ProgressDialog progressDialog=null;
	ProgressDialog checkDialog=null;

	/**
	 * The defaults are replaced in onCreate by the Intent extras; Back compares the parent path
	 * against root to decide when to leave.
	 */
	private String root="/mnt/sdcard/";
	private String sd_path="CyvaTo/";
	private String origin_path="";
	
	/**
	 * Returned in the "type" extra; the result code itself is RESULT_OK for both.
	 */
	public final int PATH_SELECTION_OK=999,
					 PATH_SELECTION_ABORT=-999;
	
//##########################
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting Intent must carry extras, since b is used without a null check.
		Bundle b=getIntent().getExtras();
		origin_path=b.getString("origin_path");
		root=b.getString("root");
		sd_path=b.getString("sd_path");
		
		Log.v(tag, "origin_path = "+origin_path);
		
		// A window feature must be requested before setContentView, and the custom title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.location_pick_dir);
    	getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.location_pick_dir_title);
		
		// Views must be found before listeners are attached and before title_path is written
		// below.
		init();
		setlistener();
		// The picker opens in the folder it was given; a storage device can then be picked.
		title_path.setText(origin_path);
		getList(origin_path);
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the storage menu reappears each time the picker returns to the
		// foreground.
		showStorageOptions();
	}
	
	private void showStorageOptions(){
		CheckStorage task  = new CheckStorage();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	/**
	 * The two lists are filled in step by CheckStorage, so the item at index which names the
	 * device at the same index in usbdev.
	 */
	private void showStorageMenu(final ArrayList<File> usbdev,final ArrayList<String> devName){
		AlertDialog.Builder b2 = new AlertDialog.Builder(this);
		String[] items = devName.toArray(new String[devName.size()]);
		b2.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(Location_FileDialogEX.this, "select "+usbdev.get(which).getAbsolutePath(), Toast.LENGTH_SHORT).show();
					title_path.setText(usbdev.get(which).getAbsolutePath());
					// Browsing moves to the chosen device; the title is set first so later actions
					// use the device path.
					getList(usbdev.get(which).getAbsolutePath());
				}
			}
		);
		AlertDialog dialog = b2.create();
		dialog.show();
	}
	
//##########################
	/**
	 * 初始化相關元件
	 */
	private void init(){
		file_lv=(ListView)findViewById(R.id.file_listview);
		emptyText=(TextView)findViewById(R.id.EmptyTextView);
		okBtn=(Button)findViewById(R.id.okBtn);
		cancelBtn=(Button)findViewById(R.id.cancelBtn);
		newDirBtn=(Button)findViewById(R.id.newDirBtn);
		
		title_path=(TextView)findViewById(R.id.title_path);
	}
	
	
	private void setlistener(){
    	file_lv.setOnItemClickListener(file_lv_click_listener);
    	
    	cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back(PATH_SELECTION_ABORT);
			}
		});
    	
    	newDirBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createFolder();
			}
		});
    	
    	okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back(PATH_SELECTION_OK);
			}
		});
    	
    	file_lv.setOnFocusChangeListener(fileListFocusListener);
	}
	
	/**
	 * 建立新資料夾
	 */
	private void createFolder(){
		// The name is taken from an inflated EditText; the folder is made on a worker thread and
		// the result comes back through new_dir_handler.
		AlertDialog alert= new AlertDialog.Builder(this).create();
		
		// 將new_folder.xml設給alert對話框
		LayoutInflater inflater = this.getLayoutInflater();
		final View alertView=inflater.inflate(R.layout.new_folder, null);
		final EditText text=(EditText) alertView.findViewById(R.id.new_folder_name);
		alert.setView(alertView);
		
		alert.setCancelable(true);
		
		// Ok 加到alert對話框的選項上
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.alert_dialog_create),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		    		new Thread(new Runnable() {
						@Override
						public void run() {
							String title=""+title_path.getText();
							// For example a title of "/mnt/sdcard/CyvaTo" and a name of "Music"
							// give "/mnt/sdcard/CyvaTo/Music".
							String path=title+"/"+text.getText();
							Boolean result=false;
							try {
								File file=new File(path);
								// mkdir returns false rather than throwing when the folder already
								// exists or its parent is missing; an exception is logged and
								// result stays false.
								result=file.mkdir();
							} catch (Exception e) {
								Log.w("Location_FileDialogEX", "建立資料夾失敗, "+e.getMessage());
							}
							Message m=new Message();
							Bundle data=new Bundle();
							data.putBoolean("result", result);
							m.setData(data);
							// The handler was created on the main thread, so the toast and list
							// refresh run there rather than on this worker.
							new_dir_handler.sendMessage(m);
						}
					}).start();
		    }
		});
		// cancel 加到alert對話框的選項上
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.alert_dialog_cancel),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		    }
		});

		alert.show();
	}
	
	private Handler focus_alternate_handler=new Handler();
	/**
	 * Whenever the list gains focus, the first row is selected; posting at the front of the queue
	 * runs this before other pending work.
	 */
	private OnFocusChangeListener fileListFocusListener=new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						file_lv.setSelection(0);
					}
				});
			}
		}
	};
	/**
	 * 開啟資料夾
	 * @param folderURI
	 */
	private void openFolder (String folderURI){
		
		// remove all list items from file_list.
		// notify the ListView to get new itemTexts.
		file_list.clear();
		
		// The listing is filled asynchronously; the adapter is notified now of the cleared list,
		// and myThreadHandler binds the new one later.
		getList(folderURI);
		listAdapter.notifyDataSetChanged();
		title_path.setText(folderURI);
	}
	
	/**
	 * Reports the mkdir outcome, then reloads the current folder so a new folder appears in the
	 * list.
	 */
	Handler new_dir_handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle data=new Bundle();
			data=msg.getData();
			Boolean result=data.getBoolean("result");
			if(result){
				Toast.makeText(Location_FileDialogEX.this, getResources().getString(R.string.folder_create_complete), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(Location_FileDialogEX.this, getResources().getString(R.string.folder_create_failed), Toast.LENGTH_SHORT).show();
			}
			String path=""+title_path.getText();
			openFolder(path);
		}
	};
	
	/**
	 * The sort type is set on FileInfoListComparator before sorting, so the order follows the
	 * site's configured LIST_SORT setting.
	 */
	public static void sortByName(ArrayList<HashMap<String,Object>> list){
    	Comparator<HashMap<String,Object>> cmp=new FileInfoListComparator.SortByName();
    	FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
    	Collections.sort(list, cmp);
    }
	
	/**
	 * 在背景讀取指定資料夾的檔案列表
	 * @param root
	 * @return
	 */
    private ArrayList<HashMap<String,Object>> getList(final String root){
    	// The progress dialog stays up until myThreadHandler dismisses it after the listing is
    	// bound.
    	progressDialog = ProgressDialog.show(this, "", getString(R.string.msg_progress_login),true,false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new list is built here rather than clearing the old one; the handler reads the
				// field after this thread finishes.
				file_list=new ArrayList<HashMap<String,Object>>();
				File f=new File(root);
			    File[] files=f.listFiles();
			    // listFiles returns null for an unreadable path or a non-folder, which is treated
			    // as an empty folder.
			    if(files==null)
			    	files=new File[0];
			    for(int i=0;i<files.length;i++)
			    { 
			     HashMap<String,Object> map = new HashMap<String, Object>();
			     File file=files[i];
			     // Hidden entries starting with "." and the two named folders are left out of the
			     // listing.
			     if (file.getName().substring(0, 1).equals(".")) {
			    	 continue;
				}else if(file.getName().equals("com.vbox.android")||
						 file.getName().equals("iDC")){
						 continue;
				}
			     // Folders and files fill the same keys; itemType is the Boolean the click
			     // listener uses to tell them apart.
			     if(file.isDirectory())
			     { 	 
			    	map.put("itemDirText", file.getName());
			    	map.put("itemFileText", "");
			    	map.put("itemSize","");
			    	map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
			    	map.put("itemDirImage", ""+R.drawable.folder_blue);
			    	map.put("itemFileImage", "");
			    	map.put("itemSyncStateIcon", "");
			    	map.put("itemType", true);
			    	map.put("itemAbsPath", file.getPath());
			     	map.put("itemPath",file.getParent());
			     	map.put("itemText", file.getName());
			     }else
			     {
			    	map.put("itemDirText","");
			    	map.put("itemFileText", file.getName());
			    	map.put("itemSize",UnitUtils.convertUnit(file.length()));
			    	map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
			    	map.put("itemDirImage", "");
			    	// The file icon is chosen from the lower-cased extension.
			    	map.put("itemFileImage", IconParser.file_Icon(FileUtils.getExtension(file.getName()).toLowerCase())+"");
			    	map.put("itemSyncStateIcon", "");
			    	map.put("itemType", false);
			    	map.put("itemAbsPath", file.getPath());
			     	map.put("itemPath",file.getParent());
			     	map.put("itemText", file.getName());
			     }
			     file_list.add(map);
			    }
			    
				sortByName(file_list);
				// Signals the main thread that file_list is complete; the message content is not
				// used.
				myThreadHandler.sendEmptyMessage(0);
			}
		}).start();
    	return file_list;
    }
    
    private Handler myThreadHandler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		// An empty folder still gets an adapter so the old rows are cleared, and shows the
    		// empty-folder text instead of updating the title.
    		if (file_list.size()==0) {
    			setAdapter();
    			emptyText.setText(R.string.empty_folder);
    		}
    		else{
    			emptyText.setText("");
    			setAdapter();
	    		refreshListTitle();
	    	}
    		// The dialog may already be gone if it was dismissed elsewhere, so it is checked
    		// before dismissing.
    		if (progressDialog!=null&&progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    	}
    };

    /**
     * A new adapter is built on each refresh instead of updating the old one.
     */
    private void setAdapter(){
    	sortByName(file_list);
    	// The seven view ids pair with the folder and file text, size, time, the two images and
    	// the sync icon.
    	listAdapter=new CustomListAdapter(this, file_list, R.layout.location_send_file_listitem,
    							Item.FileList.ITEMS_FOR_SEND_FILE, new int[]{R.id.DirTextView,R.id.FileTextView,R.id.FileSizeTextView,R.id.LastModifiedTimeTextView,
																R.id.Dir_ResImageView,R.id.File_ResImageView,R.id.SyncStateImageView});
    	file_lv.setAdapter(listAdapter);
    }
    
    // 現在所在根目錄名稱，要拿去比較用的
    public void refreshListTitle(){
    	// The title becomes the parent of the first entry, which is the folder just listed;
    	// File.getParent gives it without a trailing slash.
    	if(file_list!=null)
    		title_path.setText(file_list.get(0).get("itemPath").toString());
    	else
    		title_path.setText(root);
    }
	
	/**
	 *  click action for each list item.
	 */
	// 點選列表 List 的時候
	private OnItemClickListener file_lv_click_listener=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			HashMap<String, Object> selectedRes=(HashMap<String, Object>)parent.getAdapter().getItem(position);
			// Only folder rows react to a click; file rows are shown but cannot be picked.
			if((Boolean) selectedRes.get("itemType")){
				String aUri=""+selectedRes.get("itemAbsPath");
				Log.v(tag, "aUri = " + aUri);
				openFolder(aUri);
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean rv = false;
		// Back walks up one folder at a time instead of closing the picker.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			String current_path=""+title_path.getText();
			// This keeps everything up to and including the last "/". For example,
			// "/mnt/sdcard/CyvaTo/Photos" becomes "/mnt/sdcard/CyvaTo/".
			current_path=current_path.substring(0,current_path.lastIndexOf("/")+1);
			// Once the parent is the root, or the path cannot go further up, Back leaves the
			// picker with the abort code instead of going further up.
			if(current_path.equals(root)||current_path.equals(""+title_path.getText())){
				DomainController.resetTmpListItem_fa();
				back(PATH_SELECTION_ABORT);
				rv=super.onKeyDown(keyCode, keyEvent);;
			}
			else{
				if(emptyText.getText().length()!=0)
					emptyText.setText("");
				// The title is updated later by refreshListTitle when the parent's listing
				// arrives.
				getList(current_path);
				// Returning true consumes the key so the Activity is not finished.
				rv=true;
			}
			
		}
		else
			rv=super.onKeyDown(keyCode, keyEvent);
		return rv;
		
	}
	/**
	 * Returns the current folder as the result for both OK and cancel; the caller tells them apart
	 * by the type extra.
	 */
	private void back(int type){
		listAdapter=null;
		Intent intent=new Intent();
		String selected_path=getCurrentPath();
		// This drops one trailing slash, so "/mnt/sdcard/CyvaTo/" is returned as
		// "/mnt/sdcard/CyvaTo".
		if((""+selected_path.lastIndexOf("/")).equals((""+(selected_path.length()-1)))){
			selected_path=selected_path.substring(0, selected_path.length()-1);
		}
		intent.putExtra("type", type);
		intent.putExtra("selected_path", selected_path);
        // RESULT_OK is sent even for an abort, so the type value carries the outcome.
        setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	
    private String getCurrentPath(){
		String title=""+title_path.getText();
		return title;
    }

    
    /**
     * Scans for USB storage off the main thread and then shows the devices found as a menu.
     */
    class CheckStorage extends AsyncTask<String,String, String>{
	    ArrayList<File> usbdev;
	    ArrayList<String> devName;
	    public CheckStorage (){
	    	usbdev = new ArrayList<File>();
	  	    devName = new ArrayList<String>();
	    }
	    
    	@Override
		public void onPreExecute() {
			// A dialog left over from an earlier resume is dismissed before a new one is shown.
			if (checkDialog!=null&&checkDialog.isShowing()) {
				checkDialog.dismiss();
			}
			checkDialog = ProgressDialog.show(Location_FileDialogEX.this, "",
										"尋找儲存裝置....");
		}
		
    	@Override
		protected String doInBackground(String... arg) {
    		String rv =null;
    		
    		try {
	    		Log.v(tag, "======");
				File f = new File("/mnt/usb");
				if (f.exists()) {
					// Each child of /mnt/usb is one candidate device; only writable ones are kept,
					// and devName gets the bare name before the log suffix is added.
					for (File test : f.listFiles()) {
						String name = test.getName();
						boolean w = test.canWrite();
						// usbdev and devName are filled together so their indexes stay paired for
						// showStorageMenu.
						if(w){
							devName.add(name);
							name+=" - can write";
							usbdev.add(test);
						}else{
							name+=" - cant write";
						}
						Log.d(tag, ""+name);
					}
					
				}else {
					Log.d(tag, "/mnt/usb not exist, try another");
					// This fallback path is only checked and logged; nothing is added to the lists
					// from it.
					File f1 = new File("/mnt/usbdisk");
					if (f1.exists()&&f1.canWrite()) {
						Log.d(tag, "usddisk is writable");
					}
				}
				Log.v(tag, "======");
			} catch (Exception e) {
				Log.w(tag, "check storage devices failed, "+e.getMessage());
			}
    		// The result is always null; the lists kept on the task carry what was found.
    		return rv;
		}
    	
		@Override
		public void onPostExecute(String result) {
			if (checkDialog!=null&&checkDialog.isShowing()) {
				checkDialog.dismiss();
			}
			// The menu is shown even when nothing was found, in which case it has no items.
			showStorageMenu(usbdev, devName);
		}
    	
    }

}
