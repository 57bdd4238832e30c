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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.image.LazyImageViewer;
import com.cyvato.android.music.FolderPlayer;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.text.TextEditor;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.database.SQLException;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import java.io.IOException;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import com.cyvato.android.view.list.CustomImageStringAdapter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.widget.GridView;
import com.cyvato.android.environment.Item;
import com.cyvato.android.util.MimeTypeParser;
import com.cyvato.android.util.MimeTypes;
import com.cyvato.android.video.VideoViewer;
import com.cyvato.android.widget.IconGridAdapter;
import java.util.List;
import com.cyvato.android.view.dialog.AlertDialogFactory;
import java.util.Collections;
import org.json.JSONObject;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import com.flurry.android.FlurryAgent;
import com.cyvato.android.api.ShortLinkAPI;
import com.cyvato.android.service.ShareData;
import com.cyvato.android.util.CM4allAPI;
import org.xmlpull.v1.XmlPullParserException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import com.cyvato.android.contact.SeparatedListAdapter;
import android.content.res.Configuration;
import android.view.MenuItem;
import com.cyvato.android.service.MyFavoriteList;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import com.cyvato.android.browser.FileBrowserEX;
import com.cyvato.android.image.LazyPhotoAndVideoGrid;
import com.cyvato.android.image.LazyPhotoGrid;
import com.cyvato.android.image.LazyVideoGrid;
import com.cyvato.android.util.UnitUtils;
import com.cyvato.android.api.DeleteAPI;
import java.util.Iterator;
import com.cyvato.android.command.DownloadFileCommand;
import com.cyvato.android.service.LocalManipulate;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.SharedPreferences;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import com.cyvato.android.command.Command;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import android.graphics.Typeface;
import com.cyvato.android.api.MediaAPI;
import com.cyvato.android.browser.Location_FileDialog;
import java.io.BufferedReader;
import java.io.InputStreamReader;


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
	private volatile boolean ready = false;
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
	
    private AdapterView.OnItemClickListener resourcelistItemClickListener = new AdapterView.OnItemClickListener() 
    {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{	
			// Any tap in the list clears reboot_status.
			ResourceList.reboot_status = false;
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)parent.getAdapter().getItem(position);
			
			closeKeyboard();
			// A selected download button means multi-select mode. Taps there mark rows instead of
			// opening them, except during a paste.
			if (filesdownloadBtn.isSelected())
			{
				if (currentMode == IN_COPY_PASTE || currentMode == IN_MOVE_PASTE)
					safty = true;
				else
					safty = false;
				
				// While copying or moving, only folders react, so the user can browse to a
				// destination. Files are ignored.
				if (safty)
				{
					if ((Boolean)selectedRes.get("itemType"))
					{
						String aUri = selectedRes.get("itemPath").toString();
						openFolder(aUri);
					}
		    	}
				else
				{
					// The row's "itemListCheckBox" value flips between "selected" and "".
					// notifyDataSetChanged redraws the row so the mark shows.
					if(selectedRes.get("itemListCheckBox").equals("selected"))
					{
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "");
					}
					else
					{
						selectedRes.remove("itemListCheckBox");
						selectedRes.put("itemListCheckBox", "selected");
					}
					listAdapter.notifyDataSetChanged();
				}					
			}
			else
			{
				if (!(Boolean)selectedRes.get("itemType"))
				{
					String uri = DomainController.getCurrentURI();
					String[] vElement = uri.split("/");
					
					int shared_item = 0;
					for (int i = 0; i < vElement.length; i++)
					{	
						if (vElement[i].equals("dav") || vElement[i].equals("webdav.php") || vElement[i].equals("Shared"))
						{
							shared_item = shared_item + i;
							continue;
						}
					}
					
					String filetype=FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
					
					// Everything except music and video goes through the download-and-cache path.
					// Media goes to the player branch below.
					if (IconParser.file_Icon(filetype) != R.drawable.music && IconParser.file_Icon(filetype) != R.drawable.video)
					{
						String filePath=DomainController.getLocalRootPath()+selectedRes.get("itemFilePath").toString();
						String itemAbsPath = ""+selectedRes.get("itemAbsPath");
						String extension=FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
						
						//filetype: image
						if (IconParser.file_Icon(filetype) == R.drawable.image)
						{
							// Images are not cached here. The viewer gets the remote absolute
							// path.
							String lastmodified_date = ""+selectedRes.get("itemTime");
							
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("pic_path", selectedRes.get("itemAbsPath").toString());
							intent.putExtras(bundle);
							intent.setClass(ResourceList.this, LazyImageViewer.class);
							startActivity(intent);
							
							return;
						}
						
						"apk".equals(extension);
						
						String name = ""+selectedRes.get("itemText");
						String dir_path = ""+selectedRes.get("itemAbsPath");
						dir_path = dir_path.replace(name, "");
						
						// files in group-shared folders are checked and downloaded by a separate task
						if (dir_path.contains("/dav/webdav.php/GroupShared/"))
						{
							CheckAndDownload checkAndDownload = new CheckAndDownload();
							checkAndDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);
							return;
						}
						
						// The cache path is the local path with the local sync dir swapped for the
						// cache dir. Downloads and existence checks use this path.
						String new_localFolder = filePath.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
						Log.d(debug_tag, "cacheFolder = "+new_localFolder);
						
						File TXT_file= new File(new_localFolder);
				
						// A cached copy already exists, so the remote time decides between reusing
						// it and downloading again.
						if (TXT_file.exists())
						{	// 已下載, 檢查修改時間, 並作動作
							try 
							{
								String property_modified_date = "" + selectedRes.get("itemTime");
								
								// This format has no seconds, so the remote time is cut to the
								// minute before it is compared with the file's millisecond
								// lastModified.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								Date property_date = null;
								Date local_file_date = null;
								
								Long property_long = null;
								Long local_long = null;
								
								property_date = sdf.parse(property_modified_date);
								property_long = property_date.getTime();
								
								local_file_date = new Date( TXT_file.lastModified() );
								local_long = local_file_date.getTime();
								
								// Only a strictly newer remote time triggers a new download. Equal
								// times open the cached copy.
								if (property_long > local_long)
								{	// 遠端檔案比較新, 重新下載 ...
									Log.d(debug_tag, "遠端檔案比較新, 重新下載");

									long iSize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
									String tmp_path = ""+selectedRes.get("itemAbsPath");
									tmp_path = tmp_path.replace(CyvaToEnv.CYVATO_URL, "");
									
									String fileName = ""+selectedRes.get("itemText");
									
									//判斷流量
									if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
											connectionIs3G() == true
											&&
											(iSize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE))
									{
										openTransmissionAlert(tmp_path, new_localFolder, fileName);
										return;
									}
									else
									{
										DownloadAndOpen downloadAndOpen = new DownloadAndOpen();
										downloadAndOpen.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmp_path, new_localFolder, fileName);
									}
								}
								else
								{
									Log.d(debug_tag, "本地端已有檔案, 直接開啟");
									if ("txt".equals(extension))
									{
										Log.d(debug_tag, "cacheFolder= "+new_localFolder);
										String folder = DomainController.getCurrentURI();
										Bundle bundle = new Bundle();
										bundle.putString("folder_path", folder);
										bundle.putString("file_path", new_localFolder);
										
										Intent intent = new Intent(ResourceList.this, TextEditor.class);
										intent.putExtras(bundle);
										// 991 is the request code that identifies the editor's
										// result when it returns.
										startActivityForResult(intent, PLAINTEXT_MANAGER_EX);
									}
									else
									{
										openCachedFile(new_localFolder);
									}
								}
							}
							catch (Exception e) 
							{
								Log.w(debug_tag, "convert date failed, "+ e.getMessage());
							}
						} // TXT_file.exists()
						else
						{	// 本端沒有這個檔案
							long iSize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
							String tmp_path = ""+selectedRes.get("itemAbsPath");
							tmp_path = tmp_path.replace(CyvaToEnv.CYVATO_URL, "");
							
							String fileName = ""+selectedRes.get("itemText");
							
							//判斷流量
							if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
									connectionIs3G() == true
									&&
									(iSize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE))
							{
								openTransmissionAlert(tmp_path, new_localFolder, fileName);
								return;
							} 
							else
							{
								DownloadAndOpen downloadAndOpen = new DownloadAndOpen();
								downloadAndOpen.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmp_path, new_localFolder, fileName);
							}
						}
					}
					else
					{
						String local = DomainController.getLocalRootPath()+selectedRes.get("itemFilePath").toString();
						if (FileUtils.getFileExists(local))
						{
							new OpenFileCommand(ResourceList.this, local).execute();
						}
						else if (shared_item != 6)
						{
							//內建播放器
							audioservlet = AudioServlet.getInstance();

							Log.v(debug_tag, "folder = "+ PathUtils.dirname(selectedRes.get("itemAbsPath").toString())+"/");
							Log.v(debug_tag, "fileName = "+selectedRes.get("itemText").toString());
							
							try 
							{
								// Stops any current playback before the new item starts. A failure
								// to stop is logged and does not block playing.
								command_sender(PlayerService.PLAYER_STOP);
							} 
							catch (Exception e) 
							{
								Log.w(debug_tag, "關閉音樂失敗, "+ e.getMessage());
							}
							
							String type = "";
							if (IconParser.file_Icon(filetype) == R.drawable.music)
							{
								type = "audio";
							}
							else
							{
								type = "video";
							}
							
							String extension_type=FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
							if("mp3".equals(extension_type))
							{
								String target = ""+selectedRes.get("itemAbsPath");
								String putfolder = PathUtils.dirname(target);
								putfolder = putfolder.replace(CyvaToEnv.PORTAL_URI, "");
								
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("folder_path", putfolder);
								bundle.putBoolean("remote", true);
								bundle.putString("preload", target);
								intent.putExtras(bundle);
								intent.setClass(ResourceList.this, FolderPlayer.class);
								startActivity(intent);
							}
							else if(CyvaToEnv.PORTAL_URI.endsWith("portal.example") || "mp4".equals(extension_type))
							{
								PlayTask task = new PlayTask();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
									type, 
									PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/",
									selectedRes.get("itemText").toString(),
									"" + video_player, 
									selectedRes.get("itemSize").toString());
							}
							else
							{
								//for other client's video, reject
								Toast.makeText(ResourceList.this, getResources().getString(R.string.video_not_support), Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Log.i(debug_tag, "else");
							monopolizeDownload(selectedRes, OPERATIONAFTERDOWNLOADFILE.OPEN);
						}
					}
				}
				else
				{	
					String aUri = selectedRes.get("itemPath").toString();
					Log.d(debug_tag, "aUri= "+aUri);
					// Whitespace becomes %20 and the WebDAV prefix is removed, so the thumbnail
					// request uses a path relative to that prefix.
					String payload = aUri.replaceAll("\\s","%20").replace("/dav/webdav.php/", "");
					Log.d(debug_tag, "payload= " + payload);
					
					char[] bm = payload.toCharArray();
					DownloadThumbs downloadThumbs = new DownloadThumbs();
					// the thumbnail path has to start with a slash
					if (!"/".equals(bm[0]) && payload.indexOf("/") != 0)
					{
						downloadThumbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/" + payload);
					}
					else
					{
						downloadThumbs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
					}
					
					// Thumbnail loading is started before the folder opens and runs in the
					// background.
					openFolder(aUri);
					Log.w(debug_tag, "uri= "+DomainController.getCurrentURI());
				}
			}
		}
	};
	
    /**
     * Tells the code what to do once a file has finished downloading. The tap path above uses
     * OPEN.
     */
    public enum OPERATIONAFTERDOWNLOADFILE
    {
    	OPEN,
    	SHARE,
    	MYFAVORITE,
    }
    
    private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener() 
    {   
		public void onClick(View v) 
		{
			ViewManager.unRegister(ResourceList.this);
			reboot_status = false;
			
			// CyvaTo is started only if it is not already registered, so a second copy is not put
			// on the stack.
			if (!ViewManager.contains("CyvaTo"))
			{
				Intent intent = new Intent(ResourceList.this, CyvaTo.class);
				startActivity(intent);
			}
			
			dismissAllDialog();
			
			finish();
		}
	};
    
	private View.OnClickListener refreshBtnItemClickListener = new View.OnClickListener()
	{	
		public void onClick(View v) 
		{
			if (!detectNetworkFailed())
			{
				showLoadingDialog();
				createLoadingListThread();
			}
		}
	};
	
	private View.OnClickListener searchBtnClickListener = new View.OnClickListener()
	{	
		public void onClick(View v) 
		{
			// Filtering happens as the user types in the watcher. This button only hides the
			// keyboard, and only when there is text.
			if (searchBox.getText().length() != 0)
			{
				closeKeyboard();
			}
		}
	};
	
	private View.OnFocusChangeListener searchTextOnFocusListener = new View.OnFocusChangeListener() 
	{
		public void onFocusChange(View v, boolean hasFocus) 
		{
			if (!hasFocus)
			{
				//關閉與 searchText 文字框相關鍵盤
				AppUtils.closeKeyboard(ResourceList.this, v);
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener resourcelistItemLongClickListener = new AdapterView.OnItemLongClickListener() 
	{
		@SuppressWarnings("unchecked")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)parent.getAdapter().getItem(position);
			
			showLongPressMenu(selectedRes);
			
			// Returning true consumes the long press, so the same touch does not also fire
			// onItemClick.
			return true;
		}
	};
	
	private TextWatcher searchBoxWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s) 
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// With an empty box the button shows the search icon, otherwise the cancel icon. The
			// list is filtered on every change.
			if (searchBox.getText().length() == 0)
				searchBtn.setImageResource(R.drawable.ic_search);
			else
				searchBtn.setImageResource(R.drawable.cancel);
			
			listAdapter.getFilter().filter(s);
		}
	};
	
	private HashMap<String, Object> udrive = null;
	
	private boolean is_udrive_exist = false;
	
	boolean isGroupSharedTop = false;
	int current_task_num = 0;
	
	ArrayList<HashMap<String,Object>> backupList = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Handlers made as fields run on the main thread. Background tasks send the toast text under
	 * the key "msg".
	 */
	Handler toast_handler = new Handler() 
	{   
		@Override   
		public void handleMessage(Message msg) 
		{   
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    String text = data.getString("msg");   
			Toast toast = Toast.makeText(ResourceList.this, text, Toast.LENGTH_SHORT);
			toast.show();   
		}  
	};
	
	Handler upload_handler = new Handler()
	{   
		@Override   
		public void handleMessage(Message msg) 
		{  
			String file_path = "";
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    file_path = data.getString("file_path");   
	    
			asyncUploadFile(file_path, true);
		}  
	};
	
	private Handler myThreadHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			progressDialog.dismiss();
		}
	};
	
	Handler new_dir_handler = new Handler() 
	{   
		@Override   
		public void handleMessage(Message msg) 
		{   
			String folderName = "";
			int mkdirResult = 0;
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    folderName = data.getString("folderName");   
		    mkdirResult = data.getInt("mkdirResult");
			Log.v(debug_tag, "mkdir result = "+mkdirResult);
			
			refreshDataSetChanged();

			// From the toasts: 0 means created, 1 means an empty name, 2 means the name exists,
			// and any other value is a failed create. The list is refreshed in every case.
			if (mkdirResult == 0)
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_create_1, folderName, R.string.toast_folder_create_2);
			}
			else if (mkdirResult == 1)
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_empty_name);
			}
			else if (mkdirResult == 2)
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_existed_name);
			}
			else
			{
				AppUtils.showToastLong(ResourceList.this, R.string.toast_folder_create_1, folderName, R.string.toast_folder_create_3);
			}
		}  
	};
	
	private DialogInterface.OnCancelListener cancelLoadingDialogListener = new DialogInterface.OnCancelListener() 
	{
		public void onCancel(DialogInterface dialog) 
		{
			// Cancelling while loading at the top closes the screen. Deeper down, it goes up one
			// folder and reloads.
			if (domain.isLocatTop())
			{	
				ViewManager.unRegister(ResourceList.this);
				dismissAllDialog();
				
				finish();
			}
			else
			{	
				domain.doUpperDir();
				refreshListTitle();
				createLoadingListForBackThread();	
			}			
		}
	};
	
	Handler rename_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{  
			int renameFlag = -1;
			
			Bundle data = new Bundle();   
		    data = msg.getData();   
		    renameFlag = data.getInt("renameFlag");   
		   
		    // 0 means renamed, and only then is the list refreshed. 1 means the rename failed, 2
		    // means the name is taken, and any other value is ignored.
		    if (renameFlag == 0)
		    {
		    	refreshDataSetChanged();
		    	AppUtils.showToastLong(ResourceList.this, getResources().getString(R.string.alert_dialog_rename_success));
		    }
		    else if (renameFlag == 1)
		    {
		    	AppUtils.showToastLong(ResourceList.this, getResources().getString(R.string.alert_dialog_rename_failure));
		    }
		    else if (renameFlag == 2)
		    {
		    	AppUtils.showToastLong(ResourceList.this, getResources().getString(R.string.alert_dialog_name_exist));
		    }
		}  
	};
	
	Handler multifile_add_favorite = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Bundle data = new Bundle();   
		    data = msg.getData();
		    
		    // When "result" is true, the transmission alert is shown for the pending list.
		    // Otherwise the list is downloaded and AddFavoritesTask starts with 1.
		    Boolean status = data.getBoolean("result");
		    if (status)
		    {
		    	multifavoriteTransmissionAlert(need_download_list);
		    }
		    else
		    {
		    	multiFileProcessDownload(need_download_list);
				
		    	AddFavoritesTask task = new AddFavoritesTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
		    }
		}
	};
	
	public int currentMode = IN_NORMAL;
	
	private Handler myCopyPasteHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			progressDialog.dismiss();
			
			refreshDataSetChanged();
			resetMultiMode();
			if (currentMode == IN_MOVE_PASTE)
				AppUtils.showToastLong(ma, R.string.move_complete);
			else if (currentMode == IN_COPY_PASTE)
				AppUtils.showToastLong(ma, R.string.copy_complete);
		}
	};
	
	private Handler multi_download_handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			Bundle data = new Bundle();   
		    data = msg.getData();
		   
		    multiFileProcessDownload(need_download_list);
		}  
	};
	
	private View.OnClickListener selectAllBtnItemClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			// Toggles the button state. CB_modified gets 0 when deselecting and 1 when selecting.
			if (selectAllBtn.isSelected())
			{
				selectAllBtn.setSelected(false);
				CB_modified cb_modified = new CB_modified();
				cb_modified.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DESELECT_ALL);
			}
			else
			{
				selectAllBtn.setSelected(true);
				CB_modified cb_modified = new CB_modified();
				cb_modified.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SELECT_ALL);
			}

		}
	};
    
	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE
	}
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(debug_tag, "ResourceList onCreate");
    	super.onCreate(savedInstanceState);
		ma = this;
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Android requires requestWindowFeature before setContentView; calling it later throws.
        // The custom title layout can only be set after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.resourcelist);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); //keep window out of full screen
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.resourcelisttitle);
		inflater=LayoutInflater.from(this);
		findviews();

		layoutAniController = AnimationUtils.loadLayoutAnimation(this,R.anim.layout_anim);
		layoutAniForBackController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_back_anim);
		        
        // An empty URL means site info has not been loaded yet, so it is filled from the launching
        // intent's extras. With no extras, getString on a null bundle throws, and the activity
        // unregisters and finishes.
        if (CyvaToSiteInfo.URL.equals("")) {
	        Bundle bundle= this.getIntent().getExtras();
	        try {
				CyvaToSiteInfo.PHONE_NUM = bundle.getString("PhoneNum");
				CyvaToSiteInfo.URL = bundle.getString("Url");
				CyvaToSiteInfo.USERNAME = bundle.getString("Username");
				CyvaToSiteInfo.PASSWORD = bundle.getString("Password");
				CyvaToSiteInfo.ID = bundle.getString("Id");
				CyvaToSiteInfo.ANIMATION_STATE = bundle.getBoolean("Animation");
				CyvaToSiteInfo.LIST_SORT = bundle.getInt("Sort");
			} catch (Exception e) {
				Log.d("debug_tag","缺少必要資訊, "+e.getMessage());
				ViewManager.unRegister(this);
				finish();
			}
	        DataBaseHelper myDBHelper = DataBaseHelper.newInstance(this);
	        try {
	        	myDBHelper.createDataBase();
	        	myDBHelper.openDataBase();
	        } catch(IOException ioe) {
	            throw new Error("Unable to create database");
	        } catch(SQLException sqle) {
	            throw sqle;
	        }
	        Log.i("debug_tag","由標題進入");
	        findviews();
	        setNormalListener();

        } else {
        	Uri uri = this.getIntent().getData();
        	String temp = "";
        	if (uri != null) {
        		temp = uri.toString();
        	}
        	Log.w("debug_tag", "temp = "+temp);

            Bundle bundle = new Bundle();	
            bundle =this.getIntent().getExtras();
			Boolean add_music = false;
			// Bundle.getString returns null for a missing key and does not throw. So add_music
			// ends up true whenever extras exist, even without playlist_path.
			try {
				playlist_path = bundle.getString("playlist_path");
				add_music = true;
			} catch (Exception e) {
				Log.w("debug_tag", "get playlist path failed "+e.getMessage());
			}

        	// Special mode is used for GroupShared, MediaWizard or U-Drive URIs, or when there
        	// were no extras. The PlayNow picker is reachable only outside these cases.
        	if (temp.lastIndexOf("/GroupShared") != -1 || temp.lastIndexOf("/MediaWizard") != -1 || temp.lastIndexOf("/U-Drive") != -1 || !add_music) { 
				Log.i("debug_tag","特殊模式");
		        findviews();
		        setNormalListener();
		        gs_mode = true;

		        // For U-Drive, the folder must exist on the server. If it does not, a dialog that
		        // cannot be cancelled is shown, and confirming opens CyvaTo unless it is already
		        // registered.
		        if (temp.lastIndexOf("/U-Drive") != -1) {
					WebDavManipulate mani = new WebDavManipulate(
							CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					Boolean status = mani.login();
					status = mani.isFileExists("/U-Drive");
					Log.v("debug_tag", "U-Drive exist ? "+status);
		        	if (status == false) {
		        		ViewManager.unRegister(this);
		                AlertDialog.Builder alert = new AlertDialog.Builder(this);
		                alert.setTitle(getResources().getString(R.string.udrive_label));
		                alert.setMessage(getResources().getString(R.string.udrive_unused_hint));
		                alert.setCancelable(false);
		                alert.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener()
		                {
		                    public void onClick(DialogInterface dialog, int which)
		                    {
		                    	if (!ViewManager.contains("CyvaTo")) {
				                	startActivity(new Intent(ResourceList.this, CyvaTo.class));
				                	finish();
		                    	}
		                    }

		                });
		                alert.show();
		        	}
		        }
        	} else {
	        	if (!"".equals(bundle)) {
					playlist_path = bundle.getString("playlist_path");
					Log.v("debug_tag", "播放清單位置= "+playlist_path);
					playlist_name = bundle.getString("playlist_name");
					Log.v("debug_tag", "播放清單名稱= "+playlist_name);
					activity_from = bundle.getString("from");
					Log.v("debug_tag", "來源= "+activity_from);

					// Coming from PlayNow swaps in the filepicker layout and title. The picker's
					// own buttons and list are looked up again from that layout further down.
					if ("PlayNow".equals(activity_from)) {
				        	setContentView(R.layout.filepicker);
				        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.filepicker_title);
				        	backBtn.setVisibility(View.GONE);
				        	refreshBtn.setVisibility(View.GONE);
							backTxt.setVisibility(View.INVISIBLE);
							refreshTxt.setVisibility(View.INVISIBLE);

							homeBtn.setFocusable(false);
							backBtn.setFocusable(false);
							refreshBtn.setFocusable(false);
							sortBtn.setFocusable(false);
							filesdownloadBtn.setFocusable(false);
							
	                        //Set title
	            	        TextView title = (TextView)findViewById(R.id.FilePickerTitleLabel);   
	                        title.setText( getResources().getString(R.string.add_to) + playlist_name );
	
	                        //Choose list
	                        selectAllBtn = (ImageButton)findViewById(R.id.selectAllBtn);
	                        homeBtn =(ImageButton)findViewById(R.id.HomeBtn);
	                        backBtn =(ImageButton)findViewById(R.id.backBtnEX);
	                        
	                        refreshBtn =(ImageButton)findViewById(R.id.refreshBtnEX);
	                        Filelist = (ListView)findViewById(R.id.FilePickerView);
	                        selectAllBtn.setOnClickListener(selectAllBtnItemClickListener);
	                        homeBtn.setOnClickListener(homeBtnItemClickListener);
	                        backBtn.setOnClickListener(backBtnClick);
	                        refreshBtn.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
	
									// path_record is the stack of visited folders, with the
									// current folder last. Refresh drops the current selection and
									// reloads that last folder. An empty stack only logs.
									if (path_record.size()>0) {
										selectAllBtn.setSelected( false );

										 song_list.clear();

	                                     refresh();

	                                     Log.i("debug_tag", "refresh "+path_record.get(path_record.size()-1));	

	                                     LoadFile task = new LoadFile();
	                                     task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path_record.get(path_record.size()-1) );
											Filelist_adapter.notifyDataSetChanged();
																		
									} else {
										Log.w("debug_tag", "重新整理錯誤, 索引有問題");	
									}
								}
	                        });
	                        Filelist.setOnItemLongClickListener(filelist_longclick_listener);
	                        
	                        Filelist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									if (hasFocus) {

										// Posting at the front of the queue makes the first row
										// get selected before other pending messages run once the
										// list gains focus.
										focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
											
											@Override
											public void run() {
												Filelist.setSelection(0);
												
											}
										});

									
									}
									
								}
								
							});
	
	                        currentMode = IN_PICKFILE;
	                        	
	                        //Set Root of filepicker
	
	                        LoadTask task = new LoadTask();
	                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
	
	                        addBtn = (Button)findViewById(R.id.pick_file);
	                        cancelBtn = (Button)findViewById(R.id.pick_cancel);
	                        addBtn.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
	
									// Adding needs at least one selected song. Otherwise only a
									// toast is shown and the picker stays open.
									if (song_list.size() > 0) {
										add_to_playlist();
										back_to_playnow(2);
									}else
										Toast.makeText(ResourceList.this,
												getString(R.string.file_select_nothing), Toast.LENGTH_SHORT)	
												.show();
								}
							});
	                        cancelBtn.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
									//Leave
									back_to_playnow(2);
								}
							});
	                    
					} else {
						//非音樂進入
						Log.i("debug_tag","非音樂, 非特殊模式");
		                findviews();
		                setNormalListener();
					}
	        	}
        	}
    	}
        
    	// Starting the service before binding keeps it alive after unbinding. Using the
    	// application context ties the binding to the application, not this activity.
    	getApplicationContext().startService(new Intent(this,CyvaToService.class));
    	getApplicationContext().bindService(new Intent(this,CyvaToService.class), mServiceConnection, BIND_AUTO_CREATE);
    	
        homeKeyPressed = false;
        this.onAttachedToWindow();
    }
    
    private void findviews() {
    	resourceListView = (ListView) findViewById(R.id.ResourceListView);
    	emptyText = (TextView) findViewById(R.id.EmptyTextView);
    	// Kept hidden until a listing shows the folder is empty.
    	emptyText.setVisibility(View.GONE);
    	homeBtn = (ImageButton) findViewById(R.id.HomeButton);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		backTxt = (TextView) findViewById(R.id.backTxt);
		refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
		refreshTxt = (TextView) findViewById(R.id.refreshTxt);
		sortBtn = (ImageButton) findViewById(R.id.sortBtn);
		filesdownloadBtn = (ImageButton) findViewById(R.id.FilesDownloadButton);
		
		
		menuBtn = (ImageButton) findViewById(R.id.menuBtn);
		dummyBtn = (ImageButton) findViewById(R.id.dummydummy);
		
		menuBtn.setVisibility(View.GONE);
		dummyBtn.setVisibility(View.GONE);
		
		file_process=(Button)findViewById(R.id.file_process);
		file_add=(Button)findViewById(R.id.file_add);
		file_select_all=(Button)findViewById(R.id.file_select_all);
		extra_menu_layout=(LinearLayout)findViewById(R.id.extra_menu_layout);
		
		file_ok =(Button)findViewById(R.id.file_ok);
		file_cancel=(Button)findViewById(R.id.file_cancel);
		extra_menu_select_layout=(LinearLayout)findViewById(R.id.extra_menu_select_layout);
    }//end method findviews()
    
    
    /**
     * Each focus listener swaps a button to its highlighted icon while focused and back when focus
     * leaves, so D-pad focus stays visible.
     */
    private View.OnFocusChangeListener homeBtnFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {

				homeBtn.setImageResource(R.drawable.ic_menu_home_white);
			}
			else
			{
				
				homeBtn.setImageResource(R.drawable.ic_menu_home);
			}			
		}
	};
	
	private View.OnFocusChangeListener filesdownloadBtnFocusListener = new View.OnFocusChangeListener()
	{
		 public void onFocusChange(View v, boolean hasFocus)
		 {
			 if(hasFocus)
			 {
				 filesdownloadBtn.setImageResource(R.drawable.mutidata_white);
			 }
			 else
			 {
				 filesdownloadBtn.setImageResource(R.drawable.mutidata);
			 }
		 }
		
		
	};
	
	private View.OnFocusChangeListener backBtnFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {

				backBtn.setImageResource(R.drawable.folder_up_white);
			}
			else
			{
				
				backBtn.setImageResource(R.drawable.folder_up);
			}			
		}
	};
	
	private View.OnFocusChangeListener refreshBtnFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {

				refreshBtn.setImageResource(R.drawable.folder_refresh_select);
			}
			else
			{
				
				refreshBtn.setImageResource(R.drawable.folder_refresh);
			}			
		}
	};
    
    private View.OnFocusChangeListener selectAllBtnFocusListener = new View.OnFocusChangeListener()
    {
        public void onFocusChange(View view, boolean hasFocus)
        {
            if(hasFocus)
            {
                selectAllBtn.setImageResource(R.drawable.mutidata_white);
            } else
            {
                selectAllBtn.setImageResource(R.drawable.mutidata);
            }
        }//end method onFocusChange()
     
    };//end OnFocusChangeListener selectAllBtnFocusListener

    private View.OnFocusChangeListener sortBtnFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {

				sortBtn.setImageResource(R.drawable.sort_select);
			}
			else
			{
				
				sortBtn.setImageResource(R.drawable.sort);
			}			
		}
	};
    
    /**
     * In the picker, a row whose TYPE is "true" (case-insensitive) is a folder and is opened. Any
     * other TYPE is a file whose selection is toggled.
     */
    private AdapterView.OnItemClickListener FilelistClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            reboot_status = false;
            @SuppressWarnings("unchecked")
			HashMap<String, Object> selectedRes = (HashMap<String, Object>)((Adapter) parent.getAdapter()).getItem(position);
            
            if(Boolean.parseBoolean(selectedRes.get("TYPE").toString()))
            {
            	// Opening a folder discards the current selection, so selections never span
            	// folders.
            	song_list.clear();
                refresh();
                String Path = selectedRes.get("Path").toString();
				// replace strips every occurrence of the server URL, not just a prefix. For
				// example, CYVATO_URL + "/Music" becomes "/Music".
				Path = Path.replace(CyvaToEnv.CYVATO_URL, "");
				currentPath = Path;
                path_record.add(currentPath);
                            
                LoadFile task = new LoadFile();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path );
            } else
            {
                // CHECKBOX is either "selected" or "". song_list must stay in step with it, and
                // the contains checks keep a row from being added twice.
                if("selected".equals(selectedRes.get("CHECKBOX")))
                {
                    // ArrayList.contains and remove compare HashMaps by content, so two rows with
                    // identical entries count as the same song.
                    if(song_list.contains(selectedRes))
                        song_list.remove(selectedRes);
                    selectedRes.remove("CHECKBOX");
                    selectedRes.put("CHECKBOX", "");
                } else
                {
                    selectedRes.remove("CHECKBOX");
                    selectedRes.put("CHECKBOX", "selected");
                    if(!song_list.contains(selectedRes))
                        song_list.add(selectedRes);
                }
                refresh();
            }
            Filelist_adapter.notifyDataSetChanged();
        }//end method onItemClick(AdapterView, View, int, long)
    };//end OnItemClickListener FilelistClickListener

    /**
     * A long press on a folder starts ScanDir on its server-relative path, and a long press on a
     * file only shows its title.
     */
    private AdapterView.OnItemLongClickListener filelist_longclick_listener = new AdapterView.OnItemLongClickListener() {
        @SuppressWarnings("unchecked")
		public boolean onItemLongClick(AdapterView<?> listview, View view, int index, long id) { 
        	
            HashMap<String, Object> selectedRes = (HashMap<String, Object>)((Adapter) listview.getAdapter()).getItem(index);
            
            if(Boolean.parseBoolean(selectedRes.get("TYPE").toString())) {

				ArrayList<String> file_list = new ArrayList<String>();
				String Path = selectedRes.get("Path").toString();
				Path = Path.replace(CyvaToEnv.CYVATO_URL, "");
				ScanDir task = new ScanDir();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path  );

            } else
            	Toast.makeText(getApplication(),"selected = "+selectedRes.get("Title"),Toast.LENGTH_SHORT).show();
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };
	
	private void setNormalListener() {
		
		//群組共用,背景程序監聽
		resourceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				DownloadThumbsForGroupShared task;
				
				// Downloads start only once scrolling stops and only at the group-shared top, and
				// only for rows now on screen.
				if (isGroupSharedTop && (scrollState == SCROLL_STATE_IDLE)) {
					int endPos = resourceListView.getLastVisiblePosition();
					int firPos = resourceListView.getFirstVisiblePosition();
					for (int po = firPos; po <= endPos; ++po) {
						// No new task starts here once 20 have been counted; this listener only
						// ever raises the count.
						if (current_task_num < 20) {
							// A row whose map has "hasAvatar" is skipped. Any other row needs
							// "owner" and "itemText", and backupList must cover every visible
							// position.
							if (!backupList.get(po).containsKey("hasAvatar")) {
								task = new DownloadThumbsForGroupShared();
								// The parameters are owner, item name and list position, all as
								// strings. THREAD_POOL_EXECUTOR lets the downloads run side by
								// side instead of one after another.
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { backupList.get(po).get("owner").toString(), backupList.get(po).get("itemText") + "", po + "" });
								current_task_num++;
							}
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

		backBtn.setOnClickListener(backBtnClick);
		// The icon and its caption share one listener so either can be tapped.
		backTxt.setOnClickListener(backBtnClick);
		
		refreshBtn.setOnClickListener(refreshBtnClick);
		refreshTxt.setOnClickListener(refreshBtnClick);
		
		
		sortBtn.setOnClickListener(sortBtnClick);

		homeBtn.setOnFocusChangeListener(homeBtnFocusListener);
		filesdownloadBtn.setOnFocusChangeListener(filesdownloadBtnFocusListener);
		backBtn.setOnFocusChangeListener(backBtnFocusListener);
		refreshBtn.setOnFocusChangeListener(refreshBtnFocusListener);
		sortBtn.setOnFocusChangeListener(sortBtnFocusListener);
		
		file_process.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<HashMap<String, Object>> selectedRes_l = new ArrayList<HashMap<String,Object>>();

				selectedRes_l = domain.getSelectedList(DomainController.getCurrentListItem());

				if (selectedRes_l.size() > 0) {
					// A single selection opens the long-press menu and leaves multi-select mode.
					// Two or more open the extra menu.
					if (selectedRes_l.size() == 1) {
						
						HashMap<String, Object> selectedRes = selectedRes_l.get(0);
						
						showLongPressMenu(selectedRes);
						currentMode = IN_NORMAL;
						resetMultiMode();
						
					} else {
						
						String dir_path = DomainController.getCurrentURI();
						
						// The current URI may come with or without the "/dav/webdav.php" prefix.
						// It is added so the GroupShared test sees one form, e.g.
						// "/GroupShared/team" becomes "/dav/webdav.php/GroupShared/team".
						if (!dir_path.contains("/dav/webdav.php"))
							dir_path = "/dav/webdav.php" + dir_path;
						
						Log.d("debug_tag", "目錄 = " + dir_path);

						//GroupShared -> 先檢查權限再顯示功能表.
						if (dir_path.contains("/dav/webdav.php/GroupShared")) {
							
							String probe = "";
							try {
								
								// This gives the folder holding the first selected item by
								// removing its name from its absolute path, e.g.
								// "/GroupShared/a/x.txt" minus "x.txt" gives "/GroupShared/a/".
								// The permission check runs on that folder.
								probe = selectedRes_l.get(0).get("itemAbsPath") + "";
								String name = selectedRes_l.get(0).get("itemText") + "";
								probe = probe.replace(name, "");
								
								ExtraMenuCheckPermission task = new ExtraMenuCheckPermission();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {probe});
								
							} catch (Exception e) {
								Log.w("debug_tag", "權限檢查失敗, " + e.getMessage());
							}
							
						} else {
							
							// Outside GroupShared no permission lookup is done, and "-1" selects
							// the full file menu.
							showExtraMenu("-1");
							
						}
						
					}
				} else {
					Toast.makeText(ResourceList.this, R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//新增或上傳
		file_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!detectNetworkFailed()) {
					
					String dir_path = DomainController.getCurrentURI();
					if (!dir_path.contains("/dav/webdav.php"))
						dir_path = "/dav/webdav.php" + dir_path;
					
					Log.d("debug_tag", "目錄 = " + dir_path);
					
					//群組共用
					if (dir_path.lastIndexOf("/dav/webdav.php/GroupShared/") != -1) {
						//檢查目前的權限, 最後一個參數為 "4"
						dir_path = dir_path.replace("/dav/webdav.php", "");
						Log.v("debug_tag", "dir_path = " + dir_path);
						
						CheckAndUpload task = new CheckAndUpload();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {dir_path, "4"});
					
					} else if (dir_path.lastIndexOf("/dav/webdav.php/GroupShared") != -1) {
					
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_LONG).show();
					
					//一般檔案.
					} else {
						showDialog(4);
					}
			
				}
			}
		});
		
		//全選
		file_select_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This toggles between select-all and deselect-all, and the button label always
				// names the next action.
				if (currentMode != IN_SELECTALL) {
					currentMode = IN_SELECTALL;
					selectAllItems();
					file_select_all.setText(R.string.file_deselect_all_text);
				} else {
					currentMode = 0;
					deselectAllItems();
					file_select_all.setText(R.string.file_select_all_text);
				}
			}
		});
		
		//確定
		file_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//進入copy,move模式了.
				if (currentMode == IN_COPY_PASTE || currentMode == IN_MOVE_PASTE) {
					
					//是否從同一個folder進行move.
					if (currentMode == IN_MOVE_PASTE) {
						// Only the first held item is compared. If its path equals the current
						// folder plus its name, the target is the source folder, so the move is
						// dropped and a toast is shown.
						if (((HashMap) domain.getTmpListItem().get(0)).get("itemPath").toString().equals(DomainController.getCurrentURI()+"/"+((HashMap) domain.getTmpListItem().get(0)).get("itemText").toString())) {
							
							resetMultiMode();
							AppUtils.showToastLong(ResourceList.ma, R.string.dont_move);

						} else {
							pasteFiles();
						}
					} else 
						pasteFiles();

					// The adapter is rebuilt after a paste attempt whether or not the move was
					// refused.
					setResourceListAdapter();
					
				} else {
					Log.i("debug_tag", "currentMode cant handle, " + currentMode);
				}
			}
		});
		
		//取消
		file_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentMode = IN_NORMAL;
				resetMultiMode();
				
				setResourceListAdapter();
				
			}
		});
		
	}
	
	//重新整理目前目錄
	private void refresh_only() {
		
		if (!detectNetworkFailed()) {
			
			// At the root, stripping the prefix leaves "", e.g. "/dav/webdav.php" becomes "", so
			// "/" is used and openFolder never gets an empty path.
			String test = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
			if ("".equals(test))
				test = "/";
			Log.i("debug_tag", "test = " + test);
			
			openFolder(test);
			
		}
		
	}
	
	/**
	 * permission takes these codes: "-2" shows only cancel, "0" to "3" show the group-shared menu,
	 * and anything else, "-1" included, shows the full file menu.
	 */
	private void showExtraMenu(String permission) {
		Log.d("debug_tag", "permission = " + permission);
		DomainController.getCurrentURI();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popview = inflater.inflate(R.layout.pop_msg, null);
		ArrayList<HashMap<String,Object>> icon_string = new ArrayList<HashMap<String,Object>>();
		// The alpha byte is 0, so this colour is fully transparent.
		popview.setBackgroundColor(0xFFFFFF);
		ListView lv = (ListView) popview.findViewById(R.id.poplist);
		
		builder.setTitle("");

		Resources r = getResources();
		
		String[] ss;
		int[] icons;

		//可以取消本次動作
		if ("-2".equals(permission)) {
			
			ss = r.getStringArray(R.array.extra_menu_groupshare_root);
			// icons runs parallel to ss by index. A position with no case keeps icon 0.
			icons = new int[ss.length];
			for (int s = 0; s < ss.length; ++s) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("string", ss[s]);
				
				switch (s) {
				case 0:
					item.put("icon", R.drawable.p_cancel);
					icons[s] = R.drawable.p_cancel;
					break;
				}
				
				icon_string.add(item);
			}
		//群組共用權限 0~3
		} else if ("0".equals(permission) ||
					"1".equals(permission) ||
					"2".equals(permission) ||
					"3".equals(permission)) {
			
			ss = r.getStringArray(R.array.extra_menu_groupshare);
			icons = new int[ss.length];
			for (int s = 0; s < ss.length; ++s) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("string", ss[s]);
				
				switch (s) {
				case 0:
					item.put("icon", R.drawable.p_add_to_favorites);
					icons[s] = R.drawable.p_add_to_favorites;
					break;
				case 1:
					item.put("icon", R.drawable.p_save_as);
					icons[s] = R.drawable.p_save_as;
					break;
				case 2:
					item.put("icon", R.drawable.p_coppy);
					icons[s] = R.drawable.p_coppy;
					break;
				case 3:
					item.put("icon", R.drawable.p_cancel);
					icons[s] = R.drawable.p_cancel;
					break;
				}
				
				icon_string.add(item);
			}
			
		//-1.檔案
		} else {
			
			ss = r.getStringArray(R.array.extra_menu);
			icons = new int[ss.length];
			
			for (int s = 0; s < ss.length; ++s) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("string", ss[s]);
				
				switch (s) {
				case 0:
					item.put("icon", R.drawable.p_add_to_favorites);
					icons[s] = R.drawable.p_add_to_favorites;
					break;
				case 1:
					item.put("icon", R.drawable.p_save_as);
					icons[s] = R.drawable.p_save_as;
					break;
				case 2:
					item.put("icon", R.drawable.p_coppy);
					icons[s] = R.drawable.p_coppy;
					break;
				case 3:
					item.put("icon", R.drawable.p_move);
					icons[s] = R.drawable.p_move;
					break;
				case 4:
					item.put("icon", R.drawable.p_delete);
					icons[s] = R.drawable.p_delete;
					break;
				case 5:
					item.put("icon", R.drawable.p_cancel);
					icons[s] = R.drawable.p_cancel;
					break;
				}
				
				icon_string.add(item);
			}
		}
		
		final ListAdapter adapter = new CustomImageStringAdapter(ResourceList.this, ss, icons);

		lv.setAdapter(adapter);
		
		builder.setView(popview);
		
		final AlertDialog dialog = builder.create();
		
		AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String[] flag;

				int probe;

				// This must pick the same array as the menu build above. The tapped position
				// indexes these strings, so both branchings have to stay in step.
				if ("-2".equals(permission))
					probe = R.array.extra_menu_groupshare_root;
				else if ("0".equals(permission) ||
							"1".equals(permission) ||
							"2".equals(permission) ||
							"3".equals(permission)) {
					probe = R.array.extra_menu_groupshare;
				//-1.檔案
				} else {
					probe = R.array.extra_menu;
				}
				
				ArrayList<HashMap<String, Object>> selectedRes_l = new ArrayList<HashMap<String,Object>>();
				
				flag = getResources().getStringArray(probe);
				
				// Actions are matched by label text, not by position. Reordering an array
				// therefore changes only the order shown, not which action runs.
				if (flag[position].equals(getResources().getString(R.string.extra_menu_favorite))) {

					dialog.cancel();
					
					// Favorite, download and copy run only for "-1", "1" and "3". Codes "0", "2"
					// and "-2" get the not-available toast.
					if ("-1".equals(permission) ||
							"1".equals(permission) ||
							"3".equals(permission)) {
					
						//check file selected > 0
						ArrayList<HashMap<String, Object>> original = domain.getSelectedList(DomainController.getCurrentListItem());
						ArrayList<HashMap<String, Object>> questions = new ArrayList<HashMap<String,Object>>();
						for (HashMap<String, Object> item : original) {
							
							if ((Boolean)item.get("itemType")) {
								questions.add(item);
							} else {
								
								questions.add(item);
							
							}
							
						}
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
						} else if (DomainController.getCurrentURI().contains("/GroupShared")) {
							//check favorite and add to favorite
							CheckAndAddFavorite task = new CheckAndAddFavorite();
							// Inside GroupShared the work goes through a checking task first.
							// Elsewhere the selection is processed directly.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
							
						} else {
							
							ProcessFavoriteFiles dw = new ProcessFavoriteFiles();
							dw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
						}
						
						setResourceListAdapter();
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_download))) {
					
					dialog.cancel();
					
					if ("-1".equals(permission) ||
							"1".equals(permission) ||
							"3".equals(permission)) {
					
						//check file selected > 0
						ArrayList<HashMap<String, Object>> original = domain.getSelectedList(DomainController.getCurrentListItem());
						ArrayList<HashMap<String, Object>> questions = new ArrayList<HashMap<String,Object>>();
						for (HashMap<String, Object> item : original) {
							
							if ((Boolean)item.get("itemType")) {
								questions.add(item);
							} else {
								
								questions.add(item);
							
							}
							
						}
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
						} else if (DomainController.getCurrentURI().contains("/GroupShared")) {
							
							CheckAndMultiDownload task = new CheckAndMultiDownload();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
						} else {
							
							ProcessDownloadFiles dw = new ProcessDownloadFiles();
							dw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							dialog.cancel();
							
						}
						
						setResourceListAdapter();
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_copy))) {
					dialog.cancel();
					if ("-1".equals(permission) ||
							"1".equals(permission) ||
							"3".equals(permission)) {
						
						//check file selected > 0
						ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
							// This return skips the adapter refresh done at the end of the other
							// paths.
							return;
						}
						
						if (DomainController.getCurrentURI().contains("/GroupShared")) {
							
							CheckAndCopy task = new CheckAndCopy();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, questions);
							
						} else {
							Log.v("debug_tag", "not in gs");
							multiFileProcessCopy(questions);
							setResourceListAdapter();
							// Outside GroupShared a copy goes straight on to picking the target
							// folder.
							pick_target();
							
						}
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_move))) {
					dialog.cancel();
					// Move is offered only for ordinary files ("-1").
					if ("-1".equals(permission)) {
					
						//check file selected > 0
						ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
						
						if (questions.size() == 0) {
							
							AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
							filesdownloadBtn.setSelected(false);
						} else {
							if (DomainController.getCurrentURI().contains("/GroupShared")) {
								Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
								filesdownloadBtn.setSelected(false);
								setResourceListAdapter();
								return;
							}
							multiFileProcessMove(questions);
						}
						setResourceListAdapter();
						pick_target();
						
					} else {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
						
					}
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_delete))) {
					ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
					
					if (questions.size() == 0) {
						AppUtils.showToastLong(ResourceList.ma, R.string.no_files_process);
						filesdownloadBtn.setSelected(false);
					} else if (DomainController.getCurrentURI().contains("/GroupShared/")) {
						Toast.makeText(ResourceList.this, R.string.file_function_not_available, Toast.LENGTH_SHORT).show();
						filesdownloadBtn.setSelected(false);
						setResourceListAdapter();
					} else {
						multiFileProcessDelete(questions);
					}
					setResourceListAdapter();
					
					dialog.cancel();
					
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_stopshare))) {
					dialog.cancel();
					ArrayList<HashMap<String, Object>> questions = domain.getSelectedList(DomainController.getCurrentListItem());
					stopsharing_multi(questions, false);
					
				} else if (flag[position].equals(getResources().getString(R.string.extra_menu_cancel))) {
					currentMode = IN_NORMAL;
					resetMultiMode();
					setResourceListAdapter();
					
					dialog.cancel();
					
				} else {
					currentMode = IN_NORMAL;
					resetMultiMode();
					setResourceListAdapter();
					
					dialog.cancel();
				}
			}
		};
		lv.setOnItemClickListener(lvclick);
		dialog.show();
	}
	
	
	private void toast() {
		Toast ts = new Toast(getApplicationContext());
		View v = this.getLayoutInflater().inflate(R.layout.spinner_item, null);
		TextView tv = (TextView) v.findViewById(R.id.sp_label);
		tv.setText("what the fuuuu");
		tv.setTextSize(40);
		tv.setTextColor(Color.RED);
		ts.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		ts.setDuration(Toast.LENGTH_LONG);
		ts.setView(v);
		ts.show();
	}

    public enum RefreshState {
        Next, Back
    }

    /**
     * domain must already be set, because this registers the activity as its listener. transfer is
     * replaced with a new controller each time this runs.
     */
    private void initAndLogin() {
        domain.addEventListener(this);
        settings = new SettingsInfo(CyvaToSiteInfo.ID);
        settings.setSortType(CyvaToSiteInfo.LIST_SORT);
        settings.setAnimationState(CyvaToSiteInfo.ANIMATION_STATE);
        h = new CyvaToHandler(this);
        transfer = TransferController.newInstance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Uri folderURI = intent.getData();
        // An intent without data opens the root URI.
        openFolder(folderURI != null ? folderURI.toString() : domain.getRootURI());
    }

    @Override
    public void setResourceListClickListener() {
        resourceListView.setOnItemClickListener(resourcelistItemClickListener);
        resourceListView.setOnItemLongClickListener(resourcelistItemLongClickListener);
        homeBtn.setOnClickListener(homeBtnItemClickListener);
        filesdownloadBtn.setOnClickListener(filesdownloadBtnItemClickListener);
        // select the first row whenever the list gains focus
        resourceListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posted at the front of the queue so the reset to row 0 runs before other
                    // messages already waiting on this handler.
                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            resourceListView.setSelection(0);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare. Group 1 holds the multi-select
        // actions and group 0 the normal ones. Ids: 1 new, 2 upload, 3 refresh, 4 help, 5
        // settings, 7 copy, 8 paste, 9 move, 10 delete, 11 favorite, 12 select all, 13 unselect
        // all or cancel.
        menu.clear();
        if (filesdownloadBtn.isSelected()) {
            menu.removeItem(0);
            menu.setGroupCheckable(1, true, true);
            menu.setGroupEnabled(1, true);
            menu.setGroupVisible(1, true);
            if (currentMode == IN_SELECTALL) {
                menu.add(1, 7, 6, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
                menu.add(1, 9, 7, R.string.files_move).setIcon(R.drawable.mutidata_move);
                menu.add(1, 10, 8, R.string.files_delete).setIcon(R.drawable.mutidata_delete);
                menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(R.drawable.mutidata_favorite);
                menu.add(1, 13, 12, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);
            } else if (currentMode != IN_COPY_PASTE && currentMode != IN_MOVE_PASTE) {
                if (Self_check_all()) {
                    menu.add(1, 7, 6, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
                    menu.add(1, 9, 7, R.string.files_move).setIcon(R.drawable.mutidata_move);
                    menu.add(1, 10, 8, R.string.files_delete).setIcon(R.drawable.mutidata_delete);
                    menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(R.drawable.mutidata_favorite);
                    menu.add(1, 13, 12, R.string.files_unselectedall).setIcon(R.drawable.mutidata_close);
                } else {
                    menu.add(1, 7, 6, R.string.files_copy).setIcon(R.drawable.mutidata_copy);
                    menu.add(1, 9, 7, R.string.files_move).setIcon(R.drawable.mutidata_move);
                    menu.add(1, 10, 8, R.string.files_delete).setIcon(R.drawable.mutidata_delete);
                    menu.add(1, 11, 9, R.string.files_myfavorite).setIcon(R.drawable.mutidata_favorite);
                    menu.add(1, 12, 10, R.string.files_selectedall).setIcon(R.drawable.mutidata_choose);
                }
            } else {
                menu.add(1, 8, 11, R.string.files_paste).setIcon(R.drawable.mutidata_paste);
                menu.add(1, 13, 12, R.string.dialog_cancel).setIcon(R.drawable.mutidata_close);
            }
        } else {
            menu.removeItem(1);
            menu.setGroupCheckable(0, true, true);
            menu.setGroupEnabled(0, true);
            menu.setGroupVisible(0, true);
            if (currentMode != IN_COPY_PASTE && currentMode != IN_MOVE_PASTE) {
                if (currentMode != IN_PICKFILE) {
                    // Preparing the menu outside paste and pick modes also resets the mode to
                    // IN_NORMAL. In IN_PICKFILE with the download button unselected, the menu
                    // stays empty.
                    currentMode = IN_NORMAL;
                    String path = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
                    // no new folder or upload at the top of GroupShared
                    if (!"/GroupShared".equals(path)) {
                        menu.add(0, 1, 0, R.string.menu_new).setIcon(R.drawable.ic_menu_add_big);
                        menu.add(0, 2, 1, R.string.menu_upload).setIcon(R.drawable.ic_menu_upload);
                    }
                    path.lastIndexOf("/GroupShared/");
                    menu.add(0, 3, 2, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh_72_white);
                    menu.add(0, 4, 3, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
                    menu.add(0, 5, 4, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
                }
            } else {
                menu.add(1, 8, 11, R.string.files_paste).setIcon(R.drawable.mutidata_paste);
                menu.add(1, 13, 12, R.string.dialog_cancel).setIcon(R.drawable.mutidata_close);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Whether the number of checked items equals the number of files in the list.
     */
    private boolean Self_check_all() {
        int Self_check_item = 0;
        int file_type = 0;
        for (int i = 0; i < DomainController.getCurrentListItem().size(); i++) {
            if (DomainController.getCurrentListItem().get(i).get("itemListCheckBox").equals("selected")) {
                Self_check_item++;
            }
            if (!(Boolean) DomainController.getCurrentListItem().get(i).get("itemType")) {
                file_type++;
            }
        }
        return Self_check_item == file_type;
    }

    public void setResourceListAdapters() {
        ArrayList<HashMap<String, Object>> temp_list = DomainController.getCurrentListItem();
        // Both names refer to the list held by DomainController, so removing U-Drive here also
        // removes it from the shared current list.
        ArrayList<HashMap<String, Object>> temp_list2 = temp_list;
        DomainController.getCurrentURI().replace("/dav/webdav.php", "").trim();
        if (!isGroupSharedTop) {
            // hide U-Drive unless pasting
            for (int i = 0; i < temp_list2.size(); i++) {
                HashMap<String, Object> res = temp_list2.get(i);
                // U-Drive stays in the list while a copy or move paste is pending, so it can still
                // be chosen as a target.
                if (("" + res.get("itemText")).equals("U-Drive") && currentMode != IN_COPY_PASTE
                        && currentMode != IN_MOVE_PASTE) {
                    temp_list.remove(res);
                    Log.d(debug_tag, "remove ud at " + i);
                }
            }
        }
        if (isGroupSharedTop) {
            // The GroupShared top level shows backupList in its own layout. The id array is bound
            // in order to the FILESS keys, so the two must keep the same length and order.
            listAdapter = new CustomListAdapter(this, backupList, R.layout.gs_file_listitem, Item.FileList.FILESS,
                    new int[]{R.id.GS_ResourceTextView, R.id.GS_FileSizeTextView, R.id.GS_LastModifiedTimeTextView,
                    R.id.GS_ResImageView, R.id.GS_SyncStateImageView, R.id.GS_OwnerNameTextView, R.id.GS_CheckBox1,
                    R.id.GS_Permission});
        } else {
            listAdapter = new CustomListAdapter(this, temp_list, R.layout.file_listitem, Item.FileList.FILES,
                    new int[]{R.id.ResourceTextView, R.id.FileSizeTextView, R.id.LastModifiedTimeTextView,
                    R.id.ResImageView, R.id.SyncStateImageView, R.id.CheckBox1});
        }
        resourceListView.setAdapter(listAdapter);
    }

    private void setLayoutAnimation(RefreshState state) {
    }

    public void updateSelectedFileHistory() {
        domain.updateFileHistory(DomainController.getCurrentURI(), selectedFileName);
    }

    private void clearCurrentListItem() {
        DomainController.getCurrentListItem().clear();
        // The adapter is reset to the now empty shared list before notifying, so the view does not
        // keep showing stale rows.
        listAdapter.reset(DomainController.getCurrentListItem());
        resourceListView.setVisibility(View.GONE);
        listAdapter.notifyDataSetChanged();
        resourceListView.setVisibility(View.VISIBLE);
        extra_menu_layout.setVisibility(View.GONE);
        extra_menu_select_layout.setVisibility(View.GONE);
    }

    private void openFile(final HashMap<String, Object> selectedRes) {
        // Only entries whose itemType is false are opened; any other entry does nothing here.
        if (!((Boolean) selectedRes.get("itemType"))) {
            // sum the positions of the dav, webdav.php and Shared segments of the current path
            String currentBranch = DomainController.getCurrentURI();
            String[] vElement = currentBranch.split("/");
            int segmentIndexSum = 0;
            for (int temp = 0; temp < vElement.length; temp++) {
                if (vElement[temp].equals("dav") || vElement[temp].equals("webdav.php") || vElement[temp].equals("Shared"))
                    segmentIndexSum += temp;
            }

            final String extName = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
            if (IconParser.file_Icon(extName) == R.drawable.music || IconParser.file_Icon(extName) == R.drawable.video) {
                // A music or video file that already exists under the local root is opened
                // directly, with no transfer.
                String fileName = DomainController.getLocalRootPath() + selectedRes.get("itemFilePath").toString();
                if (FileUtils.getFileExists(fileName)) {
                    new OpenFileCommand(this, fileName).execute();
                    return;
                } else {
                    // Worked example: splitting "/dav/webdav.php/Shared/a.mp3" gives "", "dav",
                    // "webdav.php", "Shared", "a.mp3", so the sum is 1 + 2 + 3 = 6 and the file is
                    // downloaded first. Any other sum, such as 3 for "/dav/webdav.php/a.mp3",
                    // streams it instead.
                    if (segmentIndexSum == 6) {
                        Log.i(debug_tag, "else");
                        monopolizeDownload(selectedRes, OPERATIONAFTERDOWNLOADFILE.OPEN);
                        return;
                    } else {
                        audioservlet = AudioServlet.getInstance();
                        Log.v(debug_tag, "folder = " + PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/");
                        Log.v(debug_tag, "fileName = " + selectedRes.get("itemText").toString());
                        String type = "";
                        if (IconParser.file_Icon(extName) == R.drawable.music) {
                            type = "audio";
                        } else {
                            type = "video";
                        }
                        PlayTask task = new PlayTask();
                        // Arguments are passed by position: type, folder with a trailing slash,
                        // file name, video_player as "true" or "false", then size. Their order
                        // must match what PlayTask reads.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                type,
                                PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/",
                                selectedRes.get("itemText").toString(),
                                "" + video_player, selectedRes.get("itemSize").toString()
                                );

                        return;
                    }
                }
            }
            String localFolder, cacheFolder;
            localFolder = DomainController.getLocalRootPath() + selectedRes.get("itemFilePath").toString();
            if (IconParser.file_Icon(extName) == R.drawable.image) {
                final String fileTime = "" + selectedRes.get("itemTime");
                // The activity unregisters from ViewManager before handing the absolute path to
                // the image viewer as pic_path.
                ViewManager.unRegister(this);
                final Intent intent = new Intent();
                final Bundle bundle = new Bundle();
                bundle.putString("pic_path", selectedRes.get("itemAbsPath").toString());
                intent.putExtras(bundle);
                intent.setClass(this, LazyImageViewer.class);
                this.startActivity(intent);
            } else {
                final String fileName = "" + selectedRes.get("itemText");
                String dir_path = "" + selectedRes.get("itemAbsPath");
                dir_path = dir_path.replace(fileName, "");
                // Files under GroupShared skip the cache check below and go to CheckAndDownload.
                if (dir_path.contains("/dav/webdav.php/GroupShared/")) {
                    // check and download the file in the background
                    CheckAndDownload task = new CheckAndDownload();

                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            selectedRes);
                    return;
                } else {
                    // The cached copy mirrors the local path, with the local directory prefix
                    // swapped for the cache directory.
                    cacheFolder = localFolder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
                    Log.d(debug_tag, "cacheFolder = " + cacheFolder);
                    final File file = new File(cacheFolder);
                    if (file.exists()) {
                        // download again if the remote file is newer, otherwise open the cached copy.
                        try {
                            final String time = "" + selectedRes.get("itemTime");
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            final Date date = new Date(file.lastModified());
                            // itemTime has minute precision, so it parses to the start of that
                            // minute in the default time zone. A cached copy modified later in
                            // that same minute counts as current.
                            if (sdf.parse(time).getTime() > date.getTime()) {
                                Log.d(debug_tag, "遠端檔案比較新, 重新下載");
                                // warn before a large transfer over 3G
                                long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
                                String remote_path = "" + selectedRes.get("itemAbsPath");
                                remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
                                final String fileName_2 = "" + selectedRes.get("itemText");
                                if (
                                        CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
                                        connectionIs3G() &&
                                        filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE
                                ) {
                                    openTransmissionAlert(remote_path, cacheFolder, fileName_2);
                                    return;
                                }

                                // download and open the file in the background
                                DownloadAndOpen task = new DownloadAndOpen();

                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        remote_path, cacheFolder, fileName_2);
                                return;
                            } else {
                                Log.d(debug_tag, "本地端已有檔案, 直接開啟");
                                new OpenFileCommand(this, cacheFolder).execute();
                            }
                        } catch (Exception e) {
                            Log.w(debug_tag, "convert date failed, " + e.getMessage());
                        }
                    } else {
                        // warn before a large transfer over 3G
                        long filesize = Long.parseLong(selectedRes.get("itemPreciseSize").toString());
                        String remote_path = "" + selectedRes.get("itemAbsPath");
                        remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
                        final String fileName_2 = "" + selectedRes.get("itemText");
                        if (
                                CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&
                                connectionIs3G() &&
                                filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE
                        ) {
                            openTransmissionAlert(remote_path, cacheFolder, fileName_2);
                            return;
                        }

                        // download and open the file in the background
                        DownloadAndOpen task = new DownloadAndOpen();

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                remote_path, cacheFolder, fileName_2);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Play from remote link.
     *
     * @param link the url to play.
     * @param fileSize the size of the remote file.
     */
    private void play_link(String link, String fileSize) {
        Log.d(debug_tag, "play: " + link);
        final PackageManager pm = getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // grab mime type of the link
        MimeTypes types = null;
        try {
            final MimeTypeParser parser = new MimeTypeParser();
            XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
            types = parser.load(in);
        } catch (Exception e) {
            Log.w(debug_tag, "grab mime type failed, " + e.getMessage());
        }
        // The mime type is looked up from the link using the R.xml.mimetypes table. Activities
        // able to view that type are then offered in the grid.
        intent.setDataAndType(Uri.parse(link), types.getMimeType(link));
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        showPlayIconGrid(resInfo, link, fileSize);
    }

    /**
     * Open the show play grid icon window.
     *
     * @param resInfo to list installed apps.
     * @param link the url that to be play.
     */
    private void showPlayIconGrid(final List<ResolveInfo> resInfo, final String link, final String fileSize) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View alertView = inflater.inflate(R.layout.play_link_gridview, null);
        final TextView title = (TextView) alertView.findViewById(R.id.dialog_title);
        title.setText(R.string.play_intent_chooser_dialog_title);
        MimeTypes types = null;
        try {
            final MimeTypeParser parser = new MimeTypeParser();
            XmlResourceParser in = ma.getResources().getXml(R.xml.mimetypes);
            types = parser.load(in);
        } catch (Exception e) {
            Log.w(debug_tag, "grab mime type failed, " + e.getMessage());
        }
        String mine_type = types.getMimeType(link);
        final GridView gv = (GridView) alertView.findViewById(R.id.gridView);
        List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
        final List<Intent> intentList = new ArrayList<Intent>();

        // video viewer
        Intent default_intent = (new Intent(this, VideoViewer.class));
        // The built-in viewer gets the link and size as extras, marked as a remote source.
        default_intent.putExtra("type", "remote");
        default_intent.putExtra("dest", link);
        default_intent.putExtra("size", fileSize);
        ResolveInfo app = getPackageManager().resolveActivity(default_intent, 0);

        resInfo_filter.add(app);
        intentList.add(default_intent);

        // resInfo_filter and intentList are filled in lockstep, with the built-in viewer at
        // position 0. A grid position therefore picks the intent at the same index, so both lists
        // must always be appended together.
        for (ResolveInfo res: resInfo) {
            String name = res.activityInfo.name;
            String package_name = res.activityInfo.packageName;
            Intent play = getPlayIntent(package_name, name, link, mine_type);
            resInfo_filter.add(res);
            intentList.add(play);
        }

        final IconGridAdapter adapter = new IconGridAdapter(this,
                R.layout.play_link_gridview_item, resInfo_filter, -1);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener (){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(intentList.get(position));
                dialog.dismiss();
            }
        });

        dialog.setView(alertView, 0, 0, 0, 0);
        dialog.show();
    }

    private Intent getPlayIntent(String package_name, String name, String link, String mime_type) {
        Intent play = new Intent();
        play.setAction(Intent.ACTION_VIEW);
        // The intent names its component explicitly, so it goes to the chosen app rather than
        // through a chooser. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        play.addCategory(Intent.CATEGORY_LAUNCHER);
        play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        play.setDataAndType(Uri.parse(link), mime_type);
        ComponentName comp = new ComponentName(package_name, name);
        play.setComponent(comp);
        return play;
    }

    private void showError(int status, String msg) {
        AlertDialog.Builder b2 = new AlertDialog.Builder(this);
        Log.i(debug_tag, "status: " + status);
        // Status 2 maps to msg1, 3 to msg2 and -2 to msg3. Every other status, including 0 and 1,
        // falls back to msg4.
        b2.setMessage(
            status == 2 ?
            getResources().getString(R.string.video_error_msg1) :
                status == 3 ?
                getResources().getString(R.string.video_error_msg2) :
                    status == -2 ?
                    getResources().getString(R.string.video_error_msg3) :
                            getResources().getString(R.string.video_error_msg4));
        b2.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing.
            }
        });
        AlertDialog alert = b2.create();
        alert.setCancelable(true);
        alert.show();
    }

    private void openDownloadFile(String fileName, String serverFileFolder, String davPath
        , long serverFileModificationDate, long preciseSize) {
        // The server modification date, the local target path and the precise size are recorded in
        // fields before the transfer controller takes over the open.
        tempModificationDate = serverFileModificationDate;
        openUploadFilePath = DomainController.getLocalRootPath() + serverFileFolder;
        serverFileSize = preciseSize;
        transfer.monopolizeOpenFile(this, fileName, serverFileFolder, davPath, serverFileModificationDate, preciseSize);
    }

    public void cancelMonopolizeDownloadFile(String fileName) {

        refreshListTitle();
        refreshDataSetChanged();
        AppUtils.showToastLong(this, getResources().getString(R.string.toast_msg_opening_canceled) + " "
                + fileName);
    }

    /**
     * These static helpers use ma and transfer, so both must be set before they are called.
     */
    public static void asyncDownloadFile(String absPath, String davPath, long serverFileModificationDate, long serverFileModificationSize) {
        transfer.download(ResourceList.ma, absPath, davPath, serverFileModificationDate, serverFileModificationSize);
    }

    public static void asyncDownloadFile(String absPath, String davPath, long serverFileModificationDate) {
        Log.d("asyncDownload", "開始後台下載");
        transfer.download(ResourceList.ma, absPath, davPath, serverFileModificationDate, serverFileModificationDate);
    }

    public static void asyncDownloadFavorite(String absPath, String davPath, long serverFileModificationDate, long serverFileModificationSize, String targetFolder) {
        transfer.downloadEX(ResourceList.ma, absPath, davPath, serverFileModificationDate, serverFileModificationSize, targetFolder);
    }

    @Override
    public void afterAsyncDownloadDone(String url, String fileName) {
        // File history is updated only when both the URL and the name are present.
        if (url != null && fileName != null) {
            domain.updateFileHistory(url, fileName);
        }
    }

    @Override
    public void afterAsyncUploadDone(String fileURI, String fileName,
                                     int size, long modifyTime) {
        if (fileURI != null && fileName != null) {
            domain.insertFileHistory(fileURI, fileName, size, modifyTime);
        }
    }

    /**
     *
     * @param filePath
     * @param checkOverwrite
     *            true: do overwrite check
     */
    public void asyncUploadFile(String filePath, boolean checkOverwrite) {

        // A null path stops here, before any alert or upload starts.
        if (filePath == null) {
            AppUtils.showToastLong(this, R.string.toast_null_path_error);
            return;
        }

        // up/down/download folder alert
        if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
            transmissionAlertCheck(TYPEINTRANSMISSION.ASYNCUPLOADFILE, filePath, checkOverwrite);
        } else {
            asyncUploadFile1(filePath, checkOverwrite);
        }

    }

    private void asyncUploadFile1(final String filePath, boolean checkOverwrite) {
        Log.i(debug_tag, "上傳" + filePath + " 覆寫 " + checkOverwrite);
        // The overwrite prompt appears only when a file with the same name is in the current list
        // and checking is requested. Choosing cancel uploads nothing.
        if (true == DomainController.isExistInCurrentList(PathUtils.filename(filePath)) && checkOverwrite) {
            DialogInterface.OnClickListener okOnClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TransferController.getInstance().upload(ResourceList.this,
                            filePath, tmpFilePath);
                }
            };

            Dialog dialog = AlertDialogFactory.createDialog(this,
                    AlertDialogFactory.DialogType.OVERWRITE_ALERT, okOnClick, null);
            dialog.show();
        } else {
            transfer.upload(this, filePath, tmpFilePath);
        }

        // This runs at once and does not wait for the overwrite answer.
        setResourceListAdapter();
    }

    private void asyncUploadFile(String filePath) {
        asyncUploadFile(filePath, true);
    }

    private void asyncUploadFileWithoutCheck(String filePath) {
        asyncUploadFile(filePath, false);
    }

    private void showLongPressMenu(HashMap<String, Object> selectedRes) {

        String resName = "" + selectedRes.get("itemText"); // get ResName
        String resPath = "" + selectedRes.get("itemAbsPath"); // ex: "/dav/webdav.php/abcde.txt"
        String resPath_file = resPath.replace(resName, "");
        // Dropping the item name from its absolute path leaves its folder, e.g.
        // "/dav/webdav.php/GroupShared/8888/a.txt" gives "/dav/webdav.php/GroupShared/8888/".
        // Items under GroupShared have their read permission checked in the background first; all
        // others open the context dialog directly with "-2".
        if (resPath_file.contains("/dav/webdav.php/GroupShared/")) {
            CheckReadPermission checkReadPermission = new CheckReadPermission();
            checkReadPermission.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    selectedRes);
        } else { // not in GroupShared
            showContextDialog(selectedRes, "-2");
        }
    }

    @Override
    public void setResourceListAdapter() {

        // get data
        ArrayList<HashMap<String, Object>> temp_list = DomainController.getCurrentListItem();
        String[] owner = new String[temp_list.size()];
        String test = DomainController.getCurrentURI();

        // The DAV prefix is stripped so the check can use "/GroupShared", e.g.
        // "/dav/webdav.php/GroupShared" becomes "/GroupShared".
        test = test.replace("/dav/webdav.php", "").trim();

        for (int i = 0; i < temp_list.size(); i++) {
            HashMap<String, Object> res = temp_list.get(i);
            String name = "" + res.get("itemText");
            String file_path = "" + res.get("itemPath");

            // This flag is overwritten for every item, so after the loop it holds the result for
            // the last item checked.
            if (temp_list.get(i).get("itemParentPath").toString().equals("/GroupShared/") || test.equals("/GroupShared")) {
                // in GroupShared
                isGroupSharedTop = true;

                String gs_folder_permission = "";
                try {

                    // The first target found inside the item path wins, so the order of the array
                    // matters. A null array leaves the permission empty, which shows as deny.
                    for (int s = 0; (gsPermissionArray != null) && (s < gsPermissionArray.length()); s++) {
                        JSONObject object = gsPermissionArray.getJSONObject(s);
                        String target = "" + object.getString("target");
                        if (file_path.contains(target)) {
                            gs_folder_permission = "" + object.getString("permission");
                            gs_folder_permission = gs_folder_permission.trim();
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.w(debug_tag, "取得 JSON Object 物件失敗, " + e.getMessage());
                }

                // change type of permission in the list
                if (("1").equals(gs_folder_permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_download));
                } else if (("2").equals(gs_folder_permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_upload));
                } else if (("3").equals(gs_folder_permission)) {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_allow_all));
                } else {
                    temp_list.get(i).put("permission", getResources().getString(R.string.folder_permission_deny));
                }

                // seperate owner name and file name
                // file_path: "/dav/webdav.php/GroupShared/8888/2332.jpg"
                Log.i("here", "file_path: " + file_path);
                Log.i("here", "name: " + name);
                // Each name here must contain " - [owner", or substring gets -1 and throws. For
                // "a.jpg - [owner-u1]" this gives file name "a.jpg" and owner "u1", because the
                // owner runs from the last "-" to the last "]".
                String file_name = name.substring(0, name.lastIndexOf(" - [owner"));
                Log.i(debug_tag, "owner_name: " + file_name);
                owner[i] = name.substring(name.lastIndexOf("-") + 1, name.lastIndexOf("]"));
                Log.i(debug_tag, "owner[" + i + "]: " + owner[i]);

                // using list adapter
                Log.i(debug_tag, "temp_list.add");
                temp_list.get(i).put("owner", "" + owner[i]);
                temp_list.get(i).put("ownerFileName", file_name);
                Log.i(debug_tag, "sssss");
                temp_list.get(i).put("ownerImage", CyvaToEnv.THUMB_AVATAR + owner[i] + "/" + owner[i] + ".jpg");

                Log.i(debug_tag, "path: " + CyvaToEnv.THUMB_AVATAR + owner[i] + "/" + owner[i] + ".jpg");
                Log.i(debug_tag, "itemImage[" + i + "]: " + temp_list.get(i).get("itemImage"));
            } else {
                isGroupSharedTop = false;
            }

            // U-Drive is hidden only outside the paste modes. The entry is kept in udrive so it
            // can be added back later.
            if (name.equals("U-Drive") &&
                    (currentMode != IN_COPY_PASTE) &&
                    (currentMode != IN_MOVE_PASTE)) {
                is_udrive_exist = true;

                udrive = res;

                temp_list.remove(res);
                Log.d("debug_tag", "remove ud at " + i);
            }
        }

        // set to backup
        backupList = temp_list;

        if (isGroupSharedTop) {
            // download thumbs of group shared
            for (int s = 0; (s < temp_list.size()) && (current_task_num < 20); s++) { // at most 20 thumbnail tasks are started
                DownloadThumbsForGroupShared downloadThumbsForGroupShared = new DownloadThumbsForGroupShared();
                downloadThumbsForGroupShared.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        temp_list.get(s).get("owner").toString(),
                        "" + temp_list.get(s).get("itemText"),
                        s + "");
                current_task_num++;
            } // for s

        }

        // This reads the full URI again, because test was stripped of the prefix above. U-Drive is
        // only handled at the root "/dav/webdav.php".
        test = DomainController.getCurrentURI();
        if (("/dav/webdav.php".equals(test))
                && is_udrive_exist
                && udrive != null) {

            int index = temp_list.indexOf(udrive);
            Log.d("debug_tag", "udrive index = " + index);
            // U-Drive is put back only when it is absent and a paste is in progress. It is
            // appended at the end, so the list is sorted again with sort type 0, set on the shared
            // comparator.
            if (index == -1) {
                if ((currentMode == IN_COPY_PASTE) ||
                        (currentMode == IN_MOVE_PASTE)) {
                    temp_list.add(udrive);
                    FileInfoListComparator sorter = FileInfoListComparator.getComparator();
                    SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
                    FileInfoListComparator.setSort(sort);
                    Collections.sort(temp_list, sorter);
                } else {
                    Log.v("debug_tag", "IN_NORMAL, do nothing");
                }
            }
        }

        // display listview
        if (isGroupSharedTop) {

            listAdapter = new CustomListAdapter(this, temp_list,
                    R.layout.gs_file_listitem, Item.FileList.ITEMSSS, new int[]{
                    R.id.GS_ResourceTextView, R.id.GS_FileSizeTextView,
                    R.id.GS_LastModifiedTimeTextView, R.id.GS_ResImageView,
                    R.id.GS_SyncStateImageView, R.id.GS_OwnerNameTextView,
                    R.id.GS_Permission});

        } else {
            listAdapter = new CustomListAdapter(this, temp_list,
                    R.layout.file_listitem, Item.FileList.ITEMS, new int[]{
                    R.id.ResourceTextView, R.id.FileSizeTextView,
                    R.id.LastModifiedTimeTextView, R.id.ResImageView,
                    R.id.SyncStateImageView});
        }

        resourceListView.setAdapter(listAdapter);

        // check if listview has refreshed, on refresh => true
        ready = true;

        if (currentMode == IN_NORMAL) {
            if (extra_menu_layout != null &&
                    extra_menu_layout.getVisibility() == View.VISIBLE) {
                extra_menu_layout.setVisibility(View.GONE);
            }
            if (extra_menu_select_layout != null &&
                    extra_menu_select_layout.getVisibility() == View.VISIBLE) {
                extra_menu_select_layout.setVisibility(View.GONE);
            }
        } else if (currentMode == IN_COPY_PASTE) {
            // In the paste and select modes the layouts are used without a null check, so they
            // must exist before currentMode leaves IN_NORMAL.
            extra_menu_layout.setVisibility(View.GONE);
            extra_menu_select_layout.setVisibility(View.VISIBLE);
        } else if (currentMode == IN_MOVE_PASTE) {
            extra_menu_layout.setVisibility(View.GONE);
            extra_menu_select_layout.setVisibility(View.VISIBLE);
        } else if (currentMode == IN_SELECTALL) {
            extra_menu_layout.setVisibility(View.VISIBLE);
            String path = DomainController.getCurrentURI();
            path = path.replace("/dav/webdav.php", "");
            // The add button is hidden at the GroupShared root.
            if ("/GroupShared".equals(path)) {
                file_add.setVisibility(View.INVISIBLE);
            } else {
                file_add.setVisibility(View.VISIBLE);
            }
            extra_menu_select_layout.setVisibility(View.GONE);
        } else {
            Log.d("debug_tag", "else, " + currentMode);
        }
    }

	// Builds the long-press dialog for a folder or file entry; the menu depends on the path and the permission.
	private void showContextDialog(final HashMap<String, Object> selectedRes, String permission) {
		
		// Cleared every time a long-press dialog opens, before anything else runs.
		reboot_status = false;
		closeKeyboard();
		
		// String concatenation turns a missing "itemAbsPath" into the text "null" instead of
		// throwing, so the path checks below still run.
		final String probe=selectedRes.get("itemAbsPath")+"";
		final AlertDialog.Builder b2 = new AlertDialog.Builder(ResourceList.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View popview = inflater.inflate(R.layout.pop_msg, null);
		final ArrayList<HashMap<String, Object>> icon_string = new ArrayList<HashMap<String, Object>>();

		// Android colour ints are ARGB, so 0xFFFFFF has a zero alpha byte and makes the background
		// fully transparent, not white.
		popview.setBackgroundColor(0xFFFFFF);

		final ListView lv = (ListView) popview.findViewById(R.id.poplist);
		String title = selectedRes.get("itemText").toString();
		// With permission "8" a trailing " - [owner..." suffix is cut from the title, e.g. "Docs -
		// [owner x]" becomes "Docs"; titles without it pass through unchanged.
		if("8".equals(permission)){
			if(title.lastIndexOf(" - [owner")!=-1){
				title = title.substring(0, title.lastIndexOf(" - [owner"));
			}
			b2.setTitle(title);
		}else{
			b2.setTitle(title);
		}
		String[] ss = null;
		int[] icons = null;
		Log.v("debug_tag", "probe= "+probe);
		// "itemType" must be a non-null Boolean (true for a folder); a null value throws on
		// unboxing.
		if ((Boolean) selectedRes.get("itemType")) { // folder
			// A path containing "/GroupShared/" lies inside a group share. A path with
			// "/GroupShared" but no slash after it is the group share root list, handled by the
			// else branch below.
			if (probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1) {
				if (probe.lastIndexOf("/dav/webdav.php/GroupShared")==-1) {
					ss = getResources().getStringArray(R.array.longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);					
						// Icons are picked by position in the string array, so reordering the
						// array resource means reordering these cases. Entries past the last case
						// get icon 0 in the icons array.
						switch (s) {
						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_group_share);
							icons[s]=R.drawable.p_group_share;
							break;
						case 2:
							item.put("icon", R.drawable.p_link_share);
							icons[s]=R.drawable.p_link_share;
							break;

						case 3:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 4:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						case 5:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 6:
							item.put("icon", R.drawable.p_move);
							icons[s]=R.drawable.p_move;
							break;
						case 7:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;

						}
						icon_string.add(item);
					}
				}else{//root groupshare list 
					ss = getResources().getStringArray(R.array.groupshare_self_longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						switch (s) {
						case 0:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;
						case 1:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						}
						icon_string.add(item);
					}
				}

			} else if (!"9".equals(permission)) { // groupshared
				//check the permission
				if("8".equals(permission)){
					ss = getResources().getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						switch (s) {
						
						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 2:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 3:
							item.put("icon", R.drawable.p_cancel_share);
							icons[s]=R.drawable.p_cancel_share;
							break;

						}
						icon_string.add(item);
					}
				}else if("1".equals(permission)||"3".equals(permission)){	
					ss = getResources().getStringArray(R.array.groupshare_read_longclickfoldercontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						switch (s) {
						
						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 2:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						
						}
						icon_string.add(item);
					}
				}
				
				

			} else { // groupshared, code 9
				ss = getResources().getStringArray(R.array.groupshare_longclickfoldercontext);
				icons = new int[ss.length];
			}
			// The adapter shows ss and icons. Both stay null when no branch above chose a menu.
			final ListAdapter adapter = new CustomImageStringAdapter(ResourceList.this, ss, icons);
			lv.setAdapter(adapter);
			b2.setView(popview);

			final AlertDialog m= b2.create();;

			// The handler works out the same string array again from probe and permission, then
			// matches the clicked label text. These rules must match the ones that built the menu,
			// or position points at a different entry or past the end.
			AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					String[] items; 
					// While the network check reports failure, clicks do nothing and the dialog
					// stays open.
					if(!detectNetworkFailed()){
					if(probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){
						if(probe.lastIndexOf("/dav/webdav.php/GroupShared")==-1){
							items = getResources().getStringArray(R.array.longclickfoldercontext);
						}else{
							items = getResources().getStringArray(R.array.groupshare_self_longclickfoldercontext);
						}
					}else{
						// Permissions other than "9" and "8" (including "1" and "3") fall through
						// to the read-only group share menu here.
						if("9".equals(permission)){
							items = getResources().getStringArray(R.array.groupshare_longclickfoldercontext);
						}else if("8".equals(permission)){
							items = getResources().getStringArray(R.array.groupshare_read_outside_longclickfoldercontext);
						}else{
							items = getResources().getStringArray(R.array.groupshare_read_longclickfoldercontext);
						}
					}
					// Actions are chosen by comparing label text, so each label in an array must
					// equal one of these string resources. With duplicate labels the first
					// matching branch wins.
					if (items[position].equals(getResources().getString(R.string.context_menu_rename))) {
						handleRename(selectedRes,0);
						m.cancel();
					} else if (items[position].equals(getResources().getString(R.string.context_menu_open))) {
						// Opening a folder leaves the dialog open; most other actions cancel it.
						String aUri = selectedRes.get("itemPath").toString();
						openFolder(aUri);
					} else if (items[position].equals(getResources().getString(R.string.context_menu_delete))) {
						
						openDeleteDialog(selectedRes, false);
				
						m.cancel();
					} 
					else if (items[position].equals(getResources().getString(R.string.context_menu_stop_share))) {
						m.cancel();
						stopsharing(selectedRes, false);
					} else if (items[position].equals(getResources().getString(R.string.context_menu_share_link))) {									
						final String fileName = selectedRes.get("itemText").toString();
						// The link payload is the parent folder with CYVATO_URL stripped, plus the
						// entry name. For example, CYVATO_URL + "/a/b" becomes "/a/" + "b",
						// assuming dirname drops the last segment.
						String folder = PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/";
						
						String payload =  folder.replace(CyvaToEnv.CYVATO_URL, "") + fileName;
						m.cancel();
						
						share_link(payload, fileName);

					}  else if (items[position].equals(getResources().getString(R.string.context_menu_groupshare))) {
						Intent it = new Intent();
						it.putExtra("list", selectedRes);
						it.putExtra("from", "ResourceList");
						it.setClass(ResourceList.this, GroupShareSelect.class);
						m.cancel();
						startActivity(it);
					} else if (items[position].equals(getResources().getString(R.string.context_menu_copy))) {
						// The source is recorded before the dialog closes and the target picker
						// opens.
						handleCopy(selectedRes);
						m.cancel();
						pick_target();


					}
					else if (items[position].equals(getResources().getString(R.string.context_menu_move))) {
						handleMove(selectedRes);
						m.cancel();
						pick_target();
					}
					else if (items[position].equals(getResources().getString(R.string.context_menu_myfavorite))) {
						ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();		
						temp_list.add(selectedRes);
						m.cancel();
						ProcessFavoriteFiles task = new ProcessFavoriteFiles();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);

					}
					else if (items[position].equals(getResources().getString(R.string.context_menu_download_folder))) {
						m.cancel();
						ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();									
						temp_list.add(selectedRes);
						// This decides using the current browsing URI, not probe, to send group
						// share folders to CheckAndMultiDownload.
						if(DomainController.getCurrentURI().contains("/GroupShared")){
							
							CheckAndMultiDownload task = new CheckAndMultiDownload();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
							
						}else{	
							ProcessDownloadFiles task = new ProcessDownloadFiles();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
							
						}
						
					} 
										
					}
				}
				
			};
			lv.setOnItemClickListener(lvclick);

			m.show();
		} else { // file
			// The extension is lower-cased so the icon lookup ignores case, e.g. "MP4" and "mp4"
			// match alike.
			String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();					
			Boolean isVideo = false;
			// A file counts as video only when its extension maps to the video icon. The video
			// menus have the extra wizard entry.
			if (IconParser.file_Icon(filetype)==R.drawable.video)
				isVideo = true;
			
			if (probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1) {
				if(isVideo){
					ss = getResources().getStringArray(R.array.longclickvideofilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						
						// Same index-to-icon rule as the folder menus: cases follow the order of
						// the string array.
						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						case 2:
							item.put("icon", R.drawable.p_link_share);
							icons[s]=R.drawable.p_link_share;
							break;
						case 3:
							item.put("icon", R.drawable.p_file_wizard);
							icons[s]=R.drawable.p_file_wizard;
							break;
						case 4:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 5:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						case 6:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 7:
							item.put("icon", R.drawable.p_move);
							icons[s]=R.drawable.p_move;
							break;
						case 8:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;

						}
						icon_string.add(item);
					}
				}else{
					ss = getResources().getStringArray(R.array.longclickfilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						

						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						case 2:
							item.put("icon", R.drawable.p_link_share);
							icons[s]=R.drawable.p_link_share;
							break;
						case 3:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
						case 4:
							item.put("icon", R.drawable.p_renamed);
							icons[s]=R.drawable.p_renamed;
							break;
						case 5:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
						case 6:
							item.put("icon", R.drawable.p_move);
							icons[s]=R.drawable.p_move;
							break;
						case 7:
							item.put("icon", R.drawable.p_delete);
							icons[s]=R.drawable.p_delete;
							break;

						}
						icon_string.add(item);
					}
				}
			} else {					
				if(isVideo){
					ss = getResources().getStringArray(R.array.groupshare_longclickvideofilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						

						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						
						case 2:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
					
						case 3:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
				
						}
						icon_string.add(item);
					}
				}else{
					ss = getResources().getStringArray(R.array.groupshare_longclickfilecontext);
					icons = new int[ss.length];
					for (int s = 0; s < ss.length; s++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("string", ss[s]);
						
						switch (s) {

						case 0:
							item.put("icon", R.drawable.p_add_to_favorites);
							icons[s]=R.drawable.p_add_to_favorites;
							break;
						case 1:
							item.put("icon", R.drawable.p_other_use);
							icons[s]=R.drawable.p_other_use;
							break;
						
						case 2:
							item.put("icon", R.drawable.p_save_as);
							icons[s]=R.drawable.p_save_as;
							break;
					
						case 3:
							item.put("icon", R.drawable.p_coppy);
							icons[s]=R.drawable.p_coppy;
							break;
				
						}
						icon_string.add(item);
					}
				}
			}		
			
			final ListAdapter adapter = new CustomImageStringAdapter(ResourceList.this, ss, icons);

			lv.setAdapter(adapter);
			b2.setView(popview);

			final AlertDialog m= b2.create();;

			AdapterView.OnItemClickListener lvclick = new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					String[] items; 
					if(!detectNetworkFailed()){
						// isVideo is worked out again with the same rule as when the menu was
						// built, so the array chosen here lines up with the shown rows.
						String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();					
						Boolean isVideo = false;
						if (IconParser.file_Icon(filetype)==R.drawable.video)
							isVideo = true;
						if (probe.lastIndexOf("/dav/webdav.php/GroupShared/")==-1){				
							if(isVideo){
								items = getResources().getStringArray(R.array.longclickvideofilecontext);
							}else{
								items = getResources().getStringArray(R.array.longclickfilecontext);
							}
						}else{
							if(isVideo){
								items = getResources().getStringArray(R.array.groupshare_longclickvideofilecontext);
							}else{
								items = getResources().getStringArray(R.array.groupshare_longclickfilecontext);
							}
						}
						if (items[position].equals(getResources().getString(R.string.context_menu_download))) {
							m.cancel();
							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();									
							temp_list.add(selectedRes);
							ProcessDownloadFiles task = new ProcessDownloadFiles();
	
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);

						} else if (items[position].equals(getResources().getString(R.string.context_menu_open))) {
							openFile(selectedRes);

						} 
						else if (items[position].equals(getResources().getString(R.string.context_menu_share))) {										
							m.cancel();
							// The local path is the local root plus "itemFilePath". The cache path
							// replaces every CYVATO_LOCAL_DIR occurrence in it with
							// CYVATO_LOCAL_CACHE.
							final String localFolder = DomainController.getLocalRootPath() + selectedRes.get("itemFilePath").toString();
							final String cacheFolder = localFolder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
							
							String fn = "" + selectedRes.get("itemText");
							String ext = "";
				            // If reading the extension throws, ext stays "" and sharing still goes
				            // ahead.
				            try {
								ext = FileUtils.getExtension(fn).toLowerCase();
				            }
				            catch(Exception e) {
				                Log.w("debug_tag", "get ext failed, "+e.getMessage());
				            }
				            
				            boolean isApk  = "apk".equals(ext);
				            
				            share_file(selectedRes, localFolder, cacheFolder);
							
						} else if (items[position].equals(getResources().getString(R.string.context_menu_share_link))) {									
							final String fileName = selectedRes.get("itemText").toString();
							final String folder = PathUtils.dirname(selectedRes.get("itemAbsPath").toString()) + "/";
							
							String payload =  folder.replace(CyvaToEnv.CYVATO_URL, "") + fileName;
							m.cancel();
							
							share_link(payload, fileName);
	
						} else if (items[position].equals(getResources().getString(R.string.context_menu_myfavorite))) {
							ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();		
							temp_list.add(selectedRes);
							m.cancel();
							ProcessFavoriteFiles task = new ProcessFavoriteFiles();
	
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp_list);
						} else if (items[position].equals(getResources().getString(R.string.context_menu_rename))) {
							handleRename(selectedRes, 1);
							m.cancel();
						} else if (items[position].equals(getResources().getString(R.string.files_copy))) {
							handleCopy(selectedRes);
							m.cancel();
							pick_target();
						}
						else if (items[position].equals(getResources().getString(R.string.files_move))) {
							handleMove(selectedRes);
							m.cancel();
							pick_target();
						}
						else if (items[position].equals(getResources().getString(R.string.files_delete))) {													
							
							m.cancel();
							openDeleteDialog(selectedRes, true);
						}								
						else if (items[position].equals(getResources().getString(R.string.context_menu_video_wizard))) {													
							// The format picker opens before the dialog closes, and the list
							// adapter is rebuilt afterwards.
							pick_format(selectedRes);
							m.cancel();	
							
							setResourceListAdapter();
						}
					}
				}							
			};
			lv.setOnItemClickListener(lvclick);
			m.show();
		}// end of else file


	}

	/**
	 * Sends a conversion request off the UI thread and reports the outcome with a toast.
	 */
	class ConvertTask extends AsyncTask<String, String, String> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs these two in that order,
		 * so the field carries the outcome.
		 */
		Boolean result = false;

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {

			String times;
			// The quota string is only logged here; pick_format is what reads and checks it.
			times = CM4allAPI.getInstance().getConvertStatus();
			Log.d("debug_tag", "times = " + times);
			// The server expects the path without the WebDAV endpoint segment.
			String path = arg[0].replace("/dav/webdav.php", "");
			String type = arg[1];

			Log.v("debug_tag", "path= " + path);
			Log.v("debug_tag", "type = " + type);

			result = CM4allAPI.getInstance().convertReq(path, type);
			return "";
		}// end of doInBackground

		/**
		 * The string argument is always empty; only the result field matters.
		 */
		public void onPostExecute(String useless) {
			if (result) {
				Toast.makeText(ResourceList.this.getApplication(),
						getResources().getString(R.string.convert_request_success),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ResourceList.this.getApplication(),
						getResources().getString(R.string.convert_request_failed),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * If the short-link call fails, a network-failure toast is shown and no share grid opens.
	 */
	private void share_link(final String payload, final String fileName) {
		String shortURL = "";
		try {
			JSONObject obj = new JSONObject();
			obj = ShortLinkAPI.getInstance().getShortURLAndDeadline(payload);
			shortURL = obj.getString("shortUrl");
			String deadline = obj.getString("deadline");
		} catch (Exception e) {
			Log.w("debug_tag", "取得短連結失敗, " + e.getMessage());
			AppUtils.showToastLong(this, R.string.msg_network_failed);
			return;
		}

		PackageManager pm = getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shortURL);
		// With flags 0, every activity that accepts a plain-text ACTION_SEND is returned; the grid
		// below filters them.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0); // return all app

		showIconGridWithExtend(resInfo, shortURL);
	}

	/**
	 * Shows the allowed share targets plus a copy button. resInfo_filter and intentList are
	 * appended in lockstep, so a grid position indexes the matching intent.
	 */
	private void showIconGridWithExtend(List<ResolveInfo> resInfo, final String msg) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = LayoutInflater.from(this);
		View alertView = inflater.inflate(R.layout.short_link_gridview, null);

		TextView title = (TextView) alertView.findViewById(R.id.dialog_title);
		title.setText(R.string.share_grid_dialog_title);

		GridView gv = (GridView) alertView.findViewById(R.id.gridView);
		List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
		final List<Intent> intentList = new ArrayList<Intent>();
		for (ResolveInfo res : resInfo) {
			String name = res.activityInfo.name;
			String package_name = res.activityInfo.packageName;
			Intent share = getShareIntent(package_name, name, msg);
			// Messaging is matched by exact package name; the others by a substring of the
			// activity class name.
			if ("com.android.mms".equals(package_name)) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.google.android.gm")) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.facebook")) {
				resInfo_filter.add(res);
				// This target gets its own intent with a subject line and task-clearing flags
				// instead of the shared one.
				Intent facebook_share = new Intent(Intent.ACTION_SEND);
				facebook_share.setType("text/plain");
				facebook_share.putExtra(Intent.EXTRA_SUBJECT, "share from u-sync app");
				facebook_share.putExtra(Intent.EXTRA_TEXT, msg);
				facebook_share.addCategory(Intent.CATEGORY_LAUNCHER);
				facebook_share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				ComponentName comp = new ComponentName(package_name, name);
				facebook_share.setComponent(comp);
				intentList.add(facebook_share);
			} else if (name.contains("jp.naver.line.android")) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.tencent")) {
				resInfo_filter.add(res);
				intentList.add(share);
			} else if (name.contains("com.twitter.android")) {
				resInfo_filter.add(res);
				intentList.add(share);
			}
		}

		IconGridAdapter adapter = new IconGridAdapter(this, R.layout.short_link_gridview_item, resInfo_filter, 6);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				startActivity(intentList.get(position));
				dialog.dismiss();
			}

		});

		dialog.setView(alertView, 0, 0, 0, 0);

		// The copy button puts the same text on the clipboard instead of starting an app.
		dialog.setButton(getString(R.string.share_grid_dialog_copy),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						copyToClip(msg);
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	/**
	 * Builds an explicit ACTION_SEND for one activity, so no system chooser appears.
	 */
	private Intent getShareIntent(String package_name, String name, String msg) {

		Intent share = new Intent(Intent.ACTION_SEND);

		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, msg);

		share.addCategory(Intent.CATEGORY_LAUNCHER);
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ComponentName comp = new ComponentName(package_name, name);
		share.setComponent(comp);

		return share;
	}

	/**
	 * Each menu tap fetches the short link again; index 0 copies it, any other index sends it by
	 * e-mail with the deadline.
	 */
	private void share_link_old(final String payload, final String fileName) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.sharedata_title));
		alert.setCancelable(true);

		final String[] menu = getResources().getStringArray(R.array.short_link_menu);

		alert.setItems(menu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareData shareData = new ShareData();
				shareData = ShareData.getInstance();
				String shortURL = "";
				String deadline = "";
				try {
					JSONObject obj = new JSONObject();
					obj = ShortLinkAPI.getInstance().getShortURLAndDeadline(
							payload);
					shortURL = obj.getString("shortUrl");
					deadline = obj.getString("deadline");
				} catch (Exception e) {
					Log.w("debug_tag", "取得短連結失敗, " + e.getMessage());
				}
				if (which == 0) { // Copy to Clipboard
					copyToClip(shortURL);
				} else { // Via E-Mail
					FlurryAgent.logEvent("EmailShareLink");
					shareData.EmailforShareData(shortURL, fileName, deadline);
				}
			}

		});

		alert.show();
	}

	/**
	 * Before Honeycomb the clipboard service has to be cast to the android.text type; from
	 * Honeycomb on, to android.content.ClipboardManager.
	 */
	private void copyToClip(String shortURL) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(shortURL);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(shortURL);
		}

		Toast.makeText(this, R.string.already_copy_to_clipboard,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * remote_path is the item path with CYVATO_URL removed; file_path_local maps the same path into
	 * CYVATO_LOCAL_CACHE.
	 */
	private void share_file(HashMap<String, Object> selectedRes, final String localFolder, final String cacheFolder) {
		final String file_path = "" + selectedRes.get("itemAbsPath");
		String file_path_local = file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE);

		final String remote_path = ("" + selectedRes.get("itemAbsPath")).replace(CyvaToEnv.CYVATO_URL, "");
		String fileName = "" + selectedRes.get("itemText");

		File file = new File(file_path_local);
		if (file.exists()) {
			String remote_time = "" + selectedRes.get("itemTime");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date local_date = new Date(file.lastModified());

			// If the remote time does not parse, remote_date equals local_date, the comparison
			// below is false, and the else branch runs.
			Date remote_date = local_date;
			try {
				remote_date = sdf.parse(remote_time);
			} catch (Exception e) {
				Log.w("debug_tag", "日期轉換失敗, " + e.getMessage());
			}
			if (remote_date.getTime() > local_date.getTime()) {
				Log.d("debug_tag", "遠端檔案比較新, 重新下載");
				// Throws NumberFormatException if itemPreciseSize is not a plain integer.
				long filesize = Long.parseLong(selectedRes.get(
						"itemPreciseSize").toString());

				// Large files on a 3G connection need the user's consent first, and only when the
				// alert setting is on.
				if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE
						&& connectionIs3G()
						&& filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
					shareTransmissionAlert(remote_path, cacheFolder, fileName);
				} else {
					DownloadAndShare downloadFile66 = new DownloadAndShare();
					// THREAD_POOL_EXECUTOR lets this download run in parallel instead of queuing
					// behind other AsyncTasks.
					downloadFile66.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, remote_path,
							cacheFolder, fileName);
				}

			} else {
				shareFile(file_path_local);
			}
		} else {
			DownloadAndShare downloadFile55 = new DownloadAndShare();
			downloadFile55.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					remote_path, cacheFolder, fileName);

		}
	}

	/**
	 * Shares one local file through the system chooser, with the MIME type looked up from the
	 * bundled mimetypes XML by file name.
	 */
	public void shareFile(String localFilePath) {
		File file = new File(localFilePath);
		String fileName = file.getName();

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		MimeTypes types = null;
		try {
			MimeTypeParser parser = new MimeTypeParser();

			XmlResourceParser in = getResources().getXml(R.xml.mimetypes);

			types = parser.load(in);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		intent.setType(types.getMimeType(fileName));
		intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
		intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file));
		intent = Intent.createChooser(intent,
				getString(R.string.context_menu_share));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app can take the shared file.
			AppUtils.showToastLong(this, R.string.activity_not_found_error);
		}
	}

	/**
	 * Asks before downloading over the mobile network; both buttons leave multi-select mode.
	 */
	private void shareTransmissionAlert(final String remote_path, final String folder_path, final String fileName) {

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.transmission_alert_label)
				.setMessage(R.string.transmission_alert_txt)
				.setPositiveButton(R.string.transmission_alert_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ResourceList.DownloadAndShare downloadFile55 = new ResourceList.DownloadAndShare();
								downloadFile55
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												remote_path, folder_path,
												fileName);
								resetMultiMode();
							}

						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								resetMultiMode();
							}
						}).show();
	}

	/**
	 * Reads the quota as "used/total", e.g. "3/10" gives left = 10 - 3 = 7. A total of "-1" marks
	 * a paid user and sets left to 99999.
	 */
	private void pick_format(final HashMap<String, Object> res) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		boolean paid_user = false;
		int left = 0;
		try {
			String times;
			times = CM4allAPI.getInstance().getConvertStatus();
			String used = times.substring(0, times.lastIndexOf("/"));
			String total = times.substring(times.lastIndexOf("/") + 1, times.length());
			if ("-1".equals(total)) {
				paid_user = true;
				left = 99999;
			} else {
				left = Integer.parseInt(total) - Integer.parseInt(used);
			}
		} catch (Exception e) {
			Log.w("debug_tag", "取得次數失敗");
		}
		if (left == 0) {
			alert.setTitle(getResources().getString(R.string.convert_dialog_title));
			alert.setMessage(getResources().getString(R.string.convert_dialog_exceed_limit));
			alert.setPositiveButton(getResources().getString(R.string.alert_dialog_confirm), null);
			alert.show();
		} else {
			if (paid_user) {
				alert.setTitle(getResources().getString(R.string.convert_dialog_title_ex));
			} else {
				alert.setTitle(getResources().getString(R.string.convert_dialog_title1) + left + getResources().getString(R.string.convert_dialog_title2));
			}
			alert.setCancelable(true);

			final String[] menu = getResources().getStringArray(R.array.convert_menu);

			// The listener does nothing; the choice is read from the ListView when OK is pressed.
			// Item 0 is preselected.
			alert.setSingleChoiceItems(menu, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					ListView lv = ((AlertDialog) dialog).getListView();
					int checked_index = lv.getCheckedItemPosition();
					ConvertTask task = new ConvertTask();
					String path = "" + res.get("itemPath");
					String type;
					// Index 0 maps to phone, 1 to pad, and any other index to tv.
					if (checked_index == 0) {
						// phone
						type = "phone";
					} else if (checked_index == 1) {
						// pad
						type = "pad";
					} else {
						// tv
						type = "tv";
					}
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							path, type);
				}
			};
			alert.setPositiveButton(getString(R.string.alert_dialog_confirm),
					OkClick);
			alert.setNegativeButton(getString(R.string.alert_dialog_cancel),
					null);
			alert.show();
		}
	}
	
	 /**
	   * 群組分享
	   */
	  public void groupshare2(final HashMap<String,Object> res){
		  // The contacts and groups lists stay final because the OK handler reads them later to
		  // turn a picked label back into a GROUP_ID or ACCOUNT. Their order has to match
		  // contact_list and group_list built below, since those labels are found again by index.
		  final ArrayList<HashMap<String, Object>> contacts =
	        	CM4allAPI.getInstance().getContacts();
        final ArrayList<HashMap<String, Object>> groups =
      	  CM4allAPI.getInstance().getGroups();
        String permission = "";
        ArrayList<String> contact_list = new ArrayList<String>();
        for(int i = 0;i < contacts.size();i++){
      	  HashMap<String, Object> tmp = contacts.get(i);
      	  String nickname = "" + tmp.get("NICKNAME");
      	  contact_list.add(nickname);
        }
        ArrayList<String> group_list = new ArrayList<String>();
        for(int i = 0;i < groups.size();i++){
      	  HashMap<String, Object> tmp = groups.get(i);
      	  String group_name = "" + tmp.get("GROUP_NAME");
      	  group_list.add(group_name);
        }
        final String RelativePath = "" + res.get("itemPath");
        final String FolderName = "" + res.get("itemDirText");
        
        final ArrayList<String> cis = new ArrayList<String>();
        final ArrayList<String> gis = new ArrayList<String>();
        ArrayList<HashMap<String, Object>> current = 
        	CM4allAPI.getInstance().getShareList(RelativePath); 
        // Entries that carry ACCOUNT are contacts and entries that carry GROUP_ID are groups. Any
        // other entry holds the folder's PERMISSION, and if there are several, the last one wins.
        // cis and gis keep display names, not ids, so they can be matched against the list labels.
        for(int i=0; i<current.size(); i++){
      	  HashMap<String, Object> target = current.get(i);
      	  if(target.get("ACCOUNT")!=null){
      		  String account = "" + target.get("NICKNAME");
      		  cis.add(account);
      	  }else if(target.get("GROUP_ID")!=null){
      		  String group_id = "" + target.get("GROUP_NAME");
      		  gis.add(group_id);
      	  }else{
      		  permission = "" + target.get("PERMISSION");
      	  }
        }
        SpannableStringBuilder font = new SpannableStringBuilder("分享 " + FolderName);
        StyleSpan b = new StyleSpan(android.graphics.Typeface.ITALIC);
        ScaleXSpan sx = new ScaleXSpan(1f);
        font.setSpan(new RelativeSizeSpan(0.75f), 0, FolderName.length(),
                      Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        final AlertDialog alert = new AlertDialog.Builder(ResourceList.this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
        View alertView = inflater.inflate(R.layout.popup_ex, null);
        // The zero spacing lets the custom layout fill the dialog with no default inset.
        alert.setView(alertView,0, 0, 0, 0);
        
        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView)titleView.findViewById(R.id.popup_title);
        title.setText(getResources().getString(R.string.sharing) + FolderName);
        alert.setCustomTitle(titleView);

        final ListView pop_lv = (ListView)alertView.findViewById(R.id.pop_listview);
        final ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, group_list);
        final ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, contact_list);

        pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final SeparatedListAdapter pop_adapter =new SeparatedListAdapter(ResourceList.this);
        // A section is added only when it has rows, so the adapter's view type count shows which
        // sections exist.
        if(group_adapter.getCount()>0){
            pop_adapter.addSection(getResources().getString(R.string.group_title),group_adapter);
        }
        if(contact_adapter.getCount()>0){
            pop_adapter.addSection(getResources().getString(R.string.contact_title),contact_adapter);
        }
        pop_lv.setAdapter(pop_adapter);
        
        // When the list gains focus, selection jumps to row 0. The call is posted at the front of
        // the queue so it runs before other pending messages on this handler's looper.
        pop_lv.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus){
            		focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
            			@Override
            			public void run() {
            				pop_lv.setSelection(0);
            			}
            		});
            	}
        	}
        });
        
        Button okBtn = (Button)alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button)alertView.findViewById(R.id.abortBtn);
        final CheckBox writeBox = (CheckBox)alertView.findViewById(R.id.writeBox);
        final CheckBox readBox = (CheckBox)alertView.findViewById(R.id.readBox);
        
        // Permission codes are 1 = read, 2 = write, 3 = both. Any other value, including a missing
        // entry (""), defaults to read here.
        if("1".equals(permission)){
      	  readBox.setChecked(true);
        }else if("2".equals(permission)){
      	  writeBox.setChecked(true);
        }else if("3".equals(permission)){
      	  readBox.setChecked(true);
      	  writeBox.setChecked(true);
        }else{
      	  readBox.setChecked(true);
        }
        
        final int type_amount = pop_adapter.getViewTypeCount();
        Log.v("debug_tag","type amount : " + type_amount);
        
        // list positions include one header row per section
        if(type_amount==3){
      	  for(int i = 0; i<gis.size(); i++){
      		  int index = group_list.indexOf(gis.get(i));
      		  Log.v("debug_tag",""+gis.get(i)+" = "+index);
      		  if(index!=-1){
      			  // Group index i sits at position i+1, one past the group header.
      			  pop_lv.setItemChecked(index+1, true);
      		  }
      	  }

      	  for(int i = 0; i<cis.size(); i++){
      		  int index = contact_list.indexOf(cis.get(i));
      		  // The contact position skips the group header, every group row and the contact
      		  // header. For example, with 3 groups, contact index 0 is at 3+0+2 = 5. When indexOf
      		  // gives -1, base would land on the contact header, so it is used only after the
      		  // check.
      		  int base = group_list.size()+index+2;
      		  Log.v("debug_tag",""+cis.get(i)+" = "+base);
      		  if(index!=-1){
      			  pop_lv.setItemChecked(base, true);
      		  }
      	  }
      	  
        }else if(type_amount==2){
      	  if(group_adapter.getCount()>0){
      		  for(int i=0;i<gis.size();i++){
      			  int index = group_list.indexOf(gis.get(i));
      			  if(index!=-1){
      				  pop_lv.setItemChecked(index+1, true);
      			  }
      		  }
      	  }else{
      		  for(int i=0;i<cis.size();i++){
      			  int index = contact_list.indexOf(cis.get(i));
      			  if(index!=-1){
      				  pop_lv.setItemChecked(index+1, true);
      			  }
      		  }
      	  }
        }
        final ArrayList<String> gl=group_list;
        final ArrayList<String> cl=contact_list;
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  // get(i) is false for positions that were never checked.
          	  SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();

          	  String gids=""; 
          	  String uids=""; 
          	  if(type_amount==3){
          		  for(int i=0;i<pop_adapter.getCount();i++){
              		  int type = pop_adapter.getItemViewType(i);
              		  String temp = (String)pop_adapter.getItem(i);
              		  Boolean status = lv_checked.get(i);
              		  // Only view types 1 (group) and 2 (contact) are collected; any other row
              		  // type is skipped. Labels are mapped back with indexOf, so entries with the
              		  // same name all resolve to the first one's id.
              		  if(status){
              			  if(type==1) {
              				  int index = gl.indexOf(temp);
              				  String gid = "" + groups.get(index).get("GROUP_ID");
              				  gids += gid + ";";
              			  }else if(type==2){
              				  int index = cl.indexOf(temp);
              				  String uid = "" + contacts.get(index).get("ACCOUNT");
              				  uids += uid + ";";
              			  }
              		  }
              	  }
          	  }else if(type_amount==2){
          		  // With one section, the single branch decides whether checked rows are read as
          		  // groups or as contacts.
          		  if(group_adapter.getCount()>0){
          			  for(int i=0;i<pop_adapter.getCount();i++){
              			  Boolean status = lv_checked.get(i);
              			  if(status){
              				  String temp = (String)pop_adapter.getItem(i);
              				  int index = gl.indexOf(temp);
              				  String gid = "" + groups.get(index).get("GROUP_ID");
              				  gids += gid + ";";
              			  }
              		  }
          		  }else{
          			  for(int i=0;i<pop_adapter.getCount();i++){
              			  Boolean status = lv_checked.get(i);
              			  if(status){
              				  String temp = (String)pop_adapter.getItem(i);
              				  int index = cl.indexOf(temp);
              				  String uid = "" + contacts.get(index).get("ACCOUNT");
              				  uids += uid + ";";
              			  }
              		  }
          		  }
          	  }else{
          		  Log.w("debug_tag","群組及聯絡人列表均為空白");
          	  }

          	  // This drops the trailing ";", e.g. "7;9;" becomes "7;9". For an empty string,
          	  // lastIndexOf gives -1, which equals length()-1, so the length test is what keeps
          	  // substring(0, -1) from being called.
          	  if(gids.lastIndexOf(";")==gids.length()-1 && gids.length()!=0){
          		  gids = gids.substring(0, gids.length()-1);
          	  }
          	  if(uids.lastIndexOf(";")==uids.length()-1 && uids.length()!=0){
          		  uids = uids.substring(0, uids.length()-1);
          	  }
          	  
          	  Boolean status_1 = false;
          	  // The share list and the permission are sent as two separate calls, and both always
          	  // run. Success is reported only if both return true.
          	  status_1 = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
          	  String new_permission = "";
          	  // Read plus write gives 3, write alone gives 2, read alone gives 1, and neither
          	  // gives 0. This is the reverse of the mapping used to set the boxes.
          	  if(readBox.isChecked()&&writeBox.isChecked()){
          		  new_permission = "3";
          	  }else if(writeBox.isChecked()){
          		  new_permission = "2";
          	  }else if(readBox.isChecked()){
          		  new_permission = "1";
          	  }else{
          		  new_permission = "0";
          	  }
          	  Boolean status_2 = false;
          	  status_2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
          	  if(status_1 && status_2){
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_success), Toast.LENGTH_LONG).show();
          	  }else{
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();
          	  }
          	  alert.dismiss();
            }
        });
        abortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	alert.dismiss();
            }
        });
        alert.show();
	  }

  
	  /**
	   * 群組分享
	   */
	  public void groupshare_old(final HashMap<String,Object> res){
		  final ArrayList<HashMap<String, Object>> contacts =
	        	CM4allAPI.getInstance().getContacts();
        final ArrayList<HashMap<String, Object>> groups =
      	  CM4allAPI.getInstance().getGroups();
        String permission = "";
        ArrayList<String> contact_list = new ArrayList<String>();
        for(int i = 0;i < contacts.size();i++){
      	  HashMap<String, Object> tmp = contacts.get(i);
      	  String nickname = "" + tmp.get("NICKNAME");
      	  contact_list.add(nickname);
        }
        ArrayList<String> group_list = new ArrayList<String>();
        for(int i = 0;i < groups.size();i++){
      	  HashMap<String, Object> tmp = groups.get(i);
      	  String group_name = "" + tmp.get("GROUP_NAME");
      	  group_list.add(group_name);
        }
        final String RelativePath = "" + res.get("itemPath");
        final String FolderName = "" + res.get("itemDirText");
        
        final ArrayList<String> cis = new ArrayList<String>();
        final ArrayList<String> gis = new ArrayList<String>();
        ArrayList<HashMap<String, Object>> current = 
        	CM4allAPI.getInstance().getShareList(RelativePath); 
        for(int i=0; i<current.size(); i++){
      	  HashMap<String, Object> target = current.get(i);
      	  if(target.get("ACCOUNT")!=null){
      		  String account = "" + target.get("NICKNAME");
      		  cis.add(account);
      	  }else if(target.get("GROUP_ID")!=null){
      		  String group_id = "" + target.get("GROUP_NAME");
      		  gis.add(group_id);
      	  }else{
      		  permission = "" + target.get("PERMISSION");
      	  }
        }
        SpannableStringBuilder font = new SpannableStringBuilder("分享 " + FolderName);
        StyleSpan b = new StyleSpan(android.graphics.Typeface.ITALIC);
        ScaleXSpan sx = new ScaleXSpan(1f);
        font.setSpan(new RelativeSizeSpan(0.75f), 0, FolderName.length(),
                      Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        final AlertDialog alert = new AlertDialog.Builder(ResourceList.this).create();
        alert.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
        // This layout keeps groups and contacts in two separate lists with no header rows, so a
        // list position equals the index in groups or contacts.
        View alertView = inflater.inflate(R.layout.popup, null);
        alert.setView(alertView,0, 0, 0, 0);
        
        View titleView = inflater.inflate(R.layout.popup_title, null);
        TextView title = (TextView)titleView.findViewById(R.id.popup_title);
        title.setText(getResources().getString(R.string.sharing) + FolderName);
        alert.setCustomTitle(titleView);

        final ListView group_lv = (ListView)alertView.findViewById(R.id.group_listview);
        ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, group_list);
        group_lv.setAdapter(group_adapter);
        group_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        final ListView contact_lv = (ListView)alertView.findViewById(R.id.contact_listview);
        ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, contact_list);
        contact_lv.setAdapter(contact_adapter);
        contact_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        group_lv.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus){
            		focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
            			@Override
            			public void run() {
            				group_lv.setSelection(0);
            			}
            		});
            	}
        	}
        });
        
        contact_lv.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus){
            		focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
            			@Override
            			public void run() {
            				contact_lv.setSelection(0);
            			}
            		});
            	}
        	}
        });
        
        Button okBtn = (Button)alertView.findViewById(R.id.okBtn);
        Button abortBtn = (Button)alertView.findViewById(R.id.abortBtn);
        final CheckBox writeBox = (CheckBox)alertView.findViewById(R.id.writeBox);
        final CheckBox readBox = (CheckBox)alertView.findViewById(R.id.readBox);
        
        // Unlike groupshare2, an unknown or missing permission leaves both boxes unchecked.
        if("1".equals(permission)){
      	  readBox.setChecked(true);
        }else if("2".equals(permission)){
      	  writeBox.setChecked(true);
        }else if("3".equals(permission)){
      	  readBox.setChecked(true);
      	  writeBox.setChecked(true);
        }
        
        for(int i = 0; i<cis.size(); i++){
      	  int index = contact_list.indexOf(cis.get(i));
      	  if(index!=-1){
      		  contact_lv.setItemChecked(index, true);
      	  }
        }

        for(int i = 0; i<gis.size(); i++){
      	  int index = group_list.indexOf(gis.get(i));
      	  if(index!=-1){
      		  group_lv.setItemChecked(index, true);
      	  }
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  SparseBooleanArray group_checked = group_lv.getCheckedItemPositions();
          	  SparseBooleanArray contact_checked = contact_lv.getCheckedItemPositions();
          	  String gids="";
          	  // Position i maps straight to groups.get(i). This relies on group_list having been
          	  // built in the same order.
          	  for(int i=0;i<groups.size();i++){
          		  if(group_checked.get(i)){
          			  String gid = "" + groups.get(i).get("GROUP_ID");
          			  gids += gid + ";";
          		  }
          	  }
          	  String uids="";
          	  for(int i=0;i<contacts.size();i++){
          		  if(contact_checked.get(i)){
          			  String uid = "" + contacts.get(i).get("ACCOUNT");
          			  uids += uid + ";";
          		  }
          	  }
          	  Log.v("debug_tag","read and download : "+readBox.isChecked());
          	  Log.v("debug_tag","upload : "+writeBox.isChecked());
          	  if(gids.lastIndexOf(";")==gids.length()-1 && gids.length()!=0){
          		  gids = gids.substring(0, gids.length()-1);
          	  }
          	  if(uids.lastIndexOf(";")==uids.length()-1 && uids.length()!=0){
          		  uids = uids.substring(0, uids.length()-1);
          	  }
          	  Boolean status = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
          	  // Starting at "0" covers the case where neither box is checked.
          	  String new_permission = "0";
          	  if(readBox.isChecked()&&writeBox.isChecked()){
          		  new_permission = "3";
          	  }else if(writeBox.isChecked()){
          		  new_permission = "2";
          	  }else if(readBox.isChecked()){
          		  new_permission = "1";
          	  }
          	  Boolean status_2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
          	  if(status && status_2){
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_success), Toast.LENGTH_LONG).show();
          	  }else{
          		  Toast.makeText(getApplication(),
          				  getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();
          	  }
          	  alert.dismiss();
            }
        });
        abortBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	alert.dismiss();
            }
        });
        alert.show();
	  }

	@Override
	public void addToMyFavorite() {
		Log.i(debug_tag, "已經在清單內? " + tempSelectedResForAddToMyFavorite.get("itemFavorite"));
		// tempSelectedResForAddToMyFavorite must be set before this is called, and its
		// "itemFavorite" entry must be a non-null Boolean, or the unboxing throws.
		if ((Boolean) tempSelectedResForAddToMyFavorite.get("itemFavorite")) {
			Log.i(debug_tag, "已經在我的最愛清單內");
			AppUtils.showToastLong(this, R.string.toast_favorite_exist);

		} else {

			String absPath = tempSelectedResForAddToMyFavorite
					.get("itemAbsPath").toString();
			Log.i(debug_tag, "absPath= " + absPath);

			String temp = DomainController.getLocalDirFullPath();
			Log.i(debug_tag, "domain_dir= "
					+ temp);

			// If the local directory path ends with "/", this suffix is just "/" and no separator
			// is added below. Example: "/sdcard/cyvato/" + "a.txt" gives "/sdcard/cyvato/a.txt", and
			// "/sdcard/cyvato" + "/" + "a.txt" gives the same. The path must contain a "/", since
			// lastIndexOf returns -1 and substring(-1) throws.
			int last_index = temp.lastIndexOf("/");
			temp = temp
					.substring(last_index);

			String localFileLocation = DomainController
					.getLocalDirFullPath();

			if ("/".equals(temp)) {
				localFileLocation += PathUtils.filename(absPath);
			} else {
				localFileLocation += "/" + PathUtils.filename(absPath);
			}

			
			String itemName = tempSelectedResForAddToMyFavorite.get("itemFileText").toString();
			String displayTime = tempSelectedResForAddToMyFavorite.get("itemTime").toString();
			// "itemPreciseTime" must hold a Long and "itemImage" an Integer, or these casts throw.
			long preciseTime = (Long) tempSelectedResForAddToMyFavorite.get("itemPreciseTime");
			String displaySize = tempSelectedResForAddToMyFavorite.get("itemSize").toString();
			int imageFlag = (Integer) tempSelectedResForAddToMyFavorite.get("itemImage");
			
			String favoriteId = DataBaseHelper.getInstance().newFavorite(localFileLocation,
					itemName, displayTime, preciseTime, displaySize, imageFlag);

			Log.d(debug_tag, "itemName= " + itemName);
			Log.d(debug_tag, "absPath= " + absPath);
			Log.d(debug_tag, "localFileLocation= " + localFileLocation);
			Log.d(debug_tag, "imageFlag= " + imageFlag);
			Log.d(debug_tag, "size= " + displaySize);
			Log.d(debug_tag, "favoriteId= " + favoriteId);

			// The favorite is read back by the id the database returned, so the in-memory list
			// holds the stored row, not the map it was built from.
			MyFavoriteList.addTempFavorite(DataBaseHelper.getInstance()
					.getFavorite(favoriteId));
			refreshDataSetChanged();

			AppUtils.showToastLong(this, R.string.toast_favorite_add_success);

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Keeps only entries whose absolute path contains a shared-folder target with permission "1"
	 * or "3". The match is a substring test, not a prefix test. With no permission array the
	 * result is empty. On a JSON error, the entries kept so far are returned.
	 */
	private ArrayList<HashMap<String, Object>> GetReadableList(
			ArrayList<HashMap<String, Object>> payload) {
		String dir_path;
		boolean status = false;
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		gsPermissionArray = CM4allAPI.getInstance()
				.getSharedFolderPermissions();
		try {
			for (HashMap<String, Object> res : payload) {
				dir_path = "" + res.get("itemAbsPath");
				status = false;
				for (int i = 0; gsPermissionArray != null
						&& i < gsPermissionArray.length(); i++) {
					JSONObject object = gsPermissionArray.getJSONObject(i);
					String path = "" + object.getString("target");
					String permission = "" + object.getString("permission");
					if (dir_path.contains(path)
							&& ("1".equals(permission) || "3"
									.equals(permission)))
						status = true;
				}
				if (status) {
					result.add(res);
				}
			}
		} catch (Exception e) {
			Log.w("debug_tag", "取得 JSON Object 失敗, " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the permission of the first target that matches whole folder names within dir_path.
	 * It returns "-1" when nothing matches or the JSON cannot be read.
	 */
	private String GetCurrentPermission(String dir_path) {
		String permission = "-1";
		gsPermissionArray = CM4allAPI.getInstance()
				.getSharedFolderPermissions();
		try {
			for (int i = 0; gsPermissionArray != null
					&& i < gsPermissionArray.length(); i++) {
				JSONObject object = gsPermissionArray.getJSONObject(i);
				String path = "" + object.getString("target");
				int idx = dir_path.indexOf(path);
				int end = idx + path.length();
				if (idx >= 0 && (end == dir_path.length() || path.endsWith("/") || dir_path.charAt(end) == '/')) {
					permission = "" + object.getString("permission");
					return permission;
				}
			}
		} catch (Exception e) {
			Log.w("debug_tag", "取得 JSON Object 物件失敗, " + e.getMessage());
		}
		return permission;
	}

	private void NoPermissionAlert() {
		Log.v("debug_tag", "沒有操作權限");
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.access_denied_title));
		b.setMessage(getResources().getString(R.string.access_denied_msg));
		b.setPositiveButton(
				getResources().getString(R.string.alert_dialog_ok), null);
		b.setCancelable(true);
		b.show();

	}

  // AppMenu function
  ///////////////////////////////
  @Override
  public boolean onOptionsItemSelected( MenuItem item ){
    reboot_status = false;
    String dir_path = DomainController.getCurrentURI();
    // In pick-file mode the adapter is left as it is, so the picker's list is not replaced.
    if ( currentMode != IN_PICKFILE ) setResourceListAdapter();
    switch(item.getItemId()){
    // 新增資料夾
      case 1:
        if ( detectNetworkFailed() ) break;

        // Under GroupShared the permission is checked asynchronously before acting. The second
        // argument ("2" here, "3" for upload) tells CheckAndUpload which action follows. Example:
        // "/dav/webdav.php/GroupShared/team" becomes "/GroupShared/team".
        if (dir_path.contains("/dav/webdav.php/GroupShared")) {
          // 在群組分享下
          dir_path = dir_path.replace("/dav/webdav.php", "");
          Log.v("debug_tag", "dir_path = " + dir_path);
          CheckAndUpload task = new CheckAndUpload();
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
              dir_path, "2" });

        } else {
          showDialog(2);
        }
        break;

      // 上傳檔案
      case 2:
      {
        if ( detectNetworkFailed() ) break;

        if (dir_path.contains("/dav/webdav.php/GroupShared")) {
          dir_path = dir_path.replace("/dav/webdav.php", "");
          Log.v("debug_tag", "dir_path = " + dir_path);

          CheckAndUpload task = new CheckAndUpload();
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
              dir_path, "3" }); // 檢查資料夾 PERMISSION
        } else {
          showDialog(3);
        }
        break;
      }
      // refresh
      case 3:
      {
        if ( detectNetworkFailed() ) break;

        DownloadThumbs dwT = new DownloadThumbs();
        Log.w( "debug_tag" , "重新整理 "+ DomainController.getCurrentURI() );
        // At the WebDAV root, stripping the prefix leaves "", which is mapped to "/". Example:
        // "/dav/webdav.php" gives "" and then "/".
        String test = DomainController.getCurrentURI().replace("/dav/webdav.php", "");
        if("".equals(test))
        	test = "/";
        openFolder(test);
        dwT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {test});

        break;
      }
      // help
      case 4:
      {
        Intent helpActivityIntent = new Intent(this, Help.class);
        startActivity(helpActivityIntent);
        break;
      }

      // settings
      case 5:
      {
        showSettingsActivity();
        break;
      }
      // multi-select: download
      case 6:
      {
        ArrayList<HashMap<String , Object>> list =
              domain.getSelectedList( DomainController.getCurrentListItem() );
            if ( list.size() == 0 ){
              AppUtils.showToastLong(ma, R.string.no_files_process);
              filesdownloadBtn.setSelected( false );
            } else if ( CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() )
              transmissionAlertCheck(list,TYPEINTRANSMISSION.ASYNCDOWNLOADFILE_MULTI);
            else
              multiFileProcessDownload(list);
          setResourceListAdapter();
          break;
      }
      // multi-select: copy
      case 7:
      {
        ArrayList<HashMap<String, Object>> list = domain.getSelectedList( DomainController.getCurrentListItem() );
        if( list.size()==0 )
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          // This break skips the adapter reset and the jump to the root picker below. Only the
          // CheckAndCopy task handles group-shared copies.
          if ( DomainController.getCurrentURI().contains("/GroupShared") )
          {
            CheckAndCopy task = new CheckAndCopy();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
            break;
          }
          else
          {
            Log.v("debug_tag", "not in gs");
            multiFileProcessCopy(list);
          }
        }
        setResourceListAdapter();
        pick_target();
        break;
      }

      // multi-select: paste
      case 8:
      {
        // In move mode, only the first held item is compared. If its path equals the current
        // folder plus its name, the target is its own parent and nothing is pasted. The held list
        // must not be empty here.
        if(currentMode == IN_MOVE_PASTE)
       {
         if(domain.getTmpListItem().get(0).get("itemPath").toString().equals(DomainController.getCurrentURI() + "/" + domain.getTmpListItem().get(0).get("itemText").toString()))
        {
          resetMultiMode();
          AppUtils.showToastLong(ma, R.string.dont_move);
         }
        else
          pasteFiles();
       }
       else
        pasteFiles();
        
        setResourceListAdapter();
        break;
      }

      // multi-select: move
      case 9:
      {
        ArrayList<HashMap<String, Object>> list = domain.getSelectedList( DomainController.getCurrentListItem() );
        if( list.size()==0 )
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          if ( DomainController.getCurrentURI().contains("/GroupShared") )
          {
            Toast.makeText(this, "無法使用此功能", Toast.LENGTH_SHORT).show();
            filesdownloadBtn.setSelected(false);
            setResourceListAdapter();
            break;
          }
          else{
            multiFileProcessMove(list);
          }
        }
        setResourceListAdapter();
        pick_target();
        break;
      }

      // multi-select: delete
      case 10:
      {
        ArrayList<HashMap<String, Object>> list = domain.getSelectedList( DomainController.getCurrentListItem() );
        if( list.size()==0 )
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          // Unlike the other checks, this one needs the trailing slash. Folders below GroupShared
          // are blocked, but a path ending exactly in "/GroupShared" is not.
          if ( DomainController.getCurrentURI().contains("/GroupShared/") )
          {
            Toast.makeText(this, "無法使用此功能", Toast.LENGTH_SHORT).show();
            filesdownloadBtn.setSelected(false);
            setResourceListAdapter();
            break;
          }
          else
          {
            multiFileProcessDelete(list);
          }
        }
        setResourceListAdapter();
        break;
      }

      // multi-select: add to favorites
      case 11:
      {
        ArrayList<HashMap<String, Object>> target = domain.getSelectedList( DomainController.getCurrentListItem() );
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for( HashMap<String, Object> res:target )
        {
          // Indicate if it is directory
    			if (!(Boolean)res.get("itemType"))
            list.add(res);
    			else
            list.add(res);
        }
        if( list.size()==0)
        {
          AppUtils.showToastLong(ma, R.string.no_files_process);
          filesdownloadBtn.setSelected(false);
        }
        else
        {
          // Group-shared favorites go through a permission check first. The break skips the
          // adapter reset that follows.
          if ( DomainController.getCurrentURI().contains( "/GroupShared" ) )
          {
            CheckAndAddFavorite task = new CheckAndAddFavorite();
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, list);
            break;
          }
          else
          {
            ProcessFavoriteFiles task = new ProcessFavoriteFiles();
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, list);
          }
        }
        setResourceListAdapter();
        break;
      }

      // multi-select: select all
      case 12:
      {
        // The mode is set before selecting, so the selection code sees IN_SELECTALL.
        currentMode = IN_SELECTALL;
        selectAllItems();
        break;
      }
      // multi-select: cancel
      case 13:
      {
        currentMode = IN_NORMAL;
        resetMultiMode();
        setResourceListAdapter();
        break;
      }

      // favorite mode: add new folder
      case 16:
      {
        add_to_playlist();
        back_to_playnow( 2 );
        break;
      }
      // favorite mode: copy
      case 17:
      {
        back_to_playnow( 1 );
        break;
      }
      // favorite mode: move
      case 18:
      {
        back_to_playnow( 2 );
        break;
      }
    }
    return true;
  }

	/**
	 * Recursively flattens a folder into its files only. Each subfolder is entered through a new
	 * call, which logs in again. A failed login yields an empty list. A listing error yields the
	 * files gathered up to that point.
	 */
	private ArrayList<HashMap<String, Object>> scanFolder(
			HashMap<String, Object> selectedRes) {
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();

		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

		Boolean login_status = mani.login();
		if (login_status) { // 登入成功才繼續

			ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
			String folderPath = "" + selectedRes.get("itemAbsPath");
			// The host part is removed so list() gets a server-relative path.
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");// 強制清除主機資訊
			Log.d("debug_tag", "folderPath = " + folderPath);
			try {
				result = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR)
						.getFileInfoListByMap();
				for (HashMap<String, Object> res : result) {
					// Indicate if it is directory
					if (!(Boolean) res.get("itemType"))
						file_list.add(res);
					else
					{
						file_list.addAll(scanFolder(res));
					}
				}
			} catch (Exception e) {
				Log.w("debug_tag", "無法取得資料夾檔案清單, " + e.getMessage());
			}

		}
		return file_list;
	}

	private void wifiOnlyDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setMessage(R.string.favorite_add_wifi_warning);
		alert.setCancelable(true);
		alert.setPositiveButton(
				getResources().getString(R.string.alert_dialog_ok), null);
		alert.show();
	}

	/**
	 * Returns to the WebDAV root and leaves group-shared mode, so a copy or move target can be
	 * picked from the top.
	 */
	private void pick_target() {
		domain.setDefaultPath("/dav/webdav.php");
		gs_mode = false;
		openFolder("/dav/webdav.php");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids 1 to 5 must match the case labels in onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.menu_new)
				.setIcon(R.drawable.ic_menu_add_big);

		menu.add(0, 2, 1, R.string.menu_upload).setIcon(
				R.drawable.ic_menu_upload);
		menu.add(0, 3, 2, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh_72_white);

		menu.add(0, 4, 3, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, 5, 4, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}
	
	/**
	 * Ids 2 and 4 are creation menus and 3 is the upload menu; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2:
				
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(R.string.alert_dialog_new_title);
				builder2.setItems(R.array.createitems_ex, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	
				    	if(!detectNetworkFailed()) {
				    		
				    		String[] selectItems = getResources().getStringArray(R.array.createitems_ex);	    		
				    		// Items are matched by their text, not their index; a text that
				    		// matches no resource string does nothing.
				    		if (selectItems[which].equals(getResources().getString(R.string.new_folder_item))){       	
				    			openCreateFolderDialog();//新增資料夾
				    		} else if (selectItems[which].equals(getResources().getString(R.string.new_audio_item))){
				    			Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
				    			startActivityForResult(intent, AUDIO_MANAGER);
				    		} else if (selectItems[which].equals(getResources().getString(R.string.new_video_item))){
				    			
				    			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				    			startActivityForResult(intent, VIDEO_MANAGER);
				    			
				    		} else if(selectItems[which].equals(getResources().getString(R.string.new_picture_item))) {
				    			Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
								String thisTime = UnitUtils.getTimeNow();
								// The photo is named after the current time in the external
								// storage root and kept in tmpFilePath, so the 997 result can
								// upload it.
								String tmpIFileStr = Environment.getExternalStorageDirectory()+"/"+thisTime+".jpg";
								tmpFilePath =  tmpIFileStr;
								Uri outputFileUri = FileUtils.getUri(tmpIFileStr) ;
								intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
								startActivityForResult(intent, PICTURE_MANAGER);
				    		} else if(selectItems[which].equals(getResources().getString(R.string.new_text_item))) {
				    			
				    			String folder_path = DomainController.getCurrentURI();
				    			Bundle bundle = new Bundle() ;  
				    			bundle.putString("folder_path", folder_path) ;
				    			
				    			Intent calIntent = new Intent(ResourceList.this, TextEditor.class);
				    			calIntent.putExtras(bundle);
				    			startActivityForResult(calIntent, PLAINTEXT_MANAGER_EX);		

				    		}
				    		
				    	}
				    }
				});
				dialog = builder2.create();
				break;
			case 3:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_dialog_upload_title);
				builder.setItems(R.array.uploaditems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				    	
						if(!detectNetworkFailed()) {
							
					    	String[] selectItems = getResources().getStringArray(R.array.uploaditems);
							
					    	// ACTION_GET_CONTENT applies to the type-based pickers; setClass turns
					    	// the same intent into an explicit launch of a grid activity.
					    	Intent intent = new Intent();
					    	intent.setAction(Intent.ACTION_GET_CONTENT);
					    	
						    if (selectItems[which].equals(getResources().getString(R.string.upload_audio_item))){
						    	intent.setType("audio/*"); 
						    	startActivityForResult(intent,AUDIO_MANAGER);
						    } else if (selectItems[which].equals(getResources().getString(R.string.upload_anyfile_item))){
						    	// When file_browser is set, the in-app browser rooted at "/mnt/"
						    	// is used instead, and only with mounted external storage; its
						    	// result returns as Upload_targetID.
						    	if(!file_browser) {
				    		    	try{
				    			    	intent.setType("file/*");
				    			    	startActivityForResult(intent,FILE_MANAGER); 
				    		    	} catch (ActivityNotFoundException e) {
				    		    		AppUtils.showToastLong(ResourceList.this, R.string.install_file_manager);
				    				}
				    	    	} else {
				    	    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				    	    			Intent intent2 = new Intent();
				    	    			intent2.setClass(ResourceList.this,	FileBrowserEX.class);
				    	    			intent2.putExtra("origin_path", DomainController.getCurrentURI());
				    	    			intent2.putExtra("root", "/mnt/");
				    	    			intent2.putExtra("sd_path", "sdcard/");
				    	   			    startActivityForResult(intent2,Upload_targetID);	
				    	    		} else {
				    	    			Toast.makeText(ResourceList.this, "偵測不到外部儲存裝置", Toast.LENGTH_SHORT).show();
				    	    		}
				    	    	}
						    		    	    	
						    	
						    } else if (selectItems[which].equals(getResources().getString(R.string.upload_video_item))){
						    	intent.setClass(ResourceList.this,LazyVideoGrid.class);
								startActivity(intent);
						    } else if (selectItems[which].equals(getResources().getString(R.string.upload_picture_and_video_item))){
				    			intent.setClass(ResourceList.this,LazyPhotoAndVideoGrid.class);
								startActivity(intent);
				    		}else{
						      intent.setClass(ResourceList.this,LazyPhotoGrid.class);
							  startActivity(intent);
						    }   
						
						}
				    }
			    });
				dialog = builder.create();	
				break;
				
			case 4:
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				builder3.setTitle(R.string.alert_dialog_new_title);
				builder3.setItems(R.array.createitems_exx, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	
				    	if(!detectNetworkFailed()) {
							
				    		String[] selectItems = getResources().getStringArray(R.array.createitems_exx);	    		
				    		if (selectItems[which].equals(getResources().getString(R.string.new_folder_item))){       	
				    			openCreateFolderDialog();//新增資料夾
				    		} else if(selectItems[which].equals(getResources().getString(R.string.new_text_item))){
				    			String folder_path = DomainController.getCurrentURI();
				    			Bundle bundle = new Bundle() ;  
				    			bundle.putString("folder_path", folder_path) ;
				    			
				    			Intent calIntent = new Intent(ResourceList.this, TextEditor.class);
				    			calIntent.putExtras(bundle);
				    			startActivityForResult(calIntent, PLAINTEXT_MANAGER_EX);		
				    		} else if(selectItems[which].equals(getResources().getString(R.string.menu_upload))) {
				    			if(!detectNetworkFailed()) {
				    				String dir_path = DomainController.getCurrentURI();
				    				// GroupShared folders have the "/dav/webdav.php" prefix
				    				// removed and go through CheckAndUpload:
				    				// "/dav/webdav.php/GroupShared/a" becomes "/GroupShared/a".
				    				// All other folders show the upload dialog directly.
				    				if(dir_path.contains("/dav/webdav.php/GroupShared")) {
				    					dir_path = dir_path.replace("/dav/webdav.php", "");
				    					Log.v(debug_tag, "dir_path = "+dir_path);
				    					CheckAndUpload task = new CheckAndUpload();
				    					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir_path, "3");
				    				} else {
				    					showDialog(3);
				    				}
				    			}
				    		}
				    		
				    	}
				    }
				});
				dialog = builder3.create();
				break;
		}	
		return dialog;
	}
	
	
	/**
	 * Logs in with the stored credentials and does nothing if login fails; listing errors are only
	 * logged, and an empty folder skips AddToFavorite.
	 */
	private void scanFolder(HashMap<String, Object> selectedRes, String currentPath, String selected_path) {
		
		WebDavManipulate mani = new WebDavManipulate(
				CyvaToEnv.CYVATO_URL,
				CyvaToSiteInfo.USERNAME, 
				CyvaToSiteInfo.PASSWORD);
		
		Boolean login_status = mani.login();
		
		if (login_status) {
			
			ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
			
			// Concatenating with "" turns a missing entry into the text "null" rather than
			// throwing.
			String folderPath = selectedRes.get("itemAbsPath")+"";
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");
			Log.d(debug_tag, "folderPath = "+folderPath);
			
			try {
				temp_list = mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
				
				if(temp_list.size()>0) {
					AddToFavorite(temp_list, currentPath, selected_path);
				}
			} catch (Exception e) {
				Log.w(debug_tag, "無法取得資料夾檔案清單, " + e.getMessage());
			}	
		}
	}
	
	
	/**
	 * Works out each entry's local target from its path relative to currentPath under
	 * selected_path, and only logs the result.
	 */
	private void AddToFavorite(ArrayList<HashMap<String, Object>> favo_list, String currentPath, String selected_path) {
		for (HashMap<String,Object> res: favo_list) {
			String fileName = res.get("itemText")+"";
			
			String download_path = res.get("itemAbsPath")+"";
			
			String temp = download_path.replace(CyvaToEnv.PORTAL_URI, "").replace(currentPath, "");
			String store_path = selected_path+temp;
			// replace removes every occurrence of the file name, including any that also appear in
			// a folder name.
			String store_folder = store_path.replace(fileName, "");
			
			Log.v(debug_tag, "---");
			Log.v(debug_tag, "store_path = "+store_path);
			Log.v(debug_tag, "store_folder = "+store_folder);
			Log.v(debug_tag, "---");
		}
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(debug_tag, "Result, 選單 intent 結果處理區塊");
		if(requestCode == Favorite_targetID) {
			// Any exception while reading the reply, including one with no extras, is only logged.
			try {
				int type = data.getExtras().getInt("type");
			
				// Only type 999 confirms the favorite download; any other type is handled as a
				// cancel and leaves multi-select mode.
				if(type == 999) {
					String path = data.getExtras().getString("selected_path");
					Log.d("debug_tag", "selected path= "+ path);
					 
					ArrayList<HashMap<String, Object>> tmp_list = new ArrayList<HashMap<String, Object>>();
					tmp_list.addAll(DomainController.getTmpListItem_fa());
					
					String currentPath = DomainController.getCurrentURI();
					
					// The download tasks need the full WebDAV path: "/Documents" becomes
					// "/dav/webdav.php/Documents".
					if(currentPath.lastIndexOf("/dav/webdav.php")==-1) {
						currentPath = "/dav/webdav.php"+currentPath;
					}
					
					DomainController.getLocalRootPath();
					
					Log.v("debug_tag", "currentPath = "+currentPath);
					
					// With the transmission alert on and a mobile connection, the size is checked
					// first instead of downloading at once.
					if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE &&  connectionIs3G()) {
						Log.w(debug_tag, "3g mode");
						SizeCalc task = new SizeCalc();
				        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath, path);
					} else {
						Log.w(debug_tag, "wifi mode");
						DownloadFavoriteEX task = new DownloadFavoriteEX();
				        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath, path);
					}
					
					
				} else {
					Toast.makeText(this, getResources().getString(R.string.favorite_cancel_operation), Toast.LENGTH_SHORT).show();
					resetMultiMode();
					
				}
			
			} catch (Exception e) {
				Log.w("debug_tag", "取得回應字串失敗, " + e.getMessage());
			}
		} else if(requestCode == Upload_targetID) {
			
			try {
	
				int type = data.getExtras().getInt("type");
				if(type==998) {
			
					String path  = data.getExtras().getString("store_path");
					ReadAndUpload task = new ReadAndUpload();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
					
				} else {
					Toast.makeText(this, getResources().getString(R.string.file_browser_cancel_upload), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.w(debug_tag, "訊息拆解失敗, "+ e.getMessage());
			}
			// Multi-select mode is left after every upload-browser result, whether it was
			// confirmed, cancelled or failed.
			resetMultiMode();
			
		}
		else if(requestCode == OPEN_FILE_UPLOAD) {
			// Runs for any result code; the file is uploaded again only if it still exists and
			// differs from the modification date and size recorded when it was opened.
			boolean modified = domain.checkLocalModified(openUploadFilePath, tempModificationDate, serverFileSize);
			File file = new File(openUploadFilePath);
			if(modified&&file.exists()) {
				asyncUploadFile(openUploadFilePath, false);				 
			}
			
		}
    	else if (resultCode == 0 && data == null)
    	{	
	    	// 放棄選擇
    	}
    	else if (requestCode == PICTURE_MANAGER && resultCode == RESULT_OK)
		{
			//拍照
			if(!detectNetworkFailed()) {
				asyncUploadFile(tmpFilePath);
			}

		}
    	else if (requestCode == PICTURE_MANAGER && resultCode == 0)
		{
			//放棄拍照
		}
    	else if (requestCode == PLAINTEXT_MANAGER && resultCode == RESULT_OK)
    	{   
    		if(!detectNetworkFailed()) {
    			tmpFilePath = data.getStringExtra(CyvaToEnv.TEXT_FILE_PATH);
				asyncUploadFile(tmpFilePath);
    		}
    	}
    	else if (requestCode == PLAINTEXT_MANAGER && resultCode == 0)
    	{   
    		//放棄編輯文字
    	}
    	else if (requestCode == PLAINTEXT_MANAGER_EX && resultCode == RESULT_OK)
    	{   

    		if(!detectNetworkFailed()) {
    			
    			Log.d(debug_tag, "上傳文字檔位置 "+tmpFilePath);
    			tmpFilePath = data.getStringExtra(CyvaToEnv.TEXT_FILE_PATH);
    			asyncUploadFileWithoutCheck(tmpFilePath);
    		}
    	}
    	else if (requestCode == PLAINTEXT_MANAGER_EX && resultCode == 0)
    	{   
    		Log.d(debug_tag, "放棄文字檔");
    		//放棄編輯文字
    	}
    	else if (requestCode == SETTINGS_MANAGER)
    	{	    		
    		// sort,ani info return
    		SiteEnum.ListSortType sort = SiteEnum.toSortType(data.getIntExtra("Sort", 0));
    		boolean aniState = data.getBooleanExtra("Animation", false);
    		CyvaToSiteInfo.ANIMATION_STATE = aniState;
    		CyvaToSiteInfo.LIST_SORT = sort.toInt();
    		settings.updateSortType(sort);
    		settings.updateAnimationState(aniState);
    		// The listing is reloaded so it picks up the new sort order.
    		domain.doUpperDir();
    		refreshListTitle();
	    	refreshDataSetChanged();		    	
    	}
    	else if (requestCode == VIDEO_MANAGER && resultCode == 0)
		{
			//放棄拍照
		} else {
    		
    		// Reached by every request code not handled above, including 996, 998 and 999 with any
    		// result code.
    		Uri uri = data.getData();
    		  			
    		String fp = AppUtils.extractFileFromContent(this,uri);
  			   
			// A content path of "file" is rerouted to the 999 branch, so the URI is resolved to a
			// path there instead of uploading "file" itself.
			if( fp.equals("file")) 
				  {requestCode = FILE_MANAGER;}
			
		    	// Only RESULT_OK uploads anything; other result codes end here without action.
		    	if (resultCode == RESULT_OK)
		    	{
			    	switch(requestCode)
			    	{
				    	// 選擇檔案
				    	case FILE_MANAGER:
				    		
				    		String file_location = uri.toString();
				    		Log.w(debug_tag,"intent uri= "+file_location);
				    		
				    		// A URI without "/sdcard/" is taken as a media URI and resolved
				    		// through its DATA column; a null cursor or one with no row leaves the path empty.
				    		int index = file_location.indexOf("/sdcard/");
				    		
				    		if(index==-1) {
				    			String[] proj = { MediaStore.Images.Media.DATA };
							    Cursor cursor = managedQuery(Uri.parse(file_location), proj, null, null, null);
							    if(cursor == null) {
							    	file_location = "";
							    } else {
							    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								    file_location = cursor.moveToFirst() ? cursor.getString(column_index) : "";
							    }
				    		} else {
				    			index = file_location.indexOf("content://");
				    			
				    			if(index!=-1) {
				    				int sub_index = file_location.indexOf("sdcard")-1;
				    				file_location = file_location.substring(sub_index);
				    			} else {
				    				file_location = PathUtils.paserPathFromFileManager(this.getParent(),file_location);
				    			}
				    		}
						    Log.w(debug_tag,"after convertion, uri= "+file_location);
				    		
				    		if(!detectNetworkFailed()) {
				    			asyncUploadFile(file_location);
				    		}
					    		
					    	
				    		break;
				    		
				    		default:
				    			if(!detectNetworkFailed()) {
				    				asyncUploadFile(fp);
				    			}
				    		
				    		break;
			    	}	
		    	}
	    	
    	}
	}
	
	/**
	 * Sort, animation, account and storage sizes are passed so the settings screen opens with the
	 * current values; its result is request 992.
	 */
	private void showSettingsActivity() {

		ViewManager.unRegister(this);
		
		Intent intent = new Intent(ResourceList.this, SettingsView.class);
		intent.putExtra("Sort", CyvaToSiteInfo.LIST_SORT);
		intent.putExtra("Animation", CyvaToSiteInfo.ANIMATION_STATE);
		intent.putExtra("Username", CyvaToSiteInfo.USERNAME);
		intent.putExtra("PhoneNum", CyvaToSiteInfo.PHONE_NUM);
		intent.putExtra("Size", PathUtils.getAllocatedSize());
		intent.putExtra("Abox_Size", PathUtils.getAllSize());
		intent.putExtra("Cache_Size", PathUtils.getCacheSize());
		
		startActivityForResult(intent, SETTINGS_MANAGER);
		
		finish();
		
	}
	
	/**
	 * Returns true, after showing a toast, when there is no connection; callers go on only when it
	 * returns false.
	 */
	public boolean detectNetworkFailed() {
		
		boolean flag = false;
		
		if (!DomainController.isConnect()) {
			AppUtils.showToastLong(ResourceList.this, R.string.msg_network_failed);
			flag = true;
		} 
		
		return flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Left/right on a list item opens its context menu, unless a toolbar button has focus
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
			|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (currentMode == IN_NORMAL && filesdownloadBtn.isSelected() == false) {
				if (currentMode != IN_PICKFILE
					&& (!homeBtn.isFocused())
					&& (!backBtn.isFocused())
					&& (!refreshBtn.isFocused())
					&& (!filesdownloadBtn.isFocused())
					&& (!sortBtn.isFocused())) {
					// With no list item selected, getSelectedItem yields null and the map lookups
					// throw. That is caught and logged, so the key is otherwise ignored.
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> selectedRes = (HashMap<String, Object>) resourceListView

							.getSelectedItem();
						// Concatenating with "" turns a missing key into the text "null" rather
						// than throwing.
						String name = selectedRes.get("itemText") + "";
						String path = selectedRes.get("itemAbsPath") + "";
						// 如果是在GS的資料夾 或是特殊狀況的資料夾
						String d = path.replace(name, "");
						if (d.contains("/dav/webdav.php/GroupShared/")) {
							Log.v(debug_tag, "gs 長按選單");

							CheckReadPermission task = new CheckReadPermission();
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedRes);

						} else {
							showContextDialog(selectedRes, "-2");
						}
					} catch (Exception e) {
						Log.w(debug_tag, "detection failed, " + e.getMessage());
					}

				}
			}

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Cleared and flagged before the home screen is launched. Returning true keeps the key
			// from reaching the default handler.
			reboot_status = false;
			homeKeyPressed = true;
			Log.v("the homeKeyPressed ", "homeKeyPressed....................");
			Intent itt = new Intent();
			itt.setAction(Intent.ACTION_MAIN);
			itt.addCategory(Intent.CATEGORY_HOME);
			startActivity(itt);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			reboot_status = false;
			// 多選模式下按下back應關閉多選
			if (currentMode == IN_NORMAL || currentMode == IN_SELECTALL) {
				resetMultiMode();
			}

			Boolean special = false;

			// The URI has "/dav/webdav.php" removed first, so "/dav/webdav.php/GroupShared"
			// compares as "/GroupShared". In gs mode, Back at these three top folders leaves the
			// screen instead of going up a level.
			if (gs_mode
				&& "/GroupShared".equals(DomainController.getCurrentURI().replace(
					"/dav/webdav.php", ""))) {
				special = true;
			} else if (gs_mode
				&& "/MediaWizard".equals(DomainController.getCurrentURI().replace(
					"/dav/webdav.php", ""))) {
				special = true;
			} else if (gs_mode
				&& "/U-Drive".equals(DomainController.getCurrentURI().replace("/dav/webdav.php", ""))) {
				special = true;
			}

			Log.v(debug_tag, "current = " + DomainController.getCurrentURI() + " special = "
				+ special);

			// Go up only when not at the local root, a title exists and the folder is not one of
			// the special tops. Otherwise the activity closes.
			if ((!domain.isLocatRoot()) && (domain.getTitle().length() != 0) && !special) {
				domain.doUpperDir();
				clearCurrentListItem();

				// The blocking progress dialog is shown only when the history is empty.
				if (domain.isHistoryEmpty()) {
					showLoadingBackDialog();
				}

				refreshListTitle();
				createLoadingListForBackThread();
				return true;
			} else {
				if (currentMode != IN_PICKFILE) {
					ViewManager.unRegister(this);
					dismissAllDialog();
					reboot_status = false;
					// CyvaTo is started again only if it is not already registered, so leaving
					// never ends with no screen.
					if (!ViewManager.contains("CyvaTo")) {
						Intent intent = new Intent(ResourceList.this, CyvaTo.class);
						startActivity(intent);
					}
					finish();
					return super.onKeyDown(keyCode, event);
				} else {
					Log.d(debug_tag, "按下返回鍵");
					// path_record的最後一個值是目前已經在使用的資料夾，再前一個才是上一層資料夾
					int index = path_record.size();

					// The last entry of path_record is the folder on screen and the one before it
					// is its parent. At a single entry the root is reloaded in place. This needs
					// at least one entry, because an empty list makes index - 1 equal -1.
					if (index > 1) {
						String temp = path_record.get(index - 2);
						path_record.remove(index - 1);

						Log.d(debug_tag, "temp= " + temp);
						currentPath = temp;
						LoadFile task = new LoadFile();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);
					} else {
						Log.d(debug_tag, "根目錄");
						String temp = path_record.get(index - 1);
						currentPath = temp;
						LoadFile task = new LoadFile();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);
					}
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 單選模式的開啟資料夾
	 * 
	 * @param folderURI
	 */
	private void openFolder(String folderURI) {
		if (!detectNetworkFailed()) {
			Log.v(debug_tag, "打開目錄");
			Log.v(debug_tag, "folderURI= " + folderURI);
			// The dav prefix is added only when it appears nowhere in the URI. For example,
			// "/Photos" becomes "/dav/webdav.php/Photos".
			if(folderURI.lastIndexOf("/dav/webdav.php") == -1){
				folderURI = "/dav/webdav.php" + folderURI;
			}
			Log.v(debug_tag, "after patch= " + folderURI);

			// reset 多選模式
			if (currentMode == IN_NORMAL || currentMode == IN_SELECTALL) {
				resetMultiMode();
			}

			setResourceListAdapter();
			// In move/paste mode the list item is reset to the folder instead of entering it
			// through doEnterDir.
			if (currentMode != ResourceList.IN_MOVE_PASTE)
				domain.doEnterDir(folderURI);
			else
				domain.resetListItem(folderURI);

			// The old items are cleared and the dialog shown before the worker thread starts. The
			// thread's handler message comes after these.
			clearCurrentListItem();
			showLoadingDialog();
			refreshListTitle();
			createLoadingListThread();

		}

	}

	private void monopolizeDownload(HashMap<String, Object> selectedRes, OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile) {

		// With the transmission alert on, the alert is skipped only when the file already exists
		// locally.
		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
			String serverFileFolder = selectedRes.get("itemFilePath").toString();
			String davFilePath = selectedRes.get("itemPath").toString();

			String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);

			if (domain.checkLocalExist(localFolder, davFilePath)) {
				monopolizeDownload1(selectedRes, operationAfterDownloadFile);
			} else {
				transmissionAlertCheck(selectedRes, operationAfterDownloadFile, TYPEINTRANSMISSION.MONOPOLIZEDOWNLOAD);
			}
		} else {
			monopolizeDownload1(selectedRes, operationAfterDownloadFile);
		}
	}

	public void monopolizeDownload1(HashMap<String, Object> selectedRes, OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile) {

		String fileName = selectedRes.get("itemText").toString();
		selectedFileName = fileName;

		// Nothing happens unless storage for the file exists.
		if (transfer.isStorageExist(this, fileName)) {
			// Entering the item's path, clearing, then going up leaves the list positioned on the
			// parent again.
			domain.doEnterDir(selectedRes.get("itemPath").toString());
			clearCurrentListItem();
			domain.doUpperDir();

			String serverFileFolder = selectedRes.get("itemFilePath").toString();
			String davFilePath = selectedRes.get("itemPath").toString();
			String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
			// itemPreciseTime and itemPreciseSize must be present Long values. A null unboxes to a
			// NullPointerException.
			long serverFileModificationDate = (Long) selectedRes.get("itemPreciseTime");
			long serverFileTotalSize = (Long) selectedRes.get("itemPreciseSize");
			if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.OPEN) {
				openDownloadFile(fileName, serverFileFolder, davFilePath, serverFileModificationDate, serverFileTotalSize);
			} else if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.SHARE) {
				transfer.monopolizeShareFile(this, fileName, serverFileFolder, davFilePath, serverFileModificationDate, serverFileTotalSize);
			} else if (operationAfterDownloadFile == OPERATIONAFTERDOWNLOADFILE.MYFAVORITE) {
				tempSelectedResForAddToMyFavorite = selectedRes;

				Log.w(debug_tag, "fileName= " + fileName);
				Log.w(debug_tag, "serverFileFolder= " + serverFileFolder);
				Log.w(debug_tag, "davFilePath= " + davFilePath);

				if (domain.checkLocalExist(localFolder, davFilePath)) {
					addToMyFavorite();
					refreshDataSetChanged();
				} else {
					// addToMyFavorite below runs in both branches, whether the download started or
					// only the alert was shown.
					if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
						transmissionAlertCheck(selectedRes, null, TYPEINTRANSMISSION.ASYNCDOWNLOADFILE);
					} else {
						String absFilePath = selectedRes.get("itemFilePath").toString();
						long serverFileModificationSize = (Long) selectedRes.get("itemPreciseSize");
						asyncDownloadFile(absFilePath, davFilePath, serverFileModificationDate, serverFileModificationSize);
					}

					addToMyFavorite();
					refreshDataSetChanged();
				}
			}
		}
	}

	/**
	 * Show a alert dialog to confirm delete such files or folders
	 * 
	 * 
	 * @param selectedRes
	 * @param isFile
	 */
	private void openDeleteDialog(final HashMap<String, Object> selectedRes, final boolean isFile) {
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(
				isFile == true ? R.string.alert_dialog_file
					: R.string.alert_dialog_folder)
				+ selectedRes.get("itemText"))
			.setMessage(R.string.alert_dialog_delete_msg)
			.setIcon(android.R.drawable.ic_menu_help)
			.setPositiveButton(
				R.string.alert_item_delete,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
						final DialogInterface dialog,
						final int which) {
						// Deletion is addressed by the parent path plus the item name, not by
						// itemAbsPath.
						boolean isDelete = new DeleteAPI()
							.deleteItems(
								selectedRes
									.get("itemParentPath")
									.toString(), selectedRes
									.get("itemText")
									.toString());

						if (isDelete) {
							String absPath = selectedRes
								.get("itemAbsPath")
								.toString();
							String localFileLocation = DomainController
								.getLocalDirFullPath() + "/" + PathUtils.filename(absPath);
							// The favorite kept for the deleted item goes with it.
							String id = MyFavoriteList
								.getMatchFavoriteId(localFileLocation);

							Log.d("CyvaTo", "id is : " + id);
							cleanMyFavoriteRecord(id);

							AppUtils.showToastLong(
								ResourceList.this,
								isFile == true ? R.string.toast_file_delete_1
									: R.string.toast_folder_delete_1,
								(String) selectedRes
									.get("itemText"),
								isFile == true ? R.string.toast_file_delete_2
									: R.string.toast_folder_delete_2);
						}
					}

					private void cleanMyFavoriteRecord(
						final String id) {
						MyFavoriteList.deleteFavorite(id);
						DataBaseHelper.getInstance()
							.deleteFavorite(id);
						refreshDataSetChanged();
					}
				}
			).setNegativeButton(
				R.string.alert_dialog_cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
						final DialogInterface dialog,
						final int whichButton) {
					}
				}).show();
	}

	private void stopsharing(HashMap<String, Object> selectedRes, boolean isFile) {
		// Unlike openDeleteDialog, this removes by itemPath through DomainController.
		boolean isDelete = DomainController.delete(selectedRes
			.get("itemPath")
			.toString());

		if (isDelete) {
			refreshDataSetChanged();

			AppUtils.showToastLong(
				ResourceList.this,
				isFile == true ? R.string.toast_file_delete_1
					: R.string.toast_unshare_folder_1,
				(String) selectedRes
					.get("itemText"),
				isFile == true ? R.string.toast_file_delete_2
					: R.string.toast_unshare_folder_2);
		}
	}

	private void stopsharing_multi(ArrayList<HashMap<String, Object>> multiResArrayList, boolean isFile) {

		Iterator<HashMap<String, Object>> iter = multiResArrayList.iterator();

		// Each removed item triggers its own refresh and toast. Items that fail are skipped
		// silently.
		while (iter.hasNext()) {
			HashMap<String, Object> selectedRes = iter.next();
			boolean isDelete = DomainController.delete(selectedRes
				.get("itemPath")
				.toString());

			if (isDelete) {
				refreshDataSetChanged();
				AppUtils.showToastLong(
					ResourceList.this,
					isFile == true ? R.string.toast_file_delete_1
						: R.string.toast_unshare_folder_1,
					(String) selectedRes
						.get("itemText"),
					isFile == true ? R.string.toast_file_delete_2
						: R.string.toast_unshare_folder_2);
			}

		}
	}

	private void openCreateFolderDialog() {
		View newFolderDialogView = inflater.inflate(R.layout.new_folder, null);
		final EditText fdText = (EditText) newFolderDialogView.findViewById(R.id.new_folder_name);
		newFolderDialog = new AlertDialog.Builder(this).create();
		newFolderDialog
			.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.alert_dialog_create),
				new DialogInterface.OnClickListener() {
					public void onClick(
						final DialogInterface dialog,
						final int which) {
						closeKeyboard(newFolderDialog,
							which);
						// The text is read before the thread starts, so the worker never touches
						// the view.
						final String folderName = fdText
							.getText()
							.toString();

						// mkDir runs off the UI thread. Its result reaches new_dir_handler as a
						// Bundle with "folderName" and "mkdirResult".
						new Thread(new Runnable() {
							@Override
							public void run() {
								int mkdirResult = domain.mkDir(folderName);
								Message m = new Message();
								Bundle data = new Bundle();
								data.putString("folderName",
									folderName);
								data.putInt("mkdirResult",
									mkdirResult);
								m.setData(data);
								ResourceList.this.new_dir_handler
									.sendMessage(m);
							}
						}).start();
					}
				});
		newFolderDialog.setButton(
			DialogInterface.BUTTON_NEGATIVE,
			getResources().getString(
				R.string.alert_dialog_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(
					final DialogInterface dialog,
					final int whichButton) {
					closeKeyboard(newFolderDialog,
						whichButton);
				}
			});
		newFolderDialog.setView(newFolderDialogView);
		newFolderDialog.show();
	}

	/**
	 * @see RefreshState
	 */
	@Override
	public void refreshDataSetChanged() {
		// Multi-select is cleared before the list is reloaded. refreshListView then resets the
		// adapter again from getCurrentListItem.
		resetMultiMode();
		closeKeyboard();
		setResourceListAdapter();
		listAdapter.reset(domain.loadFileList());
		refreshListView(RefreshState.Next);
	}

	/**
	 * @see RefreshState
	 */
	public void refreshDataSetChanged_share() {
		resourceListView.setVisibility(View.GONE);

		// The step up happens only on the first call, while the title equals the resource list
		// label. share_a grows on every call, so later calls only notify the adapter.
		if (domain.getTitle().equals(
			getResources().getString(R.string.cyvato_resourcelist_btn_label))
			&& share_a == 0) {

			domain.doUpperDir();
			clearCurrentListItem();

			if (domain.isHistoryEmpty()) {
				showLoadingBackDialog();
			}

			refreshListTitle();
			createLoadingListForBackThread();
			listAdapter.reset(domain.loadFileList());
			refreshListView(RefreshState.Next);
			refreshListTitle();
		} else {
			listAdapter.notifyDataSetChanged();
			refreshListTitle();

		}
		resourceListView.setVisibility(View.VISIBLE);
		share_a = share_a + 1;

	}

	/**
	 * @see RefreshState
	 */
	@Override
	public void refreshListView(RefreshState state) {
		String uri = DomainController.getCurrentURI();
		Log.d("debug_tag", "目前路徑 = " + uri);
		listAdapter.reset(DomainController.getCurrentListItem());

		// 資料夾沒有檔案時提示訊息
		if (DomainController.getCurrentListItem().size() == 0) {
			if (emptyText.getVisibility() != View.VISIBLE) {
				emptyText.setVisibility(View.VISIBLE);
			}

			String text = "";

			// 是共享檔案夾
			if (uri.contains("/GroupShared")) {
				text = getString(R.string.empty_folder_groupshare);
			}
			// 是Wizard區檔案夾
			else if (uri.contains("/MediaWizard")) {
				text = getString(R.string.empty_folder_media_wizard);
			} else if (uri.equalsIgnoreCase("/U-Drive/")) {
				text = getString(R.string.udrive_unused_hint);
			} else if (uri.equals("/dav/webdav.php")) {
				text = getString(R.string.empty_folder_resource_list);
			} else {
				text = getString(R.string.empty_folder);
			}

			emptyText.setText(text);
		} else {
			// The empty-hint view keeps its visibility and only loses its text.
			emptyText.setText("");
		}

		// 重新設定adapter並切換顯示, 讓列表重新繪製
		setResourceListAdapter();
		resourceListView.setVisibility(View.GONE);
		listAdapter.notifyDataSetChanged();
		resourceListView.setVisibility(View.VISIBLE);

		setLayoutAnimation(state);
	}

	/**
	 * @see RefreshState
	 */
	@Override
	public void refreshListTitle() {
		TextView resourcelisttitleview = (TextView) this.findViewById(R.id.TitleLabel);

		if (domain.getTitle().length() != 0) {
			String title = domain.getTitle();

			if ("GroupShared".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.groupshare_label));
			} else if ("MediaWizard".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.media_wizard_label));
			} else if ("U-Drive".equals(title)) {
				resourcelisttitleview.setText(getResources().getString(R.string.udrive_label));
			}

			else {
				if (domain.isLocatRoot()) {
					resourcelisttitleview.setText(getString(R.string.app_name));
				} else {
					// Everything from the last " - [owner" onward is dropped. For example, "Docs -
					// [owner: x]" shows as "Docs".
					if (title.contains(" - [owner")) {
						title = title.substring(0, title.lastIndexOf(" - [owner"));
					}
					resourcelisttitleview.setText(title);
				}
			}
		} else {
			// 沒有標題時,標題欄改用app名稱
			resourcelisttitleview.setText(ma.getString(R.string.app_name));
		}

	}

	/**
	 * 顯示Loading時的轉圈
	 */
	@Override
	public void showLoadingDialog() {
		// The dialog is shown only while this screen is registered with ViewManager. It cannot be
		// cancelled by the user.
		if (ViewManager.contains("ResourceList")) {
			loadingProgressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.msg_progress_loading), true, false,
				cancelLoadingDialogListener);
		}
	}

	/**
	 * 上一層使用
	 */
	public void showLoadingBackDialog() {
		// Unlike showLoadingDialog, this shows without the ViewManager check and with no cancel
		// listener.
		loadingProgressDialog = ProgressDialog.show(this, "",
			getResources().getString(R.string.msg_progress_loading), true, false);
	}

	/**
	 * 產生首次的執行緒
	 */
	@Override
	public void createFirstLoadingListThread() {
		reboot_status = false;
		DownloadThumbs task = new DownloadThumbs();
		final String path = DomainController.getCurrentURI();

		Log.v("debug_tag", "current uri = " + path);

		// The dav root is passed to the thumbnail task as "/".
		if ("/dav/webdav.php".equals(path)) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/");
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 特殊處理 因為gs需要permission
				if (path.endsWith("/GroupShared") || path.endsWith("/GroupShared/")) {
					gsPermissionArray = CM4allAPI.getInstance()
						.getSharedFolderPermissions();
				}
				domain.loadFileList();
				h.firstLoadingHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * 產生Loading時的執行緒
	 */
	public void createLoadingListThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// When loadFileList returns null, no message is sent, so loadingHandler does not
				// run for this load.
				if (domain.loadFileList() != null) {
					// 特殊處理 因為gs需要permission
					if (DomainController.getCurrentURI().endsWith("/GroupShared")
						|| DomainController.getCurrentURI().endsWith("/GroupShared/")) {
						gsPermissionArray = CM4allAPI.getInstance()
							.getSharedFolderPermissions();
					}
					h.loadingHandler.sendEmptyMessage(0);
				}

			}
		}).start();
	}

	/**
	 * 產生返回上一層時Loading的執行緒
	 */
	private void createLoadingListForBackThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (domain.loadFileList() != null) {
					// 特殊處理 因為gs需要permission
					if (DomainController.getCurrentURI()
						.endsWith("/GroupShared")
						|| DomainController
							.getCurrentURI().endsWith("/GroupShared/")) {
						gsPermissionArray = CM4allAPI
							.getInstance()
							.getSharedFolderPermissions();
					}

					// Sent only after a non-null list, and after the GroupShared permissions when
					// they apply.
					h.loadingBackHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Each dialog may be null or already hidden. Only showing ones are dismissed.
	 */
	private void dismissAllDialog(){
		if(loadingProgressDialog != null && loadingProgressDialog.isShowing()){
			loadingProgressDialog.dismiss();
		}
		
		if(openFileProgressDialog != null && openFileProgressDialog.isShowing()){
			openFileProgressDialog.dismiss();
		}
		
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
	}

	@Override
	public Dialog getLoadingProgressDialog(){
		return loadingProgressDialog;
	}

	@Override
	public void dismissLoadingProgressDialog(){
		if(loadingProgressDialog != null && loadingProgressDialog.isShowing()){
			loadingProgressDialog.dismiss();
		}
		
	}
	
	public ProgressDialog getOpenFileProgressDialog(){
		return openFileProgressDialog;
	}

	/**
	 * filefolderflag 0 means a folder, whose full name is edited. Any other value is treated as a
	 * file: only the part before the last dot is editable, and the suffix is kept for the confirm
	 * handler.
	 */
	private void handleRename(HashMap<String, Object> selectedRes, int filefolderflag) {
		
		String absPath = selectedRes.get("itemAbsPath").toString();
		
		String fileNamewithExetesionName  = selectedRes.get("itemText").toString();
		String exetensionFileName  = "";
		
		// folder
		if (filefolderflag==0) {
			exetensionFileName = "";
		// file
		}else{
			exetensionFileName = takeExetensionName(fileNamewithExetesionName);
		}
		
		// file
		if(filefolderflag!=0){
			fileNamewithExetesionName = trimExetensionName(fileNamewithExetesionName);
		}
		
		fileNameEditText = new EditText(this);

		renameAlertDialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.alert_dialog_confirm,
						getPositiveOnClickListener(absPath,exetensionFileName))
				.setNegativeButton(R.string.alert_dialog_cancel,
						getNegativeClickListener()).create();

		fileNameEditText.setSingleLine();
		fileNameEditText.setText(fileNamewithExetesionName);
		// Selects the whole editable name so typing replaces it at once.
		fileNameEditText.setSelection(0,fileNamewithExetesionName.length());
		renameAlertDialog.setView(fileNameEditText);
		renameAlertDialog
				.setTitle(getResources().getString(R.string.context_menu_rename));
		renameAlertDialog
				.setMessage(getResources().getString(R.string.alert_dialog_rename_msg));
		renameAlertDialog.show();
	}

	/**
	 * 名稱中沒有 . 時 , 會回傳  ""字串
	 * @param fileNamewithExetesionName 待解析名稱
	 * @return 副檔名為 "" or .asdf
	 */
	private String takeExetensionName(String fileNamewithExetesionName) {
		//一律取最後一個.
		//   Beat.It.avi  => .avi
		//   Beat.It  => .It
		//   Beatit     => ""
		int lastDopPos = fileNamewithExetesionName.lastIndexOf(".");
		
		if(lastDopPos==-1){
			return "";
		}else{
			return fileNamewithExetesionName.substring(lastDopPos,fileNamewithExetesionName.length());
		}
	}
	
	/**
	 * 
	 * @param fileNamewithExetesionName 待解析名稱
	 * @return 原始call 進來之 itemText 去除副檔名後的內容
	 * 回傳空字串的兩種情況   1. ""  2. . 本身
	 */
	private String trimExetensionName(String fileNamewithExetesionName) {
		//一律取最後一個.
		//   Beat.It.avi  => Beat.It
		//   Beat.It  => Beat
		//   Beatit     => Beatit
		int lastDopPos = fileNamewithExetesionName.lastIndexOf(".");
		
		if(lastDopPos!=-1){
			fileNamewithExetesionName = fileNamewithExetesionName.substring(0, lastDopPos);
		}
		
		return fileNamewithExetesionName;
	}
	
	private DialogInterface.OnClickListener getPositiveOnClickListener(final String abs_path,final String exetensionName) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The extension split off in handleRename is appended back here, so the user only
				// edits the base name. For example, "Beat.It.avi" shows "Beat.It", and typing
				// "Song" renames it to "Song.avi". For folders the suffix is "", so the typed text
				// is the whole name.
				final String renameString = fileNameEditText.getText().toString()+exetensionName;
				closeKeyboard(renameAlertDialog,which);

				// The rename runs off the UI thread. Its result code goes back through
				// rename_handler, which does the UI work on the handler's thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						final int renameFlag = domain.rename(renameString,exetensionName,
								abs_path);

						Message m = new Message();
						Bundle data = new Bundle();
						data.putInt("renameFlag", renameFlag);
						m.setData(data);
						rename_handler.sendMessage(m);
					}
				}).start();
			}
		};
	}

	private DialogInterface.OnClickListener getNegativeClickListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				closeKeyboard(renameAlertDialog, whichButton);

			}
		};
	}

	private void closeKeyboard(AlertDialog myRenameAlertDialog2, int whichButton) {
		if(myRenameAlertDialog2!=null){
			//	1. 取得目前 AlertDialog
			//	2. 取得於此 AlertDialog 中所呼叫關閉方法的資訊
			//	3. 結合注入該 AlertDialog 中
			View focusButton = myRenameAlertDialog2.getButton(whichButton);
			AppUtils.closeKeyboard(this,focusButton);
		}
	}

	private void clearSearchQueryText() {
	}

	private void closeKeyboard() {
		View focusView = getWindow().getCurrentFocus();
		// hide keyboard
		AppUtils.closeKeyboard(this,focusView);
	}


	@Override
	public boolean onSearchRequested() {
		// the search key does nothing here
		return true;
	}
	
	@Override
	public DomainController getDomain(){
		return this.domain;
	}

	@Override
	public CyvaToHandler getHandler(){
		return this.h;
	}

	@Override
	protected void onStart() {
		// Security settings are reread from the database on every start. The lock screen opens
		// only when protection is on and the Home key was pressed. Otherwise the flag is just
		// cleared.
		DataBaseHelper cyvaTo = new DataBaseHelper(this);//建立實體: db
		cyvaTo.openDataBase();
		applicarionSecurity = cyvaTo.selectApplicationSecurity();//資料庫取app_set資料
		cyvaTo.close();
		if (applicarionSecurity.getCheckBoxStatus() != 0) { 
			if (homeKeyPressed) {
				homeKeyPressed = false;
				Intent intent = new Intent(this, SecurityHomeKey.class);
				startActivity(intent);
			}
		} else {
			homeKeyPressed = false;
		}
		super.onStart();
		// Opens an analytics session that is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		Log.v(debug_tag,"ResourceList onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		Log.v(debug_tag,"ResourceList onPause");
		if( loadingProgressDialog != null && loadingProgressDialog.isShowing()){
			loadingProgressDialog.dismiss();
		}
		
		try {
			// Any exception from the login check or retry is logged and swallowed, so
			// super.onPause is always reached.
			boolean status = domain.isLogin();
			Log.d(debug_tag, "狀態 reboot=" + reboot_status + " 登入? " + status);
			
			// 若重新開機過且目前未登入 , 則重新動態登入
			if (reboot_status && status == false) {
			    
				Log.i("hey", "嘗試重新登入");
				domain.login();
				status = domain.isLogin();
				
				// The login screen opens only if retrying failed and that screen is not already
				// tracked in ViewManager. This avoids stacking a second copy.
				if(status==false && !ViewManager.contains("CyvaTo")){
					//重新登入失敗,切換回原始登入介面
					Log.v(debug_tag,"觸發登入失敗");
					Intent mIntent = new Intent(this,CyvaTo.class);
					mIntent.putExtra("status", "login fail");
					startActivity(mIntent);
				}
							
			}
			
		}catch (Exception e) {
			Log.w(debug_tag, "checking failed");
		}
					
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.v(debug_tag,"ResourceList onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.v(debug_tag,"ResourceList onResume");
		// reset value when resume
		reboot_status = true;
		Log.v(debug_tag,"目前傳輸限制狀態 ="+CyvaToSiteInfo.TRANSMISSION_ALERT_STATE);

		// 再重開程式後 , 取回 server URL from local DB
		HashMap<String,Object> temp = DataBaseHelper.getInstance().GetDomainInfo();

		CyvaToEnv.CYVATO_URL = temp.get("CYVATO_URL").toString();
		CyvaToEnv.GATEWAY_PATH = temp.get("GATEWAY_PATH").toString();
		CyvaToEnv.GATEWAY_URL = temp.get("GATEWAY_URL").toString();
		CyvaToEnv.PORTAL_URI = temp.get("PORTAL_URI").toString();
		CyvaToEnv.PORTAL_URI_6GFREE = temp.get("PORTAL_URI_6GFREE").toString();
		CyvaToEnv.THUMB_DAV = temp.get("THUMB_DAV").toString();

		restore_record();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		
		Log.v(debug_tag,"ResourceList onDestroy");
		getApplicationContext().unbindService(mServiceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onAttachedToWindow() {
		// The window type is set before super.onAttachedToWindow so the window is attached with
		// it.
		if (Build.VERSION.SDK_INT < 14)
			this.getWindow().setType(
					WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();

	}
	
	public void DownloadFolder(HashMap<String, Object> selectedRes){
		
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,CyvaToSiteInfo.USERNAME,CyvaToSiteInfo.PASSWORD);
		
		Boolean login_status = mani.login();
		
		if( login_status ){
			String folderPath = (selectedRes.get("itemAbsPath")+"");
			// Strips the server base URL so the listing gets a server-relative path.
			folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL,"");
			
			Log.d(debug_tag,"folderPath = "+folderPath);
						
			try {
				temp_list =  mani.list(folderPath, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					
				// An empty folder starts no download task. Listing errors are only logged.
				if(temp_list.size()>0){
					multiFileProcessDownload(temp_list);
				}
				
			} catch (Exception e) {
				
				Log.w(debug_tag,"無法取得資料夾清單, " + e.getMessage());
			}
			
		}		
		
	}
	
	public void multiFileProcessDownload(ArrayList<HashMap<String, Object>> list){
		ProcessFile task = new ProcessFile();
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks, such as
		// AddFavoritesTask started from the transmission alert, instead of waiting behind them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,list);
	}

	private void processDownload(HashMap<String,Object> currentHashMap){
		
		final String absFilePath = currentHashMap.get("itemFilePath")
				.toString();
		final String davFilePath = currentHashMap.get("itemPath")
				.toString();

		// 將本次載入的檔案時間 記下 , 供下載完成後 , 還原其讀取時間
		final long serverFileModificationDate = (Long)(currentHashMap.get("itemPreciseTime"));
		final long serverFileModificationSize = (Long)(currentHashMap.get("itemPreciseSize"));
		
		// 當啟動下載時 紀錄其size , 以供下載完成時 判斷是否有成功
		DownloadFileCommand.setSize(serverFileModificationSize);
		// 記錄 server date , 在下載結束還原檔案時間使用
		DownloadFileCommand.setDate(serverFileModificationDate);
		
		asyncDownloadFile(absFilePath,davFilePath,serverFileModificationDate,serverFileModificationSize);
		
	}
	
	
	public void multiFileProcessCopy(ArrayList<HashMap<String, Object>> list) {

		// will to open copy/move model
		currentMode = IN_COPY_PASTE;

		
		for (HashMap<String, Object> selectedRes : list) {
			domain.insertItemToTmpList(selectedRes);
		}

		AppUtils.showToastLong(ma, R.string.ready_files_process);
	}
	

	public void multiFileProcessMove(ArrayList<HashMap<String, Object>> list) {

		// will to open copy/move model
		currentMode = IN_MOVE_PASTE;

		
		for (HashMap<String, Object> selectedRes : list) {
			domain.insertItemToTmpList(selectedRes);
		}
		
		AppUtils.showToastLong(ma, R.string.ready_files_process);
	}

	public void multiFileProcessDelete(ArrayList<HashMap<String, Object>> list) {
		openMultiDeleteDialog(list);
	}


	private void openMultiDeleteDialog(final ArrayList<HashMap<String, Object>> Files_mdata) {
	// Uses the static ma as context, so ma must point to a live activity. The message reads
	// element 0, so the list must not be empty.
	new AlertDialog.Builder(ResourceList.ma)
		.setTitle(String.format(getResources().getString(R.string.delete_files_items),Files_mdata.size()))
		.setMessage(String.format(getResources().getString(R.string.delete_files_items_msg),Files_mdata.get(0).get("itemText")))
		.setIcon(android.R.drawable.ic_menu_help)
		.setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
        
    			// Deletes run one after another inside the click handler. Multi-select mode is
    			// reset only after the loop ends.
    			for(HashMap<String,Object> selectedRes:Files_mdata){
    				if (new DeleteAPI().deleteItems(selectedRes.get("itemParentPath").toString(),selectedRes.get("itemText").toString())) {
    					cleanMyFavoriteRecord(MyFavoriteList.getMatchFavoriteId(LocalManipulate.newInstance().getRootPath() + selectedRes.get("itemFilePath").toString()));
    				}
    			}
    			
    			resetMultiMode();
        		filesdownloadBtn.setSelected(false);
        		refreshDataSetChanged();

				AppUtils.showToastLong(ResourceList.ma,R.string.delete_complete);
    		}

    		private void cleanMyFavoriteRecord(String id){
    			MyFavoriteList.deleteFavorite(id);
    			DataBaseHelper.getInstance().deleteFavorite(id);
    		}
		}).setNegativeButton(R.string.alert_dialog_cancel,
				
				new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			// clear set push button not pressed
      		filesdownloadBtn.setSelected(false);
			refreshDataSetChanged();
        	resetMultiMode();
		}

	}).show();


	}
	
	private void openMultiDeleteDialog2(final ArrayList<HashMap<String, Object>> Files_mdata) {
	new AlertDialog.Builder(ResourceList.ma)
		.setTitle(String.format(getResources().getString(R.string.delete_files_items),Files_mdata.size()))
		.setMessage(String.format(getResources().getString(R.string.delete_files_items_msg),Files_mdata.get(0).get("itemText")))
		.setIcon(android.R.drawable.ic_menu_help)
		.setPositiveButton(R.string.alert_item_delete, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
        
    			// The WebDAV request prefix is stripped to get the folder path. An empty result
    			// means the root and becomes "/".
    			String folder_path = DomainController.getCurrentURI();
    			// 取出 request , 將 path 列解析出並剔除 request path
    			folder_path = folder_path.replace("/dav/webdav.php","");
    			
    			if("".equals(folder_path)){
    				folder_path = "/";
    			}
    			Log.v(debug_tag, "folder_path = "+folder_path);
    			
    			String src = "";
    			
    			// 非群組共享目錄 : 移至回收區
    			if(!"/GroupShared".equals(folder_path)){
    				//多檔刪除
    				for(HashMap<String,Object> res:Files_mdata){
    					
    					String fileName = ""+res.get("itemText");
    					src += fileName + ";" ;
    					String fileName2=res.get("itemText").toString();
    					String filetype = FileUtils.getExtension(fileName2).toLowerCase();
    					int type = IconParser.file_Icon(filetype);
    					
    					if(type == R.drawable.video || type == R.drawable.image){
    						try {
    							String local_path = res.get("itemAbsPath")+"";
    							// The thumbnail path mirrors the server URL under the thumbnail
    							// directory with ".jpg" appended. It is deleted only for items
    							// whose icon type is video or image. A missing file or a failure
    							// is only logged.
    							local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH)+".jpg";
    							
    							Boolean result = false;
    							File file = new File(local_path);
    							if(file.exists()){
    								result = file.delete();
    							}
    							Log.v(debug_tag,"刪除縮圖 " + result);
    						} catch (Exception e) {
    							Log.w(debug_tag,"刪除縮圖失敗");
    						}
    					}
    				}
    				// Drops the trailing separator, so two items give "a.jpg;b.txt". If the list
    				// were empty, lastIndexOf would return -1 and substring would throw.
    				src = src.substring( 0, src.lastIndexOf(";") );
    				
    				CM4allAPI.getInstance().moveToRecycle(folder_path,src);
    				
    				resetMultiMode();
    				filesdownloadBtn.setSelected(false);
    				refreshDataSetChanged();
    				Toast.makeText(getApplication(), getResources().getString(R.string.delete_complete), 
    						Toast.LENGTH_SHORT).show();
    				
    			}else{
    				// 群組共享目錄 : 直接刪除
    				for(HashMap<String,Object> selectedRes:Files_mdata){
    					
    					// Favorite records are cleared only when the server delete reports
    					// success. A failed delete keeps the local sync record.
    					if(DomainController.delete(selectedRes.get("itemPath").toString())){
    						String localFileLocation = LocalManipulate.newInstance().getRootPath() + selectedRes.get("itemFilePath").toString();
    						String matchFavoriteId = MyFavoriteList.getMatchFavoriteId(localFileLocation);
    						// 資料與本機同步 : 將此檔案快取資訊自動移除,(不代表檔案被移除)
    						cleanMyFavoriteRecord(matchFavoriteId);
    					}
    					
    					String filetype = FileUtils.getExtension(selectedRes.get("itemText").toString()).toLowerCase();
    					int type = IconParser.file_Icon(filetype);
    					
    					if(type == R.drawable.video || type == R.drawable.image){
    						try {
    							String local_path = selectedRes.get("itemAbsPath")+"";
    							local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH)+".jpg";
    							
    							Boolean result = false;
    							File file = new File(local_path);
    							if(file.exists()){
    								result = file.delete();
    							}
    							Log.v(debug_tag,"刪除縮圖 " + result);
    						} catch (Exception e) {
    							Log.w(debug_tag,"刪除縮圖失敗");
    						}
    					}
    				}
    				
    				resetMultiMode();
    				filesdownloadBtn.setSelected(false);
    				//讓調整thumbnail icon 切換使用
    				refreshDataSetChanged();
    				AppUtils.showToastLong(ResourceList.ma,R.string.delete_complete);
    			}
    		}

    		private void cleanMyFavoriteRecord(String id){
    			MyFavoriteList.deleteFavorite(id);
    			DataBaseHelper.getInstance().deleteFavorite(id);
    		}
		}).setNegativeButton(R.string.alert_dialog_cancel,
				
				new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			// clear set push button not pressed
      		filesdownloadBtn.setSelected(false);
			refreshDataSetChanged();
        	resetMultiMode();
		}

	}).show();


	}
	
	private void multifavoriteTransmissionAlert(final ArrayList<HashMap<String, Object>> list) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)  
		.setTitle(R.string.transmission_alert_label)  
		.setMessage(R.string.transmission_alert_txt)
		.setPositiveButton(R.string.transmission_alert_ok,
		new DialogInterface.OnClickListener() {  
			// Confirming starts the download and the favorites task in parallel. Cancelling
			// rebuilds the adapter and returns to IN_NORMAL.
			public void onClick(DialogInterface dialog, int which) { 
				multiFileProcessDownload(list);
				// 加入 "我的最愛"
				 AddFavoritesTask task = new AddFavoritesTask();
				 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,1);
			}  
		}).setNegativeButton(R.string.alert_dialog_cancel,
			new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					setResourceListAdapter();
					filesdownloadBtn.setSelected(false);
					currentMode = IN_NORMAL;
					refreshDataSetChanged();

				}  
		
				}).show();
			
	}
			
	/**
	 * Which fields are filled depends on type: list, multi_list, selectedRes with
	 * operationAfterDownloadFile, or the upload path and overwrite flag.
	 */
	private class ObjectInTransmission {
		ArrayList<HashMap<String, Object>> list;
		List<String> multi_list;
		TYPEINTRANSMISSION type;
		HashMap<String, Object> selectedRes;
		OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile;
		String uploadSourcePath;
		boolean uploadOverwrite;
	}

	/**
	 * On mobile data with alerts on, sizes are summed off the UI thread and the result goes to
	 * multifile_add_favorite as "result": true when the threshold is reached. Otherwise missing
	 * files are downloaded straight away and AddFavoritesTask runs.
	 */
	public void multiFileProcessToMyFavorite(final ArrayList<HashMap<String, Object>> list) {
		final ArrayList<HashMap<String, Object>> favo_list =  new ArrayList<HashMap<String, Object>>();

		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
			final ArrayList<HashMap<String, Object>> payload = list ;

			new Thread(new Runnable() {
			     public void run() {

			    	 long total_size = 0L;
			    	 for (HashMap<String, Object> selectedRes : payload) {
				    	 String serverFileFolder = selectedRes.get("itemFilePath").toString();
			    		 String davFilePath = selectedRes.get("itemPath").toString();

			    		 String localFolder = DomainController.getLocalRootPath()+ PathUtils.dirname(serverFileFolder);
			    		 if (!domain.checkLocalExist(localFolder, davFilePath)) {
			    			 // Only files not yet stored locally count toward the size and join
			    			 // need_download_list. This method never clears that list, so it keeps
			    			 // growing.
			    			 total_size = total_size + Long.parseLong(selectedRes.get("itemPreciseSize").toString()) ;
			    			 need_download_list.add(selectedRes) ;
			    		 }
			    	 }

			    	 download_list = payload ;
			    	 if (total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE ) {
			    		 Message m = new Message();
			    		 Bundle data = new Bundle();
			    		 data.putBoolean("result", true);
			    		 m.setData(data);
			    		 multifile_add_favorite.sendMessage(m);
			    	 } else {
			    		 Message m = new Message();
			    		 Bundle data = new Bundle();
			    		 data.putBoolean("result", false);
			    		 m.setData(data);
			    		 multifile_add_favorite.sendMessage(m);
			    	 }
			    }
			  }).start();
		} else {

			for (HashMap<String, Object> selectedRes : list) {
	    		selectedRes.get("itemText").toString();
	    		String serverFileFolder = selectedRes.get("itemFilePath").toString();
	    		String davFilePath = selectedRes.get("itemPath").toString();

	    		String localFolder = DomainController.getLocalRootPath()+ PathUtils.dirname(serverFileFolder);
	    		if (!domain.checkLocalExist(localFolder, davFilePath)) {
	    			// 由Domain Controller檢查 本地端是否有檔案存在
	    			favo_list.add(selectedRes);
	    		}
			}

	        multiFileProcessDownload(favo_list);
	        download_list = list ;

	        AddFavoritesTask task = new AddFavoritesTask() ;
	        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1) ;
		}
	}

	public void selectAllItems() {
		ArrayList<HashMap<String, Object>> itemListFromDomain = domain.getMultifileList(domain.getCurrentListItem());
		setAllCheckBox(itemListFromDomain, true);
	}

	public void deselectAllItems() {
		ArrayList<HashMap<String, Object>> itemListFromDomain = domain.getMultifileList(domain.getCurrentListItem());
		setAllCheckBox(itemListFromDomain, false);

	}

	/**
	 * "selected" marks a checked row and an empty string marks an unchecked one. The adapters are
	 * rebuilt so the list shows the change.
	 */
	private void setAllCheckBox(ArrayList<HashMap<String, Object>> mapList, boolean state) {
		for (HashMap<String, Object> map : mapList) {
			map.remove("itemListCheckBox");
			if (state) {
				map.put("itemListCheckBox", "selected");
			} else {
				map.put("itemListCheckBox", "");
			}
		}
		setResourceListAdapters();
	}

	/**
	 * Any failure, such as filesdownloadBtn still being null, is only logged.
	 */
	public void resetMultiMode() {
		try {
			domain.resetTmpListItem();
			currentMode = IN_NORMAL ;
			deselectAllItems () ;
			setResourceListAdapter();
			filesdownloadBtn.setSelected(false);
		} catch (Exception e) {
			Log.w("debug_tag", "重設多選模式失敗, " + e.getMessage());
		}
	}


	/**
	 * This queues the item and arms copy mode; nothing is sent to the server until pasteFiles.
	 */
	private void handleCopy(HashMap<String, Object> selectedRes) {
		domain.insertItemToTmpList(selectedRes);
		currentMode = IN_COPY_PASTE ;
    	AppUtils.showToastLong(ma,R.string.ready_files_process);
		setResourceListAdapter();
	}

	/**
	 * Pasting runs off the UI thread; myCopyPasteHandler gets message 0 once every queued item has
	 * been handled.
	 */
	public void pasteFiles() {
		progressDialog = ProgressDialog.show(this, getString(R.string.dialog_title), getString(R.string.msg_progress_login), true, false);

		Thread copyPasteThread = new Thread(new Runnable() {
			@Override
			public void run() {

				ArrayList<HashMap<String, Object>> list = domain.getTmpListItem();

				for (HashMap<String, Object> selectedRes : list) {
					processPaste(selectedRes);
				} 

				myCopyPasteHandler.sendEmptyMessage(0);
			}
		});

		copyPasteThread.start();
	}

	/**
	 * The target name gets a numbered prefix until it is not in the current listing. For example,
	 * if "a.txt" and "(1)a.txt" both exist, the loop stops at "(2)a.txt" with f = 3.
	 */
	private void processPaste(HashMap<String, Object> currentHashMap) {
		String sourceName = currentHashMap.get("itemAbsPath").toString();
		String fileName = currentHashMap.get("itemText").toString();
		String destFileDir = DomainController.getCurrentURI();
		String destinationName = destFileDir + "/" + fileName;
		int f = 1;
		boolean same_dir = false ;
		Log.i(debug_tag, "來源" + sourceName);
		Log.i(debug_tag, "destFileDir= " + destFileDir);

		// 是否為複製貼上狀態

		if (currentMode == IN_COPY_PASTE) {
			Log.i(debug_tag, "進入複製貼上環境");
			// Pasting into the item's own folder adds "copy_" so the copy never targets its source
			// path.
			if (currentHashMap.get("itemPath").toString().equals(destinationName)) {
				// 目的地相同 , 名字加copy
				same_dir = true ;
				destinationName = destFileDir + "/" + "copy_"  + fileName;
				Log.i(debug_tag, "目錄相同");
				Log.i(debug_tag, "exist= " + domain.isExistInCurrentList(PathUtils.filename(destinationName)));
				Log.i(debug_tag, "fileName= " + PathUtils.filename(destinationName));
				// 檔案名稱重複 加以遞增
				while (domain.isExistInCurrentList(PathUtils.filename(destinationName))) {
					destinationName = destFileDir + "/(" + f + ")copy_" + fileName;
					f++;
				}
				Log.i(debug_tag, "f= " + f);
			} else {
				// 檔案名稱重複 加以遞增
				while (domain.isExistInCurrentList(PathUtils.filename(destinationName))) {
					destinationName = destFileDir + "/(" + f + ")" + fileName;
					f++;
				}
			}

			// This strips the WebDAV base so the relative path can be joined to CYVATO_URL.
			destinationName = destinationName.replace("/dav/webdav.php/", "");
			if ("/dav/webdav.php".equals(destFileDir)) {
				// 根目錄狀態 
				Log.i(debug_tag, "根目錄");
				
				// f is one past the last number tried, so f - 1 is the prefix the loop settled on;
				// f == 1 means the first name was free.
				if (f == 1) { // 如果沒特別發生命名重複的現象
					if (same_dir)
						destinationName = CyvaToEnv.CYVATO_URL + "/" + "copy_" + fileName; 
					else 
						destinationName = CyvaToEnv.CYVATO_URL + "/" + fileName;
				} else {
					if (same_dir) 
						destinationName = CyvaToEnv.CYVATO_URL + "/(" + (f-1) + ")" + "copy_" + fileName;
					else 
						destinationName = CyvaToEnv.CYVATO_URL + "/(" + (f-1) + ")" + fileName; 
				}
			} else {
				destinationName = CyvaToEnv.CYVATO_URL + "/" + destinationName;
			}



			boolean status = domain.copy(sourceName, destinationName);
			
			Log.i(debug_tag, "執行domain copy function 結果 " + status);

		} else if (currentMode == IN_MOVE_PASTE) {
			Log.i(debug_tag, "進入移動環境");

			while (domain.isExistInCurrentList(PathUtils.filename(destinationName))) {
				destinationName = destFileDir + "/(" + f + ")" + fileName;
				f++;
			}

			destinationName = destinationName.replace("/dav/webdav.php/", "");
			if ("/dav/webdav.php".equals(destFileDir)) {
				// 根目錄狀態 
				Log.i(debug_tag, "根目錄");
				if (f == 1)  
					destinationName = CyvaToEnv.CYVATO_URL + "/" + fileName; 
				else 
					destinationName = CyvaToEnv.CYVATO_URL + "/(" + (f-1) + ")" + fileName; 
			}
			else 
				destinationName = CyvaToEnv.CYVATO_URL + "/" + destinationName; 

			Log.i(debug_tag, "目的地" + destinationName);



			// 執行移動
			boolean move_status = domain.move(sourceName, destinationName);
			Log.i(debug_tag, "移動狀態 = " + move_status);
			// After a move, the favorite keyed by the source's local path is removed from both the
			// in-memory list and the database.
			String localFileLocation = LocalManipulate.newInstance().getRootPath() + currentHashMap.get("itemFilePath").toString();
			String matchFavoriteId = MyFavoriteList.getMatchFavoriteId(localFileLocation);
			MyFavoriteList.deleteFavorite(matchFavoriteId);
			DataBaseHelper.getInstance().deleteFavorite(matchFavoriteId);
		}
	}

	private void handleMove(HashMap<String, Object> selectedRes) {
		domain.insertItemToTmpList(selectedRes);
		currentMode = IN_MOVE_PASTE ;
    	AppUtils.showToastLong(ma,R.string.ready_files_process);
		setResourceListAdapter();
	}


	/**
	 * This recurses into subfolders, opening a new WebDAV login for each call. A failed login or
	 * listing counts as 0 bytes.
	 */
	public long getFolderSize(HashMap<String, Object> selectedRes) {
		long size = 0L;
		// 處理子目錄
		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		Boolean login_status = mani.login();
		if (login_status) {
		String folderPath = "" + selectedRes.get("itemAbsPath");
		folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");

		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		try {
			temp_list = mani.list(folderPath,
					CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
		} catch (Exception e) {
			Log.w("debug_tag", "取得資料夾檔案容量失敗, " + e.getMessage());
		}

		if (temp_list.size() > 0  )  {
			for (HashMap<String, Object> res : temp_list) {
				if ((Boolean) res.get("itemType")) {
					
						size += getFolderSize(res);
				} else {
					size += Long.parseLong(res.get("itemSizeInNumber").toString());
				}
			}
			return size;
		}
		}
		return size;
	}

	/**
	 * This overload only checks and starts a transfer on mobile data with alerts on. Folder sizes
	 * come from recursive server listings.
	 */
	public void transmissionAlertCheck(ArrayList<HashMap<String, Object>> list, TYPEINTRANSMISSION type) {
		// 只要在3G環境而且 超過設定檔案大小
		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
			long totalSize = 0;
			// 取得選擇目錄的大小
			for (HashMap<String, Object> selectedRes : list) {
				if ((Boolean) selectedRes.get("itemType")) {
					totalSize += getFolderSize(selectedRes);
				} else {
					totalSize += Long.parseLong(selectedRes.get("itemSizeInNumber").toString());
				}
			}

			ObjectInTransmission myObj = new ObjectInTransmission();
			myObj.list = list;
			myObj.type = type;
			transmissionAlertCheck (totalSize, myObj) ;
		} 
	}

	/**
	 * paths holds the sizes as numeric strings, in parallel with items. A non-numeric entry throws
	 * NumberFormatException.
	 */
	public void transmissionAlertCheck(List<String> items, List<String> paths, TYPEINTRANSMISSION type) {
		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
			long totalSize = 0;
			// 取得選擇目錄的大小
			for (int i = 0; i < items.size(); i++){
				totalSize += Long.parseLong(paths.get(i));
			}

			ObjectInTransmission myObj = new ObjectInTransmission();
			myObj.multi_list = items;
			myObj.type = type;
			transmissionAlertCheck (totalSize, myObj) ;
		} else  {

			ObjectInTransmission myObj = new ObjectInTransmission();
			myObj.multi_list = items;
			myObj.type = type;
			execTransmission (myObj) ;
		}

	}

	public void transmissionAlertCheck (HashMap<String, Object> selectedRes, OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile,
			TYPEINTRANSMISSION type) {

		ObjectInTransmission myObj = new ObjectInTransmission();
		myObj.selectedRes = selectedRes;
		myObj.type = type;
		myObj.operationAfterDownloadFile = operationAfterDownloadFile;
		transmissionAlertCheck (Long.parseLong(selectedRes.get("itemSizeInNumber").toString()), myObj) ;
	}

	public void transmissionAlertCheck (TYPEINTRANSMISSION type, String filePath, boolean checkOverwrite) {
		ObjectInTransmission myObj = new ObjectInTransmission();
		myObj.type = type;
		myObj.uploadSourcePath = filePath ;
		myObj.uploadOverwrite = checkOverwrite ;
		
		File file = new File(filePath) ;
		transmissionAlertCheck (file.length(), myObj) ;		
	}

	/**
	 * The threshold is inclusive: amount equal to TRANSMISSION_ALERT_FILES_SIZE still asks the
	 * user. Off mobile data, the transfer starts at once.
	 */
	public void transmissionAlertCheck (long amount, ObjectInTransmission obj) {
		Log.d(debug_tag, "amount= "+amount) ;
		Log.d(debug_tag, "傳輸限制 = " + CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE ) ;
		if (connectionIs3G() && amount >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
			openTransmissionAlertDialog(obj);
		} else {
			execTransmission (obj);
		}    	
	}

	/**
	 * With no active network, getActiveNetworkInfo returns null. The exception that follows is
	 * caught and treated as not mobile, and so is any type other than mobile.
	 */
	public boolean connectionIs3G() {
		boolean ret=false;
		ConnectivityManager CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = CM.getActiveNetworkInfo();
		
		
		try {
		    int netType = activeNetworkInfo.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
            	ret = false;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                ret = true;
            } else {
            	ret = false;
            }  
		} catch (Exception e) {
			Log.v("debug_tag", "取得連線類型失敗" + e.getMessage());
			ret = false;
		}
 
		return ret;
	}

	private void execTransmission(final ObjectInTransmission obj) {

		switch (obj.type) {

		case MONOPOLIZEDOWNLOAD : 
			monopolizeDownload1(obj.selectedRes, obj.operationAfterDownloadFile) ;
			break ;
		case ASYNCDOWNLOADFILE : 
			String absFilePath = obj.selectedRes.get("itemFilePath").toString();
			String davFilePath = obj.selectedRes.get("itemPath").toString();

			// itemPreciseTime and itemPreciseSize must be boxed Long values, or the cast throws
			// ClassCastException.
			long serverFileModificationDate = (Long) obj.selectedRes.get("itemPreciseTime") ;
			long serverFileModificationSize = (Long) obj.selectedRes.get("itemPreciseSize") ;
        	
        	// The static size and date on DownloadFileCommand are set before the download starts,
        	// so they describe this file.
        	DownloadFileCommand.setSize(serverFileModificationSize);
        	DownloadFileCommand.setDate(serverFileModificationDate);
        	
			asyncDownloadFile(absFilePath, davFilePath, serverFileModificationDate, serverFileModificationSize) ;
			
			break ;
		case ASYNCDOWNLOADFILE_MULTI : 
			multiFileProcessDownload(obj.list) ;
			break ;
		case ASYNCUPLOADFILE :
			
			asyncUploadFile1(obj.uploadSourcePath, obj.uploadOverwrite) ;
			
			break ;
		case ASYNCUPLOADFILE_MULTI :
			PicturesUpload(obj.multi_list) ;
			break;
		case ASYNCDOWNLOADFILE_MULTI_FAVORITE: 
			multiFileProcessDownload(obj.list) ;
	    	// addToMyFavorite reads tempSelectedResForAddToMyFavorite, so the field must be set
	    	// right before each call.
	    	for (HashMap<String, Object> selectedRes : obj.list) {
				tempSelectedResForAddToMyFavorite = selectedRes;
				addToMyFavorite();
			}
			break ;
		}
	}

	private void openTransmissionAlertDialog(final ObjectInTransmission obj) {
		new AlertDialog.Builder(ResourceList.this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.transmission_alert_label)
		.setMessage(R.string.transmission_alert_txt)
		.setPositiveButton(R.string.transmission_alert_ok, 
				new DialogInterface.OnClickListener() {
			// The transfer starts before multi-select is reset, so obj already holds the list it
			// needs.
			public void onClick(DialogInterface dialog, int which) {
				execTransmission(obj);                	
				resetMultiMode () ;
			}
		}
				)
				.setNegativeButton(R.string.alert_dialog_cancel, 
						new DialogInterface.OnClickListener() {
					// Cancelling also leaves multi-select mode.
					public void onClick(DialogInterface dialog, int whichButton) {
						resetMultiMode () ;
						/* User clicked Cancel */
					}
				}
						)            	
						.show(); 
	}



	public void PicturesUpload1(List<String> items, List<String> pics) {

		transmissionAlertCheck(items, pics, TYPEINTRANSMISSION.ASYNCUPLOADFILE_MULTI) ;
		setResourceListAdapter();
	}

	public void PicturesUpload(List<String> data) {
		for (int i = 0; i < data.size(); i++) {
			asyncUploadFile(data.get(i).toString(), true);
		}
		setResourceListAdapter();
	}


	/**
	 * Only files directly in the folder are downloaded, and only those missing locally. Subfolders
	 * are just logged.
	 */
	private void downloadFolder(final HashMap<String, Object> selectedRes) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("注意!!");
		alert.setMessage("下載資料夾可能會很花時間 \n請問真的要下載嗎?");

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// This local list shadows the download_list field and leaves it unchanged.
				ArrayList<HashMap<String, Object>> download_list = domain.getList(selectedRes.get("itemPath").toString());

				for (HashMap<String, Object> item : download_list) {
					if (!(Boolean) item.get("itemType")) {    			
						Log.d(debug_tag, item.get("itemPath").toString());

						String serverFileFolder =  item.get("itemFilePath").toString();
						String davFilePath = item.get("itemPath").toString();
						String localFolder = DomainController.getLocalRootPath()+ PathUtils.dirname(serverFileFolder);
						if (!domain.checkLocalExist(localFolder, davFilePath)) {
							long serverFileModificationDate = (Long) selectedRes.get("itemPreciseTime") ;
							asyncDownloadFile(davFilePath, davFilePath, serverFileModificationDate);	
						}

					} else {
						Log.d(debug_tag, "資料夾 -->" + item.get("itemPath").toString());
					}
				}
			}
		};

		alert.setPositiveButton("確定, 我要下載", OkClick);

		alert.setNegativeButton("算了",null);
		alert.show();   
	}
	
	private void openTransmissionAlert(HashMap<String,Object> selectedRes){

		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.transmission_alert_label)
        .setMessage(R.string.transmission_alert_txt)
        .setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	monopolizeDownload(selectedRes,OPERATIONAFTERDOWNLOADFILE.OPEN);
            	// Multi-select mode is reset whichever button is pressed.
            	resetMultiMode();
               }
           })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	resetMultiMode();
            }
        
           }).show();
		
		
		
	}


	private void openTransmissionAlert(final String remote_path ,final String folder_path,final String fileName){

		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.transmission_alert_label)
        .setMessage(R.string.transmission_alert_txt)
        .setPositiveButton(R.string.transmission_alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	DownloadAndOpen task = new DownloadAndOpen();
        		
        		// THREAD_POOL_EXECUTOR lets the download run in parallel instead of queuing behind
        		// other tasks on the serial default executor.
        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_path , folder_path , fileName );
            	resetMultiMode();
               }
           })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	resetMultiMode();
            }
        
           }).show();		

	}
	
	private void setFilelistAdapter(){
        Filelist_adapter = new CustomListAdapter(this,
        		file_list, R.layout.filepicker_item
        		//					 \\*Note*\\ 修改這裡 讓 CheckBox 的 id 對應到 mp3_checkbox
        		, Item.PlaylistItem.ITEMSS,new int[] {R.id.fileImageView , R.id.song_title , R.id.song_length ,R.id.mp3_checkbox });
        // Set adapter to view
        Filelist.setAdapter(Filelist_adapter);
        // The listener is attached again every time the adapter is replaced.
        Filelist.setOnItemClickListener( FilelistClickListener );
        Log.d("debug_tag", "timer stop");
	}	

	@SuppressWarnings("unchecked")
	private void setFilelistAdapter(String Path){
		// This reloads from the domain and replaces file_list, so earlier CHECKBOX marks on the
		// old maps are discarded.
		file_list = getSongs(Path);
        Filelist_adapter = new CustomListAdapter(this,
        		file_list, R.layout.filepicker_item
        		//					 \\*Note*\\ 修改這裡 讓 CheckBox 的 id 對應到 mp3_checkbox
        		, Item.PlaylistItem.ITEMSS,new int[] {R.id.fileImageView , R.id.song_title , R.id.song_length ,R.id.mp3_checkbox });
             // Set adapter to view
        Filelist.setAdapter(Filelist_adapter);        	
        
        Filelist.setOnItemClickListener( FilelistClickListener );
        Log.d("debug_tag", "timer stop");

	}
	
	private ArrayList<HashMap<String, Object>> getSongs(String path) {
		ArrayList<HashMap<String, Object>> mSortList = new ArrayList<HashMap<String, Object>>();
		final String absPath =  path;
		
		ArrayList<HashMap<String, Object>> mList_normal = new ArrayList<HashMap<String, Object>>();
		
		ArrayList<HashMap<String, Object>> fileItemList = domain.getList(absPath);
		
		//排序
    	FileInfoListComparator sorter = FileInfoListComparator.getComparator();
    	SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
    	FileInfoListComparator.setSort(sort);
    	
    	if (fileItemList != null) Collections.sort(fileItemList, sorter);
		
		if (fileItemList != null) {
			
			for (HashMap<String, Object> selectedRes : fileItemList) {

				String fileName = selectedRes.get("itemFileText").toString();
				//處理顯示地址
				String web_location = selectedRes.get("itemAbsPath").toString();
				// The local path is the playlist path without ".m3u" plus the web path without
				// CyvaToEnv.CYVATO_URL. For example, "/sdcard/a.m3u" and CYVATO_URL + "/music/x.mp3"
				// give "/sdcard/a/music/x.mp3".
				String local_location = playlist_path.replace(".m3u","");
				String dummy = web_location.replace(CyvaToEnv.CYVATO_URL,"");
				local_location = local_location+dummy;

				String type = selectedRes.get("itemType").toString();

				String ext = FileUtils.getExtension(fileName);
				ext = ext.toLowerCase();
				// Only entries with a case-insensitive "mp3" extension, or whose itemType parses
				// as true (folders), are kept. All other files are dropped from the list.
				if ("mp3".equals(ext) || Boolean.parseBoolean(type) ) {
					
					HashMap<String, Object> song = new HashMap<String, Object>();
					song.put("itemText", selectedRes.get("itemText"));
					song.put("itemType", selectedRes.get("itemType"));
					song.put("itemPreciseTime", selectedRes.get("itemPreciseTime"));
					song.put("itemPreciseSize", selectedRes.get("itemPreciseSize"));					
					song.put("Title", selectedRes.get("itemText"));
					song.put("Local_path", local_location);
					song.put("Path", web_location);					
					song.put("TYPE", selectedRes.get("itemType"));
					song.put("itemType", selectedRes.get("itemType"));
					song.put("itemFilePath", selectedRes.get("itemFilePath"));
					song.put("itemPath", selectedRes.get("itemPath"));
					song.put("itemPreciseTime", selectedRes.get("itemPreciseTime"));
					song.put("itemPreciseSize", selectedRes.get("itemPreciseSize"));
					
					song.put("itemImage", selectedRes.get("itemImage"));
					
					if(Boolean.parseBoolean(type)) 
						song.put("Image", R.drawable.folder_blue);
					else
						song.put("Image", R.drawable.music);
					
					
					
					if(Boolean.parseBoolean(type)){
						String name = "" + selectedRes.get("itemText");

						//移除群組共享
						if( "GroupShared".equals(name) || "MediaWizard".equals(name)  || "Recycled".equals(name)  ){
							Log.v(debug_tag,"remove "+name);
							continue;
						}	
						else if("U-Drive".equals(name)){
							// Only the displayed Title is localized. Path and itemText keep the
							// server name "U-Drive".
							song.put("Title", ""+getString(R.string.udrive_label));
						}

						song.put("CHECKBOX", "dir");
						mSortList.add(song);
					} else {
						song.put("CHECKBOX", "");
						mList_normal.add(song);
					}
				}
			}
			
			// Folders go first and files after them, each group in the order the sorter produced,
			// so directories always appear above songs.
			mSortList.addAll(mList_normal);
		} 
		else{
			Log.w(debug_tag, "沒音樂");
		}
		
		return mSortList;
	}	
	
	
	private void refresh() {
		Filelist_adapter.reset(file_list);
		Filelist_adapter.notifyDataSetChanged();
	}

	private void add_to_playlist() {

		String filePath = playlist_path;
		String charset = "UTF-8";
		int buffer_size = 8192;
		// The selected songs are kept in song_download_list before song_list is cleared after
		// writing.
		song_download_list.addAll(song_list);

		try {
			@SuppressWarnings("resource")
			FileOutputStream out = new FileOutputStream(filePath,true);
			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
			BufferedWriter bw = new BufferedWriter(osw, buffer_size);
			try {
			if (song_list.size() > 0) {

				for (HashMap<String, Object> target : song_list) {
					Log.d("debug_tag", "寫入播放清單");
					String RawData = "";
					String name = "" + target.get("Title").toString();
					int index = name.lastIndexOf(".");
					name = name.substring(0, index);
					Log.v(debug_tag,"song: "+name);
					// Each song takes two lines: "#EXTINF:-1, name", where -1 is an unknown
					// duration, then its Path. The name drops the last extension, so "song.mp3"
					// becomes "song".
					RawData = RawData + "#EXTINF:-1, " + name + "\n";
					out.write(new String(RawData + target.get("Path") + "\n")
							.getBytes());
				}
				out.close();
				song_list.clear();
				// After writing, the list is rebuilt from currentPath so all checkmarks disappear.
				setFilelistAdapter(currentPath);
				refresh(); 
			} else
				Toast.makeText(getApplication(), "新增", Toast.LENGTH_LONG).show();
			} finally {
				out.close();
			}

		} catch (Exception e) {
			Log.w(debug_tag, "error :" + e.getMessage());
		}

	}

	private void back_to_playnow(int status) {
		Bundle bundle = new Bundle();
		bundle.putString("playlist_path", playlist_path);
		bundle.putString("playlist_name", playlist_name);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(ResourceList.this, PlayNow.class);

		// Status 1 and 2 both unregister and then open PlayNow; any other value leaves this
		// activity open.
		switch (status) {
		case 1: // back
			new GrabSongs();
			try {
				wait(3000);
			} catch (Exception e) {
				Log.w("debug_tag", "wait() failed");
			}

			ViewManager.unRegister(this);
			startActivity(intent);
			finish();
			break;

		case 2: // newback
			ViewManager.unRegister(this);
			startActivity(intent);
			finish();
			break;
		}

	}

	private void restore_record() {
		// Preferences use mode 0 (private), and both settings default to true when the key is
		// absent.
		SharedPreferences settings = getSharedPreferences("pref", 0);
		file_browser = settings.getBoolean("pref_file_browser", true);
		video_player = settings.getBoolean("pref_video_player", true);
	}

	private void save_record() {
	} 

	class AddFavoritesTask extends AsyncTask<Integer, Integer, String>{

		@Override
		protected String doInBackground(Integer... params) {
			for( HashMap<String, Object> selectedRes : download_list ){
				
				// The field is overwritten on every pass, so after the loop it holds the last item
				// processed.
				tempSelectedResForAddToMyFavorite = selectedRes;
				
				Log.i(debug_tag,"已經在清單內? "+tempSelectedResForAddToMyFavorite.get("itemFavorite"));
				//檢查有無存在
				if ((Boolean)tempSelectedResForAddToMyFavorite.get("itemFavorite")) {
					Log.i(debug_tag,"已經在我的最愛清單內");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.showToastLong(ResourceList.this, R.string.toast_favorite_exist);
						}
					});
					continue;
				}

				// 取得目錄存放位置
				String absPath = tempSelectedResForAddToMyFavorite.get("itemAbsPath").toString();
				Log.i(debug_tag,"absPath= "+ absPath );
				
				String domain_dir = DomainController.getLocalDirFullPath();
				Log.i(debug_tag,"domain_dir= "+ domain_dir );
				// A trailing slash makes the last segment "/", and then no separator is added.
				// Both "/sdcard/u/" and "/sdcard/u" with "a.mp3" give "/sdcard/u/a.mp3".
				int last_index = domain_dir.lastIndexOf("/");
				domain_dir = domain_dir.substring(last_index);
				
				String localFileLocation = DomainController.getLocalDirFullPath();
				if("/".equals(domain_dir)){
					localFileLocation = localFileLocation+PathUtils.filename( absPath );
				}else{
					localFileLocation = localFileLocation+"/"+PathUtils.filename( absPath );
				}
				
				String itemName; 
				String size;
				// For folders, the local directory is created and the size is computed with a ", "
				// suffix. For files, the size is the stored itemSize string.
				if( (Boolean)tempSelectedResForAddToMyFavorite.get("itemType")){
					itemName = tempSelectedResForAddToMyFavorite.get("itemText").toString();
					File file = new File(localFileLocation);
					if (!file.exists()) {
						boolean result = file.mkdirs();
						Log.w("debug_tag","mkdir result : "+ result );
					}
					long folderSize = getFolderSize(tempSelectedResForAddToMyFavorite);
					size = UnitUtils.convertUnit(folderSize)+", ";
				}else{
					itemName = tempSelectedResForAddToMyFavorite.get("itemFileText").toString();
					size = tempSelectedResForAddToMyFavorite.get("itemSize").toString();
				}
				String displayTime = tempSelectedResForAddToMyFavorite.get("itemTime").toString();
				// These casts require itemPreciseTime to be a Long and itemImage to be an Integer;
				// any other type throws ClassCastException.
				long preciseTime = (Long)tempSelectedResForAddToMyFavorite.get("itemPreciseTime");
				int imageFlag = (Integer)tempSelectedResForAddToMyFavorite.get("itemImage");
				
				String favoriteId = DataBaseHelper.getInstance().newFavorite(
						localFileLocation,
						itemName,
						displayTime,
						preciseTime,
						size,
						imageFlag);

				Log.d(debug_tag,"itemName= "+ itemName );
				Log.d(debug_tag,"absPath= "+ absPath );
				Log.d(debug_tag,"localFileLocation= "+ localFileLocation );
				Log.d(debug_tag,"displayTime= "+ displayTime );
				Log.d(debug_tag,"preciseTime= "+ preciseTime );
				Log.d(debug_tag,"imageFlag= "+ imageFlag );
				Log.d(debug_tag,"size= "+ size );
				Log.d(debug_tag,"favoriteId= "+ favoriteId );
					
				// The stored row is read back by its new id and added to the temporary favorite
				// list.
				MyFavoriteList.addTempFavorite( DataBaseHelper.getInstance().getFavorite(favoriteId) );
			}
			return null;
		}
		

		@Override
		protected void onPostExecute(String result) {
			// This toast and the mode reset run whenever the loop ends, including when every item
			// was already a favorite.
			AppUtils.showToastLong(ResourceList.this, R.string.toast_favorite_add_success);
			setResourceListAdapter();
			filesdownloadBtn.setSelected(false);
			currentMode = IN_NORMAL;
			refreshDataSetChanged();
		}
		
	}
	class CheckAndAddFavorite extends AsyncTask<ArrayList<HashMap<String,Object>>, String, String>{

		ArrayList<HashMap<String,Object>> payload = new ArrayList<HashMap<String,Object>>();
		boolean copy_result = false;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String,Object>>... params) {
			// The result is true only when at least one readable item remains. The next step runs
			// in onPostExecute on the UI thread.
			payload = GetReadableList( params[0] );
			if ( payload.size() > 0 ){
				copy_result = true;
			}else{
				copy_result = false;
			}
			return null;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onPostExecute(String result) {
				Log.d("debug_tag","copy result = "+copy_result);
				if( copy_result ){
					
					ProcessFavoriteFiles task = new ProcessFavoriteFiles();
					// The favorite processing is chained from here so it starts only after the
					// readable list is known.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
					
				}else{
					filesdownloadBtn.setSelected(false);
					setResourceListAdapter();
				}
		}		
	}

	/**
	 * 篩選多選的檔案, 有可讀取的檔案時進行複製
	 */
	class CheckAndCopy extends AsyncTask<ArrayList<HashMap<String,Object>>, String, String>{

		ArrayList<HashMap<String,Object>> payload = new ArrayList<HashMap<String,Object>>();
		boolean copy_result = false;
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String,Object>>... params) {
			payload = GetReadableList( params[0] );
			for( int i=0;i<payload.size();i++){
				Log.d("debug_tag",""+payload.get(i).get("itemAbsPath"));
			}
			if ( payload.size() > 0 ){
				copy_result = true;
			}else{
				copy_result = false;
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
				if( copy_result ){
					multiFileProcessCopy(payload);
					setResourceListAdapter();
					String path = DomainController.getCurrentURI();
					// pick_target runs only when the current URI contains /GroupShared,
					// /MediaWizard or /U-Drive; lastIndexOf returns -1 when none is present.
					if(path.lastIndexOf("/GroupShared")==-1 && path.lastIndexOf("/MediaWizard")==-1  && path.lastIndexOf("/U-Drive")==-1){
						
					}else{
						pick_target();
					}
				}else{
					filesdownloadBtn.setSelected(false);
					setResourceListAdapter();
				}
		}			
	}
	
	private void command_sender(int cmd){
        Intent request_service = new Intent();
        request_service.putExtra("cmd", cmd);
        // Only cmd comes from the caller; the playlist extras and index 0 are fixed values.
        request_service.putExtra("playlist_name", "dummy");
        request_service.putExtra("playlist_path", "dummy");
        request_service.putExtra("song_index",0);
        request_service.setClass(this, PlayerService.class);
        startService(request_service);
	}
	
	class CB_modified extends AsyncTask<Integer , String , Integer>{
		
		@Override
		protected Integer doInBackground(Integer... obj ){
			return obj[0];
		}
		@Override
		protected void onPostExecute(Integer mode) {
			// The maps and song_list are changed here, on the UI thread that reads them.
			// 1 selects every non-folder entry and 0 clears them; any other value changes nothing.
			// The contains check keeps song_list free of duplicates.
			if( mode == SELECT_ALL )
			{
				for( HashMap<String ,Object > mp : file_list){
					if(Boolean.parseBoolean(mp.get("TYPE").toString()) == false){
						mp.remove("CHECKBOX");
						mp.put("CHECKBOX", "selected");
						if( !song_list.contains(mp) )
						{
							song_list.add(mp);
						}
					}
				}
			}
			else if( mode == DESELECT_ALL )
			{
				for( HashMap<String ,Object > mp : file_list){
					if(!Boolean.parseBoolean(mp.get("TYPE").toString())){
						if( song_list.contains(mp) )
						{
							song_list.remove(mp);
						}
						mp.remove("CHECKBOX");
						mp.put("CHECKBOX", "");
					}
				}
			}
			Filelist_adapter.notifyDataSetChanged();
		} 
	} 	
	
	/**
	 * 把資料夾中的所有音樂加到m3u檔裡
	 */
	private void AddFullDir(ArrayList<HashMap<String, Object>> dir_list , String dir_name){
        
 		AlertDialog.Builder alert = new AlertDialog.Builder( this ); 		
        
 		alert.setTitle("新增資料夾內音樂");
 		
 		String content = "資料夾內的音樂："+"\n";
 		for( HashMap<String,Object> mp : dir_list ){
 			// ".mp3" is removed only for the dialog text, and only in lowercase.
 			content += mp.get("Title").toString().replace(".mp3", "")+"\n";
 		}
 		
 		alert.setMessage(content);
                
        DialogInterface.OnClickListener OkClick =  new DialogInterface.OnClickListener() { 
             public void onClick(DialogInterface dialog, int which) {         
            	 	
            	 		// The folder's songs are appended to any current selection before writing.
            	 		// Status 2 returns to PlayNow without the wait.
            	 		song_list.addAll(dir_list);
            	 		add_to_playlist();
            	 		back_to_playnow(2);
 
             }
        }; 
        
        alert.setPositiveButton("新增", OkClick);         
        alert.setNegativeButton("取消", null);        
        alert.show();
	}

	// 複製檔案, 若為資料夾則遞迴複製其內容
	public static void copy(File source, File destination) throws IOException,
			FileNotFoundException {

		// This returns silently when the source is missing. The equality check also stops a file
		// from being opened for output onto itself, which would truncate it.
		if (!source.exists() || source.equals(destination)) {
			return;
		}

		if (source.isFile()) {
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(destination);

			int length = 0;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			while ((length = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
			fos.close();
			fis.close();
		}

		else if (source.isDirectory()) {
			if (!destination.exists()) {
				// mkdir creates a single level, so the parent of destination must already exist.
				// Children are copied under the same names.
				destination.mkdir();
			}

			File[] files = source.listFiles();
			for (File file : files) {
				copy(file, new File(destination, file.getName()));
			}
		}
	}

	public static void delete(File file) throws IOException,
			FileNotFoundException {
		if (file.exists()) {
			// Children are deleted first because File.delete does not remove a non-empty
			// directory.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					delete(f);
				}
			}
			file.delete();
		}
	}

	class CheckReadPermission extends AsyncTask<HashMap<String, Object>, String, String> {
		JSONArray array 				= new JSONArray();
		String dir_path 				= "";
		String path 					= "";
		String permission 				= "-1";
		HashMap<String, Object> res 	= new HashMap<String, Object>();

		protected void onPreExecute() {
			// Every task writes to the same waitDialog field, so a later task's dialog replaces
			// the earlier reference.
			waitDialog = ProgressDialog.show(ResourceList.this, getString(R.string.dialog_title), getString(R.string.msg_progress_login));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(HashMap<String, Object>... arg) {
			res = arg[0];
			String name 		= "" + res.get("itemText");
			dir_path 			= "" + res.get("itemAbsPath");

			// replace removes every occurrence of the name, not only the trailing one. For
			// example, ".../GroupShared/a.txt" with name "a.txt" gives ".../GroupShared/".
			dir_path 			= dir_path.replace(name, "");			//get the folder url
			String gs_root 		= CyvaToEnv.PORTAL_URI + "/dav/webdav.php/GroupShared/";
			Log.d("debug_tag", "dir_path = " + dir_path);
			//check current permission, if dir_path is "GroupShared"
			if (gs_root.equals(dir_path)) {
				if ((Boolean)res.get("itemType")) {
					dir_path 		= "" + res.get("itemAbsPath");
					permission 		= GetCurrentPermission(dir_path);
					if ("1".equals(permission) || "3".equals(permission)) {
						permission 	= "8";
					} else {
						permission 	= "9";
					}
				}
			} else {
				permission 			= GetCurrentPermission(dir_path);
			}

			return null;
		}

		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Log.d("debug_tag", "permission = " + permission);

			// 1 and 3 grant download, 8 and 9 come from the GroupShared root branch. The code is
			// passed on so the dialog can tell them apart.
			if ("1".equals(permission) || "3".equals(permission) || "8".equals(permission) || "9".equals(permission)) {
				//有複製權, 下載權限
				Log.v("debug_tag", "有複製, 下載權限");
				showContextDialog(res, permission);
			} else {
				NoPermissionAlert();
			}
		}
	}
	class CheckAndUpload extends AsyncTask<String, String, String> {
		String type = "";
		String dir_path = "";
		String path = "";
		String permission = "-1";

		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,	getString(R.string.dialog_title), getString(R.string.msg_progress_login));
		}

		@Override
		protected String doInBackground(String... arg) {
			dir_path = arg[0];
			type = arg[1];
			permission = GetCurrentPermission(dir_path);

			return null;
		}

		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Log.v("debug_tag", "permission = " + permission);
			// Upload is allowed for codes 2 and 3, and download for 1 and 3, so 3 carries both
			// rights.
			if ("2".equals(permission) || "3".equals(permission)) {
				// 有上傳權
				Log.v("debug_tag", "允許上傳");
				// Every branch shows the dialog whose id is the numeric type. A non-numeric type
				// throws here on the UI thread.
				if (2 == Integer.parseInt(type)) {
					showDialog(2);
				} else if (4 == Integer.parseInt(type)) {
					showDialog(4);
				} else {
					showDialog(Integer.parseInt(type));
				}
			} else {
				// 沒有上傳權
				NoPermissionAlert();
			}
		}
	}

	//multi file download
	class CheckAndMultiDownload extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		boolean copy_result = false;

		protected void onPreExecute() {}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			payload = GetReadableList(arg[0]);
			// An empty readable list skips downloading and instead clears the button selection and
			// rebuilds the list.
			if (payload.size() > 0) {
				copy_result = true;
			} else {
				copy_result = false;
			}
			return null;
		}
		public void onPostExecute(String result) {
			Log.d("debug_tag", "copy result = " + copy_result);
			if (copy_result) {
				ProcessDownloadFiles task = new ProcessDownloadFiles();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{payload});
			} else {
				filesdownloadBtn.setSelected(false);
				setResourceListAdapter();
			}

		}
	}

	// favorite file download
	class DownloadFavoriteEX extends AsyncTask<String, String, String> {
		ProgressDialog pd;
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean interrupt = false;
		int amount = 0;
		int count = 0;

		protected void onPreExecute() {
			// The task works on its own copy taken before resetMultiMode, so later changes to the
			// shared list do not alter the loop.
			file_list.addAll(DomainController.getTmpListItem_fa());
			resetMultiMode();
			amount = file_list.size();
		}

		@SuppressWarnings("unused")
		@Override
		protected String doInBackground(String... arg) {
			String currentPath = arg[0];
			String selected_path = arg[1];
			int size = file_list.size();
			Log.v("debug_tag", "file_list size = " + size);
			for (int i = 0; i < file_list.size(); i++) {
				HashMap<String, Object> res = file_list.get(i);
				String fileName = "" + res.get("itemText");
				String download_path = "" + res.get("itemAbsPath");
				// For example, itemAbsPath PORTAL_URI + "/dav/a/b/c.jpg", currentPath "/dav/a" and
				// selected_path "/sdcard/x" give temp "/b/c.jpg", store_path "/sdcard/x/b/c.jpg"
				// and store_folder "/sdcard/x/b/".
				download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
				String temp = download_path.replace(currentPath, "");
				String store_path = selected_path + temp;
				String store_folder = store_path.replace(fileName, "");
				String temp_folder = store_folder;
				String length_txt = "" + res.get("itemSizeInNumber");
				// This parse and the casts below sit outside the try, so a missing or non-numeric
				// value ends the whole loop instead of skipping one item.
				long length = Long.parseLong(length_txt);

				String absFilePath = res.get("itemFilePath").toString();
				String davFilePath = res.get("itemPath").toString();
				long serverFileModificationDate = (Long)res.get("itemPreciseTime");
				long serverFileModificationSize = (Long)res.get("itemPreciseSize");
				Log.d("debug_tag", "download_absFilePath = " + absFilePath);
				asyncDownloadFavorite(absFilePath, davFilePath, serverFileModificationDate, serverFileModificationSize, store_folder);
				Boolean status = false;
				try {
					new File(temp_folder).mkdirs();		// temp
					new File(store_folder).mkdirs();
					WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

					status = mani.login();
					if (status) {
						String temp_path = temp_folder + fileName;
						String ext 		= FileUtils.getExtension(fileName).toLowerCase();
						// get thumbnail image
						if (((IconParser.file_Icon(ext) == R.drawable.image) || (IconParser.file_Icon(ext) == R.drawable.video)) && !"tif".equals(ext)) {
							// For example, "/dav/a/b/c.jpg" becomes "/dav/a/b/.thumbs/c.jpg.jpg".
							String thumb_download_path = download_path.replace(fileName, ".thumbs/" + fileName + ".jpg");
							String thumb_store_path = store_folder + ".thumbs/";
							new File(thumb_store_path).mkdirs();
							thumb_store_path = thumb_store_path + fileName + ".jpg";
							// The thumbnail lands in temp_folder as fileName + ".jpg" and is then
							// moved into the local .thumbs folder.
							mani.download_no_msg(thumb_download_path, temp_folder, false, ResourceList.this, length);
							File file = new File(temp_path + ".jpg");
							if (file.exists()) {
								File dest = new File(thumb_store_path);
								FileUtils.move(file, dest);
							} else {
								Log.d("debug_tag", fileName + " 縮圖不存在");
							}
						}
					}
				} catch(Exception e) {
					Log.w("debug_tag", "download failed, " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			resetMultiMode();
		}
	}

	class DownTask extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		@SuppressWarnings("unused")
		@Override
		protected String doInBackground(String... params) {

			// compare if the file exist
			ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> selectedRes : need_download_list) {
				String serverFileFolder = selectedRes.get("itemFilePath").toString();
				String davFilePath = selectedRes.get("itemPath").toString();
				// For example, a root of "/sdcard/cyvato" with itemFilePath "/a/b.doc" gives
				// "/sdcard/cyvato" plus dirname("/a/b.doc").
				String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
				if (!domain.checkLocalExist(localFolder, davFilePath)) {
					payload.add(selectedRes);
				}
			}

			// When every selected file already exists locally, no message is sent and nothing is
			// downloaded.
			if (payload.size() > 0) {
				// The list must be replaced before sending, because the handler reads
				// need_download_list rather than the message.
				need_download_list = payload;
				Message m = new Message();
				Bundle bundle = new Bundle();
				multi_download_handler.sendMessage(m);
			}

			return null;
		}
	}
	// open and share file
	class DownloadAndShare extends AsyncTask<String, String, String> {
		String folder_path = "";
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,	getResources().getString(R.string.dialog_title), getResources().getString(R.string.msg_progress_loading),true, true);
		}
		@Override
		protected String doInBackground(String... arg) {

			String remote_path = arg[0];
			folder_path = arg[1];
			String fileName = arg[2];
			// folder_path is the full local file path. Removing the file name leaves the folder
			// the download is written into.
			String cache_folder = folder_path.replace(fileName, "");
			File file = new File(cache_folder);
			if (!file.exists()) {
				file.mkdirs();
			}

			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			Boolean login_status = mani.login();
			if (login_status) {
				try {
					mani.download(remote_path, cache_folder, false);
				} catch (Exception e) {
					Log.w("debug_tag", "分享下載檔案失敗, " + e.getMessage());
				}
			}

			return null;
		}
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			File file = new File(folder_path);
			// The download swallows its own errors, so the file's existence is the only sign that
			// it succeeded.
			if (file.exists()) {
				shareFile(folder_path);
			} else {
				Log.w("debug_tag", "找不到暫存區的檔案");
			}
		}
	}
	class DownloadAndOpen extends AsyncTask<String, String, String> {
		String folder_path = "";

		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,	getResources().getString(R.string.dialog_title), getResources().getString(R.string.msg_progress_loading),true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			String remote_path = arg[0];
			folder_path = arg[1];
			String fileName = arg[2];
			String cache_folder = folder_path.replace(fileName, "");
			File file = new File(cache_folder);
			if (!file.exists()) {
				file.mkdirs();
			}
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			Boolean login_status = mani.login();
			if (login_status) {
				try {
					mani.download(remote_path, cache_folder, false);
				} catch (Exception e) {
					Log.w("debug_tag", "開啟下載檔案失敗, " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Log.d("debug_tag", "folder_path = " + folder_path);
			File file = new File(folder_path);
			if (file.exists()) {
				// This suffix check is case-sensitive, so ".TXT" goes to OpenFileCommand.
				if (folder_path.endsWith(".txt")) {
					String folder = DomainController.getCurrentURI();
					Bundle bundle = new Bundle();
					bundle.putString("folder_path", folder);
					bundle.putString("file_path", folder_path);
					Intent intent = new Intent(ResourceList.this, TextEditor.class);
					intent.putExtras(bundle);

					// 991 is the request code for the editor result.
					startActivityForResult(intent, PLAINTEXT_MANAGER_EX);
				} else {
					openCachedFile(folder_path);
				}
			} else {
				Log.w("debug_tag", "找不到暫存區的檔案");
			}
		}
	}

	/** Opens a cached copy and records it, so that the 993 result uploads it again once edited. */
	private void openCachedFile(String path) {
		File file = new File(path);
		openUploadFilePath = path;
		tempModificationDate = file.lastModified();
		serverFileSize = file.length();
		new OpenFileCommand(ResourceList.this, path).execute();
	}

	class CheckAndDownload extends AsyncTask<HashMap<String, Object>, String, String> {
		JSONArray array = new JSONArray();
		String dir_path = "";
		String path = "";
		String permission = "-1";

		HashMap<String, Object> res = new HashMap<String, Object>();

		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,
					getString(R.string.dialog_title),
					getString(R.string.msg_progress_login));
		}

		@Override
		protected String doInBackground(HashMap<String, Object>... arg) {
			res = arg[0];

			String name = "" + res.get("itemText");

			dir_path = "" + res.get("itemAbsPath");


			dir_path = dir_path.replace(name, ""); // get the folder url

			permission = GetCurrentPermission(dir_path);

			return null;
		}

		@SuppressWarnings("unused")
		public void onPostExecute(String result) {
			Log.d("debug_tag", "gs目錄點擊檔案");
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			Log.d("debug_tag", "permission = " + permission);
			if ("1".equals(permission) || "3".equals(permission)) {
				// 有下載權
				String save_folder = DomainController.getLocalRootPath() + res.get("itemFilePath").toString();
				// Opened files live under the cache directory rather than the sync directory.
				String _folder = save_folder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
				File file = new File(_folder);
				if (file.exists()) {
					// 檢查本地端檔案時間

					try {
						String remote_time = "" + res.get("itemTime");
						// itemTime has minute precision. A remote time later than the local
						// modification time triggers a re-download.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						Date local_date = new Date(file.lastModified());
						if (sdf.parse(remote_time).getTime() > local_date.getTime()) {
							Log.d("debug_tag", "遠端檔案比較新, 重新下載");
							//file is exist but need re-download 檢查本地端 檔案與遠端時間, 看是否要重新下載
							long filesize = Long.parseLong(res.get("itemPreciseSize").toString());
							String remote_path 	= "" + res.get("itemAbsPath");
							remote_path 		= remote_path.replace(CyvaToEnv.CYVATO_URL, "");
							String fileName 	= "" + res.get("itemText");
							//check open(download) file dialog setting
							if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() && filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
								openTransmissionAlert(remote_path, _folder, fileName);
							} else {
								DownloadAndOpen task 	= new DownloadAndOpen();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{remote_path, _folder, fileName});
							}
						} else {
							// 本地端已有檔案, 直接開啟
							String ext = FileUtils.getExtension(_folder);

							Log.d("debug_tag", "本地端已有檔案, 直接開啟");
							if ("txt".equals(ext)) {
								Log.d("debug_tag", "cacheFolder= " + _folder);
								String folder = DomainController.getCurrentURI();
								Bundle bundle = new Bundle();
								bundle.putString("folder_path", folder);
								bundle.putString("file_path", _folder);

								Intent intent = new Intent(ResourceList.this, TextEditor.class);
								intent.putExtras(bundle);

								startActivityForResult(intent, PLAINTEXT_MANAGER_EX);
							} else {
								Command openCommand = new OpenFileCommand(ResourceList.this, _folder);
								openCommand.execute();
							}
						}
					} catch(Exception e) {
						Log.w("debug_tag", "convert date failed, " + e.getMessage());
					}
				} else {
					// 本地端無檔案, 自動下載
					long filesize = Long.parseLong(res.get("itemPreciseSize").toString());
					String remote_path = "" + res.get("itemAbsPath");
					remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
					String fileName = "" + res.get("itemText");
					//check open(download) file dialog setting
					if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() && filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
						openTransmissionAlert(remote_path, _folder, fileName);
					} else {
						DownloadAndOpen task 				= new DownloadAndOpen();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{remote_path, _folder, fileName});
					}
				}
			} else {
				NoPermissionAlert();
			}
		}

	}

	// for my favorite
	class DownloadFavoriteOLD extends AsyncTask<String, String, String>
	{
		ProgressDialog pd;
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean interrupt = false;
		int amount = 0;
		int count = 0;
		@Override
		protected void onPreExecute()
		{
			// need backup to local variable
			file_list.addAll(DomainController.getTmpListItem_fa());
			
			resetMultiMode();
			
			amount = file_list.size();
		}

		@Override
		protected String doInBackground(String... arg)
		{
			String currentPath = arg[0];
			String selected_path = arg[1];
			String fileName;
			String download_path;
			String store_path;
			String store_folder;
			String temp_folder;
			String length_txt;
			String absFilePath = "";
			String davFilePath = "";
			
			long length = 0;
		
			int size = file_list.size();
			Log.v("debug_tag", "file_list size = " + size);
			
			for (int i = 0; i < file_list.size(); i++)
			{
				HashMap<String, Object> res = file_list.get(i);
				
				fileName = "" + res.get("itemText");

				// server path without the portal prefix
				download_path = "" + res.get("itemAbsPath");
				download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
				
				String temp = download_path.replace(currentPath, "");
				store_path = selected_path + temp; // no header
				// store under the store path
				store_folder = store_path.replace(fileName, "");
				temp_folder = store_folder.replace("sdcard/CyvaTo", "sdcard/tmp/CyvaTo"); // cross folder

				length_txt = "" + res.get("itemSizeInNumber");
				length = Long.parseLong(length_txt);
				
				absFilePath = res.get("itemFilePath").toString();//開啟用的路徑 
				davFilePath = res.get("itemPath").toString();
				
				long serverFileModificationDate = (Long)res.get("itemPreciseTime");
				long serverFileModificationSize = (Long)res.get("itemPreciseSize");
				
				
				Log.d("debug_tag","absFilePath = "+absFilePath);
				
				ResourceList.asyncDownloadFavorite(absFilePath, davFilePath, serverFileModificationDate,serverFileModificationSize, store_folder);
				
				Boolean result = false;
		
				try
				{
					// create all related folder
					new File(temp_folder).mkdirs();
					new File(store_folder).mkdirs();

					// download
					
					WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
					result = mani.login();
					if (result)
					{
						
						// download (with icon)
						String temp_path = temp_folder + fileName;
						String ext = FileUtils.getExtension(fileName).toLowerCase(); // lower
						// if image or video
						if (IconParser.file_Icon(ext) == R.drawable.image ||
								IconParser.file_Icon(ext) == R.drawable.video)
						{
							// tif not support
							if (!"tif".equals(ext))
							{
								// store thumb into temp folder first
								String thumb_download_path = download_path.replace(fileName, ".thumbs/" + fileName + ".jpg");
								String thumb_store_path = store_folder + ".thumbs/";
								
								new File(thumb_store_path).mkdirs();
								
								thumb_store_path = thumb_store_path + fileName + ".jpg";
								
								// download it then
								mani.download_no_msg(thumb_download_path, temp_folder, false, ResourceList.this, length);
								// download done, move to save folder
								
								File file = new File(temp_path + ".jpg");
								if (file.exists())
								{
									// move
									File dest = new File(thumb_store_path);
									
									FileUtils.move(file, dest);
								}
								else
								{
									Log.d("debug_tag", fileName + " 縮圖不存在");
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.w("debug_tag", "download failed, " + e.getMessage());
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			resetMultiMode();
		}

	}

	/**
	 * 取得縮圖ByWEBDAVhandler
	 */
	class DownloadThumbs extends AsyncTask<String, String, String>
	{
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();//檔案內容LIST
		
		@Override
		protected void onPreExecute()
		{
			
		}

		@Override
		protected String doInBackground(String... arg)
		{
			CM4allAPI.getInstance().ThumbRequest(SystemAPI.getInstance().getUserId(), arg[0]);

			// get thumbs
			String target = arg[0];
			
			// target
			if (target.lastIndexOf("/dav/webdav.php") == -1)
			{
				// not direct => indirect
				target = "/dav/webdav.php" + target;
			}
			
			// retrieve thumbs for all folder files
			list = domain.getList(target.replace("%20", " "));//讀取伺服器上列舉的資料
	
			
			String path = arg[0];
			boolean result;
			
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			result = mani.login();//登入
			
			if (result)
			{
				// result true
				if (list != null)
				{
					
					if (path.lastIndexOf("/dav/webdav.php/") == -1)
					{
						path = "/dav/webdav.php/" + path;
					}

					for (HashMap<String, Object> res : list)
					{
						String name = res.get("itemText").toString();
						String ext = FileUtils.getExtension(name);
						ext = ext.toLowerCase();
						// only images and videos have thumbnails
   			 			if (IconParser.file_Icon(ext) == R.drawable.image ||
   			 					IconParser.file_Icon(ext) == R.drawable.video)
   			 			{	 				
							// not tif
							if (!"tif".equals(ext))
							{
								String file_path = CyvaToEnv.CYVATO_URL + res.get("itemPath").toString().replace("/dav/webdav.php", "");
								
								// try create local folder here
								String temp = file_path.replace(name, "");
								temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
								
								File file = new File(temp);
								
								if (!file.exists())
								{
									file.mkdirs();
								}
								
								// in thumbnail folder
								// 伺服器上的縮圖會跟原檔放在一起(於 ".thumb"資料夾下)
								String extra_ext = ".jpg";
								
								file_path = file_path + extra_ext;
								
								// compare mtime
								file = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));
								
								Date local_time = new Date(file.lastModified());
								
								// remote
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								
								String test = "" + res.get("itemTime");
								
								Date remote_time = new Date();
								
								try
								{
									remote_time = sdf.parse(test);
								}
								catch (ParseException e)
								{
									Log.w("debug_tag", "remote time parse failed.");
								}
								
								// compare
								// local after remote will return true
								// remote after local will return false
								
								//日期 本地 比 遠端 新 則不載入
								//日期 本地 比 遠端 舊 則載入
								if (!local_time.after(remote_time))
								{		
									try
									{
										Log.v("debug_tag", "下載 " + name);
										file_path = file_path.replace(name, ".thumbs/" + name); // with ext already
										mani.download_thumb(file_path, CyvaToEnv.THUMB_LOCATION_NO_SLASH + arg[0], false);
									}
									catch (CyvaToFileNotFoundException e)
									{
										Log.w("debug_tag", "download thumbs error1 : " + e.getMessage());
									} 
 			 					  	catch (SocketException e)
 			 					  	{
 			 					  		Log.w("debug_tag", "download thumbs error2 : " + e.getMessage());
 			 					  	}
									catch (ErrorURLException e) {
										Log.w("debug_tag", "download thumbs error3 : " + e.getMessage());
									}
									catch (CyvaToIOException e) {
										Log.w("debug_tag", "download thumbs error4 : " + e.getMessage());
									}
								}
							}
   			 			} // end if a thumb supported file
					}
						
					return null;
				}
				else
				{
					Log.w("debug_tag", "download thumbs, failed at login manipulate...");
					return null;
				}
			}
			else
			{
				Log.w("debug_tag", "download thumbs, failed at login manipulate...");
				return null;
			}
		} // end doInBackground
		
		@Override
		public void onPostExecute(String result)
		{
			
			try
			{
				Log.v("debug_tag", "refresh notify");
				
				listAdapter.notifyDataSetChanged();
			}
			catch (Exception e) // java.lang.NullPointerException
			{
				Log.w("debug_tag", "listview update failed, " + e.getMessage());
			}
		}
	} // end download thumbs for DownloadThumbs

	// avatars of group shared folders
	class DownloadThumbsForGroupShared extends AsyncTask<String, Integer, String>
	{
		int position;
		
		boolean hasChanged = false;
		
		
		@Override
		protected void onPreExecute()
		{
			
		}
		
		@Override
		protected String doInBackground(String... arg)
		{
			Log.i(debug_tag,"arg[1]=folder name: "+arg[1]);
			Log.i(debug_tag,"arg[0]=owner:"+arg[0]);
			Log.i(debug_tag," arg[2]=position: "+arg[2]);
			// get position
			position = Integer.parseInt(arg[2]);
			
			String ownerID = CM4allAPI.getInstance().getOwnerID(SystemAPI.getInstance().getUserId(),arg[1]);
			Log.i(debug_tag,"ownerID: "+ownerID);
			
			
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			File partial = null;
			
			try
			{
				// request the owner's avatar from the portal
				URL url = new URL(CyvaToEnv.PORTAL_URI+"/avatar/"+ownerID);
				Log.i(debug_tag,"url: "+CyvaToEnv.PORTAL_URI+"/avatar/"+ownerID);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				connection.setInstanceFollowRedirects(false);
				
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					String msg = connection.getResponseCode() + " " + connection.getResponseMessage();
					Log.w(debug_tag, msg);
					return "Server returned HTTP " + msg;
				}
				
				// NOTE : if anything wrong, like without filename, the exception will be caught.
				String depo = connection.getHeaderField("Content-Disposition");
				Log.i(debug_tag,arg[0]+" depo: "+depo);
				
				String filename = depo.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
				filename = new File(filename.replace('\\', '/')).getName();
				Log.i(debug_tag,arg[0]+" filename: "+filename);
				if(!"".equals(filename))
				{
					// prefix the owner to the file name
					filename = arg[0]+filename;
				
					// get version then
					String tempFilName = filename.replace(arg[0], "").trim();
					int version = Integer.parseInt(tempFilName.replace(".jpg", ""));
					Log.d(debug_tag,arg[0]+" version = "+version);
					
					
					String target = CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + filename;
					Log.i(debug_tag,arg[0]+" target: "+target);
					// check local first, as below
					String fileName = "";
					
					// for currVersion
					int currVersion = 0;
					
					File f = new File(CyvaToEnv.THUMB_AVATAR + arg[0] +"/");
					boolean folderExist = f.mkdirs();
					
					File file = new File(target);
					Log.i(debug_tag,arg[0]+" folderExist: "+folderExist);
					
					// if not exists
					// auto download
					if (!file.exists())
					{
						int fileLength = connection.getContentLength();
						Log.d(debug_tag,"file length = " + fileLength);
						// download the file
						partial = file;
						input = connection.getInputStream();
						output = new FileOutputStream(target);
						
						byte data[] = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1)
						{
							// allow canceling with back button
							if (isCancelled())
							{
								input.close();
								return null;
							}
							
							output.write(data, 0, count);
						}
						partial = null;
						
						Log.d(debug_tag, "download ok");
						hasChanged = true;
					}
					else // exists
					{
						// check if newer
						File[] files = f.listFiles();
						int fileCount = 0;
						// the last listed file is taken as the current one
						for (File c: files)
						{
							fileName = c.getName();
	             
							Log.i(debug_tag,arg[0]+" f.getName: "+fileName);
							fileCount++;
						}
							
						if (fileCount > 0)
						{
							// Get the current filename
							if(!fileName.equals("") && !fileName.replace(arg[0], "").equals("") )
							{
								String tempFilName2 = fileName.replace(arg[0], "").trim();
								currVersion = Integer.parseInt(tempFilName2.replace(".jpg", ""));
							}
										
							if (currVersion < version)
							{
								int fileLength = connection.getContentLength();
								Log.d(debug_tag,"file length = " + fileLength);
								// download the file
								partial = file;
								input = connection.getInputStream();
								output = new FileOutputStream(target);
								
								byte data[] = new byte[4096];
								int count1;
								while ((count1 = input.read(data)) != -1)
								{
									// allow canceling with back button
									if (isCancelled())
									{
										input.close();
										return null;
									}
									
									output.write(data, 0, count1);
								}
								partial = null;
										
								// after download ok, then delete original
								if (currVersion != version)
								{
									// delete original
									
									try
									{
										File origin = new File(CyvaToEnv.THUMB_AVATAR + arg[0] + "/" + fileName);
										
										if (origin.exists())
										{
											boolean result = origin.delete();
											Log.d(debug_tag,"remove old avatar : " + result);
										}
									}
									catch (Exception e)
									{
										Log.w(debug_tag,"remove old avatar after renew failed, " + e.getMessage());
									}
								}
										
								Log.d(debug_tag, "download ok");
								hasChanged = true;
							}
							else
							{
								Log.d(debug_tag, "nothing changed, using old avatar");
								// nothing, same version
							}
						}
						else
						{
							Log.d(debug_tag, "nothing changed, using old avatar");
						}
					}
				}
				else
				{
					Log.d(debug_tag,"no avatar record on server");
				}
				
				// mark the list item as having an avatar
				backupList.get(position).put("hasAvatar", true);
			}
			catch (Exception e)
			{
				Log.w(debug_tag, "get filename from url failed, " + e.getMessage());
			}
			finally
			{
				try
				{
					if (input != null)
						input.close();
					
					if (output != null)
						output.close();
				}
				catch (Exception e2)
				{
					Log.w(debug_tag, "close IO failed, " + e2.getMessage());
				}
				
				if (partial != null)
					partial.delete();
				
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result)
		{
			try
			{
				if (listAdapter == null)
				{
					// only if have
					if (backupList.size() > position)
					{
						if (backupList.get(position).containsKey("hasAvatar"))
						{
							backupList.get(position).remove("hasAvatar");
						}
					}
				}
				else if (hasChanged)
				{
					Log.v("debug_tag", "refresh notify");
					
					listAdapter.notifyDataSetChanged();
				}
			}
			catch (Exception e) // java.lang.NullPointerException
			{
				e.printStackTrace();
				Log.w("debug_tag", "listview update failed, " + e.getMessage());
				
				// only if have
				try
				{
					if (backupList.size() > position)
					{
						if (backupList.get(position).containsKey("hasAvatar"))
						{
							backupList.get(position).remove("hasAvatar");
						}
					}
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			
			current_task_num--;
		}
	}
	  /**
	   * Looks up the permission code for a directory in the background, then shows the extra menu
	   * for it.
	   */
	  class ExtraMenuCheckPermission extends AsyncTask<String, String, String>{
		  
			String dir_path = "";
			String permission = "-1";
	  	
			@Override
			protected void onPreExecute() {
	    	waitDialog = ProgressDialog.show(ResourceList.this, getString(R.string.dialog_title), getString(R.string.msg_progress_login));
			}
			
			@Override
			protected String doInBackground(String... arg) {
				dir_path = arg[0];
				permission = GetCurrentPermission(dir_path);
					// "-1" means the path is not in the permission check list; only GroupShared
					// paths are changed to "-2".
					if("-1".equals(permission))
					{
						// paths under the group-shared folder get their own permission code
						String filter_path = dir_path;
						// The portal prefix is stripped so the match works on the relative part of
						// the path.
						filter_path = filter_path.replace(CyvaToEnv.PORTAL_URI, "");
						if(filter_path.lastIndexOf("/dav/webdav.php/GroupShared") != -1)
						{
							permission="-2";
						}
						Log.d("debug_tag", permission+", 不在權限檢查清單裡面, "+filter_path);
					}
				return null;
			}
			
	  	@Override
	  	public void onPostExecute(String result) {
	  		if(waitDialog != null && waitDialog.isShowing()){
	  			waitDialog.dismiss();
	  		}
	  		// Runs on the UI thread after the progress dialog is gone, so the menu is never shown
	  		// under it.
	  		showExtraMenu(permission);
	  	}
		}
	  
	  /**
	   * Logs the chosen entries in the background, then downloads them and opens PlayNow with the
	   * current playlist path and name.
	   */
	  class GrabSongs extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String>{
	  	
	  	ArrayList<HashMap<String, Object>> test = new ArrayList<HashMap<String, Object>>();
	  	
	  	@Override
	  	protected String doInBackground(ArrayList<HashMap<String, Object>>... params) {
	  		for(HashMap<String, Object> e : params[0]){
	  			Log.w(debug_tag, e.get("itemFilePath")+"");
	  			Log.w(debug_tag, e.get("itemPath")+"");
	  			Log.w(debug_tag, e.get("itemPreciseTime")+"");
	  			Log.w(debug_tag, e.get("itemPreciseSize")+"");
	  		}
	  		test = params[0];
	  		return null;
	  	}
	  	
	  	@Override
	  	protected void onPostExecute(String result) {
	  		multiFileProcessDownload(test);
	  		// The playlist adapter is told about the new items before PlayNow opens.
	  		PlayNow.playlist_adapter.notifyDataSetChanged();
	  		Bundle bundle = new Bundle();
	  		bundle.putString("playlist_path", playlist_path);
	  		bundle.putString("playlist_name", playlist_name);
	  		Intent intent = new Intent();
	  		intent.putExtras(bundle);
	  		intent.setClass(ResourceList.this, PlayNow.class);
	  		// Unregistering happens before the new activity starts and this one finishes.
	  		ViewManager.unRegister(ResourceList.this);
	  		ResourceList.this.startActivity(intent);
	  		ResourceList.this.finish();
	  	}
	  }
	  
	  /**
	   * Loads contacts, groups and the current share list for one folder, then shows a dialog to
	   * change who shares it and with what permission.
	   */
	  class GroupShareSelect_old extends AsyncTask<HashMap<String, Object>, String, String>{
	  	
	  	String permission = "";
	  	ArrayList<String> contact_list = new ArrayList<String>();
	  	ArrayList<String> group_list = new ArrayList<String>();
	  	ArrayList<String> cis = new ArrayList<String>();
	  	ArrayList<String> gis = new ArrayList<String>();
	  	String FolderName = "";
	  	String RelativePath = "";
	  	ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
	  	ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();

	  	@Override
	  	protected void onPreExecute() {
	  		waitDialog = ProgressDialog.show(ResourceList.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_in_progress), true, true);
	  	}
	  	@Override
	  	protected String doInBackground(HashMap<String, Object>... arg) {

	  		HashMap<String, Object> res = arg[0];

	  		contacts = CM4allAPI.getInstance().getContacts();
	  		groups = CM4allAPI.getInstance().getGroups();
	  		for(int i=0;i<contacts.size();i++){
	  			// A missing NICKNAME becomes the text "null" and is still listed, which keeps this
	  			// list aligned index for index with contacts.
	  			String nickname = contacts.get(i).get("NICKNAME")+"";			
	  			contact_list.add(nickname);
	  		}
	  		
	  		for(int i=0;i<groups.size();i++){
	  			String group_name = groups.get(i).get("GROUP_NAME")+"";
	  			group_list.add(group_name);
	  		}
	  		

	  		RelativePath = res.get("itemPath") + "";
	  		FolderName = res.get("itemDirText") + "";
	  		
	  		ArrayList<HashMap<String, Object>> current = CM4allAPI.getInstance().getShareList(RelativePath);
	  		
	  		for(int i=0;i<current.size();i++){
	  			HashMap<String, Object> target = current.get(i);
	  			// An entry with ACCOUNT is a contact and one with GROUP_ID is a group; any other
	  			// entry carries the folder permission, and the last such entry wins.
	  			if(target.get("ACCOUNT") != null){
	  				cis.add(target.get("NICKNAME") + "");
	  			}
	  			else if(target.get("GROUP_ID") != null){
	  				gis.add(target.get("GROUP_NAME") + "");
	  			}
	  			else{
	  				permission = target.get("PERMISSION") + "";
	  			}
	  		}
	  		    		
					return null;
	      	}
	  	
	  	@Override
	  	public void onPostExecute(String reuslt) {	
	  	
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				
				SpannableStringBuilder font = new SpannableStringBuilder("分享 "+FolderName);
				StyleSpan italic = new StyleSpan(Typeface.ITALIC);
				final ScaleXSpan big = new ScaleXSpan((float) 1);
				font.setSpan(new RelativeSizeSpan((float) 0.75), 0, FolderName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 

				
		 	final AlertDialog alert = new AlertDialog.Builder(ResourceList.this).create();
		 	alert.setCancelable(true);
		 	
		 	LayoutInflater inflater = LayoutInflater.from(ResourceList.this);
		 	View alertView = inflater.inflate(R.layout.popup_ex, null);
		 	alert.setView(alertView, 0,0,0,0);
		 	
      View titleView = inflater.inflate(R.layout.popup_title, null);
      TextView title = (TextView) titleView.findViewById(R.id.popup_title);
      title.setText(getResources().getString(R.string.sharing)+FolderName);
      alert.setCustomTitle(titleView);
		 	final ListView pop_lv = (ListView) alertView.findViewById(R.id.pop_listview);
		 	final ArrayAdapter<String> group_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, group_list);
		 	ArrayAdapter<String> contact_adapter = new ArrayAdapter<String>(ResourceList.this, R.layout.popup_ex_item, contact_list);
	   	pop_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	   	final SeparatedListAdapter pop_adapter = new SeparatedListAdapter(ResourceList.this);	 	
			if(group_adapter.getCount()>0){
				pop_adapter.addSection(getResources().getString(R.string.group_title), group_adapter);
			}
			if(contact_adapter.getCount()>0){
				pop_adapter.addSection(getResources().getString(R.string.contact_title), contact_adapter);
			}
		 	pop_lv.setAdapter(pop_adapter);		
		 	
			pop_lv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (hasFocus) {
	                    // Posting to the front of the queue makes the jump to the first row run
	                    // before other pending messages.
	                    focus_alternate_handler.postAtFrontOfQueue(new Runnable() {
	                
	                        @Override
	                        public void run() {
	                        	pop_lv.setSelection(0);
	                        }

	                    });
	                }
	            }
	        });

		 	final Button okBtn = (Button) alertView.findViewById(R.id.okBtn);
		 	final Button abortBtn = (Button) alertView.findViewById(R.id.abortBtn);
		 	final CheckBox writeBox = (CheckBox) alertView.findViewById(R.id.writeBox);
		 	final CheckBox readBox = (CheckBox) alertView.findViewById(R.id.readBox);
		 	
		 	// An unknown or empty permission falls through to read only.
		 	if("1".equals(permission)){
				readBox.setChecked(true);
		 	}
		 	else if("2".equals(permission)){
				writeBox.setChecked(true);
		 	}
		 	else if("3".equals(permission)){
				readBox.setChecked(true);
				writeBox.setChecked(true);
		 	}
		 	else{
		 		//default setting
		 		readBox.setChecked(true);
		 	}
		
		 	final int type_amount = pop_adapter.getViewTypeCount();
		 	// Final copies let the button listener read the lists.
		 	final ArrayList<String> gl = group_list;
		 	final ArrayList<String> cl = contact_list;
		 	Log.v("debug_tag", "type amount : "+type_amount);
		 	// The branches treat 3 view types as both sections present and 2 as exactly one
		 	// section; any other count leaves nothing pre-checked.
		 	if(type_amount == 3){
				for(int i=0;i<gis.size();i++){
					int index = group_list.indexOf(gis.get(i));
					Log.v("debug_tag", gis.get(i)+ " = "+ index);
					if(index != -1){
						// Position 0 is the group section header, so group n sits at list position
						// n+1; with groups [A, B], B is checked at position 2.
						pop_lv.setItemChecked(index+1, true);
					}
				}

				for(int i=0;i<cis.size();i++){
					int index = contact_list.indexOf(cis.get(i));
					// contacts follow the group header, the groups and the contact header
					int base = index + (group_list.size()+2);
					Log.v("debug_tag", cis.get(i)+ " = "+ base);
					if(index != -1){
						pop_lv.setItemChecked(base, true);
					}
				}
		 	}
		 	else if(type_amount == 2){
		 		if(group_adapter.getCount() > 0){
		 			for(int i=0;i<gis.size();i++){
		 				int index = group_list.indexOf(gis.get(i));
		 				if(index != -1){
		 					pop_lv.setItemChecked(index+1, true);
		 				}
		 			}
		 		}
		 		else{
		 			for(int i=0;i<cis.size();i++){
		 				int index = contact_list.indexOf(cis.get(i));
		 				if(index != -1){
		 					// With only the contact section shown, its header takes position 0, so
		 					// contacts also start at position 1.
		 					pop_lv.setItemChecked(index+1, true);
		 				}
		 			}
		 		}
		 	}
		 	
		 	okBtn.setOnClickListener(new View.OnClickListener() {
		 		
				@Override
				public void onClick(View v) {
					SparseBooleanArray lv_checked = pop_lv.getCheckedItemPositions();
					
					String gids = "";
					String uids = "";
					
					if(type_amount == 3){
						for(int i=0;i<pop_adapter.getCount();i++){

							
							// Type 1 rows are groups and type 2 rows are contacts; rows of any
							// other type are never added to the id lists.
							int type = pop_adapter.getItemViewType(i);
							String temp = (String) pop_adapter.getItem(i);

	  				Boolean status = lv_checked.get(i);	  				
							if(status){
								if(type == 1){
									// This index lines up with groups because group_list was
									// filled in the same order; with duplicate names, indexOf
									// always picks the first match and its id.
									int index = gl.indexOf(temp);
									String gid = groups.get(index).get("GROUP_ID")+"";
									gids = gids + gid + ";";
								}
								else if(type == 2){
									int index = cl.indexOf(temp);
									String uid = contacts.get(index).get("ACCOUNT")+"";
									uids = uids + uid + ";";
								}
							}
							
						}
					}
					else if(type_amount == 2){
						if(group_adapter.getCount() >0){
							for(int i=0;i<pop_adapter.getCount();i++){


								Boolean status = lv_checked.get(i);
								if(status){								
									String temp = (String) pop_adapter.getItem(i);
									int index = gl.indexOf(temp);
									String gid = groups.get(index).get("GROUP_ID")+"";
									gids = gids + gid + ";";
								}
								
							}
						}
						else{
							for(int i=0;i<pop_adapter.getCount();i++){

								Boolean status = lv_checked.get(i);
								if(status){								
									String temp = (String) pop_adapter.getItem(i);
									int index = cl.indexOf(temp);
									String uid = contacts.get(index).get("ACCOUNT")+"";
									uids = uids + uid + ";";
								}
								
							}
						}
					}
					else{	
						Log.w("debug_tag", "群組及聯絡人列表均為空白");
					}
					
				//trim
				if(gids.lastIndexOf(";") == (gids.length()-1) && gids.length() != 0){
					gids = gids.substring(0, gids.length()-1);	
				}
				if(uids.lastIndexOf(";") == (uids.length()-1) && uids.length() != 0){
					uids = uids.substring(0, uids.length()-1);	
				}
				Boolean group_share_result = false;
				Boolean group_share_result_2 = false;
				
				// Both updates are always sent, and success is reported only when both return
				// true.
				group_share_result = CM4allAPI.getInstance().updateShareList(gids, uids, RelativePath);
				
				//update permission
				String new_permission =	"";	
	  		// Read plus write is "3", write only "2", read only "1", neither "0"; these are the
	  		// same codes used to pre-check the boxes.
	  		if( readBox.isChecked() && writeBox.isChecked()  ){
	  			new_permission =	 "3";
	  		}
	  		else if(writeBox.isChecked()){
	  			new_permission =	 "2";
	  		}
	  		else if( readBox.isChecked() ){
	  			new_permission =	 "1";
	  		}	  			
	  		else{
	  			new_permission =	 "0";
	  		}
		
	  		group_share_result_2 = CM4allAPI.getInstance().updatePermission(RelativePath, new_permission);
				if(group_share_result && group_share_result_2)
	  			Toast.makeText(ResourceList.this.getApplication(), ResourceList.this.getResources().getString(R.string.groupshare_update_success), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(ResourceList.this.getApplication(), ResourceList.this.getResources().getString(R.string.groupshare_update_failed), Toast.LENGTH_LONG).show();
				alert.dismiss();
				
				}
			});
		 	
		 	abortBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();			
				}
			});
		 	
		 	alert.show();
	  	}
		}

    /**
     * Reads the songs under a path in the background and shows them in the file list.
     */
    private class LoadFile extends AsyncTask<String, String, String> {

        ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>(); 
    	
        @Override
        protected void onPreExecute() {
        	//clean
        	Filelist.setVisibility(View.GONE);
        	// The list is detached and hidden while loading so rows from the previous folder are
        	// not shown.
        	Filelist.setAdapter((ListAdapter) null);
        	waitDialog = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));    	  
        }

        @Override
        protected String doInBackground(String... params) {
            	temp =getSongs(params[0]);
            	for(HashMap<String, Object> e : temp){
            		Object i = e.get("Title");
            		Log.d(debug_tag, String.valueOf(i));
            	}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					// file_list is replaced on the UI thread, just before the adapter is reset
					// with it.
					file_list = temp;
					Filelist.setAdapter(Filelist_adapter);
					Filelist_adapter.reset(file_list); 
					Filelist_adapter.notifyDataSetChanged();
					Filelist.setVisibility(View.VISIBLE);			
        }
        
	  }
	
  /**
   * Waits for ready, loads the root folder and sets up the file list.
   */
  class LoadTask extends AsyncTask<Integer, Integer, String> {
  	boolean new_method = true;
    @Override
      protected void onPreExecute() {
    	
    	waitDialog3 = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));    	  
      }

      @Override
      protected String doInBackground(Integer... params) {
      	
      	String temp = "=";
      	// busy-wait until ready is set
      	while(!ready){
      		temp = temp + "=";
      		if("======".equals(temp)){
      			temp = "=";
      		}
      	}
      	if(new_method){
      		file_list = getSongs("/dav/webdav.php");
      	}
		
		return null;
      }

      @Override
      protected void onPostExecute(String result) {
    	  Log.d("debug_tag","timer start");
    	  new ArrayList<HashMap<String, Object>>();
      	currentPath = "/dav/webdav.php";
      	// The root path is the first entry in the path history.
      	path_record.add(currentPath);
      	domain.getList(currentPath);
      		if(!new_method){
     			setFilelistAdapter(currentPath);	  
      		}
      		else{
      			setFilelistAdapter();
      		}

   			if(waitDialog3 != null && waitDialog3.isShowing()){
					waitDialog3.dismiss();
				}  	  		
      }
  }
	
	class PlayTask extends AsyncTask<String, String, String> {
		
		boolean player = false;
		boolean readyToPlay = false;
		String url = "";
		String fileSize = "";
		
		
		@Override
		protected void onPreExecute() {
			// waitDialog is shared by all tasks. A task started while another runs replaces the
			// reference, and the earlier dialog can no longer be dismissed through it.
			waitDialog = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));
		}
		
		// 在背景作業中執行
		@Override
		protected String doInBackground(String... arg) {

			String type = arg[0];
			String dir = arg[1];
			String fileName = arg[2];
			// Argument order is type, dir, fileName, the player flag as "true"/"false", then the
			// size string.
			player = Boolean.parseBoolean(arg[3]);
			fileSize = arg[4];
			
			
			if("audio".equals(type)) {
				url = MediaAPI.getInstance().getAudioStreamUrl(CyvaToSiteInfo.USERNAME, dir, fileName);
			} else {
				url = MediaAPI.getInstance().getStreamUrlPost(CyvaToSiteInfo.USERNAME, dir, fileName);
				
				Log.i("t2", "url: " + url);
				
				// rewrite plain mp4 links of the portal to the CDN's HLS playlist
				if(!url.endsWith(".m3u8")) {
					Log.i("t2", "CyvaToEnv.PORTAL_URI: " + CyvaToEnv.PORTAL_URI);
	                if(CyvaToEnv.PORTAL_URI.endsWith("mediahost.example") && !url.contains("cdn.mediahost.example/vod/mp4") && url.contains("http")) {
	                    // Takes the name between the last slash and ".mp4", so a path ending in
	                    // "/clip.mp4" gives "clip". It relies on that name ending in ".mp4".
	                    url = url.substring( url.lastIndexOf("/")+1, url.lastIndexOf(".mp4") );
	                    Log.i("t2", "url: " + url);
	                    url = "http://cdn.mediahost.example/vod/mp4:" + url + ".mp4/playlist.m3u8";
	                    Log.i("t2", "url: " + url);
	                }
	            }
			}
			
			
			// HLS links for audio, or from outside the CDN, need a server-side status check before
			// playing. CDN links built above count as ready.
			if (url.lastIndexOf(".m3u8") != -1) {
				if("audio".equals(type) || !url.contains("http://cdn.mediahost.example/vod/mp4:")) {
					readyToPlay = MediaAPI.getInstance().checkStreamStatus(SystemAPI.getInstance().getUserId(), url);
					Log.v("t2", "hls status = " + readyToPlay);
				}
				else readyToPlay = true;
			} 
			else if (url.lastIndexOf("http") != -1) {
				readyToPlay = true;
			}
			
			Log.i("t2", "readyToPlay: " + readyToPlay);
			 
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			
			
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			String msg = url;

			// A result without "http" is the server's error text, not a link. It maps to status 2
			// for the size limit, 3 for a busy converter, and 4 for anything else.
			if (url.lastIndexOf("http") == -1) {
				
				Log.i("t2", "msg= " + msg);
				
				int status = 4;

				if ("Source Size Over Limit".equals(msg)) {
					status = 2;
				} else if ("Convert Server Busy".equals(msg)) {
					status = 3;
				}
				
				showError(status, msg);
			}
			else if(!readyToPlay) {
				// -2 means a valid link whose stream is not ready yet.
				showError(-2, msg);	
			}
			else {
				if (player) {				
					Intent intent = new Intent(ResourceList.this, VideoViewer.class);
					intent.putExtra("type", "remote");
					intent.putExtra("dest", url);
					intent.putExtra("size", fileSize);
					
					startActivity(intent);
				}
				else play_link(url, fileSize);
			}
		}
	}
	
	
	
	// ============================
	// = AsyncTask - Download Dir =
	// ============================
	
	class ProcessDownloadFiles extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean mobile_network_dir_check = false; 
		
		@Override
		protected void onPreExecute() {

			String title = getResources().getString(R.string.dialog_in_progress);
			waitDialog = ProgressDialog.show(ResourceList.this, "", title);
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {

			for(HashMap<String, Object> res : arg[0]) {
				
				// A true itemType marks a folder, which is expanded by scanFolder. Each entry must
				// carry a Boolean here, since null fails on unboxing.
				if(!(Boolean)res.get("itemType")) {
					file_list.add(res);
					continue;
				}
				
				// With the transmission alert on and a mobile connection, the scan stops at the
				// first folder. Nothing collected is used, and onPostExecute shows the Wi-Fi
				// dialog instead.
				if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
					mobile_network_dir_check = true;
					break;
				}
				
				file_list.addAll(scanFolder(res));
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()) 
				waitDialog.dismiss();
			
			if(!mobile_network_dir_check) {
				
				// 取消下載模式
				filesdownloadBtn.setSelected(false);
				setResourceListAdapter();
				
				Log.d(debug_tag, "清單數量, " + file_list.size());
				
				DomainController.resetTmpListItem_fa();
				
				for(HashMap<String, Object> res : file_list) {
					DomainController.insertItemToTmpList_fa(res);
				}
				
				
				Intent intent = new Intent();
				intent.setClass(ResourceList.this, Location_FileDialog.class);
				intent.putExtra("origin_path", DomainController.getCurrentURI());
				intent.putExtra("root", "/mnt/");
				intent.putExtra("sd_path", "sdcard/");
				intent.putExtra("mode", "download");
				
				// Uses the same request code as the favorite flow. The two are told apart only by
				// the extras, here mode "download".
				startActivityForResult(intent, Favorite_targetID);
			}
			else wifiOnlyDialog();
		}
	}
	
	
	// =============================
	// = AsyncTask - Process Files =
	// =============================

	class ProcessFile extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {

			// The list is only held here. All downloads start in onPostExecute on the UI thread,
			// after the one-second pause.
			list = arg[0];
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.w(debug_tag, "sleep failed, " + e.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {

			for (HashMap<String, Object> selectedRes : list) {
	
				// Files go to processDownload and folders to DownloadFolder, in list order.
				if(!(Boolean) selectedRes.get("itemType")) processDownload(selectedRes);
				else DownloadFolder(selectedRes);
			}

			setResourceListAdapter();
			filesdownloadBtn.setSelected(false);

			currentMode = IN_NORMAL;
		}
	}
	
	
	class ProcessFavoriteFiles extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

        ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
        boolean mobile_network_dir_check = false; 
        
        @Override
        protected void onPreExecute() {

            String title = getResources().getString(R.string.process_favo_title);
            String msg = getResources().getString(R.string.process_favo_msg);
            
            waitDialog = ProgressDialog.show(ResourceList.this, title, msg);
        }

        @Override
        protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {

            for(HashMap<String, Object> res : arg[0]) {
                
                if(!(Boolean)res.get("itemType")) {
                    file_list.add(res);
                    continue;
                }
                
                if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
                    mobile_network_dir_check = true;
                    break;
                }
                
                file_list.addAll(scanFolder(res));
            }
            
            return null;
        }

        @Override
        public void onPostExecute(String result) {

            if (waitDialog != null && waitDialog.isShowing()) 
                waitDialog.dismiss();
            
            if(!mobile_network_dir_check) {
                
                // 取消下載模式
                filesdownloadBtn.setSelected(false);
                setResourceListAdapter();
                
                Log.d(debug_tag, "清單數量, " + file_list.size());
                
                
                DomainController.resetTmpListItem_fa();
                
                for(HashMap<String, Object> res : file_list) {
                    DomainController.insertItemToTmpList_fa(res);
                }
                
                
                Intent intent = new Intent();
                intent.setClass(ResourceList.this, Location_FileDialog.class);
                intent.putExtra("origin_path", DomainController.getCurrentURI());
                intent.putExtra("root", "/mnt/sdcard/");
                intent.putExtra("sd_path", CyvaToEnv.FavoriteDir);
                
                // The root and sd_path extras point the picker at the favorite folder instead of
                // the general download location.
                startActivityForResult(intent, Favorite_targetID);
            }
            else wifiOnlyDialog();
        }
    }
	
	
	class ScanDir extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String, Object>> dir_list = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> final_list = new ArrayList<HashMap<String, Object>>();
		String dir_name = "";
		
		// 在背景作業中執行
		@Override
		protected String doInBackground(String... params) {

            String Path = params[0];

            // Keeps the text after the last slash, so "/a/b" gives "b". A path with no slash is
            // kept whole.
            dir_name = Path.substring(Path.lastIndexOf("/") + 1, Path.length());
            Log.d(debug_tag, "dir_name = " + dir_name);
            
            dir_list = getSongs(Path);
            
            Log.v(debug_tag, "====================================================");
            
            for(HashMap<String, Object> payload : dir_list) {
            	 
                // TYPE is read through toString, so it must be present. Only entries that parse as
                // false are kept for the full-folder add.
                if(!Boolean.parseBoolean( payload.get("TYPE").toString() ))
                    final_list.add(payload);
                
                Log.v(debug_tag, "name= " + payload.get("Title"));
                Log.v(debug_tag, "type= " + payload.get("TYPE"));
			}
            
            Log.v(debug_tag, "====================================================");
            
            return null;
        }
		
		@Override
		public void onPostExecute(String result) {

			// Runs only when the listing has more than one entry, folders included.
			if(dir_list.size() > 1) AddFullDir(final_list, dir_name);
		}
	}
	
	
	// ===============================
	// = AsyncTask - Read From Files =
	// ===============================
	
	class ReadAndUpload extends AsyncTask<String, String, String> {

		ArrayList<HashMap<String, Object>> target = new ArrayList<HashMap<String, Object>>();
		String path = "";
		String dir_path = "";
		
		int count = 0;
		int amount = 0;
		
		@Override
		protected void onPreExecute() {
			
			dir_path = DomainController.getCurrentURI();
			
			waitDialog = ProgressDialog.show(ResourceList.this, 
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.msg_progress_loading), true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			
			path = arg[0];
			
			try {
				FileInputStream fis = new FileInputStream(path);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);

				String text = "";
				String line;

				// Lines are joined without separators, so the file must hold one JSON array that
				// still parses once newlines are dropped.
				while ((line = br.readLine()) != null) {
					text += line;
				}

				br.close();

				JSONArray jArray = new JSONArray(text);

				amount = jArray.length();
				
				for (int i = 0; i < amount; i++) {
					
					count = i+1;

					HashMap<String, Object> member = new HashMap<String, Object>();
					
					JSONObject newList = jArray.getJSONObject(i);
					
					// Every entry needs both keys. A missing one throws, ends the loop and skips
					// the file deletion below.
					String file_path = newList.getString("file_path");
					String fileName = newList.getString("fileName");
					
					Message msg = new Message();
					Bundle data = new Bundle();
					
					data.putString("file_path", file_path);
					data.putString("dir_path", dir_path);		
					
					msg.setData(data);
					// Each upload is posted to upload_handler, so asyncUploadFile runs on the
					// handler's thread, not in the background. The sleep spaces the posts 100 ms
					// apart.
					upload_handler.sendMessage(msg);
					
					Thread.sleep(100);
				}
				
				
				File file = new File(path);
				
				// The list file is removed only after every entry has been posted.
				if(file.exists()) file.delete();
				
			} catch (Exception e) {
				Log.w(debug_tag, "讀取清單失敗, " + e.getMessage());
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null & waitDialog.isShowing())
				waitDialog.dismiss();
		}
	}

	class SizeCalc extends AsyncTask<String, String, String> {

		/**
		 * This field shadows the static currentPath of the activity. It holds the first task
		 * argument.
		 */
		String currentPath = "";
		String path = "";
		boolean over_size = false;
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute() {
			
			// The pending list is copied on the UI thread before the background pass reads it.
			temp_list.addAll(DomainController.getTmpListItem_fa());
			
			String title = getResources().getString(R.string.calc_size_title);
			String msg = getResources().getString(R.string.calc_size_msg);
			
			waitDialog = ProgressDialog.show(ResourceList.this, title, msg);
		}
		
		@Override
		protected String doInBackground(String... arg) {
			
			currentPath = arg[0];
			path = arg[1];
			
			// size 計算
			
			long total_size = 0;
			
			for(HashMap<String, Object> res : temp_list) {
				
				// Each item's itemSizeInNumber must turn into a decimal long. A missing value
				// becomes "null" and fails to parse.
				String size = "" + res.get("itemSizeInNumber");
				total_size += Long.parseLong(size);
			}
			
			// The limit is inclusive: a total equal to it already asks for confirmation.
			if(total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
				over_size = true;
			}
			else {
				over_size = false;
				
				// 重新載入所有 item
				DomainController.resetTmpListItem_fa();
				
				
				for(HashMap<String, Object> res : temp_list) {
					DomainController.insertItemToTmpList_fa(res);
				}
			}
			Log.v(debug_tag, "total_size = " + total_size + " , " + over_size);
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			if(over_size) {
				new AlertDialog.Builder(ResourceList.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.transmission_alert_label)
				.setMessage(R.string.transmission_alert_txt)
				.setPositiveButton(R.string.transmission_alert_ok, 
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								
								DownloadFavoriteEX task = new DownloadFavoriteEX();
								
								// Runs on the thread pool, so the download does not queue behind
								// other tasks on the default serial executor.
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[]{currentPath, path});
							}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                                
					public void onClick(DialogInterface dialog, int whichButton) {
					
						// Cancelling leaves multi-select mode, not just the dialog.
						resetMultiMode();
					}
				}).show();
			}
			else {
				Log.v(debug_tag, "直接下載");
				
				DownloadFavoriteEX task = new DownloadFavoriteEX();
				
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[]{currentPath, path});
			}
		}
	}
}
