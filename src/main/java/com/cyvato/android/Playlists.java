/*
 * Plays and manages M3U playlists stored as files under CyvaToEnv.ABOX_PLAYLIST in a single
 * Activity. getPlaylists scans that directory into row maps, and setSingleAdapter or
 * setMultiAdapter show those rows in the list; currentMode selects between opening a playlist and
 * ticking rows into del_list. Deleting, renaming and creating playlists work on the files
 * directly, then call refresh to rebuild the list. Playback is done by PlayerService:
 * command_sender sends it Intents, and MyReceiver reads its progress broadcasts to update the mini
 * player and the remembered playlist, status and song index. onResume registers that receiver and
 * onPause unregisters it.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.environment.Item;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.PlayerService;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.view.list.CustomListAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One screen lists the playlist files and also carries the mini player controls; the fields below
 * hold both the list state and the player state mirrored from PlayerService broadcasts.
 */
public class Playlists extends Activity {
	private static String tag = "Playlists";
	/**
	 * Static, so the list view and its adapter outlive this instance; setSingleAdapter and
	 * setMultiAdapter replace the adapter each time they run.
	 */
	static ListView playlist_List = null;
	public static CustomListAdapter playlist_ListAdapter = null;
	/**
	 * Every path here is built by plain concatenation (PLAYLIST_PATH + name + ".m3u",
	 * PLAYLIST_PATH + ".nomedia"), so this value must end with a path separator.
	 */
	private static final String PLAYLIST_PATH = CyvaToEnv.ABOX_PLAYLIST;
	//iPod part
	private boolean looping = false;
	/**
	 * Set by MyReceiver when the last song ends with looping off; at that point the receiver has
	 * also unregistered itself. The play button checks this flag to register the receiver again
	 * and to send PLAYER_PLAY.
	 */
	private boolean isCompleted = false;
	private boolean isAddList = false;
	private SeekBar seekbarProgress;
	private ImageButton prevBtnEX,nextBtnEX,playBtn;
	private TextView track_title;
	private SeekBar vol_seek;
	private AudioManager mAudioManager;
	private MyReceiver receiver;
	
	/*Main*/
	private ImageButton homeBtn = null;
	private ImageButton backBtn = null;
	private ImageButton refreshBtn = null;
	private ImageButton multiBtn = null;
	private ImageButton playnowBtn = null;
	private Button file_process = null;
	private Button file_add = null;
	private Button file_select_all = null;
	private Button file_ok = null;
	private Button file_cancel = null;
	private LinearLayout extra_menu_layout = null;
	private LinearLayout extra_menu_select_layout = null;
	public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	public ImageButton favorite_filesdownloadBtn = null;
	
	/**
	 * Holds the rows ticked in multi-select mode. The maps are the same objects that sit in list,
	 * so contains and remove compare by HashMap content.
	 */
	private List<String> MyPlaylist = new ArrayList<String>();
	/**
	 * IN_NORMAL opens a playlist on tap and IN_MULTI_SELECT toggles CHECKBOX marks.
	 * refresh_extra_menu only logs for IN_DELETE, and onKeyDown handles IN_DELETE the same way it
	 * handles IN_MULTI_SELECT, apart from clearing del_list.
	 */
	private int currentMode = IN_NORMAL;
	private static final int IN_NORMAL = 0;
	private static final int IN_DELETE = 1;
	private static final int IN_MULTI_SELECT = 2;
	/**
	 * Records whether every row is ticked, so the select-all button knows which way to toggle and
	 * which label to show.
	 */
	private boolean IS_SELECT_ALL = false;
	/**
	 * Arguments for CB_modified; in this class the task is only ever started with DELETE_ALL.
	 */
	private static final int SELECT_ALL = 1, DELETE_ALL = 2, DESELECT_ALL = 0;
	/**
	 * Row maps from getPlaylists, each with NAME, itemText, itemType, PATH, image and COUNT, plus
	 * CHECKBOX once a row has been ticked in multi-select mode.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> del_list = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * The playlist PlayerService last reported, or the one passed in the start Intent. Every
	 * command_sender call sends it back; an empty path disables the play-now button.
	 */
	private String last_time_playlist_path = "";
	private String last_time_playlist_name = "";
	/**
	 * Index of the current song and PlayerService status, both copied from each progress
	 * broadcast; the control listeners decide what to send based on them.
	 */
	private int current_position;
	private int current_status;
	
	//iPod
	private Button leftBtn = null;
	private Button rightBtn = null;
	private TextView elapsed_time = null;
	private TextView total_time = null;
	private Button addListBtn;
	
	private ImageView hint = null;
	private Handler focus_alternate_handler = new Handler();
	private int max_vol = 0;
	private int current_vol = 0;
	private String current_title = "";
	
	/**
	 * Tracks whether the three level-bar animations are running, so that start and stop are called
	 * only when the play state actually changes.
	 */
	boolean anime_status = false;
	private ImageView bar1 = null;
	private ImageView bar2 = null;
	private ImageView bar3 = null;
	private TextView empty_text = null;
	
