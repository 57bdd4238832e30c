package com.cyvato.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.CyvaToService;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AudioServlet;
import com.cyvato.android.view.list.CustomListAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists server resources. When started from PlayNow, it switches to a file-picker layout for
 * adding songs to a playlist.
 */
public class ResourceList extends AbstractListActivity {
    
	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD, ASYNCDOWNLOADFILE, ASYNCDOWNLOADFILE_MULTI, ASYNCUPLOADFILE, ASYNCUPLOADFILE_MULTI, ASYNCDOWNLOADFILE_MULTI_FAVORITE
	};
    /**
     * Holds the most recently created instance. onCreate assigns it before any layout work.
     */
    public static ResourceList ma = null;
    public static int IN_PICKFILE = 4;
	private static String debug_tag = "debug_tag";
	public static boolean reboot_status = true;
    public static String activity_from = "", playlist_path = "",  playlist_name = "";
    private static String currentPath = "";
	private LayoutInflater inflater = null;
	private ListView resourceListView = null;
	private ImageButton homeBtn = null;
	private TextView emptyText = null;
	private LayoutAnimationController layoutAniController = null, layoutAniForBackController = null;
	private AudioServlet audioservlet = null;
	
	public ImageButton filesdownloadBtn = null;
	public boolean homeKeyPressed = false;

	//For Add Files begin
    private ImageButton selectAllBtn = null;
    ListView Filelist = null;
    public CustomListAdapter Filelist_adapter = null;
    private ArrayList<String> path_record = new ArrayList<String>();
    private ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();

	private Button addBtn = null, cancelBtn = null;
	private Boolean gs_mode = false;
    private ImageButton backBtn = null;
    private TextView backTxt = null;
    
    private ImageButton refreshBtn = null;
    private TextView refreshTxt = null;
    
    private ImageButton sortBtn = null;
    private ImageButton menuBtn=null;
    private ImageButton dummyBtn = null;
    private Button file_process=null;
    private Button file_add = null;
    private Button file_select_all=null;
    private Button file_ok = null;
    private Button file_cancel = null;

    
    private LinearLayout extra_menu_layout=null;
    private LinearLayout extra_menu_select_layout=null;
	
    /**
     * The on-screen back button is routed through onKeyDown with KEYCODE_BACK, so it shares the
     * hardware back path. The event itself carries KEYCODE_SOFT_LEFT, so handlers must read the
     * keyCode argument rather than event.getKeyCode().
     */
    private View.OnClickListener backBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
            onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
    
	};

    private Handler focus_alternate_handler = new Handler();


    public int currentMode = IN_NORMAL;
    
    
    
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
    
}//end class ResourceList
