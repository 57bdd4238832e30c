/*
 * Turns a folder into a playable list of mp3 files and acts as the remote control for a background
 * playback service. onCreate reads the folder, the remote flag and a preload path from the extras,
 * then starts one of two background tasks. Each task collects the mp3 entries, sorts them, finds
 * the preload row, writes a time-named playlist file and hands the rows to the adapter, optionally
 * auto-starting playback. Button, list and seek handlers send command intents, and a broadcast
 * receiver feeds back status, times and the current index into shared fields. When the last song
 * ends without looping, the receiver unregisters itself and sets isCompleted, which each handler
 * checks to register it again before sending.
 */
package com.cyvato.android.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.android.R;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.FolderPlayerService;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.UnitUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the mp3 files of one folder, either remote over WebDAV or local. The sorted list is saved
 * as a JSON file under external storage in .CyvaTo, and FolderPlayerService is driven by intents.
 * Every intent carries cmd, playlist_name, playlist_path and song_index. Commands sent here: 0
 * stop, 1 play index, 2 play/pause toggle, 3 next, 4 previous, 5 seek, 6 loop all on, 7 loop off.
 * Progress comes back on the "android.intent.action.folder_player_progress" broadcast.
 */
public class FolderPlayer extends Activity {	
	
	TextView title_label;	// view container 的自訂標題
	TextView track_title;	//播放中列表時顯示列表中目前播放中的歌曲
	TextView elapsed_time;
	TextView total_time;
	ImageButton playBtn;
	ImageButton prevBtn;
	ImageButton nextBtn;	
	ImageButton loopBtn;
	ListView listview;	
	
	ImageView bar1;
	ImageView bar2;
	ImageView bar3;
	ImageView bar4;
	ImageView bar5;
	/**
	 * True while the five equalizer bar animations are running, so that start or stop is only
	 * called when the playing state actually changes.
	 */
	boolean animate_status = false;	
	
	FolderPlayerAdapter adapter;	
	
	/**
	 * Rows shown in the list, each a map with keys such as itemAbsPath, itemText and itemType;
	 * replaced wholesale by the loader tasks, and its last index is used to detect the end of the
	 * playlist.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
	int current_status = 0;	// 服務狀態: 播放(1)/暫停(2)/停止(0)
	String current_title = "";
	int current_position = 0;	// 播放器/服務目前所指定要正在播放的歌曲的position
	String playlist_path = "";	// 目前要播放的列表路徑
	String playlist_name = "";	// 目前要播放的列表名稱
	boolean looping = false;	// loop all唯讀狀態
	boolean remote = true;		// 列表儲存在本機或遠端
	
	String preload_path = "";	// 開啟後立刻要播放的歌曲路徑
	
	/**
	 * Static, so each findview call rebinds it to the newest screen; the receiver sets its max to
	 * the song length and its progress to the elapsed time, both in milliseconds.
	 */
	public static SeekBar seekbar;
	/**
	 * Set to null in onPause after unregistering, which is how onResume knows it must register a
	 * new one.
	 */
	MyReceiver receiver = null;			
	
	String tag = "FolderPlayer";
		
