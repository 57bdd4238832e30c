package com.cyvato.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.cyvato.android.command.transfer.TransferController;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.SettingsInfo;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.util.AudioServlet;
import com.cyvato.android.view.dialog.CustomProgressDialog;
import com.cyvato.android.view.dialog.DomainControllerLoginProgressDialog;
import com.cyvato.android.view.list.CustomListAdapter;
import com.cyvato.android.view.list.SingleChoiceAdapter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class ResourceList extends AbstractListActivity {
	
	//常數
	private final static int MENU_NEW = Menu.FIRST;
	/**
	 * Options menu item ids are offsets from Menu.FIRST. Every MENU_* constant in this class must
	 * stay distinct, or two items will share one handler.
	 */
	private final static int MENU_UPLOAD = Menu.FIRST + 1;
	private final static int MENU_REFRESH = Menu.FIRST + 2;
 	private final static int MENU_HELP = Menu.FIRST + 3;
	private final static int MENU_SETTINGS = Menu.FIRST + 4;
	
	/**
	 * Request codes for started activities (OPEN_FILE_UPLOAD, SETTINGS_MANAGER and the *_MANAGER
	 * values) must be unique so results can be told apart.
	 */
	public final static int OPEN_FILE_UPLOAD = 993;
	
	public final static int MENU_MULTI = Menu.FIRST + 14;
 	public final static int MENU_ADD = Menu.FIRST + 15;
 	public final static int MENU_DONE = Menu.FIRST + 16;
 	public final static int MENU_CANCEL = Menu.FIRST + 17;
 	public final static int MENU_FILES_DELETE = Menu.FIRST + 9;
 	public final static int MENU_FILES_MOVE = Menu.FIRST + 8;
 	public final static int MENU_FILES_COPY = Menu.FIRST + 6;
 	public final static int MENU_FILES_PASTE = Menu.FIRST + 7;
 	public final static int MENU_FILES_MYFAVORITE = Menu.FIRST + 10;
 	public final static int MENU_FILES_SELECTEDALL = Menu.FIRST + 11;
 	public final static int MENU_FILES_DESELECTEDALL = Menu.FIRST + 13;
 	public final static int MENU_FILES_DOWNLOAD = Menu.FIRST + 5;
 	public final static int MENU_FILES_CLOSE = Menu.FIRST + 12;
 	
 	
 	public final static int SETTINGS_MANAGER = 992;
 	
 	
 	/**
 	 * Dialog ids passed to the dialog callbacks; these must not collide with each other.
 	 */
 	private final static int DIALOG_MENU_NEW = 2;
	private final static int DIALOG_MENU_UPLOAD = 3;
	private final static int DIALOG_MENU_NEW_EX = 4;
	private final static int FILE_MANAGER = 999;
	private final static int PICTURE_MANAGER = 997;
	private final static int VIDEO_MANAGER = 996;
	private final static int PLAINTEXT_MANAGER = 995;
	private final static int UPLOAD_MANAGER = 994;
	private final static int PLAINTEXT_MANAGER_EX = 991;

	private final static int AUDIO_MANAGER = 998;
	
	private final static int DESELECT_ALL = 0;
	private final static int SELECT_ALL = 1;
	
	/*
	 * pasteTAG
	 * */
	public static int IN_NORMAL = -1;
	/**
	 * Paste-mode tags; IN_NORMAL (-1) means no copy, move, select-all or pick operation is in
	 * progress.
	 */
	public static int IN_COPY_PASTE = 1;
	public static int IN_MOVE_PASTE = 2;
	public static int IN_SELECTALL = 3;
	public static int IN_PICKFILE = 4;
	
	
	public static ResourceList ma ;
	private static String debug_tag = "debug_tag";	
	public static boolean reboot_status = true;
	public static String activity_from = "";
	public static String playlist_path = ""; 
	public static String playlist_name = ""; 
	private static String currentPath = "";
	private static boolean trigger = false;
	private static boolean safty = false;
	private DomainController domain;
	public JSONArray gsPermissionArray;
	private CyvaToService mMyService;
	private SettingsInfo settings;
	ProgressDialog waitDialog3;
	
	
	//inflater
	private LayoutInflater inflater = null;
	private ListView resourceListView = null;
	private CustomListAdapter listAdapter = null;
	private ImageButton homeBtn = null;
	private ImageButton searchBtn = null;
	private TextView emptyText = null;
	private EditText searchBox = null;
	private LayoutAnimationController layoutAniController = null; // 裝飾器
	private LayoutAnimationController layoutAniForBackController = null; // 裝飾器
	private AlertDialog renameAlertDialog = null;
	private EditText fileNameEditText = null;
	private CustomProgressDialog openFileProgressDialog = null;
	private Dialog loadingProgressDialog = null;
	private AlertDialog newFolderDialog = null;
	private ProgressDialog progressDialog = null;
	private ProgressDialog waitDialog;
	private CyvaToHandler h = null;
	private AudioServlet audioservlet = null;
	private String tmpFilePath = "";
	private String selectedFileName = "";
	private long tempModificationDate = 0L;
	private long serverFileSize = 0L;
	private String openUploadFilePath = "";
	public ImageButton filesdownloadBtn = null;
	public boolean resumeOnHomeKey = false;
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	public int share_a = 0;
	private ArrayList<HashMap<String, Object>> download_list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();
	private boolean ready = false;
	private ImageButton selectAllBtn = null;
	private ArrayList<HashMap<String, Object>> file_list = null;
	private ArrayList<String> path_record = new ArrayList<String>();
	private ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> song_download_list = new ArrayList<HashMap<String, Object>>();
	private Boolean gs_mode = false;
	private ImageButton sortBtn = null;
	private ImageButton menuBtn = null;
	private ImageButton backBtn = null;
	private TextView backTxt = null;
	private ImageButton refreshBtn = null;
	private TextView refreshTxt = null;
	private static TransferController transfer = null;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	ListView Filelist = null;
	public CustomListAdapter Filelist_adapter = null;
	private Button addBtn = null;
	private Button cancelBtn = null;
	private ImageButton dummyBtn = null;	
	private int Favorite_targetID = 3345678;
	private int Upload_targetID = 5566;
	NotificationCompat.Builder mBuilder;
	Notification notification = null;
	PendingIntent appIntent = null;
	NotificationManager mNotifyManager;
	private HashMap<String, Object> tempSelectedResForAddToMyFavorite;
    private boolean file_browser = true;
    private boolean video_player = true;
	int DOWNLOAD_ID = 5566;
	int UPLOAD_ID = 7878;
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(debug_tag, "onServiceConnected");
			mMyService = ((CyvaToService.MyBinder) service).getService();
			// domain must be set before initAndLogin, refreshListTitle and the login dialog, since
			// all of them read it.
			domain = mMyService.getDomainController();
			// open the path handed in with the intent, or the WebDAV root
			Uri defaultURI = getIntent().getData();
			// Opens the path handed in with the intent if there is one; otherwise it starts at the
			// WebDAV root.
			if (defaultURI != null) {
				domain.setDefaultPath(defaultURI.toString());
			} else {
				domain.setDefaultPath("/dav/webdav.php");
			}
			initAndLogin();
			refreshListTitle();
			// After login completes, control passes to h.afterLoginHandler, so h must already
			// exist when the service connects.
			new DomainControllerLoginProgressDialog(ResourceList.this, domain)
					.setAfterLoginHandler(h.afterLoginHandler).login();
			ViewManager.register(ResourceList.this);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	private View.OnClickListener sortBtnClick = new View.OnClickListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			FileInfoListComparator.getComparator();
			int checkedItem = 0;
			// Maps the stored sort type code to a row in the sort dialog: 0 -> row 0, 5 -> row 1,
			// 2 -> row 2, 6 -> row 3. Any other code leaves row 0 checked.
			switch (FileInfoListComparator.getType().toInt()) {
			case 0:
				checkedItem = 0;
				break;
			case 5:
				checkedItem = 1;
				break;
			case 2:
				checkedItem = 2;
				break;
			case 6:
				checkedItem=3;
			default:
				break;
			}
			AlertDialog.Builder b2 = new AlertDialog.Builder(ResourceList.this);
			final String[] items = getResources().getStringArray(R.array.file_list_sort_option);
			b2.setCancelable(true);
			// The dialog is created before the item listener is attached so the listener can
			// capture it and dismiss it after a choice.
			final AlertDialog dialog = b2.create();
			LayoutInflater inflate = LayoutInflater.from(ResourceList.this);
			View alertView = inflate.inflate(R.layout.sort_dialog, null);
			ListView lv = (ListView) alertView.findViewById(R.id.sortlist);			
			SingleChoiceAdapter adapter = new SingleChoiceAdapter(ResourceList.this, items, checkedItem);					    
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					// The tapped row is matched by its text against R.array.file_list_sort_option,
					// and items[0..3] map back to codes 0, 5, 2, 6. The array order must stay in
					// step with the switch above, or the checked row and the applied sort will
					// disagree.
					String item = (String) adapterView.getAdapter().getItem(position);
					
					RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);
					if (item.equals(items[0])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
						FileInfoListComparator.setSort(sort);
					} else if (item.equals(items[1])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(5);
						FileInfoListComparator.setSort(sort);
					} else if (item.equals(items[2])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(2);
						FileInfoListComparator.setSort(sort);
					} else if (item.equals(items[3])) {
						FileInfoListComparator.getComparator();
						SiteEnum.ListSortType sort = SiteEnum.toSortType(6);
						FileInfoListComparator.setSort(sort);
					}
					// Re-lists the current folder so the new order shows before the dialog closes.
					refresh_only();
					dialog.dismiss();
				}
			});
			// Zero spacing lets the custom sort layout fill the dialog without the default inset.
			dialog.setView(alertView,0,0,0,0);
			dialog.show();
		}
	};
	private View.OnClickListener menuBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            
			Log.w("debug_tag", "click menu");
			openOptionsMenu();
		}
	};
	private View.OnClickListener refreshBtnClick = new View.OnClickListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// Nothing is reloaded while the network check reports a failure.
			if (!detectNetworkFailed()) {
				DownloadThumbs task2 = new DownloadThumbs();
				Log.w("debug_tag", "重新整理 "+DomainController.getCurrentURI());
				// Turns the WebDAV URI into a folder path. For example "/dav/webdav.php/Docs"
				// becomes "/Docs", and the bare root "/dav/webdav.php" becomes "", which is then
				// replaced by "/". String.replace removes every occurrence of the prefix, not only
				// the leading one.
				String test = DomainController.getCurrentURI();
				test = test.replace("/dav/webdav.php","");
				if("".equals(test)){
					test = "/";
				}
				Log.i("debug_tag", "test = " + test);
				openFolder(test);
				// Runs on the thread pool executor so thumbnail loading does not queue behind
				// other AsyncTasks on the default serial executor.
				task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {test});
			}
		}
	};
	private View.OnClickListener backBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
			// Routes through onKeyDown with KEYCODE_BACK so the on-screen back button takes
			// exactly the same path as the hardware back key; onKeyDown reads the keyCode
			// argument, while the event itself carries KEYCODE_SOFT_LEFT.
			onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	};
	private Handler focus_alternate_handler = new Handler();
	
	private View.OnClickListener filesdownloadBtnItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    // Entering or leaving multi-select always starts with nothing selected, and the
		    // select-all button is reset to its "select all" label.
		    deselectAllItems();
		    if(!file_select_all.getText().equals(getResources().getString(R.string.file_select_all_text))){
		    	file_select_all.setText(R.string.file_select_all_text);
			}
			
			if(DomainController.getCurrentListItem().size()>0){
				// Toggles multi-select mode. The button's selected state tracks the mode and picks
				// which adapter is shown, and the extra menu is visible only while the mode is on.
				if(filesdownloadBtn.isSelected()){
					setResourceListAdapter();
   			        filesdownloadBtn.setSelected(false);
    			    extra_menu_layout.setVisibility(View.GONE);
				}else{
					setResourceListAdapters();
   			        filesdownloadBtn.setSelected(true);
    		        extra_menu_layout.setVisibility(View.VISIBLE);
    		        String path = DomainController.getCurrentURI();
    		        path = path.replace("/dav/webdav.php","");
    		        // Adding is hidden inside /GroupShared. INVISIBLE rather than GONE keeps the
    		        // other extra-menu buttons in place.
    		        if("/GroupShared".equals(path)){
    		        	file_add.setVisibility(View.INVISIBLE);
    		        }else{
    		        	file_add.setVisibility(View.VISIBLE);
    		        	
    		        }
				}
			}else{
				if(filesdownloadBtn.isSelected()){
					setResourceListAdapter();
					filesdownloadBtn.setSelected(false);
					extra_menu_layout.setVisibility(View.GONE);
				}else{
					setResourceListAdapters();
					filesdownloadBtn.setSelected(true);
					extra_menu_layout.setVisibility(View.VISIBLE);
					String path = DomainController.getCurrentURI();
	    			path = path.replace("/dav/webdav.php","");
	    			
	    			if ("/GroupShared".equals(path)){
	    				file_add.setVisibility(View.INVISIBLE);
	    			}
	    			else{
	    				file_add.setVisibility(View.VISIBLE);
	    			}
					
				}
			}
		}
		
	};
}
