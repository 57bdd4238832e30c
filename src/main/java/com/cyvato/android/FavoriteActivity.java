/*
 * Lists one folder under the favourites directory on external storage, lets the user walk into
 * subfolders, opens files with a player or viewer chosen by their icon type, and, in a
 * multi-select mode, copies, moves or deletes the chosen entries. The text of path_title is the
 * current folder: listing, back navigation, refresh and folder creation all read it. getList
 * builds row maps on a worker thread and posts them to myThreadHandler, which replaces file_list
 * and rebinds the adapter. Copy and move set currentMode first, then open Location_FileDialog, and
 * onActivityResult reads that mode to start CopyTask or MoveTask. Every task ends by clearing
 * selected_list and reloading the folder.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.android.browser.Location_FileDialog;
import com.cyvato.android.command.Command;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.video.VideoViewer;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FavoriteActivity extends Activity {

	private static final String tag = "FavoriteActivity";
	
	private static String root = "/mnt/sdcard/";
	/**
	 * Static fields are set once when the class loads, so basic keeps the favourites folder name
	 * read at that moment.
	 */
	private static String sd_path = CyvaToEnv.FavoriteDir;
	private static String basic = root + sd_path;
	private CustomListAdapter ListAdapter = null;
	/**
	 * Rows of the folder on screen. myThreadHandler replaces this reference with a fresh list
	 * after each load rather than filling the old one.
	 */
	private ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>(); 
	/**
	 * Holds the same map objects as file_list. contains and remove compare maps by content, and
	 * rows differ at least in itemAbsPath, so one row never matches another.
	 */
	private ArrayList<HashMap<String, Object>> selected_list = new ArrayList<HashMap<String, Object>>();
	private ListView file_lv = null;
	private TextView emptyText = null;
	private TextView path_title = null;
	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	/**
	 * progressDialog covers folder loading, waitDialog covers delete and move, and waitDialog2
	 * covers copy.
	 */
	private ProgressDialog progressDialog = null;
	ProgressDialog waitDialog2;
	private ProgressDialog waitDialog = null;
	private String origin_path = "";
	
	/**
	 * PATH_SELECTION_OK is compared with the "type" extra that the path picker returns.
	 */
	public final int PATH_SELECTION_OK = 999;
	public final int PATH_SELECTION_ABORT = -999;
	private final int IN_NORMAL = 1;
	private final int IN_MULTI_SELECT = 2;
	/**
	 * IN_COPY and IN_MOVE last only from choosing the action until the picker result is handled.
	 */
	private final int IN_COPY = 3;
	private final int IN_MOVE = 4;
	private int currentMode = IN_NORMAL;
	/**
	 * Loaded by restore_record. file_browser sends images to LazyImageViewer and video_player
	 * sends non-mp3 media to VideoViewer; when false, OpenFileCommand is used instead.
	 */
	private boolean file_browser = true;
	private boolean video_player = true;
	
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	/**
	 * Records whether the select-all button currently offers "deselect all".
	 */
	private boolean IS_SELECT_ALL = false;
	
    private static final String pref = "pref";
    private static final String pref_file_browser = "pref_file_browser";
    private static final String pref_video_player = "pref_video_player";
    /**
     * Created on the main thread, so its runnables run on the UI thread.
     */
    private Handler focus_alternate_handler = new Handler();

	
	@Override
	protected void onResume() {
		Log.d(tag, "onReusme");
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView and setFeatureInt after it, or the
		// custom title cannot be installed.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.favorite_activity);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.favoritelisttitle_new);
		 // init must run before setlistener, because the listeners are attached to the views that
		 // init looks up.
		 init();
		 setlistener();
		 ViewManager.register(this);

		 // mkdirs also creates missing parent folders. The result is only logged, and the screen
		 // loads either way.
		 Boolean result = false;
		 try {
			 File file = new File(basic);
			 if(!file.exists()) {
				result = file.mkdirs();				 
			} else {
				result = true;
			}
				
		 } catch (Exception e) {
			 Log.w(tag, "建立 CyvaTo 資料夾失敗, " + e.getMessage());
		 }
		 Log.v(tag, "folder exist? " + result );
		 
		 // Preferences are read before the first list appears, so the first tap already follows
		 // the saved viewer choices.
		 restore_record();
		 
		 // The title is set before loading because myThreadHandler reads it to choose the
		 // empty-folder message. setAdapter binds the list as it stands (empty at start), so
		 // ListAdapter is never null when a button or handler calls notifyDataSetChanged.
		 path_title.setText(basic);
		 getList(basic);
		 setAdapter();
	}

	private void init(){
		file_lv = (ListView) findViewById(R.id.file_listview);
		emptyText=(TextView) findViewById(R.id.EmptyTextView);
		path_title=(TextView) findViewById(R.id.title);
		homeBtn = (ImageButton) findViewById(R.id.homeBtn);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
		multiBtn = (ImageButton) findViewById(R.id.multiBtn);
		file_process = (Button) findViewById(R.id.file_process);
		file_add = (Button) findViewById(R.id.file_add);
		file_select_all = (Button) findViewById(R.id.file_select_all);
		extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);
		file_ok = (Button) findViewById(R.id.file_ok);
		file_cancel = (Button) findViewById(R.id.file_cancel);
		extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);  
	}
	
		private void setlistener(){
			file_lv.setOnItemClickListener(file_lv_click_listener);
			homeBtn.setOnClickListener(homeBtnClickListener);
			backBtn.setOnClickListener(backBtnClick);
			refreshBtn.setOnClickListener(refreshBtnClick);
			multiBtn.setOnClickListener(multiBtnClickListener);
			file_lv.setOnFocusChangeListener(fileListFocusListener);
			file_process.setOnClickListener(file_process_click);
			file_add.setOnClickListener(file_add_click);
			file_select_all.setOnClickListener(select_all_click);
		}
		

		/**
		 * Each time the list gains focus, selecting row 0 is posted at the front of the UI queue
		 * so it runs before other pending work.
		 */
		private OnFocusChangeListener fileListFocusListener = new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							file_lv.setSelection(0);
						}});
				}
			}
		};
		

		/**
		 * While focused, the home button swaps to the white icon, and it swaps back when focus
		 * leaves.
		 */
		private OnFocusChangeListener homeBtnFocusListener = new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					homeBtn.setImageResource(R.drawable.ic_menu_home_white);
				} else {
					homeBtn.setImageResource(R.drawable.ic_menu_home);
				}
			}
		};

		private OnFocusChangeListener multiBtnFocusListener = new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					multiBtn.setImageResource(R.drawable.mutidata_white);
				} else {
					multiBtn.setImageResource(R.drawable.mutidata);
				}
			}
		};
		
		private OnClickListener file_process_click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action dialog opens only when at least one row is selected; otherwise a
				// toast explains why.
				if(selected_list.size() == 0) {
					Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
					return;
				} else {
					showOptions();	
				}
			}
		};
		
		private OnClickListener file_add_click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				createFolder();
			}
		};

		private OnClickListener select_all_click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label always shows the action the next press will take, so after select_all
				// it reads "deselect all".
				if(IS_SELECT_ALL) {
					deselect_all();
					IS_SELECT_ALL = false;
					file_select_all.setText(getResources().getString(R.string.file_select_all_text));
				} else {
					select_all();
					IS_SELECT_ALL = true;
					file_select_all.setText(getResources().getString(R.string.file_deselect_all_text));
				}
			}
		};
		
		private OnClickListener multiBtnClickListener = new OnClickListener() {
			public void onClick(View v) {
				// Both branches set the button state before reloading, because myThreadHandler
				// picks the checkbox layout by checking multiBtn.isSelected() when the rows
				// arrive. The selection is cleared in both branches, so each mode starts empty.
				if(multiBtn.isSelected()) {
					multiBtn.setSelected(false);
					currentMode = IN_NORMAL;
					selected_list.clear();
					getList(""+path_title.getText());
					setFlowMenu();	
				}else{
					multiBtn.setSelected(true);
					currentMode = IN_MULTI_SELECT;
					selected_list.clear();
					getList(""+path_title.getText());
					setFlowMenu();
				}
			}
		};
		
		private OnClickListener homeBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This activity is unregistered first, so contains reports only other open
				// screens. CyvaTo is started only when it is not already open.
				ViewManager.unRegister(FavoriteActivity.this);
				if(!ViewManager.contains("CyvaTo")){
					startActivity(new Intent(FavoriteActivity.this, CyvaTo.class));
				}
				finish();
			}
		};
		
		private OnClickListener backBtnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String current = ""+path_title.getText();
				current = current.trim();
				// At the favourites root, or at root plus "CyvaTo", back returns to the main
				// screen. Any deeper folder goes up one level.
				if(current.equals(root + sd_path) || current.equals(root + "CyvaTo")) {
					startActivity(new Intent(FavoriteActivity.this, CyvaTo.class));
					finish();
				} else {
					// onKeyDown branches only on its keyCode argument, so this acts as a back
					// press that goes up one folder.
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
					onKeyDown(KeyEvent.KEYCODE_BACK, event);					
				}
			}
		};
		
		private OnClickListener refreshBtnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				//刷新目前檔案列表
				if(currentMode == IN_NORMAL) {
					String current = ""+path_title.getText();
					file_list.clear();
					ListAdapter.notifyDataSetChanged();				
					openFolder(current);
				} else {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
					onKeyDown(KeyEvent.KEYCODE_BACK, event);					
				}
			}
		};
		
		private OnItemLongClickListener fileLongClickListener = new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Returning false leaves the long press unconsumed.
				return false;
			}
		};
		
		private OnItemClickListener file_lv_click_listener = new OnItemClickListener()
		{
			// In multi-select a tap toggles the row's "itemListCheckBox" value between "selected"
			// and "" and keeps selected_list in step. Otherwise a file is opened by type and a
			// folder is listed.
			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				Adapter listAdapter = (Adapter)l.getAdapter();
				HashMap<String, Object> selectedRes = (HashMap<String, Object>)listAdapter.getItem(position);
				if(multiBtn.isSelected()) {
					// Every row gets this key set to "" in getList, so the equals call never sees
					// null.
					if(selectedRes.get("itemListCheckBox").equals("selected")){
						if(selected_list.contains(selectedRes)) {
							selected_list.remove(selectedRes);	
							Log.v(tag, "del " + selectedRes.get("itemText"));
						}
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");
					}else{
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "selected");
						if(!selected_list.contains(selectedRes)) {
							selected_list.add(selectedRes);
							Log.v(tag, "add " + selectedRes.get("itemText"));
						}
					}
					// The select-all label is kept in line with the counts. For example, with 3
					// rows, selecting the third while two are chosen gives 3 == 3, so the button
					// turns to "deselect all".
					if(selected_list.size() == file_list.size()) {
						IS_SELECT_ALL = true;
						file_select_all.setText(getResources().getString(R.string.file_deselect_all_text));
					} else {
						IS_SELECT_ALL = false;
						file_select_all.setText(getResources().getString(R.string.file_select_all_text));
					}
					ListAdapter.notifyDataSetChanged();
				}else{
					String ext = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
					// itemType holds true for folders, so this branch handles files.
					if(!(Boolean) selectedRes.get("itemType")) 
					{
						//定義檔案路徑及檔名
						String file_path = "" + selectedRes.get("itemAbsPath");
						String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
						// The icon that IconParser gives an extension serves as the file category
						// here: the music or video icon means playable media.
						if(IconParser.file_Icon(filetype) == R.drawable.music || 
								IconParser.file_Icon(filetype) == R.drawable.video)
						{
							// The player service is told to stop before new media opens; if the
							// stop request fails it is only logged and opening goes on.
							try{ command_sender(PlayerService.PLAYER_STOP); }
							catch(Exception e) { Log.w("debug_tag", "關閉音樂失敗, " + e.getMessage()); }
							// Only mp3 goes to FolderPlayer, with its folder and the file to start
							// from. Other music or video formats go to VideoViewer or to the
							// external opener, depending on video_player.
							if("mp3".equals(ext))
							{
								String target = "" + selectedRes.get("itemAbsPath");
								// This strips "/" plus the file name to get the folder. For
								// example, "/mnt/sdcard/CyvaTo/a/song.mp3" becomes
								// "/mnt/sdcard/CyvaTo/a".
								String folder = target.replace("/"+selectedRes.get("itemText"), "");
								Intent intent = new Intent(); 
								Bundle bundle = new Bundle();
								bundle.putString("folder_path", folder);
								bundle.putBoolean("remote", false);
								bundle.putString("preload", target);
								intent.putExtras(bundle);
								intent.setClass(FavoriteActivity.this, FolderPlayer.class);
								startActivity(intent);
							}
							else
							{
								if(video_player)
								{
									String url = file_path;
									Intent intent = new Intent(FavoriteActivity.this, VideoViewer.class);
									intent.putExtra("type", "local_file");
									intent.putExtra("dest", url);
									startActivity(intent);
								}
								else
								{
									Command openCommand = new OpenFileCommand(FavoriteActivity.this, file_path);
									Boolean.valueOf(openCommand.execute());
								}								
							}
						}else if(IconParser.file_Icon(filetype) == R.drawable.image && file_browser)
						{
							Intent intent = new Intent(); 
			          	    Bundle bundle = new Bundle();
			          	    bundle.putString("from", "FavoriteActivity");
			          	    String pic_path = selectedRes.get("itemAbsPath").toString();
			          	    Log.i("AAA", "pic_path: "+pic_path);
							bundle.putString("pic_path", pic_path);
							intent.putExtras(bundle);
							intent.setClass(FavoriteActivity.this, LazyImageViewer.class);
							startActivity(intent);
						}
						else
						{
							Command openCommand = new OpenFileCommand(FavoriteActivity.this, file_path);
							Boolean.valueOf(openCommand.execute());
						}
					} 
					else 
					{
						// itemAbsPath is the folder's own path, so the tap descends one level.
						String aUri = "" + selectedRes.get("itemAbsPath");
						openFolder(aUri);
					}					
				}
			}
		};
		
		private void showOptions() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The chosen item is matched by its text against the copy, move and delete strings, so
			// the array entries must use exactly those strings; their order does not matter.
			builder.setItems(R.array.favorite_extra_menu, new DialogInterface.OnClickListener() {  
			    public void onClick(DialogInterface dialog, int which) {  
			    	String[] items = getResources().getStringArray(R.array.favorite_extra_menu);
			    	if(items[which].equals(getResources().getString(R.string.extra_menu_copy))) {
			    		copy_files();
			    	} else if(items[which].equals(getResources().getString(R.string.extra_menu_move))) {
			    		move_files();
			    	} else if(items[which].equals(getResources().getString(R.string.extra_menu_delete))) {
			    		delete_files();
			    	} else {
			    		Log.d(tag, "選擇其他 : "+items[which]);
			    	}
			    }  
			}); 
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		/**
		 * Entering multi-select resets the label to "select all", since the mode starts with
		 * nothing selected.
		 */
		private void setFlowMenu() {
			if(currentMode == IN_MULTI_SELECT){
				file_select_all.setText(getResources().getString(R.string.file_select_all_text));
				extra_menu_layout.setVisibility(View.VISIBLE);
			} else {
				extra_menu_layout.setVisibility(View.GONE);
			}
		}

		/**
		 * Runs on the UI thread with the list built by getList. An empty list is bound with the
		 * normal layout even in multi-select, and the favourites message is shown when the title
		 * equals basic either as is or with a trailing "/" added.
		 */
		private Handler myThreadHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				file_list = (ArrayList<HashMap<String, Object>>) msg.obj;
				if(file_list.size() == 0)
				{
					setAdapter();
					String temp = ""+path_title.getText();
					Log.d(tag, "temp = " + temp);
					if(basic.equals(temp) || (basic.equals(temp+"/"))) {
						emptyText.setText(R.string.empty_folder_favorite);
					} else {
						emptyText.setText(R.string.empty_folder);
					}
						
				}
				else 
				{
					emptyText.setText("");
					// For a non-empty list the layout follows the multi-select button, and
					// refreshListTitle sets the title to the parent of the first row.
					if(multiBtn.isSelected())
						setAdapters();
					else
						setAdapter();
					refreshListTitle();
				}
				// The loading dialog is closed last, once the new rows are bound.
				if(progressDialog!=null&&progressDialog.isShowing())
					progressDialog.dismiss();
			}
		};
	
		/**
		 * getList returns before its thread finishes, so the size check here sees the list from
		 * before the reload. myThreadHandler sets the final empty text when the rows arrive.
		 */
		private void openFolder(String folderURI) {
			getList(folderURI);
			Log.d(tag, "folderURI, " + folderURI);
			path_title.setText(folderURI);
			if(file_list.size() == 0) 
			{
				ListAdapter.notifyDataSetChanged();			
				path_title.setText(folderURI);
				if(basic.equals(folderURI)) {
					emptyText.setText(R.string.empty_folder_favorite);
				} else {
					emptyText.setText(R.string.empty_folder);
				}
			} 
		}

		public static void sortByName (ArrayList<HashMap<String, Object>> list){
			// The sort type is stored on FileInfoListComparator itself before sorting, so it is
			// read from CyvaToSiteInfo on every call.
			Comparator<HashMap<String, Object>> cmp = new FileInfoListComparator.SortByName();
			FileInfoListComparator.setSort(SiteEnum.toSortType(CyvaToSiteInfo.LIST_SORT));
			Collections.sort(list, cmp);
		}
		
		private ArrayList<HashMap<String, Object>> getList(String root)
		{
			// Any earlier loading dialog is closed first so that two quick loads do not stack
			// dialogs. The new one is indeterminate and cannot be cancelled.
			if(progressDialog!=null&&progressDialog.isShowing()
					){
				progressDialog.dismiss();
			}
			emptyText.setText("");
			progressDialog = ProgressDialog.show(
					FavoriteActivity.this,
					getString(R.string.dialog_title),
					getString(R.string.msg_progress_login),
					true, false);
			// The background thread builds a brand-new list, which myThreadHandler assigns to
			// file_list instead of clearing the old one. Any adapter built before this still shows the old rows until
			// myThreadHandler rebinds it. The reference returned below is the list as it stood
			// before the thread ran, so callers get the results through file_list after the
			// handler fires.
			new Thread(new Runnable() {
				@Override
				public void run(){
					ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); // clear array
					// This root is the method parameter and hides the static root field.
					File dir = new File(root);
					File[] files = dir.listFiles(); // get the list of files in the directory
					if(files == null) {
						// folder is missing or unreadable
						files = new File[0];
					}
					for(int i=0;i<files.length;i++){
						HashMap<String, Object> map = new HashMap<String, Object>();
						File file = files[i];
						// Hidden names starting with ".", the content folder and two fixed names
						// are left out of the listing.
						if(file.getName().equals(CyvaToEnv.CONTENT_FOLDER_NAME) ||  (file.getName().substring(0,1).equals(".")) || 
								file.getName().equals("com.vbox.android") || file.getName().equals("iDC")) 
						{
							continue;
						}
						// Folders get an empty size, the blue folder icon and itemType true. Files
						// get a formatted size, an icon from their extension and itemType false.
						if(file.isDirectory()){
							map.put("itemDirText", file.getName());
							map.put("itemFileText", "");
							map.put("itemSize", "" );
							map.put("itemTime", UnitUtils.convertTime(file.lastModified()));
							map.put("itemFileImage", String.valueOf(R.drawable.folder_blue));						
							map.put("itemSyncStateIcon", "");
							map.put("itemType", true);
							map.put("itemAbsPath", file.getPath());
							map.put("itemPath", file.getParent());
							map.put("itemText", file.getName());
							map.put("itemListCheckBox", "");
						}else{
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
							String filetype = FileUtils.getExtension(map.get("itemText").toString()).toLowerCase();
							// Image and video rows also carry ItemLocalPath, set to the same path
							// as itemAbsPath.
							if(IconParser.file_Icon(filetype) == R.drawable.image ||
							   IconParser.file_Icon(filetype) == R.drawable.video)
							  {
								   map.put("ItemLocalPath",file.getPath());
							  }
						}
						
						list.add(map);
					}
					// The sort runs on the worker thread, and sortByName also sets the
					// comparator's static sort type.
					sortByName(list);
					// The list is handed over as msg.obj so that file_list is only ever replaced
					// on the UI thread.
					myThreadHandler.sendMessage(myThreadHandler.obtainMessage(0, list));
				}
			}).start();
			return file_list;
		}
		
		/**
		 * Builds a new adapter over file_list with the plain row layout; the item keys and the
		 * five view ids are passed as parallel arrays.
		 */
		private void setAdapter(){
			sortByName(file_list);
			ListAdapter = new CustomListAdapter(this, file_list, 
					R.layout.favorite_listitem, 
					Item.FileList.ITEMS_FOR_FAVORITE,
                    new int[]{R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView,  R.id.LastModifiedTimeTextView, R.id.File_ResImageView});
			
			file_lv.setAdapter(ListAdapter);
		} 

		/**
		 * Same as setAdapter but with the checkbox row layout, the select keys and a sixth view id
		 * for the checkbox.
		 */
		private void setAdapters(){
			sortByName(file_list);
			ListAdapter = new CustomListAdapter(this, file_list, 
					R.layout.favorite_listitems, 
					Item.FileList.ITEMS_FOR_FAVORITE_SELECT,
                    new int[]{R.id.DirTextView, R.id.FileTextView, R.id.FileSizeTextView,  R.id.LastModifiedTimeTextView, R.id.File_ResImageView, R.id.CheckBox1});
			
			file_lv.setAdapter(ListAdapter);
		} 
		
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.favorite_menu, menu);
			return true;
		}

		/**
		 * The menu is rebuilt each time it opens. In multi-select, "all selected" is a count
		 * comparison: with 2 of 5 rows chosen, 2 < 5 gives favorite_menu_multi, while 5 of 5 gives
		 * favorite_menu_multi_ex.
		 */
		public boolean onPrepareOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getMenuInflater();
			menu.clear();
			if(currentMode == IN_MULTI_SELECT) {
			    if(selected_list.size() < file_list.size()) {
			    	menuInflater.inflate(R.menu.favorite_menu_multi, menu);
			    } else {
			    	menuInflater.inflate(R.menu.favorite_menu_multi_ex, menu);
			    }
			} else {
				menuInflater.inflate(R.menu.favorite_menu, menu);
			}
					   
			return super.onPrepareOptionsMenu(menu);
		}
		
		/**
		 * Every item, matched or not, is reported as handled by returning true.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle all of the possible menu actions.
			switch (item.getItemId()) {
			case R.id.new_folder:
				createFolder();
				break;
			case R.id.exit:
				back(PATH_SELECTION_ABORT);
				break;
			case R.id.copy_files:
			    copy_files();
				break;
			case R.id.move_files:
			    move_files();
				break;
			case R.id.delete_files:
			    delete_files();
				break;
			case R.id.select_all:
			    select_all();
				break;
			case R.id.deselect_all:
			    deselect_all();
				break;
			default:
				break;
			}
			return true;
		}

		private void delete_files() {
			// resetMode leaves multi-select but keeps selected_list, and DeleteProcess copies that
			// list before it starts.
			resetMode();
			if(selected_list.size() > 0){
				DeleteProcess task = new DeleteProcess();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
			} else {
				Toast.makeText(this, getResources().getString(R.string.favorite_no_file_selected), Toast.LENGTH_SHORT).show();			
			}
		}

		private void copy_files() {
			// The mode is set after resetMode because resetMode puts it back to IN_NORMAL;
			// onActivityResult later reads it to decide between copy and move.
			resetMode();
			currentMode = IN_COPY;
			pick_path();
		}

		private void move_files() {
			resetMode();
			currentMode = IN_MOVE;
			pick_path();
		}

		private void pick_path() {
			if(selected_list.size() >0){
				Intent intent= new Intent();
				intent.setClass(this, Location_FileDialog.class);
				intent.putExtra("origin_path", "123");
				intent.putExtra("root", "/mnt/");
				intent.putExtra("sd_path", "sdcard/");
				int targetID = 5566;
				// The request code must match the 5566 that onActivityResult checks.
				startActivityForResult(intent, targetID);		
			} else {
				Toast.makeText(this, getResources().getString(R.string.favorite_no_file_selected), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			Log.d(tag, "onPuase");
			Log.d(tag, "currentMode = " + currentMode);
		}

		private void select_all() {
			// The contains check keeps a row from being added twice when some rows were already
			// selected.
			for (HashMap<String, Object> res : file_list) {
				res.remove("itemListCheckBox");
				res.put("itemListCheckBox", "selected");
				if(!selected_list.contains(res)) {
					selected_list.add(res);
				}
			}
			ListAdapter.notifyDataSetChanged();
		}

		private void deselect_all() {
			for (HashMap<String, Object> res : file_list) {
				if(selected_list.contains(res)) {
					selected_list.remove(res);
				}			
				res.remove("itemListCheckBox");
				res.put("itemListCheckBox", "");
			}
			ListAdapter.notifyDataSetChanged();
		}

		/**
		 * If the picker returns no intent or no extras, the exception is caught and logged. The
		 * mode goes back to IN_NORMAL in every case, after the task has been started with the mode
		 * it needed.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == 5566) {
				try{
					if (data.getExtras().getInt("type") == PATH_SELECTION_OK) {
						String path = data.getExtras().getString("selected_path");
						Log.d(tag, "selected path= " + path);
						Log.d(tag, "currentMode = " + currentMode);
						if(currentMode == IN_COPY) {
							CopyTask task = new CopyTask();
							// A "/" is appended so each task can build a target as folder plus
							// name. For example, "/mnt/sdcard/Music" becomes "/mnt/sdcard/Music/",
							// and a file "a.mp3" goes to "/mnt/sdcard/Music/a.mp3".
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,path+"/");
						}else if(currentMode == IN_MOVE) {
							MoveTask task = new MoveTask();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,path+"/");
						}

					} else {
						Toast.makeText(this, getResources().getString(R.string.favorite_cancel_operation), Toast.LENGTH_SHORT).show();	
					}										
				}catch(Exception e){
					Log.d(tag, "檔案操作錯誤, " + e.getMessage());
				}				
				currentMode = IN_NORMAL;

			}

		}
		
		/**
		 * Leaves multi-select and rebinds the current rows with the plain layout. Neither
		 * selected_list nor the rows' checkbox values are cleared here.
		 */
		private void resetMode() {
			multiBtn.setSelected(false);
			currentMode = IN_NORMAL;
			setFlowMenu();
			IS_SELECT_ALL = false;
			ListAdapter.notifyDataSetChanged();
			setAdapter();
		}
		
		
		public boolean onKeyDown(int keyCode, KeyEvent event){
			if (keyCode == KeyEvent.KEYCODE_BACK){
				// In multi-select, back only leaves the mode and stays in the same folder.
				if(multiBtn.isSelected()) {
					resetMode();
				} else {
					String temp = ""+path_title.getText();
					String current_path = temp;
					if(current_path.equals(basic)) {
						back(PATH_SELECTION_ABORT);
						return super.onKeyDown(keyCode, event);
					} else {
						// This keeps everything up to and including the last "/". For example,
						// "/mnt/sdcard/CyvaTo/a" becomes "/mnt/sdcard/CyvaTo/". If that equals root,
						// the screen is left instead of listing the card root. The title is not
						// set here; refreshListTitle replaces it once a non-empty listing arrives.
						current_path = temp.substring(0,temp.lastIndexOf("/")+1);
						Log.v(tag, "current_path = " + current_path);
						if(current_path.equals(root)) {
							back(PATH_SELECTION_ABORT);
							return super.onKeyDown(keyCode, event);
						}else{
							if(emptyText.getText().length() != 0){
								emptyText.setText("");	
							}
							getList(current_path);
						}
					}
				}
			}else {
				return super.onKeyDown(keyCode, event);
			}
			// A back press that moved up a folder or left multi-select is consumed by returning
			// true.
			return true;
		}


		/**
		 * Opens the main screen first if it is not already open, then closes this one.
		 */
		private void back(int type) {
			if(!ViewManager.contains("CyvaTo")){
				startActivity(new Intent(FavoriteActivity.this, CyvaTo.class));
			}
			finish();
			
		}

		private String getCurrentPath() {
			String title = (String) getTitle();
			return title;
		}
		
		/**
		 * Reads the first row, so it must be called only with a non-empty list; myThreadHandler
		 * calls it only in that case. File.getParent gives a title without a trailing "/".
		 */
		public void refreshListTitle() {
			if(file_list != null)
				path_title.setText(file_list.get(0).get("itemPath").toString());
			else
				path_title.setText(root);
		}
		
		private void createFolder() {
			AlertDialog alert = new AlertDialog.Builder(this).create();	

			View alertView = getLayoutInflater().inflate(R.layout.new_folder, null);
			final EditText text = (EditText)alertView.findViewById(R.id.new_folder_name);
			alert.setView(alertView);

			alert.setCancelable(true);
			alert.setButton(
					AlertDialog.BUTTON_POSITIVE,
					getResources().getString(R.string.alert_dialog_create),
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							closeKB(text);
							// mkdir runs on a worker thread, and the outcome is passed to
							// new_dir_handler in a Bundle under "result".
							new Thread(new Runnable(){
								private Boolean result;
								public void run() {
									String title = ""+path_title.getText();
									// A doubled slash is collapsed. For example,
									// "/mnt/sdcard/CyvaTo/" + "/" + "new" becomes
									// "/mnt/sdcard/CyvaTo/new". mkdir creates only one level, and
									// it returns false if the folder already exists or its parent
									// is missing.
									String path = (title +"/" + text.getText()).replace("//", "/");
									Log.d(tag, "path = " + path);
									result=false;
									try{

										File file = new File(path);
										result = file.mkdir();

									}catch(Exception e){
										Log.w(tag, "建立資料夾失敗, " + e.getMessage());
									}
									Message message = new Message();
									Bundle data= new Bundle();
									data.putBoolean("result", result);
									message.setData(data);
									new_dir_handler.sendMessage(message);
								}}).start();							
						}
					});
			alert.setButton(
					AlertDialog.BUTTON_NEGATIVE,
					getResources().getString(R.string.alert_dialog_cancel), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							closeKB(text);
						}
					});
			alert.show();
		}
		
		/**
		 * Shows success or failure, then reopens the current folder so a new folder appears in the
		 * list.
		 */
		Handler new_dir_handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				Bundle bundle=new Bundle();
				Boolean result=msg.getData().getBoolean("result");
				if(result)
				{
					Toast.makeText(FavoriteActivity.this, R.string.folder_create_complete, Toast.LENGTH_SHORT).show();

				}else{
					Toast.makeText(FavoriteActivity.this, R.string.folder_create_failed, Toast.LENGTH_SHORT).show();
				}
				String path=""+path_title.getText();
				openFolder(path);
			}
		};
		
		/**
		 * Hides the soft keyboard for the window holding the given view, so it does not stay open
		 * after the dialog closes.
		 */
		private void closeKB(View v) {
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}   
		
		private void restore_record() {
	    	SharedPreferences settings = getSharedPreferences(pref, 0);
			// Both options default to true when no value has been saved.
			file_browser = settings.getBoolean(pref_file_browser, true);
			video_player = settings.getBoolean(pref_video_player, true);	        	
	    }		
		
		/**
		 * Sends a command to PlayerService through startService, with fixed playlist extras and
		 * index 0.
		 */
		private void command_sender(int cmd)
		{
			Intent intent = new Intent();
	        intent.putExtra("cmd", cmd);
	        intent.putExtra("playlist_name", "dummy");
	        intent.putExtra("playlist_path", "dummy");
	        intent.putExtra("song_index", 0);
	        intent.setClass(this, PlayerService.class); 
			startService(intent);
		}

		/**
		 * Deletes every selected row in the background, then clears the selection and reloads the
		 * folder.
		 */
		class DeleteProcess extends AsyncTask<String, String, String> 
		{
			ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
			
			@Override	  
			protected void onPreExecute() 
			{
				// The selection is copied on the UI thread, so the background loop works on its
				// own snapshot.
				temp_list.addAll(selected_list);
				waitDialog = ProgressDialog.show(FavoriteActivity.this,
						getResources().getString(R.string.dialog_title),
						getResources().getString(R.string.msg_progress_loading));			
			}
			
			@Override	  
			protected String doInBackground(String... arg) 
			{
				for(HashMap<String, Object> res: temp_list){
				    Boolean delete_result = false;
					String file_path = ""+res.get("itemAbsPath");
					String fileName = ""+res.get("itemText");
				    try{
				    	File file = new File(file_path);
				    	if(file.exists()) 
				    	{ 
							// itemType holds a Boolean, so the toString and parseBoolean round
							// trip gives its value. Folders go through FileUtils.deleteFolder, and
							// plain files are deleted directly.
							if(Boolean.parseBoolean(res.get("itemType").toString())){
								delete_result = FileUtils.deleteFolder(file);
							}else{
								delete_result = file.delete();
							}
				    	}
				    }catch(Exception e){
				    	Log.w(tag, "刪除失敗, " + e.getMessage());
				     }
				    // Each outcome is only logged; the completion toast is shown even if some
				    // deletes fail.
				    if(delete_result){
				    	Log.d(tag, fileName + " 刪除成功");
				    } else {
				    	Log.d(tag, fileName + "刪除失敗");
				    }
				}
		        return null;
			}
			
			@Override
			public void onPostExecute(String result) 
			{
				if(waitDialog != null && waitDialog.isShowing()) 
				{ 
					waitDialog.dismiss(); 
				}
				Toast.makeText(FavoriteActivity.this, getResources().getString(R.string.favorite_delete_complete), Toast.LENGTH_SHORT).show();
                selected_list.clear();
                getList(""+path_title.getText());				
			}
			
		}
		
		/**
		 * Copies the selected rows into the target folder given in arg[0], which ends in "/". Each
		 * target is arg[0] plus the row name, and folder sources get a trailing "/".
		 */
		class CopyTask extends AsyncTask<String, String, String> {
			ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
			String newPath = "";
			@Override	  
			protected void onPreExecute() {
				temp_list.addAll(selected_list);
				//顯示提示訊息
				waitDialog2 = ProgressDialog.show(FavoriteActivity.this,
						getResources().getString(R.string.dialog_title),
						getResources().getString(R.string.msg_progress_loading));
				Log.d(tag, "執行複製操作");
			}
			
			@Override	  
			protected String doInBackground(String... arg) {
				newPath = arg[0];
				for(HashMap<String, Object> res: temp_list){
					Boolean result = false;
					String fileName = ""+res.get("itemText");
					String file_path = ""+res.get("itemAbsPath");
				    try{
				    	File file = new File(file_path);
				    	if(file.exists()) { 
							if(Boolean.parseBoolean(res.get("itemType").toString())){
								newPath = arg[0] + fileName;
								String oldPath = file_path + "/";
								Log.w(tag, "file_path = " + file_path);
								Log.w(tag, "target_path = " + newPath);
								FileUtils.copyFolder(oldPath, newPath);
							}else{
								newPath = arg[0] + fileName;
								Log.w(tag, "file_path = " + file_path);
								Log.w(tag, "target_path = " + newPath);
								FileUtils.copyFile(file_path, newPath);
							}
				    	}
				    }catch(Exception e){
				    	Log.w(tag, "複製錯誤, " + e.getMessage());
				     }
				  }
		        return null;
			}
			
			@Override
			public void onPostExecute(String result) {
				if(waitDialog2 != null && waitDialog2.isShowing()) 
				{
					waitDialog2.dismiss(); 
				}
				// getList starts the reload before resetMode rebinds the current rows;
				// myThreadHandler then binds the reloaded list when it arrives.
				selected_list.clear();
				getList(""+path_title.getText());
				resetMode();
			}
		}

		/**
		 * Moves the selected rows the same way CopyTask copies them: folders go through
		 * FileUtils.moveFolder and files through FileUtils.move. It shares waitDialog with
		 * DeleteProcess.
		 */
		class MoveTask extends AsyncTask<String, String, String> {
			ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
			String newPath = "";
			@Override	  
			protected void onPreExecute() {
				temp_list.addAll(selected_list);
				//顯示提示訊息
				waitDialog = ProgressDialog.show(FavoriteActivity.this,
						getResources().getString(R.string.dialog_title),
						getResources().getString(R.string.msg_progress_loading));			
			}
			
			@Override	  
			protected String doInBackground(String... arg) {
				newPath = arg[0];
				for(HashMap<String, Object> res: temp_list){
					Boolean result = false;
					String fileName = ""+res.get("itemText");
					String file_path = ""+res.get("itemAbsPath");
				    try{
				    	File file = new File(file_path);
				    	if(file.exists()) { 
							if(Boolean.parseBoolean(res.get("itemType").toString())){
								newPath = arg[0] + fileName;
								String oldPath = file_path + "/";
								Log.w(tag, "file_path = " + file_path);
								Log.w(tag, "target_path = " + newPath);
								FileUtils.moveFolder(oldPath, newPath);
							}else{
								newPath = arg[0] + fileName;
								Log.w(tag, "file_path = " + file_path);
								Log.w(tag, "target_path = " + newPath);
								File source = new File(file_path);
								File dest = new File(newPath);
								FileUtils.move(source, dest);
								if(dest.exists()) {
									result = true;
								}
							}
				    	}
				    }catch(Exception e){
				    	Log.w(tag, "複製錯誤, " + e.getMessage());
				     }
				  }
		        return null;
			}
			
			@Override
			public void onPostExecute(String result) {
				if(waitDialog != null && waitDialog.isShowing()) 
				{
					waitDialog.dismiss(); 
				}
				selected_list.clear();
				getList(""+path_title.getText());
				resetMode();
			}
		}
}