	/**
	 * A long press opens the rename/delete dialog for that row in any mode and consumes the event,
	 * so no click follows it.
	 */
	private AdapterView.OnItemLongClickListener playlist_longclick_listener = new AdapterView.OnItemLongClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			showContextDialog(selectedRes);
			return true;
		}	
	};
	
	private View.OnClickListener addListBtnClick = new View.OnClickListener(){
		public void onClick(View v) {
			create_playlist();
		}
	};
	
	/**
	 * Chooses the service command from the last broadcast status: STOP sends RESTORE, and both
	 * PAUSE and PLAY send PLAYER_PAUSE. After the end of the list the status has been set to
	 * PLAYER_ENDPLAY, so only the isCompleted branch matches, and it sends PLAYER_PLAY.
	 */
	private View.OnClickListener playBtnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// MyReceiver unregistered itself on completion, so it is registered again here. The
			// unregister attempt comes first so a receiver that is still registered is not added
			// twice; IllegalArgumentException means it was already removed.
			if(isCompleted) {
				try {
					unregisterReceiver(receiver);
				} catch(IllegalArgumentException e) {
					Log.v(tag, "receiver not registered");
				}
				IntentFilter i = new IntentFilter();
		        i.addAction("android.intent.action.progress-cyvato");
				registerReceiver(receiver, i);		
			}

			// If no branch matches, -1 is sent as the command unchanged.
			int cmd = -1;
			if(current_status == PlayerService.PLAYER_STOP)
				cmd = PlayerService.PLAYER_RESTORE;
			else if(current_status == PlayerService.PLAYER_PAUSE)
				cmd = PlayerService.PLAYER_PAUSE;
			else if(current_status == PlayerService.PLAYER_PLAY)
				cmd = PlayerService.PLAYER_PAUSE;
			// playback reached the end of the list, start again
			else if(isCompleted) {
				cmd = PlayerService.PLAYER_PLAY;
			}
			command_sender(cmd);
			// Cleared after sending, so the next press follows the status that the service
			// broadcasts next.
			isCompleted = false;
		}
	};
	
	/**
	 * Previous and next are only sent while the last broadcast status is PLAYER_PLAY; presses
	 * while paused or stopped do nothing.
	 */
	private View.OnClickListener prevBtnClickListener = new View.OnClickListener(){
		public void onClick(View v){
			if(current_status == PlayerService.PLAYER_PLAY) 
				command_sender(PlayerService.PLAYER_PREVIOUS);

		}
	};
	
	private View.OnClickListener nextBtnClickListener = new View.OnClickListener(){
		public void onClick(View v){
			if(current_status == PlayerService.PLAYER_PLAY) 
				command_sender(PlayerService.PLAYER_NEXT);

		}
	};
	
	/**
	 * Bound to the music stream; its range was set to getStreamMaxVolume in init.
	 */
	private SeekBar.OnSeekBarChangeListener volSeekChangeListener = new SeekBar.OnSeekBarChangeListener(){

		// On release the final position is applied with flags 0, so no system volume panel is
		// shown.
		public void onStopTrackingTouch(SeekBar seekBar) {
			int vol = seekBar.getProgress();
			Log.d(tag, "vol = " + vol);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			
		}

		// While dragging, the volume changes only at positions of 8 and above. Flag 1
		// (AudioManager.FLAG_SHOW_UI) shows the system panel only when the current stream volume
		// is below 9.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			int vol = seekBar.getProgress();
			if(vol >= 8) {
				if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >= 9) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 1);
				}
			}
				
		}

		public void onStartTrackingTouch(SeekBar seekBar) {}
		
	};
	
	/**
	 * Reopens the remembered playlist in PlayNow. If the file has been removed, the remembered
	 * name and path are cleared instead, so later presses do nothing.
	 */
	private View.OnClickListener playnowBtnClick = new View.OnClickListener(){
		public void onClick(View v){
			if(!"".equals(last_time_playlist_path)) {
				/* 找不到檔案的狀況下， 不進入 */
				try {			
					File file = new File(last_time_playlist_path);
					if(file.exists()) {
						send_to_playnow(last_time_playlist_path, last_time_playlist_name);	
					} else {
						last_time_playlist_path = "";
						last_time_playlist_name = "";
					}
					
				} catch(Exception ex) {
					Log.w(tag, "playlist_path" + last_time_playlist_path);
					Log.w(tag, "playlist_name" + last_time_playlist_name);
					Log.w(tag, "error: " + ex.getMessage());
				}
			}
		}
	};
	
	private View.OnFocusChangeListener multiBtnFocusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				if(currentMode == IN_DELETE) {
					multiBtn.setImageResource(R.drawable.mutidata_white);
				} else {
					multiBtn.setImageResource(R.drawable.playnow_select);
				}
			} else if(currentMode == IN_DELETE) {
				multiBtn.setImageResource(R.drawable.mutidata);
			} else {
				multiBtn.setImageResource(R.drawable.playnow);
			}
		}
	};
	
	ProgressDialog waitDialog = null;
	
	/**
	 * Sends PLAYER_RENAME_BREAK to the service before a rename, together with the same playlist
	 * and song index context as every other command.
	 */
	private void stop_download() {
		command_sender(PlayerService.PLAYER_RENAME_BREAK);
	}
	
	/**
	 * Prompts for a new name and hands [old name, new name, old path, new path] to RenamePlaylist,
	 * which reads those four entries by index.
	 */
	private void rename_playlist(final HashMap<String, Object> selectedRes){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.context_menu_rename));
		
		final EditText editText = new EditText(this);
		final String name = selectedRes.get("NAME").toString();
		editText.setText(name);
		editText.setSingleLine(true);
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.alert_dialog_rename_msg));
		alert.setCancelable(false);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String new_name = editText.getText().toString();
            	Log.w(tag, "new name = " + new_name);
            	ArrayList<String> payload = new ArrayList<String>();
            	payload.add(name);
            	payload.add(new_name);
            	// (1) old path
            	String path = "" + selectedRes.get("PATH");
            	// Only the file name part changes, e.g. "/x/Rock.m3u" with "Rock" to "Jazz" gives
            	// "/x/Jazz.m3u"; String.replace rewrites every occurrence of "Rock.m3u" in the
            	// path.
            	String new_path = path.replace(name + ".m3u", new_name + ".m3u");
            	payload.add(path);
            	payload.add(new_path);
            	String list_name = "" + selectedRes.get("NAME");
            	// If the renamed list is the remembered one, playback is stopped and the
            	// remembered name and path move to the new file, so play-now and later commands
            	// point at the file that will exist.
            	if(list_name.equals(last_time_playlist_name)) {
            		command_sender(PlayerService.PLAYER_STOP);
		        	last_time_playlist_name = new_name;
		        	last_time_playlist_path = new_path;
            	}
            	RenamePlaylist task = new RenamePlaylist();
			    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
            	// hide input method
            	InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
            }
        };
        
        DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
            }
        };

		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
	}
	
	/**
	 * The options dialog only opens when at least one row is ticked; otherwise a toast is shown.
	 */
	private View.OnClickListener FileProcessClick = new View.OnClickListener () {
		public void onClick(View v) {
			if(del_list.size() == 0) {
				Toast.makeText(getApplicationContext(), R.string.file_select_nothing, Toast.LENGTH_SHORT).show();
			} else {
			    showOptionMenu();
			}
		}
	};
	
	private View.OnClickListener FileAddClick = new View.OnClickListener() {
		public void onClick(View v) {
			create_playlist();
		}
	};
	
	/**
	 * Toggles between selecting and clearing every row. The button label always shows the action
	 * the next press will take.
	 */
	private View.OnClickListener FileSelectAllClick = new View.OnClickListener() {
		public void onClick(View v) {
			if(IS_SELECT_ALL) {
				deselect_all();
				IS_SELECT_ALL = false;
				file_select_all.setText(getString(R.string.file_select_all_text));
			} else {
				select_all();
				IS_SELECT_ALL = true;
				file_select_all.setText(getString(R.string.file_deselect_all_text));
			}
		}
	};
	
	private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// This screen is removed from ViewManager first, so the check below starts CyvaTo only
			// when no CyvaTo screen is registered.
			ViewManager.unRegister(Playlists.this);
			if(!ViewManager.contains("CyvaTo")) {
				Intent intent = new Intent(Playlists.this, CyvaTo.class);
				startActivity(intent);
			}
			finish();
		}
	};
	
	/**
	 * Reuses the back-key handling. onKeyDown only checks its keyCode argument, so the SOFT_LEFT
	 * code inside the event does not matter.
	 */
	private View.OnClickListener backBtnClick = new View.OnClickListener(){
		public void onClick(View v) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
			onKeyDown(KeyEvent.KEYCODE_BACK, event);
		}
	};
	
	/**
	 * Forces normal mode before refresh, so the list is rebuilt without check boxes and the extra
	 * menu is hidden.
	 */
	private View.OnClickListener refreshBtnClick = new View.OnClickListener(){
		public void onClick(View v) {
			currentMode = IN_NORMAL;
			multiBtn.setSelected(false);
			refresh();
		}
	};
	
	/**
	 * The selected state of the multi button is what tells the two modes apart here. Entering
	 * multi-select stops playback and resets the play icon, and each switch rebuilds the list so
	 * the right adapter and extra menu are shown.
	 */
	private View.OnClickListener multiBtnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			if(multiBtn.isSelected()) {
				//click to cancel
				del_list.clear();
				multiBtn.setSelected(false);
				currentMode = IN_NORMAL;
				setSingleAdapter();
				refresh_extra_menu();
			} else {
				command_sender(PlayerService.PLAYER_STOP);
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
				del_list.clear();
				multiBtn.setSelected(true);
				currentMode = IN_MULTI_SELECT;
				setMultiAdapter();
				refresh_extra_menu();
			}
		}
	};
	
	/**
	 * Reads the loop setting from the "pref" preferences; false when the key is not set.
	 */
	private boolean read_pref() {
		SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		return pref.getBoolean("pref_music_loop", false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("MusicBox");
	}
	
    /**
     * findviews has to run before init and setlistener, which use the views it looks up.
     * setSingleAdapter has to run before onResume, which calls notifyDataSetChanged on the adapter
     * it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.playlist_list_ex);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playlist_list_title);
    
		     //load bundle here
		    Bundle bundle  = this.getIntent().getExtras();
		    // The remembered playlist is taken only when both keys are present; otherwise play-now
		    // stays disabled until a broadcast arrives.
		    if (bundle.containsKey("last_time_playlist_path") && bundle.containsKey("last_time_playlist_name") ) {
		     last_time_playlist_path = bundle.getString("last_time_playlist_path");
		     last_time_playlist_name = bundle.getString("last_time_playlist_name");
		    }
		    
		    findviews();
        	init();
        	setlistener();
		    setSingleAdapter();
	        ViewManager.register(this);
	        homeKeyPressed = false;
			this.onAttachedToWindow();
			// Looping is read once at creation, so a change to the preference takes effect only on
			// the next creation.
			looping = read_pref();
	}
	
	
	

	/**
	 * Items are matched by their displayed text rather than by position: the rename string selects
	 * rename, and any other item deletes this row.
	 */
	private void showContextDialog(final HashMap<String, Object> selectedRes){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(selectedRes.get("NAME").toString());
		
		builder.setItems(R.array.playlist_longclick,  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] items = getResources().getStringArray(R.array.playlist_longclick);
				if(items[which].equals(getResources().getString(R.string.context_menu_rename))) {
					// The service is told to break off and the playlist's database entry is
					// removed before the rename dialog opens; RenamePlaylist removes it again
					// before renaming the files.
					stop_download();
					// 先移除再刪除
					DataBaseHelper.getInstance().RemovePlaylist(selectedRes.get("NAME").toString());
					rename_playlist(selectedRes);
				} else {
					// click delete
					del_list.add(selectedRes);
				    // The row is added to del_list and then deleted through the same background
				    // task that multi-select delete uses, which also refreshes the list when it
				    // finishes.
				    CB_modified task = new CB_modified();
				    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DELETE_ALL);
				}
			}
		}); 
		
		
		AlertDialog dialog = builder.create();
		dialog.getListView().setBackgroundColor(Color.WHITE);
		dialog.show();
	}
    
    /**
     * Matches the volume slider's range and starting position to the music stream, e.g. max 15 and
     * current 7 give a slider of 0 to 15 set at 7.
     */
    private void init() {
    	mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    	max_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	Log.d(tag, "max vol = " + max_vol);
    	vol_seek.setMax(max_vol);
    	current_vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	vol_seek.setProgress(current_vol);
    }    
    
    private void findviews() {
    	playlist_List = (ListView)findViewById(R.id.PlaylistView);
    	homeBtn = (ImageButton)findViewById(R.id.homeBtn);
    	backBtn = (ImageButton)findViewById(R.id.backBtn);
    	refreshBtn = (ImageButton)findViewById(R.id.refreshBtn);
    	multiBtn = (ImageButton)findViewById(R.id.multiBtn);
    	playnowBtn = (ImageButton)findViewById(R.id.Playlist_FilesButton);
    	//iPod
    	elapsed_time = (TextView)findViewById(R.id.elapsed_time);
    	total_time = (TextView)findViewById(R.id.total_time);
    	seekbarProgress = (SeekBar)findViewById(R.id.SeekBarProgress);
    	hint = (ImageView)findViewById(R.id.first_hint);
    	track_title = (TextView)findViewById(R.id.track_title);
    	vol_seek=(SeekBar)findViewById(R.id.vol_seekbar);
    	prevBtnEX = (ImageButton)findViewById(R.id.prevBtnEX);
    	nextBtnEX = (ImageButton) findViewById(R.id.nextBtnEX);
    	playBtn=(ImageButton)findViewById(R.id.playBtn);
    	bar1 = (ImageView)findViewById(R.id.bar1);
		bar2 = (ImageView)findViewById(R.id.bar2);
		bar3 = (ImageView)findViewById(R.id.bar3);
		file_process = (Button) findViewById(R.id.file_process);
		file_add = (Button) findViewById(R.id.file_add);
		file_select_all = (Button) findViewById(R.id.file_select_all);
		extra_menu_layout = (LinearLayout) findViewById(R.id.extra_menu_layout);
		file_ok = (Button) findViewById(R.id.file_ok);
		file_cancel = (Button) findViewById(R.id.file_cancel);
		extra_menu_select_layout = (LinearLayout) findViewById(R.id.extra_menu_select_layout);
		empty_text = (TextView) findViewById(R.id.EmptyTextView);
		addListBtn = (Button)findViewById(R.id.addListBtn);
		
    }
    
    /**
     * Connects every control to its listener and starts in normal mode.
     */
    private void setlistener() {
    	playlist_List.setOnItemClickListener(listViewOnItemClickListener);
    	playlist_List.setOnItemLongClickListener(playlist_longclick_listener);
    	homeBtn.setOnClickListener(homeBtnItemClickListener);
    	backBtn.setOnClickListener(backBtnClick);
    	refreshBtn.setOnClickListener(refreshBtnClick);
    	multiBtn.setOnClickListener(multiBtnClickListener);
    	playnowBtn.setOnClickListener(playnowBtnClick);
    	currentMode = IN_NORMAL;
    	
    	homeBtn.setOnFocusChangeListener(
    			new View.OnFocusChangeListener() {		
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus == true)
						{
							homeBtn.setImageResource(R.drawable.ic_menu_home_white);
						}
						else {
							homeBtn.setImageResource(R.drawable.ic_menu_home);
						}
					}
    	});
    	
    	playlist_List.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Posting to the front of the queue makes the first row get the selection as
					// soon as the list gains focus, ahead of other pending work.
					focus_alternate_handler.postAtFrontOfQueue(new Runnable(){
						public void run() {
							playlist_List.setSelection(0);
						}
					});					
				}
			}
    		
    	});
    	
    	//iPod
        seekbarProgress.setOnSeekBarChangeListener(seekbarChange);
        seekbarProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_color));
        prevBtnEX.setOnClickListener(prevBtnClickListener);
        nextBtnEX.setOnClickListener(nextBtnClickListener);
        playBtn.setOnClickListener(playBtnClickListener);
        vol_seek.setOnSeekBarChangeListener(volSeekChangeListener);
        file_select_all.setOnClickListener(FileSelectAllClick);
        file_add.setOnClickListener(FileAddClick);
        file_process.setOnClickListener(FileProcessClick);
        addListBtn.setOnClickListener(addListBtnClick);
    }
    
    /**
     * Every command carries the remembered playlist name, path and song index, so the service
     * receives the context together with the command code.
     */
    private void command_sender(int cmd) {
    	Intent intent = new Intent();
    	intent.putExtra("cmd", cmd);
    	intent.putExtra("playlist_name", last_time_playlist_name);
    	intent.putExtra("playlist_path", last_time_playlist_path);
    	intent.putExtra("song_index", current_position);
    	intent.setClass(this, PlayerService.class);
    	startService(intent);
    }
    
    /**
     * A seek is sent only while playing. The progress value is in the same milliseconds as the
     * broadcast total_time, because MyReceiver sets the bar's max to that value; e.g. dropping the
     * thumb at 90000 of 180000 asks for 90000.
     */
    private SeekBar.OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener(){
    	public void onStopTrackingTouch(SeekBar seekbar) {
    		if(current_status == PlayerService.PLAYER_PLAY) {
    			int seek_time = seekbarProgress.getProgress();
    			Intent intent = new Intent();
    			intent.putExtra("cmd", PlayerService.PLAYER_SEEK);
    			intent.putExtra("playlist_name", last_time_playlist_name);
    			intent.putExtra("playlist_path", last_time_playlist_path);
    			intent.putExtra("song_index", current_position);
    			intent.putExtra("seek_time", seek_time);
    			intent.setClass(Playlists.this, PlayerService.class);
    			startService(intent);
    		}
    	}
    	
    	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
    	}

        public void onStartTrackingTouch(SeekBar seekbar){
        }
    };
    
	/**
	 * In normal mode a tap opens the playlist and leaves this screen. In multi-select mode it
	 * flips the row's CHECKBOX between "selected" and "" and keeps del_list in step with it.
	 */
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			HashMap<String, Object> selectedRes = (HashMap<String, Object>) parent.getAdapter().getItem(position);
			String name = selectedRes.get("NAME").toString();
			String path = selectedRes.get("PATH").toString();
			
			switch(currentMode) {
			case IN_NORMAL:
				send_to_playnow(path, name);
				break;
			case IN_MULTI_SELECT:
				if("selected".equals(selectedRes.get("CHECKBOX"))) {
					if(del_list.contains(selectedRes)) {
						del_list.remove(selectedRes);
						Log.v(tag, "del " + selectedRes.get("NAME"));
					}
					selectedRes.remove("CHECKBOX");
					selectedRes.put("CHECKBOX", "");
				}
				else {
					selectedRes.remove("CHECKBOX");
					selectedRes.put("CHECKBOX", "selected");
					if(!del_list.contains(selectedRes)){
						del_list.add(selectedRes);
						Log.v(tag, "add " + selectedRes.get("NAME"));
					}
				}
				// Keeps the select-all button consistent with manual ticks: with 3 rows, ticking
				// the third one after two others makes both sizes 3, so the button switches to
				// deselect.
				if(del_list.size() == list.size()) {
					IS_SELECT_ALL = true;
					file_select_all.setText(getString(R.string.file_deselect_all_text));
				} else {
					IS_SELECT_ALL = false;
					file_select_all.setText(getString(R.string.file_select_all_text));
				}
				// The maps were changed in place, so notifying the adapter is enough to redraw the
				// check boxes.
				playlist_ListAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Counts the entries of an M3U file that have a non-empty name. Any parse failure returns 0,
	 * because count is only assigned after the loop finishes.
	 */
	public static int getSongsCount(String path) {
		List<String> playlist = new ArrayList<String>();
		int count = 0;
		try {
			M3Uparser mp = new M3Uparser();
			M3Uparser.M3UHolder mh = mp.parseFile(new File(path));
			for(int i = 0; i < mh.getSize(); i++) {
				String title = mh.getName(i);
				if("".equals(title)) continue;
				int index = title.lastIndexOf("\n");
				if(index != -1) {
					title = title.substring(0, index - 1);
				}
				
				Log.v(tag, "title = " + title);
				playlist.add(title);
			}
			count = playlist.size();
		} catch(Exception ex) {
			Log.w(tag, "get songs amount failed : " + ex.getMessage());
			return count;
		}
		return count;
	}
    
    /**
     * Makes sure the playlist directory and its .nomedia marker exist, then builds one row map for
     * each file accepted by PlaylistFilter. An empty or unreadable directory gives an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getPlaylists() {
    	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    	
    	//check the directory
    	File home = new File(PLAYLIST_PATH);
    	if(!home.exists()) {
    		Log.v(tag, "目錄不存在, 建立一個");
    		home.mkdirs();
    	}
    	File test = new File(PLAYLIST_PATH+".nomedia");
    	if(!test.exists()) {
    		try{
    			Log.v(tag, "沒有 .nomedia 檔案, 建立一個");
    			test.createNewFile();
    		} catch(Exception ex) {
    			Log.w(tag, ex.getMessage());
    		}
    	}
    	
    	File[] files = home.listFiles(new PlaylistFilter());
    	if(files != null && files.length > 0) {
    		for(File file : files) {
    			int count = 0;
    			HashMap<String, Object> selectedRes = new HashMap<String, Object>();
    			// Names containing "._" are skipped.
    			if(file.getName().lastIndexOf("._") == -1) {
    				// Every ".m3u" is removed to form the shown name, e.g. "Rock.m3u" becomes
    				// "Rock".
    				String fileName =  file.getName().replace(".m3u", "");
    				selectedRes.put("NAME", fileName);
    				selectedRes.put("itemText", fileName);
    				selectedRes.put("itemType", Boolean.FALSE);
    				try {
    					// If the canonical path fails, the row keeps no PATH and a count of 0, but
    					// it is still added to the list.
    					selectedRes.put("PATH", file.getCanonicalPath());
    					count = getSongsCount(file.getCanonicalPath());
    				}catch(Exception ex) {
    					Log.v(tag, ex.getMessage());
    				}
    				selectedRes.put("image", "" + IconParser.file_Icon("m3u"));
    				// The count label reads "共 N 首", e.g. "共 12 首" for a playlist with 12 named
    				// entries.
    				selectedRes.put("COUNT", "共 " + count + " 首");
    				list.add(selectedRes);
					Log.v(tag, "name= " + selectedRes.get("NAME"));
					Log.v(tag, "path= " + selectedRes.get("PATH"));
    	        }
    		}
    	}
    	else
    	{
    		return list;
    	}
    	
    	return list;
    }
    
    /**
     * Receives the name and path from the thread in create_playlist and opens the new playlist in
     * PlayNow from the handler's thread.
     */
    private Handler new_playlist_handler = new Handler() {
    	public void handleMessage(Message m) {
    		Bundle data = new Bundle();
    		data = m.getData();
    		final String name = data.getString("name");
    		final String path = data.getString("path");
    		send_to_playnow(path, name);
    	}
    };
    
    /**
     * Starts PlayNow with the playlist path and name, unregisters this screen from ViewManager and
     * finishes it, so this screen does not stay behind PlayNow.
     */
    public void send_to_playnow(String location, String name) {
		Bundle bundle = new Bundle();
		bundle.putString("playlist_path", location);
		bundle.putString("playlist_name", name);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(Playlists.this, PlayNow.class); 			
		if(isAddList) {
			bundle.putInt("current_status", PlayerService.PLAYER_STOP);
		}
		ViewManager.unRegister(Playlists.this);
		startActivity(intent);
		finish();
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater();
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Menu handlers: delete runs the delete task on del_list, cancel returns to the single list,
	 * and create opens the new-playlist dialog.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.delete:
			delete_playlists();
			break;
		case R.id.cancel:
			currentMode = IN_NORMAL;
			multiBtn.setImageResource(R.drawable.playnow_btn_selector);
			multiBtn.setSelected(false);
			setSingleAdapter();
			break;
		case R.id.create_playlist:
			create_playlist();
			break;
		}
		return true;
	}
	
	/**
	 * The list is rebuilt right away, and again in CB_modified.onPostExecute once at least one
	 * file has been deleted, so the final list reflects the deletion.
	 */
	private void delete_playlists() {
		currentMode = IN_NORMAL;
		CB_modified task = new CB_modified();
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DELETE_ALL);
		multiBtn.setSelected(false);
		setSingleAdapter();
	}
	
	/**
	 * Rescans the directory and sorts the rows before building a three-column adapter without
	 * check boxes. empty_text shows the empty-folder message only when no playlists were found.
	 */
	private void setSingleAdapter() {
		list = getPlaylists();
		FileInfoListComparator sorter = FileInfoListComparator.getComparator();
        SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
        FileInfoListComparator.setSort(sort);
        Collections.sort(list, sorter);
        
        if(list.size() == 0) {
        	empty_text.setText(getString(R.string.empty_folder_playlists));
        } else {
        	empty_text.setText("");
        }        
		
		playlist_ListAdapter = new CustomListAdapter(this, 
    			list, 
    			R.layout.playlist_listitem,
    			Item.Playlist.ITEMSS,
    			new int[] { 
    				R.id.PlaylistImageView,
    				R.id.PlaylistTextView,
    				R.id.PlaylistSongCount
    			});
		playlist_List.setAdapter(playlist_ListAdapter);
	}
	
	/**
	 * Same scan and sort as setSingleAdapter, but the adapter also binds CheckBox1, so rows show
	 * their CHECKBOX state. New maps are built here, so earlier ticks do not carry over.
	 */
	private void setMultiAdapter() {
		list = getPlaylists();
		FileInfoListComparator sorter = FileInfoListComparator.getComparator();
        SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
        FileInfoListComparator.setSort(sort);
        Collections.sort(list, sorter);
        for(HashMap<String, Object> selectedRes : list) {
        	Log.i(tag, selectedRes.get("NAME").toString());
        }

		playlist_ListAdapter = new CustomListAdapter(this, 
    			list, 
    			R.layout.playlist_listitem,
    			Item.Playlist.ITEMS,
    			new int[] { 
    				R.id.PlaylistImageView,
    				R.id.PlaylistTextView,
    				R.id.PlaylistSongCount,
    				R.id.CheckBox1
    			});
		playlist_List.setAdapter(playlist_ListAdapter);
	}
    
    /**
     * Asks for a name, then creates "<name>.m3u" containing only "#EXTM3U" on a worker thread. A
     * file that already exists is left as it is. In both cases the playlist opens in PlayNow
     * through new_playlist_handler.
     */
    public void create_playlist() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.new_playlist_title));
		
		final EditText editText = new EditText(this);
		editText.setText("");
		editText.setSingleLine(true);	//讓Dialog裡的EditText只有一行
		alert.setView(editText);
		alert.setMessage(getResources().getString(R.string.new_playlist_view));
		alert.setCancelable(false);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	final String name = editText.getText().toString();
                new Thread(new Runnable() {
                	public void run() {
                    	// The typed text goes straight into the file name, so an empty name
                    	// produces ".m3u" in the playlist directory.
                    	String filePath = PLAYLIST_PATH + name + ".m3u";
                    	FileOutputStream out =  null;
                    	OutputStreamWriter output = null;
                    	BufferedWriter fout = null;
                    	String charset = "UTF-8";
                    	int BUFFERSIZE = 8 * 1024;
                		try {
                			File file  = new File(filePath);
                			if(!file.exists()) {
                				out = new FileOutputStream(filePath);
                				output = new OutputStreamWriter(out, charset);
                				fout = new BufferedWriter(output, BUFFERSIZE);
                				
                    			String RawData =   "#EXTM3U" + "\n";
                        		out.write(RawData.getBytes());
                				out.close();
                			}
                			// The message is sent after the header is written, so PlayNow opens a
                			// file that already exists.
                			Message m = new Message();
                			Bundle data = new Bundle();
                			data.putString("name", name);
                			data.putString("path", PLAYLIST_PATH + name + ".m3u");
                			m.setData(data);
                			new_playlist_handler.sendMessage(m);
                		}catch(Exception ex) {
                			Log.w(tag, "error: " + ex.getMessage());
                		} finally {
                			if(out != null) {
                				try {
                					out.close();
                				} catch(Exception e) {
                					Log.w(tag, "error: " + e.getMessage());
                				}
                			}
                		}
                	}
                }).start();
            	// hide input method
            	InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
            	// This runs right after the thread starts, without waiting for the file to be
            	// written.
            	playlist_ListAdapter.notifyDataSetChanged();
            }
        };
        
        DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(editText.getWindowToken(),0);
            	currentMode = IN_NORMAL;
            	refresh();
            }
        };

		alert.setPositiveButton(getString(R.string.alert_dialog_confirm), OkClick);
		alert.setNegativeButton(getString(R.string.alert_dialog_cancel), CancelClick);
		alert.show();
    }
	
	/**
	 * Shows or hides the extra menu, then rebuilds the adapter that matches the current mode.
	 */
	private void refresh() {
		refresh_extra_menu();
		if(currentMode == IN_NORMAL) setSingleAdapter();
		else if(currentMode == IN_MULTI_SELECT) setMultiAdapter();
		playlist_ListAdapter.notifyDataSetChanged();
	}
    
	/**
	 * The object must be an AnimationDrawable; the three bar backgrounds are cast to it.
	 */
	private void animate(Object ob, boolean status) {
		AnimationDrawable anim = (AnimationDrawable)ob;
		if(status) anim.start();
		else anim.stop();
	}
	
    /**
     * Handles "android.intent.action.progress-cyvato" broadcasts from the player. It updates the
     * seek bar, time labels, title and play icon, copies the playlist, status and index into this
     * screen's fields, detects the end of the list, and starts or stops the bar animation.
     */
    public class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			bundle.getInt("progress");
			int pass = bundle.getInt("elapsed_time");
			int temp_time;
			String temp = "";
			int total_tmp = bundle.getInt("total_time");
			// Times arrive in milliseconds, and the bar uses them directly as max and progress.
			seekbarProgress.setMax(total_tmp);
			seekbarProgress.setProgress(pass);
	    
			// Formats as m:ss by padding seconds below 10, e.g. 65000 ms gives 65 s, shown as
			// "1:05"; 75000 ms gives "1:15".
			temp_time = pass / 1000;
			if(temp_time % 60 < 10) { 
				temp = temp_time / 60 + ":0" + temp_time % 60;
			} else {
				temp = temp_time / 60 + ":" + temp_time % 60;
			}
			elapsed_time.setText(temp);
	    
			temp_time = total_tmp / 1000;
			if(temp_time % 60 < 10) { 
				temp = temp_time / 60 + ":0" + temp_time % 60;
			} else {
				temp = temp_time / 60 + ":" + temp_time % 60;
			}
			total_time.setText(temp);
	    
			bundle.getString("playlist_path");
			// These fields change with every broadcast, so the later command_sender and seek
			// Intents send back the service's latest playlist and song index.
			last_time_playlist_path = bundle.getString("playlist_path");
			last_time_playlist_name = bundle.getString("playlist_name");
			current_status = bundle.getInt("playback_status");
			current_position = bundle.getInt("song_index");
			try{
				current_title = bundle.getString("song_title");
				track_title.setText(current_title);
				if(current_status == PlayerService.PLAYER_PLAY) {
					playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
				} else {
					playBtn.setImageResource(R.drawable.playback_play_mini_selector);
				}
			} catch(Exception ex) {
				Log.w(tag, "設定標題失敗, " + ex.getMessage());
			}

			
			Log.i(tag, "current status: " + current_status);
			Log.i(tag, "current position: " + current_position);
			Log.i(tag, "pass: " + pass + " total: " + total_tmp);
			
			// last song of the list is about to end and looping is off
			if(current_status == PlayerService.PLAYER_PLAY 
					&& current_position == PlayerService.song_list.size() - 1 
					&& total_tmp - pass < 500 && !looping) {
				
				// When the last index of PlayerService.song_list is playing, less than 500 ms
				// remain and looping is off, the labels are cleared and PLAYER_ENDPLAY is sent.
				// The status is then no longer PLAYER_PLAY, so the bar animations stop below.
				elapsed_time.setText("0:00");
				total_time.setText("0:00");
				track_title.setText("");
				current_status = PlayerService.PLAYER_ENDPLAY;
				command_sender(current_status);
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
				isCompleted = true;
				// After this no more broadcasts arrive until the play button registers the
				// receiver again; a later onPause unregister then fails and is caught.
				unregisterReceiver(receiver);
				
			}
			

			// animate the level bars while playing
			if(current_status == PlayerService.PLAYER_PLAY) {
				// Animations start or stop only on a change of state, so repeated broadcasts with
				// the same status do not restart them.
				if(anime_status == false) {
					anime_status = true;
					Drawable ob1 = bar1.getBackground();
					Drawable ob2 = bar2.getBackground();
					Drawable ob3 = bar3.getBackground();
					animate(ob1, anime_status);
					animate(ob2, anime_status);
					animate(ob3, anime_status);
				}
			}
			else {
				if(anime_status == true) {
					anime_status = false;
					Drawable ob1 = bar1.getBackground();
					Drawable ob2 = bar2.getBackground();
					Drawable ob3 = bar3.getBackground();
					animate(ob1, anime_status);
					animate(ob2, anime_status);
					animate(ob3, anime_status);
				}
			}
						
		}
    }
     
    /**
     * A new receiver is registered on each resume, paired with the unregister in onPause.
     */
    @Override
	protected void onResume() {
		super.onResume();
		playlist_ListAdapter.notifyDataSetChanged();
		receiver = new MyReceiver();  
        IntentFilter i = new IntentFilter();
        i.addAction("android.intent.action.progress-cyvato");       
        registerReceiver(receiver, i);    			
	}
    
	@Override
  	protected void onPause() {
  		super.onPause();
  		// The receiver may already be unregistered after the end of the list; the exception is
  		// caught and printed.
  		try{
  			unregisterReceiver(receiver);
  		}catch(Exception e){
  			e.printStackTrace();
  		}
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
    /**
     * Home opens the launcher and keeps this screen. Back first leaves multi-select (or delete)
     * mode, and only in normal mode leaves the screen, starting CyvaTo if ViewManager has no
     * screen of that name. Other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			homeKeyPressed = true;
	        Intent intent = new Intent(); 
	        intent.setAction(Intent.ACTION_MAIN); 
	        intent.addCategory(Intent.CATEGORY_HOME); 
	        startActivity(intent); 
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(currentMode == IN_DELETE) {
				setSingleAdapter();
				currentMode = IN_NORMAL;
				refresh_extra_menu();
				multiBtn.setSelected(false);
			}
			else if(currentMode == IN_MULTI_SELECT) {
				// Leaving multi-select drops every tick before the list is rebuilt without check
				// boxes.
				del_list.clear();
				setSingleAdapter();
				currentMode = IN_NORMAL;
				refresh_extra_menu();
				multiBtn.setSelected(false);
			}
			else {
				ViewManager.unRegister(Playlists.this);
				if(!ViewManager.contains("CyvaTo")) {
					Intent intent = new Intent(Playlists.this, CyvaTo.class);
					startActivity(intent);
				}
				finish();
			}			
		} else {
			// Only keys passed to the superclass can report false; home and back always report
			// true.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
    
    /**
     * The extra menu is hidden in normal mode and shown in multi-select mode; any other mode
     * leaves it as it is and only logs.
     */
    private void refresh_extra_menu() {
    	if(currentMode == IN_NORMAL) {
    		extra_menu_layout.setVisibility(View.GONE);
    	} else if(currentMode == IN_MULTI_SELECT) {
    		extra_menu_layout.setVisibility(View.VISIBLE);
    	} else {
    		Log.i(tag, "cant handle, currentMode = " + currentMode);
    	}
    }
    
    /**
     * Ticks every row of list and adds each row to del_list once, without duplicates.
     */
    private void select_all() {
    	for(HashMap<String, Object> res : list) {
    		res.remove("CHECKBOX");
			res.put("CHECKBOX", "selected");
			if(!del_list.contains(res)) {
				del_list.add(res);
			}
    	}
    	playlist_ListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Clears every tick and removes each row from del_list.
     */
    private void deselect_all() {
    	for(HashMap<String, Object> res : list) {
    		if(del_list.contains(res)) {
    			del_list.remove(res);
    		}
    		res.remove("CHECKBOX");
			res.put("CHECKBOX", "");
    	}
    	playlist_ListAdapter.notifyDataSetChanged();
    }
    
    
    
    /**
     * With more than one ticked row the multi menu is shown, otherwise the long-click menu.
     * Choices are matched by their text, so these string arrays must contain the same strings as
     * context_menu_rename and context_menu_delete.
     */
    private void showOptionMenu() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("");
    	final String[] items;
    	int menu = 0;
    	if(del_list.size() > 1) {
    		menu = R.array.playlist_extra_menu_multi;
    	} else {
    		menu = R.array.playlist_longclick;
    	}
    	items = getResources().getStringArray(menu);
    	
    	builder.setItems(menu, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(items[which].equals(getString(R.string.context_menu_rename))) {
					// Rename needs exactly one ticked row; with more than one it only logs.
					if(del_list.size() == 1) {
						// 重新命名
						HashMap<String, Object> res = del_list.get(0);
						stop_download();
						// 先移除再刪除
						DataBaseHelper.getInstance().RemovePlaylist(res.get("NAME").toString());
						rename_playlist(res);
					} else {
						Log.d(tag, "something wrong... size = " + del_list.size());
					}
				} else if(items[which].equals(getString(R.string.context_menu_delete))) {
					delete_playlists();
				} else {
					Log.i(tag, "select " + items[which]);
				}
			}
		});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }
    
    private void showDeleteWarning() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("");
    	
    	AlertDialog dialog = builder.create();
  	 	dialog.show();
    }
    
    /**
     * Runs deletions off the main thread. onPreExecute copies del_list on the main thread, so the
     * background loop works on a copy of the selection.
     */
    class CB_modified extends AsyncTask<Integer, String, String> {
		boolean del_done = false;
		ArrayList<HashMap<String, Object>> del_targets = null;
		@Override
		protected void onPreExecute() {
			del_targets = new ArrayList<HashMap<String, Object>>(del_list);
		}
		@Override
		protected String doInBackground(Integer... params) {
			// For each target, the .m3u file and a directory with the same path minus ".m3u" are
			// deleted, e.g. "/x/Rock.m3u" and "/x/Rock".
			if(params[0] == DELETE_ALL) {
				Log.w(tag, "size= " + del_targets.size());
				for(HashMap<String, Object> selectedRes : del_targets) {
					Log.v(tag, "刪除 => " + selectedRes.get("PATH"));
					String path = selectedRes.get("PATH").toString();
					File file = new File(path);
					file.delete();
					String dir = path.replace(".m3u", "");
					File file1 = new File(dir);
					if(file1.exists()) {
						FileUtils.deleteFolder(file1);
					}
					// Set once any target is processed, so onPostExecute refreshes only when at
					// least one target was processed; it is never set for an empty selection.
					del_done = true;
				}
				return null;
			}
			// The SELECT_ALL and DESELECT_ALL branches rewrite CHECKBOX marks and del_list on the
			// worker thread.
			for(HashMap<String, Object> selectedRes : list) {
				selectedRes.remove("CHECKBOX");
				if(params[0] == DESELECT_ALL) {
					selectedRes.put("CHECKBOX", "");
					del_list.clear();
				} else if(params[0] == SELECT_ALL) {
					selectedRes.put("CHECKBOX", "selected");
					del_list.clear();
					del_list.addAll(list);
				}
				
			}
			return null;
			
		}
		
		@Override
        protected void onPostExecute(String result) {
            // After a deletion the screen returns to normal mode and rebuilds the list from the
            // directory.
            playlist_ListAdapter.notifyDataSetChanged();
            if(del_done) {
            	currentMode = IN_NORMAL;
            	multiBtn.setSelected(false);
            	refresh();
            }
        }
	}
	
	/**
	 * Renames a playlist while a non-cancelable progress dialog is shown. The argument list must
	 * hold [old name, new name, old path, new path] in that order.
	 */
	class RenamePlaylist extends AsyncTask<ArrayList<String>, String, String> {
		protected void onPreExecute() {
			// 顯示讀取資訊.
			waitDialog = ProgressDialog.show(Playlists.this, "", 
					getResources().getString(R.string.msg_progress_loading), true, false);
		}
		
		@Override
		protected String doInBackground(ArrayList<String>... arg) {
			String name = arg[0].get(0);
        	String new_name = arg[0].get(1);
        	// (1) old path
        	String old_path = arg[0].get(2);
        	String new_path = arg[0].get(3);
			// 先移除再刪除
    		DataBaseHelper.getInstance().RemovePlaylist(name);
			// Both the .m3u file and a directory with the same name minus ".m3u" are renamed, e.g.
			// "/x/Rock" becomes "/x/Jazz"; the results of renameTo are not checked.
			File file = new File(old_path);
			file.renameTo(new File(new_path));
			String dir = old_path.replace(".m3u", "");
        	String new_dir = new_path.replace(".m3u", "");
			File file1 = new File(dir);
			file1.renameTo(new File(new_dir));
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
			// On completion the screen returns to normal mode, the list is rebuilt to show the new
			// name, and the dialog opened in onPreExecute is closed.
			currentMode = IN_NORMAL;
        	multiBtn.setSelected(false);
        	refresh();
        	waitDialog.dismiss();
        }
	}
	
}