	ProgressDialog waitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        // The custom title feature has to be requested before setContentView, and its layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
        setContentView(R.layout.folder_player);  
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
        							 WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_player_title);
        
        // Views are looked up before listeners are attached and before the receiver is registered,
        // because both use these fields.
        findview();
		setlistener();
		reg();	// register listener
		
		Bundle bundle = getIntent().getExtras();
		// All three extras are required; if any is missing the screen shows a toast and closes
		// without loading anything.
		if(bundle != null && bundle.containsKey("folder_path") 
				&& bundle.containsKey("remote")
					&& bundle.containsKey("preload")) {			
			
			String folder_path = bundle.getString("folder_path");
			remote = bundle.getBoolean("remote");
			preload_path = bundle.getString("preload");

			Log.d(tag, "folder_path = " + folder_path);
            Log.d(tag, "remote = " + remote );
			
			if (remote) {
				title_label.setText(getResources().getString(R.string.folder_player_title_label));
				// Folder path and preload path travel as arg[0] and arg[1]; the thread pool
				// executor lets the task run even if other tasks are queued on the serial default.
				GetList task = new GetList();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						new String[] {folder_path, preload_path});
			} else {
				title_label.setText(getResources().getString(R.string.folder_player_title_label_local));
				GetLocalList task = new GetLocalList();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						new String[] {folder_path, preload_path});
			}			
			
		} else {
			toast("no payload...");
			finish();
		}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// If unregistering in onPause threw, receiver is still non-null here and no new receiver
    	// is registered.
    	if (receiver == null) {
    		reg();    		
    	}
    }
        
    // 實例化所有元件
    private void findview() {
    	
    	title_label = (TextView) findViewById(R.id.title_label);
    	track_title = (TextView) findViewById(R.id.track_title);
    	elapsed_time = (TextView) findViewById(R.id.elapsed_time);
    	total_time = (TextView) findViewById(R.id.total_time);
    	
    	playBtn = (ImageButton) findViewById(R.id.playBtn); 
    	prevBtn = (ImageButton) findViewById(R.id.prevBtn); 
    	nextBtn = (ImageButton) findViewById(R.id.nextBtn);
    	loopBtn = (ImageButton) findViewById(R.id.loopBtn);
    	
    	seekbar = (SeekBar) findViewById(R.id.seekbar);
    	
    	bar1 = (ImageView) findViewById(R.id.bar1);  
    	bar2 = (ImageView) findViewById(R.id.bar2);
    	bar3 = (ImageView) findViewById(R.id.bar3);
    	bar4 = (ImageView) findViewById(R.id.bar4);
    	bar5 = (ImageView) findViewById(R.id.bar5);
    	
    	listview = (ListView) findViewById(R.id.listview);
    }
	
    // 設定所有元件屬性或監聽
	private void setlistener() {		
		playBtn.setOnClickListener(playBtnClick);
		prevBtn.setOnClickListener(prevBtnClick);
		nextBtn.setOnClickListener(nextBtnClick);
		loopBtn.setOnClickListener(loopBtnClick);		
		listview.setOnItemClickListener(listItemClick);
		seekbar.setOnSeekBarChangeListener(seekbarChange);
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_color));
	}
	
	// find preload position
	private int getPos(ArrayList<HashMap<String, Object>> payload, String preload) {
		// Scans rows in order and returns the index of the first row whose itemAbsPath text equals
		// preload, or -1 if none does; e.g. rows "/m/a.mp3", "/m/b.mp3" with preload "/m/b.mp3"
		// give 1. It is called after sorting, so the index matches the order saved to the playlist
		// file.
		int res = -1;
		
		for (int i = 0; i < payload.size(); i++) {
			HashMap<String, Object> item_res = payload.get(i);
			String compare_path = item_res.get("itemAbsPath") + "";
			if (preload.equals(compare_path)) {
				res = i;
				break;
			}
		}
		
		return res;
	}
	
	// sort payload by name
	private void sortByName(ArrayList<HashMap<String, Object>> payload) {
		// sort by name asc
		FileInfoListComparator sorterOri = FileInfoListComparator.getComparator();
		// The shared comparator is saved first and put back after the sort, so other code that
		// relies on it keeps its own comparator; sort type 0 is set here for this name sort.
		FileInfoListComparator sorter = new FileInfoListComparator.SortByName();
		SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
		FileInfoListComparator.setSort(sort);
		Collections.sort(payload, sorter);
		FileInfoListComparator.setComparator(sorterOri);
	}
	
	// to file
	private void saveToFile(ArrayList<HashMap<String, Object>> payload) throws JSONException, IOException {
		// Each row is reduced to path, text and type, with isPlaying forced to false and remote
		// taken from the field, so the saved list never marks a song as playing.
		JSONArray array = new JSONArray();
		
		for (HashMap<String, Object> entry : payload) {
			JSONObject o = new JSONObject();
			o.put("itemAbsPath", entry.get("itemAbsPath"));
			o.put("itemText", entry.get("itemText"));
			o.put("itemType", entry.get("itemType"));
			o.put("isPlaying", false);
			o.put("remote", remote);
			array.put(o);
		}
		
    	// The hidden folder under external storage is created on first use; mkdirs also creates
    	// any missing parents.
    	File dir = new File(Environment.getExternalStorageDirectory() + "/.CyvaTo/");
    	if (!dir.exists()) {
    		dir.mkdirs();
    	}
    	
		String charset = "UTF-8";
    	int buffer_size = 8192;
    	
    	// The file is named after the current time in milliseconds, so every load writes a new
    	// playlist; playlist_name and playlist_path set here are what every later intent carries
    	// and what the receiver compares broadcasts against.
    	Time t = new Time();
    	t.setToNow();
    	playlist_name = t.toMillis(false) + "";
    	playlist_path = Environment.getExternalStorageDirectory() + "/.CyvaTo/" + playlist_name; 
    	File file = new File(playlist_path);
    	
    	// Any file that already has this exact name is removed before writing.
    	if (file.exists()) file.delete();
    	
    	FileOutputStream out = new FileOutputStream(playlist_path);
		OutputStreamWriter osw = new OutputStreamWriter(out, charset);
		BufferedWriter bw = new BufferedWriter(osw, buffer_size); // 緩衝區大小8KB
		
		// The whole array is written as one JSON text with no line breaks.
		String rawData = array.toString();
		out.write(rawData.getBytes());
		
		out.close();
		bw.close();
	}
	
	private void test() {
        try {
        	// Reads the saved playlist back line by line, joins the lines, parses the JSON array
        	// into row maps and logs each title; any error is only logged.
        	File file = new File(playlist_path);
        	if (file.exists()) {
        		ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
        		FileInputStream fis = new FileInputStream(playlist_path);
        		InputStreamReader isr = new InputStreamReader(fis);
        		BufferedReader br = new BufferedReader(isr);        		
        		String payload = "";
        		
        		while (true) {
        			String line = br.readLine();
        			if (line == null) break;
        			payload += line;
        		}
        		
        		br.close();
        		
        		JSONArray array = new JSONArray(payload);
        		for (int i = 0; i < array.length(); i++) {
        			
        			JSONObject object = array.getJSONObject(i);
        			
        			HashMap<String, Object> item = new HashMap<String, Object>();
        			item.put("itemAbsPath", object.get("itemAbsPath"));
        			item.put("itemType", object.get("itemType"));
        			item.put("itemText", object.get("itemText"));
        			item.put("isPlaying", object.get("isPlaying"));
        			item.put("remote", object.get("remote"));
        			
        			temp.add(item);
        		}
        		
        		for (HashMap<String, Object> info : temp) {
            		String title = info.get("itemText") + "";
            		
            		Log.d(tag, "title = " + title);
            	}
        		
        		return;
        	}
        } catch (Exception e) {
        	Log.w(tag, "讀取清單列表失敗, " + e.getMessage());
        }
	}
	
	// 設定第一次開啟本頁面進來的狀態
	private void init() {
		// 指定adapter
		adapter = new FolderPlayerAdapter(this, list);
		// The adapter is built around the current list object, so this must run again whenever
		// list is replaced.
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	// 監聽點入列表歌曲
	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,  
                View view,  int position, long id) {
				        	
			// After the last song finished the receiver is unregistered, so it is registered again
			// and the flag cleared before asking for a new song.
			if (isCompleted) {
				isCompleted = false;
				IntentFilter filter = new IntentFilter();
	    		filter.addAction("android.intent.action.folder_player_progress");
	    		registerReceiver(receiver, filter);
		    }                     
			
            @SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getAdapter().getItem(position);
            String s = item.get("itemText") + ""; 
            
            Intent intent = new Intent();
			intent.putExtra("cmd", 1);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			// The tapped row index is sent as the song index; it matches the saved file because
			// both come from the same sorted rows.
			intent.putExtra("song_index", position);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
			startService(intent);
		}  		
	};
	
	// 監聽播放鈕  
	private View.OnClickListener playBtnClick = new View.OnClickListener() { 
		@Override
		public void onClick(View v)	{	
			
			// Registers the receiver again but leaves isCompleted set, because the paused branch
			// below still needs it to pick the command.
			if (isCompleted) {
				IntentFilter filter = new IntentFilter();
	    		filter.addAction("android.intent.action.folder_player_progress");
	    		registerReceiver(receiver, filter);
			}
			
			// While playing, cmd 2 toggles to pause and the button switches to the play icon.
			if (current_status == 1) {
				Intent intent = new Intent();
				intent.putExtra("cmd", 2);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", current_position);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
				startService(intent);
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
			}
			else if (current_status == 2) {
				Intent intent = new Intent();
				
				if (isCompleted) {
					isCompleted = false;
					intent.putExtra("cmd", 1);
				} else {
					intent.putExtra("cmd", 2);
				}
				
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", current_position);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);
				startService(intent);
				playBtn.setImageResource(R.drawable.playback_pause_mini_selector); //pause
			} 
			else if (current_status == 0) {
				Intent intent = new Intent();
				intent.putExtra("cmd", 1);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", current_position);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
				startService(intent);
			}		   		
		}  
	};
	
	// 監聽上一首鈕  
	private View.OnClickListener prevBtnClick = new View.OnClickListener() { 
		@Override
		public void onClick(View v)	{	
			// After the last song the receiver was unregistered; it must be registered again.
			if (isCompleted) {
				isCompleted = false;
				IntentFilter filter = new IntentFilter();
	    		filter.addAction("android.intent.action.folder_player_progress");
	    		registerReceiver(receiver, filter);
			}
			Intent intent = new Intent();
			// Only the current index is sent; choosing the previous song is left to the service,
			// and the next broadcast updates current_position.
			intent.putExtra("cmd", 4);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			intent.putExtra("song_index", current_position);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
			startService(intent);        
		}  
	};
	
	// 監聽下一首鈕   
	private View.OnClickListener nextBtnClick = new View.OnClickListener() { 
		@Override
		public void onClick(View v)	{	
			// After the last song the receiver was unregistered; it must be registered again.
			if (isCompleted) {
				isCompleted = false;
				IntentFilter filter = new IntentFilter();
	    		filter.addAction("android.intent.action.folder_player_progress");
	    		registerReceiver(receiver, filter);
			}
			Intent intent = new Intent();
			// Sends cmd 3 with the current index; the service picks the following song and reports
			// it back through the broadcast.
			intent.putExtra("cmd", 3);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			intent.putExtra("song_index", current_position);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
			startService(intent);
		}  
	};
	
	// 循環鈕   
	private View.OnClickListener loopBtnClick = new View.OnClickListener() { 
		@Override
		public void onClick(View v)	{	
			// The local flag flips at once, but each broadcast overwrites looping with the
			// service's loop_all value.
			if (!looping) {
				loopBtn.setImageResource(R.drawable.playback_loop_all_selector);
				command_sender(6);
				looping = true;
			}
			else {
				loopBtn.setImageResource(R.drawable.playback_loop_off_selector);
				command_sender(7);
				looping = false;
			}
		}  
	};
	
	// 監聽播放條   
	private SeekBar.OnSeekBarChangeListener seekbarChange = new SeekBar.OnSeekBarChangeListener() {  
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Runs for user drags and also for every setProgress from the receiver, so each
			// progress broadcast resyncs the play or pause icon with current_status.
			if (current_status == 1) {
				playBtn.setImageResource(R.drawable.playback_pause_mini_selector);
			} else {
				playBtn.setImageResource(R.drawable.playback_play_mini_selector);
			}
		}  
  
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { 
		}  
  
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 只需要在這個seekbar停止的時候發command = 5給 service就好
			int seek_time = seekbar.getProgress();
			
			Intent intent = new Intent();
			intent.putExtra("cmd", 5);
			intent.putExtra("playlist_name", playlist_name);
			intent.putExtra("playlist_path", playlist_path);
			intent.putExtra("song_index", current_position);
			intent.putExtra("seek_time", seek_time);
			intent.setClass(FolderPlayer.this, FolderPlayerService.class);
			startService(intent);
		}  
	}; 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// 按BACK鍵時，若正在播放或暫停則送出停止指令給服務
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
		   
			// Back while playing or paused sends stop so playback does not continue after this
			// screen closes; the key is consumed either way.
			if(current_status == 1 || current_status == 2) {
	    		command_sender(0);
	    	}
			
			finish();
			
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	// show message by toast
	private void toast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}
	
	// send command to service
	private void command_sender(int cmd) {
		// Every command sent through here carries the current seek bar position, even commands
		// that do not seek.
		int seek_time = seekbar.getProgress();
		
		Intent intent = new Intent();
		intent.putExtra("cmd", cmd);
		intent.putExtra("playlist_name", playlist_name);
		intent.putExtra("playlist_path", playlist_path);
		intent.putExtra("song_index", current_position);
		intent.putExtra("seek_time", seek_time);
		intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
		startService(intent);
	}
	
	@Override
	public void onPause() {
    	super.onPause();
    	
    	// 離開時要取消註冊監聽 
    	try { 
    		// unregisterReceiver throws if the receiver is not registered, which is the case after
    		// the last song finished; the catch keeps onPause from crashing.
    		unregisterReceiver(receiver);
    		receiver = null;
    	}
    	catch (Exception e) {
    		Log.w(tag, "取消註冊監聽器失敗, " + e.getMessage());
    	}
    }    
   
    // 接收服務廣播 
    private class MyReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle bundle = intent.getExtras();

			// Status and loop flag are taken from every broadcast, even one for another playlist,
			// before the path check below.
			current_status = bundle.getInt("playback_status");
			looping = bundle.getBoolean("loop_all");
			String path = bundle.getString("playlist_path");
			
			// 只有當這首歌是屬於目前播放器所屬列表時才要接收資料 
			if (playlist_path.equals(path)) {
				bundle.getInt("progress");
				int pass = bundle.getInt("elapsed_time");
				int total = bundle.getInt("total_time");
				
				seekbar.setMax(total);
		        seekbar.setProgress(pass);
				
				String temp;
				// Milliseconds become m:ss; e.g. 65000 gives 65 seconds, 65 % 60 = 5 is under 10
				// so "1:05", and 754000 gives "12:34".
				int temp_time = pass / 1000;
				
				// elapsed time
				if (temp_time % 60 < 10) {
					temp = (temp_time / 60) + ":0" + (temp_time % 60);
				} else {
					temp = (temp_time / 60) + ":" + (temp_time % 60);
				}
				
				elapsed_time.setText(temp);
				
				// total time
				temp_time = total / 1000;
				if (temp_time % 60 < 10) {
					temp = (temp_time / 60) + ":0" + (temp_time % 60);
				} else {
					temp = (temp_time / 60) + ":" + (temp_time % 60);
				}	
				
				total_time.setText(temp);
				
				current_title = bundle.getString("song_title");
				track_title.setText(current_title);
								
				// The service's index for this song is adopted as current_position, so later
				// commands and the last-song check use the service's view.
				int song_index = bundle.getInt("song_index");
	    		
	    		if (song_index != current_position || song_index == current_position) {
	    			try {
						// set current position
						current_position = song_index;					
						
						// set listview playing image
						if(adapter != null && current_status == 1) {
							// The row at the playing index gets the playing marker only while
							// status is playing; any other status clears it.
							adapter.set_index(current_position);
							adapter.playing(true);
							adapter.notifyDataSetChanged();
						} else {
							adapter.playing(false);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						Log.w(tag, "something wrong when setting playing icon, " + e.getMessage());
					}
	    		}
								
				Log.i("AAA", "current status: " + current_status); 
				Log.i("AAA", "current position: " + current_position);	
				Log.i("AAA", "list size: " + list.size());			
				
				// 如果是最後一首而且已經播完且沒有在loop_all狀態，要修改UI
				Log.i("AAA", "pass: " + pass + " total: " + total);
				// The playlist counts as finished when the last row is playing, under 500 ms
				// remain and loop all is off; e.g. 10 rows, index 9, total 200000, elapsed 199600
				// leaves 400, so it stops here.
				if (current_position == list.size() - 1 && (total - pass) < 500
					&& !looping) {
					
					// 已經走到最後了且不重覆播放，設定目前狀態為暫停且設定回播放鈕
					Log.i("AAA", "最後一首歌且不循環，停下來");
					// temp holds the total time string at this point, so the elapsed label shows
					// the full song length.
					elapsed_time.setText(temp);
					// Status becomes paused rather than stopped, so the play button takes the
					// paused branch and uses isCompleted to restart with cmd 1.
					current_status = 2;
					adapter.playing(false);
					adapter.notifyDataSetChanged();
					playBtn.setImageResource(R.drawable.playback_play_mini_selector);
						
					isCompleted = true;
					// The receiver unregisters itself but the field stays non-null, so onResume
					// does not register it again; the handlers do that on the next tap.
					unregisterReceiver(FolderPlayer.this.receiver);
				}
				
				if (current_status == 1) {
					// animation
					if (!animate_status) {
						animate_status = true;
						Drawable ob1 = bar1.getBackground();
						Drawable ob2 = bar2.getBackground();
						Drawable ob3 = bar3.getBackground();
						Drawable ob4 = bar4.getBackground();
						Drawable ob5 = bar5.getBackground();						
						animate(ob1, animate_status);
						animate(ob2, animate_status);
						animate(ob3, animate_status);
						animate(ob4, animate_status);
						animate(ob5, animate_status);
					}
				} else {
					if (animate_status) {
						animate_status = false;
						Drawable ob1 = bar1.getBackground();
						Drawable ob2 = bar2.getBackground();
						Drawable ob3 = bar3.getBackground();
						Drawable ob4 = bar4.getBackground();
						Drawable ob5 = bar5.getBackground();						
						animate(ob1, animate_status);
						animate(ob2, animate_status);
						animate(ob3, animate_status);
						animate(ob4, animate_status);
						animate(ob5, animate_status);
					}
				}
				
			} // "if (playlist_path.equals(path)) {" end 
			
		} // "public void onReceive(Context context, Intent intent) {" end
		
	}
    
    // get list by thread
    class GetList extends AsyncTask<String, String, String> {
    	
    	/**
    	 * Filled on the background thread and handed to list on the UI thread in onPostExecute.
    	 */
    	ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
    	/**
    	 * Stays 0 if login fails or listing throws before getPos runs, so onPostExecute then still
    	 * asks the service to play index 0.
    	 */
    	int preload_index = 0;
    	
		@Override
		protected void onPreExecute() {
			// The wait dialog is shown on the UI thread before loading and dismissed in
			// onPostExecute.
			waitDialog = ProgressDialog.show(FolderPlayer.this, "",
					getString(R.string.dialog_in_progress));
		}  

		@Override
		protected String doInBackground(String... arg) {  
			
			String folder_path = arg[0];
			String preload = arg[1];
			
			try {
				WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, 
						CyvaToSiteInfo.USERNAME, 
						CyvaToSiteInfo.PASSWORD);
				// The folder is only listed after a successful login; on failure payload stays
				// empty and no playlist file is written.
				boolean login_status = mani.login();
				if (login_status) {
					ArrayList<HashMap<String, Object>> temp = 
							mani.list(folder_path, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					
					Log.d(tag, "共 " + list.size() + " 項");
					
					Log.v(tag, "---");
	            	for (HashMap<String, Object> res : temp)
	            	{
	            		String title = res.get("itemText") + "";
	            		// itemType holds the directory flag as text; true rows are folders and are
	            		// skipped.
	            		boolean dir = Boolean.parseBoolean(res.get("itemType") + "");
	            		
	            		if (!dir) {
	            			// The extension is lowercased so "MP3" and "mp3" both pass the check
	            			// below.
	            			String ext = FileUtils.getExtension(title).toLowerCase();
	            			Log.v(tag, "title = " + title);
	            			
	            			if ("mp3".equals(ext)) {
	            				HashMap<String, Object> item = new HashMap<String, Object>();
	            				item.put("itemAbsPath", res.get("itemAbsPath"));
	            				item.put("itemText", res.get("itemText"));
	            				item.put("itemType", res.get("itemType"));
	            				item.put("isPlaying", false);
	            				// Records the remote flag from the field, which is true on this
	            				// path, so each row says where the file lives.
	            				item.put("remote", remote);
	            				payload.add(item);
	            			}
	            		}	            		
	            	}
	            	Log.v(tag, "---");
	            	
	            	// sort by name and save to file 
	            	sortByName(payload);
	            	
	            	// find preload position
	            	preload_index = getPos(payload, preload);
	            	
	            	// saveToFile sets playlist_name and playlist_path on this background thread
	            	// before onPostExecute reads them for the play intent.
	            	saveToFile(payload);
				} else {
					Log.w(tag, "登入失敗");
				}
				
			} catch (Exception e) {
				Log.w(tag, "取得列表失敗, " + e.getMessage());
			}
	    			
			return null;
		}  
		
		@Override
		public void onPostExecute(String result) {
			// when finish, close the progress
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			// set list to adapter
			list = payload;
			init();
			
			Log.d(tag, "preload index = " + preload_index);
			
			// -1 means the preload path is not in the list, so nothing starts automatically.
			if (preload_index != -1) {
				Intent intent = new Intent();
				intent.putExtra("cmd", 1);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", preload_index);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
				startService(intent);
			}
		}
    }
    
    // 取得本機列表清單
    class GetLocalList extends AsyncTask<String, String, String> {
    	
    	ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
    	int preload_index = 0;
    	
		@Override
		public void onPreExecute() {
			waitDialog = ProgressDialog.show(FolderPlayer.this, "",
					getString(R.string.dialog_in_progress));
		}  

		@Override
		protected String doInBackground(String... arg) {  
			
			String folder_path = arg[0];
			String preload = arg[1];
			
			try {
				File f = new File(folder_path);				
				// listFiles returns null when the path is not a readable directory; the loop then
				// throws, the catch logs it, and payload stays empty.
				File[] files = f.listFiles();				
				
				for(int i=0;i<files.length;i++)	{
					File file=files[i];
					
					HashMap<String,Object> res=new HashMap<String, Object>();
					
					String fn = "";    
					String ext = "";
					
					// Folders keep an empty extension, so they never pass the mp3 check; only
					// files whose extension lowercases to "mp3" are kept.
					if (file.isDirectory()) {
						fn = file.getName();
						res.put("itemTime", UnitUtils.convertTime(file.lastModified()));									
						res.put("itemFileImage", String.valueOf(R.drawable.folder_blue));  
						res.put("itemType", true);
						res.put("itemAbsPath", file.getPath());	
						res.put("itemPath", file.getParent());
						res.put("itemText", fn);   
						res.put("itemListCheckBox", "");
					} 
					else {
						fn = file.getName();   
						ext = FileUtils.getExtension(fn).toLowerCase();
						res.put("itemSize", UnitUtils.convertUnit(file.length()));
						res.put("itemTime", UnitUtils.convertTime(file.lastModified()));									
						// The icon resource id for the extension is stored as text, in the same
						// form as the folder icon above.
						res.put("itemFileImage", String.valueOf(IconParser.file_Icon(ext)));
						res.put("itemType", false);
						res.put("itemAbsPath", file.getPath());	
						res.put("itemPath", file.getParent());
						res.put("itemText", fn);	            	
						res.put("itemListCheckBox", "");
					}
					
					if ("mp3".equals(ext)) {
						payload.add(res);
					}
				}         
          			        	            	       
				// sort by name and save to file
				sortByName(payload);
				
				// find preload position
				preload_index = getPos(payload, preload);
				
            	// Writes the sorted local rows and sets the playlist name and path exactly as the
            	// remote loader does.
            	saveToFile(payload);
				
			} catch (Exception e) {
				Log.w(tag, "取得本地列表失敗, " + e.getMessage());
			}
	    			
			return null;
		}  
		
		@Override
		public void onPostExecute(String result) {
			// when finish, close the progress
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			
			// set list to adapter
			list = payload;
			init();
			
			Log.d(tag, "preload index = " + preload_index);
			
			if (preload_index != -1) {
				Intent intent = new Intent();
				intent.putExtra("cmd", 1);
				intent.putExtra("playlist_name", playlist_name);
				intent.putExtra("playlist_path", playlist_path);
				intent.putExtra("song_index", preload_index);
				intent.setClass(FolderPlayer.this, FolderPlayerService.class);         
				startService(intent);
			}
		}
    }
    
	private Handler update_handler = new Handler()
	{
		// handleMessage does nothing, so any message sent to this handler is dropped.
		@Override
		public void handleMessage(Message message)
		{
		}
	};

	// 最後一首播完後為 true，此時監聽器已取消註冊
	private boolean isCompleted = false;	

	// 開始或停止等化器動畫
	private void animate(Object drawable, boolean status) {		
		// Each bar background must be an AnimationDrawable, otherwise this cast throws
		// ClassCastException.
		AnimationDrawable anim = (AnimationDrawable) drawable;

		if (status) {
			anim.start();
        } else {
        	anim.stop();
        }
	}
    
   	// register broadcast listener
    private void reg() {
    	// A new receiver object is created on each call and registered for the progress action
    	// only; the click handlers register this same instance again after completion.
    	receiver = new MyReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("android.intent.action.folder_player_progress");
    	registerReceiver(receiver, filter); 
    	
    	Log.d(tag, "註冊監聽器");
    }
}
