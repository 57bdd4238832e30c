/*
 * Plays a JSON playlist of local files and remote streams through one shared MediaPlayer, driven
 * by command codes that arrive as intent extras in onStartCommand. Each command updates shared
 * fields such as song_index, current_status, switching_songs and LoopEntireList, then loads a song
 * through playMusic. playMusic prepares local files on the spot and hands remote paths to the
 * RemotePlay task, which prepares them asynchronously. onPrepared starts playback and, when no
 * progress thread is running, launches run, which broadcasts the playback state every 500 ms.
 * onCompletion moves on through the list, and play_serial lets a slow RemotePlay notice that a
 * newer song was requested.
 */
package com.cyvato.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvato.android.api.MediaAPI;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.music.FolderPlayerCMD;
import com.cyvato.android.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderPlayerService extends Service implements Runnable,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Static, so a player left by an earlier instance can be released in onCreate; every callback,
	 * the progress thread and RemotePlay all work on this one object.
	 */
	public static MediaPlayer mMediaPlayer = null;
	String playlist_path = "";
	String playlist_name = "";
	/**
	 * Position in song_list of the current song; next and previous wrap it around the ends of the
	 * list.
	 */
	int song_index = 0;
	String song_title = "";
	/**
	 * Entries built by getSongs, each with the keys itemAbsPath, itemType, itemText, isPlaying and
	 * remote; only command 1 replaces the list.
	 */
	ArrayList<HashMap<String, Object>> song_list = new ArrayList<HashMap<String, Object>>();
	ArrayList<String> title_list = new ArrayList<String>();
	boolean LoopEntireList = false;
	/**
	 * Playback state reusing the command codes: 0 is stopped, 1 is playing and 2 is paused. run
	 * reads positions only at 1, and seeking needs 1 or 2.
	 */
	int current_status = 0;
	/**
	 * True while the progress thread runs; onPrepared checks it so a second thread is started only
	 * when none is alive.
	 */
	boolean running = false;
	/**
	 * When true, the next broadcast carries an update extra and the flag is cleared.
	 */
	boolean update = false;	
	/**
	 * Set while a new song is being loaded, so the progress thread does not read position and
	 * duration mid-switch; onPrepared clears it.
	 */
	boolean switching_songs = false;
	/**
	 * Incremented by each playMusic call. A RemotePlay captures it when created and compares it
	 * later to tell whether it is still the latest request; it is volatile because that comparison
	 * runs on a pool thread.
	 */
	volatile int play_serial = 0;
	int cmd = 0;
	/**
	 * Seek target passed to MediaPlayer.seekTo, so it is in milliseconds.
	 */
	int seek_time = 0;
	
	AudioManager mAudioManager = null;
	
	String tag = FolderPlayerService.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, never bound, so clients reach it only through startService
		// intents.
		return null;
	}
	
	public void onCreate(){
		Log.i(tag, "onCreate");
		super.onCreate();
		// A player left in the static field by an earlier instance is released before a fresh one
		// is created.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Focus changes are delivered to mAudioFocusListener, which pauses playback on every kind
		// of loss.
		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public void onDestroy(){
		super.onDestroy();
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(mAudioFocusListener);
			Log.i(tag, "audio focus abandoned");
		}
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			}
			catch (IllegalStateException e) {
				// stop is not valid before any song has been prepared
				Log.w(tag, "stop failed, " + e.getMessage());
			}
			// After release the field is nulled, which also ends the progress loop in run.
			mMediaPlayer.release();
			mMediaPlayer = null;			
		}
		
		Log.w(tag, "FolderPlayerService onDestroy");
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {			
		try {
					// A null intent or missing extras throw here or on the next reads, and the
					// outer catch only logs them.
					Bundle bundle = intent.getExtras(); 

					if( "".equals(bundle) ){
						
					}
					else{
						// getInt gives 0 for a missing key, so an intent without cmd acts as stop.
						cmd = bundle.getInt("cmd");
						Log.d(tag, "cmd = " + FolderPlayerCMD.trans(cmd));
						String new_playlist_name = bundle.getString("playlist_name");
						String new_playlist_path = bundle.getString("playlist_path");
						int new_song_index = bundle.getInt("song_index");
						seek_time = bundle.getInt("seek_time");
						
						if (cmd == 1) { // play a new song
							// Raised before stopping so the progress thread stops reading
							// positions until onPrepared clears it.
							switching_songs = true;
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
							}
							
							playlist_name = new_playlist_name;
							playlist_path = new_playlist_path;
							song_index = new_song_index;
							
							// The playlist file is read only here. If it is missing or unreadable
							// the list is empty, so the get below throws and is logged.
							song_list = getSongs();
							
							current_status = cmd;
							
							try {
								// Concatenating with an empty string turns a missing key into the
								// text null rather than throwing.
								String path = "" + song_list.get(song_index).get("itemAbsPath");		
								Log.d(tag, "play: " + path);
								// parseBoolean yields false for anything but true in any case, so
								// entries without remote play as local files.
								boolean remote = Boolean.parseBoolean("" + song_list.get(song_index).get("remote"));
								playMusic(path, remote);									
							}
							catch (Exception e) {
								Log.w(tag, "cmd: play failed, " + e.getMessage());
							}
							
						}	
						else if (cmd == 0) { // stop
							current_status = cmd;
							mMediaPlayer.stop();	
							
						}
						else if (cmd == 3) { // next song
							// Stopping and resetting first frees the player before the next song
							// loads.
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
								mMediaPlayer.reset();
								Log.d(tag, "stop first");
							}													
							int next_index = song_index + 1;
							
							// Wraps past the last entry: with 5 songs, index 4 goes to 0.
							if (next_index >= song_list.size()) {
								next_index = 0;
							}
							song_index = next_index;
							try {
								String path = "" + song_list.get(song_index).get("itemAbsPath");		
								Log.d(tag, "play: " + path);
								// Marked as playing before loading, so the progress thread resumes
								// once onPrepared clears switching_songs.
								current_status = 1;
								boolean remote = Boolean.parseBoolean("" + song_list.get(song_index).get("remote"));
								playMusic(path, remote);								
							}
							catch (Exception e) {
								Log.w(tag, "cmd play next failed, error : " + e.getMessage());
							}												
						}
						else if (cmd == 4) { // previous song
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
								mMediaPlayer.reset();
								Log.d(tag, "stop first");
							}													
							int prev_index = song_index - 1;
							// With 5 songs, index 0 goes to 4; on an empty list it becomes -1 and
							// the get below throws into the catch.
							if (prev_index < 0) {
								prev_index = song_list.size() - 1;
							}
							song_index = prev_index;
							try {
								String path = "" + song_list.get(song_index).get("itemAbsPath");		
								Log.d(tag, "play: " + path);
								current_status = 1;
								boolean remote = Boolean.parseBoolean("" + song_list.get(song_index).get("remote"));
								playMusic(path, remote);
								
							}
							catch (Exception e) {
								Log.w(tag, "cmd play prev failed, error : " + e.getMessage());
							}																		
						}	
						else if (cmd == 2) { // pause / resume
							
							// Toggles the state: a playing song is paused, and any non-stopped
							// state resumes through start.
							if (mMediaPlayer.isPlaying()) {
								current_status = 2;
								mMediaPlayer.pause();
							    
							}
							else if (current_status != 0) { // a stopped player must be prepared again
								current_status = 1;
								mMediaPlayer.start();
							}
						}
						else if (cmd == 5) { // seek
							// Seeks only while a song is loaded, playing or paused.
							if (current_status == 1 || current_status == 2) {
								Log.i(tag, "seek to " + seek_time);
								try {
									mMediaPlayer.seekTo(seek_time);
								}
								catch (Exception e) {
									Log.w(tag, "seek failed, " + e.getMessage());
								}
							}
						}	
						else if (cmd == 6) { // loop entire list
							// Read only by onCompletion and the broadcast; next and previous wrap
							// whatever its value.
							LoopEntireList = true;
						}
						else if (cmd == 7) { // no loop
							LoopEntireList = false;
						}	
						
					}
					
					
					
				} 
				catch (Exception e) {
					Log.w(tag, "service get bundle failed, " + e.getMessage());
				}
		// Returns Service's default restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads playlist_path as a single JSON array and maps each object to the five keys the player
	 * uses. A missing file gives an empty list, and a read or parse error, including a missing
	 * key, returns the entries built before it.
	 */
	private ArrayList<HashMap<String, Object>> getSongs() {
		ArrayList<HashMap<String,Object>> songList = new ArrayList<HashMap<String, Object>>();
		ArrayList<String> titleList = new ArrayList<String>();
		
		try {
			File file = new File(playlist_path);

			if (file.exists()) {
				FileInputStream fis = new FileInputStream(playlist_path);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);

				String line = "";
				String data = "";

				while ((line = br.readLine()) != null) {
					// Lines are joined with their line breaks dropped before parsing.
					data += line;
				}

				br.close();

				JSONArray jArray = new JSONArray(data);

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);

					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("itemAbsPath", json_data.get("itemAbsPath"));
					item.put("itemType", json_data.get("itemType"));
					item.put("itemText", json_data.get("itemText"));
					item.put("isPlaying", json_data.get("isPlaying"));
					item.put("remote", json_data.get("remote"));
					songList.add(item);
										
					titleList.add("" + json_data.get("itemText"));							
				}
				
				

			}
		} catch (Exception e) {
			Log.w(tag, "" + e.getMessage());
		}
		
		return songList;
	
	}
	
	// 更新音樂進度
	public void run() {
		// Broadcasts every 500 ms until the last read position reaches the last read duration or
		// the player is released. total starts at 1 so the loop runs before any duration is known.
		int CurrentPosition = 0, total = 1, first = 1;
		int refresh_rate = 500;
		while (mMediaPlayer != null && CurrentPosition < total) {
			first = (first + 1) % 2;
			running = true;
			try {								
				Thread.sleep(refresh_rate);
																					
				// Position and duration are read only while playing and not switching. Otherwise
				// the previous values are broadcast again, so a paused song keeps showing where it
				// stopped.
				if (mMediaPlayer != null  && current_status == 1 && !switching_songs) {
					if (mMediaPlayer.isPlaying()) {
					CurrentPosition = mMediaPlayer.getCurrentPosition();
					total = mMediaPlayer.getDuration();			
					}
				}				

			} catch (Exception e) {
				Log.w(tag, "update failed");
				Log.w(tag, "error : " + e.getMessage());
			}
			
			// Each broadcast carries the whole state, and receivers pick it up by the action set
			// below.
			Intent intent = new Intent();			
			intent.putExtra("progress", CurrentPosition);//Progress
			intent.putExtra("elapsed_time", CurrentPosition);//ElapsedTime
			intent.putExtra("total_time", total);//TotalTime
			intent.putExtra("song_index", song_index);		
			intent.putExtra("song_title", song_title);
			intent.putExtra("playback_status", current_status);
			intent.putExtra("loop_all", LoopEntireList);
			intent.putExtra("playlist_path", playlist_path);
			
			// The update extra goes out in a single broadcast and is then cleared.
			if (update) {
				intent.putExtra("update", update);
				update = false;
			}
			
			 
	        intent.setAction("android.intent.action.folder_player_progress");
	        
	         
	        sendBroadcast(intent);	        
			
		}
		running = false;
	}	

	/**
	 * Returns false only when loading fails at once. For a remote path, true means the task was
	 * started, not that the stream will play. Bumping play_serial makes a RemotePlay still working
	 * on an earlier song drop its later steps.
	 */
	private boolean playMusic(String path, boolean remote) {
		boolean result = true;
		play_serial++;
		
		if (remote) {
			Log.d(tag, "remote");
			
			try {				
				String filename = new File(path).getName();
				// Strips the base URL constant and then the file name, leaving the directory: for
				// base plus /music/a.mp3 this gives /music/ and a.mp3.
				String dir_path = path.replace(CyvaToEnv.CYVATO_URL, "");
				dir_path = dir_path.replace(filename, "");															

				RemotePlay task = new RemotePlay();
	            // The pool executor keeps the task from queuing behind other AsyncTasks, which
	            // otherwise run one at a time.
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, dir_path, filename);				
			}
			catch (Exception e) {
				Log.w(tag, "撥放失敗, " + e.getMessage());
				result = false;		
			}																		
			
		}
		else {
			File file = new File(path);	
			
			if (file.exists()) {
				
				try {	
					// reset returns the player to idle, which setDataSource requires, and prepare
					// blocks until the file is ready.
					mMediaPlayer.reset();					
					mMediaPlayer.setDataSource(path);
					mMediaPlayer.prepare();
					
					try {
						String title = FileUtils.getName(path);		
						Log.v(tag, "正在撥放 : " + title);
						song_title = title;
					}
					catch (Exception k) {
						Log.w(tag, "讀取標題失敗, " + k.getMessage());

					}					
				}
				catch (Exception e) {
					Log.w(tag, "撥放失敗, " + e.getMessage());
					result = false;		
				}																	
				
			}
			else {
				Log.w(tag, "無法撥放, 檔案不存在");
				result = false;		
			}
		}
		
		return result;		
	}
	
	// 播放遠端音訊檔案
	class RemotePlay extends AsyncTask<String, String, String> {
		String path = "";
		String dir_path = "";
		String filename = "";
		String remote_path = "";
		/**
		 * Captured when the task is created on the calling thread, so it records which request
		 * this task serves.
		 */
		int serial = play_serial;
		
		@Override
		protected String doInBackground(String... arg) {
			path = arg[0];
			dir_path = arg[1];
			filename = arg[2];
			
			//付上認證的path
			remote_path = MediaAPI.getInstance().getAudioStreamUrl(CyvaToSiteInfo.USERNAME, dir_path, filename);
		
			// The authenticated stream URL is fetched off the main thread first. If another song
			// was requested meanwhile, or the player is gone, the task stops before touching the
			// player.
			Log.d(tag, "remote path = " + remote_path);
			if (mMediaPlayer == null || serial != play_serial) {
				return null;
			}
			
			// If setDataSource fails, its error is only printed; prepareAsync on the still-idle
			// player then throws IllegalStateException, which the catch below handles.
			mMediaPlayer.reset();
			
			try {
				mMediaPlayer.setDataSource(remote_path);
			} 
			catch (IllegalArgumentException e) {				
				e.printStackTrace();				
			} 					  	
			catch (SecurityException e) {				
				e.printStackTrace();				
			} 
			catch (IllegalStateException e) {					
				e.printStackTrace();				
			} 
			catch (IOException e) {				
				e.printStackTrace();				
			}
		
			try {						
				// Preparation finishes in onPrepared, which starts playback.
				mMediaPlayer.prepareAsync();
								
				// After 2 s, if this song is still the one wanted but nothing plays, the stream is reset and
				// prepared once more; there is no further retry.
				Thread.sleep(2000);
				
				// still not playing after the wait: prepare the stream once more
				if (current_status == 1 && serial == play_serial && !mMediaPlayer.isPlaying()) {
					Log.d(tag, "prepare twice");
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(remote_path);
					mMediaPlayer.prepareAsync();
				}				
			} 
			catch (IllegalStateException e) {				
				e.printStackTrace();
			} 	
			catch (Exception e) {								
				Log.w(tag, "" + e.getMessage());								
			}
			
			
			return null;			
		}
		
		/**
		 * Runs on the main thread after the background step, whether or not preparing succeeded;
		 * the title is left alone when another song was chosen meanwhile.
		 */
		public void onPostExecute(String result) {
			if (serial != play_serial) {
				return;
			}
			try {
				// The title comes from the original path, not the authenticated URL.
				String title = FileUtils.getName(path);		
				Log.v(tag, "正在撥放 : " + title);
				song_title = title;										
			}
			catch (Exception k) {
				try {
					Log.w(tag, "讀取標題失敗, " + k.getMessage());
				}
				catch (Exception e2) {
					Log.w(tag, "播放失敗, " + e2.getMessage());
				}
				

			}			
		}
	}
	
	
	/**
	 * Starts every prepared song, local or remote, and clears switching_songs so progress reading
	 * resumes.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(tag,"prepared ok");
		try {
			mMediaPlayer.start();
			switching_songs = false;
			
			// Also set here, not only inside run, so a second onPrepared before the new thread
			// starts does not launch another.
			if (running == false) {
				(new Thread(this)).start();
				running = true;
			}
			
		} 				
		catch (Exception e) {								
			Log.w(tag, "撥放失敗, " + e.getMessage());
		}
		
	}
	
	// 音樂播放完畢時的處理
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Decides what follows a finished song. Status 0 ends here. At the last entry with looping
		// on, the index becomes -1 so the loop below plays entry 0. At the last entry without
		// looping, playback stops and the loop exits on its first check.
		Log.d(tag, "complete");					
		boolean result = false;		
		int fail_time = 0;
		if (current_status == 0) { // 結束播放
			Log.d(tag, "停止");
			Log.w(tag, "due to time = " + mMediaPlayer.getCurrentPosition());
			return;
		}
		else if (song_index + 1 == song_list.size() && LoopEntireList) {
			song_index = -1;
		}
		else {
			Log.d(tag, "index = " + song_index + ", loop: " + LoopEntireList);
			if (song_index + 1 == song_list.size()) {				
				cmd = 0;
				current_status = cmd;
				mMediaPlayer.stop();	
			}
		}
		
		// Each pass returns once a song has started loading or no entry follows. Otherwise it
		// plays the next entry. With 3 songs after index 0: index 1 is tried, and if it fails
		// index 2 is tried; if that fails too, the next pass finds no entry after 2 and returns.
		do  {
			if (result || (song_index + 1 >= song_list.size())) {
				return;
			}
			// Stops the progress thread from reading positions while the next song loads.
			switching_songs = true;
			Log.w(tag, "current = " + song_index);
			song_index++;
			if (LoopEntireList && song_index >= song_list.size()) {
				song_index = 0;
			}							
			
			Log.d(tag, "index = " + song_index);
			String path = "" + song_list.get(song_index).get("itemAbsPath");
			Log.d(tag, "play: " + path);
			boolean remote = Boolean.parseBoolean("" + song_list.get(song_index).get("remote"));
			result = playMusic(path, remote);
			Log.i(tag, "continue play " + song_index + " result:" + result);
			if (!result) {
				fail_time++;
			}
			else {
				fail_time = 0;
			}
		}
		while (fail_time != song_list.size());
	}
	
	private void read_pref() {		
		// 是否循環播放
		LoopEntireList = this.getSharedPreferences("pref", 0).getBoolean("pref_music_loop", false);            
	}
	
	/**
	 * Pauses on any loss of focus, including the duck case, and marks status 2. On regaining focus
	 * playback is not resumed here, so a client must resume it with command 2.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.i(tag, "loss audio focus transient can dock");
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();					
					current_status = 2;
				}
					
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.i(tag, "loss audio focus transient");
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();					
					current_status = 2;
				}				
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.i(tag, "loss audio focus");
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();					
					current_status = 2;
				}				
				break;
			case 1: // AUDIOFOCUS_GAIN
				Log.i(tag, "audio focus gain");
				boolean phoneIsInUse = false;
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
						phoneIsInUse = true;
					}
				}
				break;
			default:
                break;			
			}
		}
	};
}
