/*
 * Runs music playback as a started Android service that obeys integer commands sent in the "cmd"
 * extra of each intent, while playback state lives in static fields shared by the main thread and
 * background threads. onStartCommand dispatches each command. getSongs parses the M3U playlist
 * into song_list, and remote URLs are mapped to local files by replacing the site URL with the
 * local playlist folder. playMusic resets and prepares the single MediaPlayer, and onPrepared
 * starts it and launches run, which broadcasts progress about every 200 ms. onCompletion moves to
 * the next playable song, InfoUpdate saves the last played song as JSON, and InfoRead replays it
 * on restore. A download command starts a thread that fetches pending database items over WebDAV
 * and may wait for the user to allow mobile-network use.
 */
package com.cyvato.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvato.android.M3Uparser;
import com.cyvato.android.PlayNow;
import com.cyvato.android.R;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.db.DataBaseHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Started service driven by intents carrying a "cmd" extra. Playback state is kept in static
 * fields and published by broadcasts with action "android.intent.action.progress-cyvato".
 */
public class PlayerService extends Service implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/*
	 * Player Service status
	 */
	private final static String tag 			= "PlayerService"; 
	/**
	 * One player is shared through a static field. onCreate replaces any player left by an earlier
	 * service instance, and onDestroy releases it and sets it to null, which also ends the run
	 * loop.
	 */
	public static MediaPlayer mMediaPlayer 		= null;
	private static boolean isLoop				= false;
	public static boolean LoopEntireList		= false;
	/**
	 * These codes serve both as "cmd" extra values and as current_status values, and are compared
	 * by number, so senders of intents and receivers of the progress broadcast depend on these
	 * exact numbers.
	 */
	public static int PLAYER_STOP 				= 0;
	public static int PLAYER_PLAY 				= 1;
	public static int PLAYER_PAUSE				= 2;
	public static int PLAYER_NEXT				= 3;
	public static int PLAYER_PREVIOUS			= 4;
	public static int PLAYER_SEEK				= 5;
	public static int PLAYER_LOOPALL			= 6;
	public static int PLAYER_NONLOOP			= 7;
	public static int PLAYER_DOWNLOAD			= 8;
	//使用者在 3g 下允許下載
	public static int PLAYER_ALLOW_DOWNLOAD		= 9;
	public static int PLAYER_DENY_DOWNLOAD		= 10;
	public static int PLAYER_RENAME_BREAK		= 11;
	//還原相關
	public static int PLAYER_RESTORE			= 12;
	//正常結束音樂播放並關閉服務
	public static int PLAYER_ENDPLAY			= 13;
	//Seek time
	private static int seek_time				= 0;
	
	//目前播放狀態, 指令 ,音樂清單
	public static int current_status 	= PLAYER_STOP;
	/**
	 * Holds the last command received; onStartCommand overwrites it on each intent before
	 * dispatching.
	 */
	public static int cmd 				= PLAYER_STOP;
	/**
	 * playlist_path is the M3U file that getSongs parses; playlist_name is the folder name
	 * appended to ABOX_PLAYLIST when a song URL is mapped to its local copy.
	 */
	private static String playlist_path	= "";
	private static String playlist_name	= "";
	/**
	 * Index into song_list; onCompletion may briefly set it to -1 so that its following increment
	 * lands on 0.
	 */
	private static int song_index		= 0;
	private static String song_title	= "";
	
	/**
	 * Rebuilt by getSongs on PLAY and on restore. Each entry holds the keys Title, Local_path,
	 * Length, Path and CHECKBOX, and song_index refers to positions in this list.
	 */
	public static ArrayList<HashMap<String, Object>> song_list 
										= new ArrayList<HashMap<String,Object>>();
	
	//用來判斷是否重現建立執行緒(給背景Thread存取)
	private static boolean running 		= false;
	
	//下載允許常數
	public static int ALLOW				= 1;
	/**
	 * Values for download_permission; the download thread returns it to WAITING when it ends, so
	 * the next download run asks again.
	 */
	public static int DENY				= 0;
	public static int WAITING			= -1;
	//現在允許狀態
	private static int download_permission = WAITING;
	//是否正在詢問中
	private static volatile boolean asking		= false;
	//是否想要終止重命名
	private static boolean break_download		= false;
	
	//歌曲列表只有名稱
	ArrayList<String> title_list		= new ArrayList<String>(); 
	
	//用來登入webdav
	private String username		= "";
	private String password		= "";
	
	//Defines whether the service should be force closed
	private boolean force_close = false;
	//用來判斷 broadcast 是否需要做列表更新動作
	private boolean update		= false;
	//下載中
	private boolean downloading	= false;
	/**
	 * Set while a new song is being prepared and cleared in onPrepared; run does not read position
	 * or duration while it is set.
	 */
	private boolean switching_songs = false;
	
	//音訊管理員
	private AudioManager mAudioManager = null;

	CheckDown task = new CheckDown();

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so clients cannot bind; the service is controlled only through intents
		// passed to onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(tag, "onCreate");
		
		super.onCreate();

		// A static player can outlive a destroyed service instance, so it is reset and released
		// before a fresh one is made.
		if(mMediaPlayer!=null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
		// playMusic only prepares the player; playback actually starts in onPrepared through this
		// listener.
		mMediaPlayer.setOnPreparedListener(this);
		
		//取得個人設定(主要為播放器是否開啟循環播放)
		read_pref();
		//取得音訊管理員修改其焦點狀態
		mAudioManager = (AudioManager) this.getSystemService("audio");
		// Asks for lasting focus on the music stream; later focus changes reach
		// mAudioFocusListener, which pauses on any loss.
		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mAudioManager != null){
			Log.i(tag, "audio focus abandoned");
			// Releases the focus requested in onCreate so other apps are no longer paused on this
			// service's behalf.
			mAudioManager.abandonAudioFocus(mAudioFocusListener);
		}
		
		if(mMediaPlayer!=null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		Log.w(tag, "PlayerService onDestroy.... :( ");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		String new_playlist_name, new_playlist_path;
		int new_song_index;
		
		try {
			// A null intent or null extras throws here and is logged by the outer catch, so no
			// command runs.
			Bundle bundle = intent.getExtras();
			if("".equals(bundle))
				return super.onStartCommand(intent, flags, startId);
			
			//Fetch the bundle from intent and switch on the commands given by outside
			cmd	= bundle.getInt("cmd");
			Log.v(tag, "cmd= " + cmd);
			
			new_playlist_name	= bundle.getString("playlist_name");
			new_playlist_path	= bundle.getString("playlist_path"); 
			new_song_index		= bundle.getInt("song_index");
			// Also defaults to 0 when absent; only PLAYER_SEEK uses it.
			seek_time			= bundle.getInt("seek_time");
						
			// For PLAY on the same playlist only the index is taken here; for other commands the
			// new index is just logged, and the PLAY branch below sets song_index in any case.
			if(!playlist_path.equals(new_playlist_path) || cmd != PLAYER_PLAY){
				Log.d(tag, "進入" + playlist_path);
			}else{
				//Play the same tracklist with just updating index
				Log.d(tag, "更新索引 " + song_index + "->" + new_song_index);
				song_index = new_song_index;
			}
					
			Log.d(tag, "cmd= " + cmd);
			
			if(cmd == PLAYER_PLAY){
				
				// Stops the progress thread from sampling the player until onPrepared has started
				// the new song.
				switching_songs = true;
				
				//Stop current playback
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}

				//Will pass in by index a tracklist name and song path every time
				playlist_name	= new_playlist_name;
				// Must be assigned before getSongs, which parses playlist_path and maps URLs with
				// playlist_name.
				playlist_path	= new_playlist_path;		
				
				//Update song list
				song_list = getSongs();
				
				//Fetch the song path to be played by index
				try{
					current_status = cmd;
					
					song_index = new_song_index;
					// "Path" holds the remote URL; the local copy lives under ABOX_PLAYLIST +
					// playlist_name. For example, CYVATO_URL + "/a/b.mp3" maps to ABOX_PLAYLIST +
					// playlist_name + "/a/b.mp3".
					String Path = "" + song_list.get(song_index).get("Path");
					Path = Path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
					
					// An empty list or an index past its end makes get throw; the catch below logs
					// it and current_status stays PLAY.
					playMusic(Path);
					
				}catch(Exception k){
					Log.w(tag, "cmd: play failed, error: " + k.getMessage());
				}
				
			//還原上次播放紀錄
			} else if(cmd == PLAYER_RESTORE){
				
				restore_record();
				
			}else if(cmd == PLAYER_NEXT){
				int next_index;
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				
				// Wraps forward: with 5 songs, index 4 gives 5, which is not below 5, so playback
				// moves to index 0.
				next_index = song_index + 1;
				if(next_index >= song_list.size())
					next_index = 0;
				song_index = next_index;

				try{

					String Path = "" + song_list.get(song_index).get("Path");
					Path = Path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
					
					current_status = PLAYER_PLAY;
					playMusic(Path);
					
				}catch(Exception k){
					Log.w(tag, "cmd: play next failed, error: " + k.getMessage());
				}
			}else if(cmd == PLAYER_PREVIOUS){
				int prev_index;
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				
				// Wraps backward: index 0 gives -1, so with 5 songs playback moves to index 4.
				prev_index = song_index - 1;
				if(prev_index <0)
					prev_index = song_list.size() - 1;
				song_index = prev_index;

				try{

					String Path = "" + song_list.get(song_index).get("Path");
					Path = Path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
					
					current_status = PLAYER_PLAY;
					playMusic(Path);
					
				}catch(Exception k){
					Log.w(tag, "cmd: play prev failed, error: " + k.getMessage());
				}
			}else if(cmd == PLAYER_PAUSE){
				// PAUSE acts as a toggle: a playing player is paused, and a paused one is resumed,
				// but a stopped player stays stopped because it must be prepared again by PLAY.
				if(mMediaPlayer.isPlaying()){
					current_status = PLAYER_PAUSE;
					mMediaPlayer.pause();
				}else if(current_status != PLAYER_STOP){ // a stopped player must be prepared again
					current_status = PLAYER_PLAY;
					mMediaPlayer.start();
				}
			}else if(cmd == PLAYER_SEEK){
				// Seeking is attempted only while the player holds a prepared source, that is in
				// PLAY or PAUSE.
				if(current_status == PLAYER_PAUSE || current_status == PLAYER_PLAY){
					try{
						mMediaPlayer.seekTo(seek_time);
					}catch(Exception k){
						Log.w(tag, "seek failed : " + k.getMessage());
					}
				}
			}else if(cmd == PLAYER_STOP){
				// After stop the player needs a new prepare, so PAUSE will not restart it; only
				// PLAY, NEXT, PREVIOUS or restore bring it back.
				current_status = cmd;
				mMediaPlayer.stop();
			}else if(cmd == PLAYER_ENDPLAY){
				// Also resets the player, dropping its data source, and onCompletion does not
				// advance while status is not PLAYER_STOP... here status becomes ENDPLAY, so
				// completion handling is driven by the value checks there.
				current_status = cmd;
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}else if(cmd == PLAYER_LOOPALL){
				// Read by onCompletion and reported as "loop_all" in broadcasts; this command does
				// not write the preference that read_pref loads.
				LoopEntireList = true;
			}else if(cmd == PLAYER_NONLOOP){
				LoopEntireList = false;
			}else if(cmd == PLAYER_ALLOW_DOWNLOAD){
				// ALLOW and DENY clear asking, which releases the download thread that is polling
				// it.
				download_permission = ALLOW;
				asking				= false;
			}else if(cmd == PLAYER_DENY_DOWNLOAD){
				download_permission = DENY;
				asking				= false;
			}else if(cmd == PLAYER_RENAME_BREAK){
				// Has effect only during a download; the thread checks the flag before each item
				// and clears it when it stops.
				if(downloading)
					break_download = true;
			}else if(cmd == PLAYER_DOWNLOAD){
				// downloading is set here, before the thread starts, so repeated DOWNLOAD commands
				// are ignored while one thread is working.
				if(!downloading){
					downloading = true;
					new Thread(new Runnable(){
						@Override
						public void run() {
							
							// The same intent is reused for every broadcast of this thread, so an
							// extra such as "update" or "asking", once put, stays on all later
							// broadcasts.
							Intent intent1 = new Intent();
					    	intent1.putExtra("playlist_path"	, playlist_path);
					    	intent1.putExtra("progress"			, 0);
					    	intent1.putExtra("elapsed_time"		, 0);
					    	intent1.putExtra("total_time"		, 0);
					    	intent1.putExtra("song_index"		, song_index);
					    	intent1.putExtra("playback_status"	, current_status);
					    	intent1.putExtra("loop_all"			, LoopEntireList);
					    	
					    	ArrayList<HashMap<String, Object>> download_list = DataBaseHelper.getInstance().GetPlaylistDownloadItems();
			    			
			    	    	// A first row whose Path is "text" is a placeholder and is not
			    	    	// downloaded.
			    	    	if(!download_list.isEmpty() && "text".equals(download_list.get(0).get("Path").toString()))
			    	    		download_list.remove(0);
			    	    	
					    	int size = download_list.size();
						    // Each pass downloads the current list and then reads the database
						    // again; the loop ends when no rows remain, on DENY, or on a rename
						    // break.
						    while(size > 0){
						    	downloading	= true;
				    	    	
						    	// check_download_limit returns true when its login fails, so a
						    	// failed login counts as over the limit.
						    	boolean a = check_download_limit(download_list);
						    	
						    	Log.w(tag, "a = " + a + " download_permision = " + download_permission);
						    	//Check...
				    	    	if(connectionIs3G() && a && download_permission != ALLOW && download_permission != DENY && !asking){
				    	    		asking = true;
				    	    		Log.w(tag, "超過 15MB");
				    	    		
				    	    		//Show alert
				    	    		intent1.putExtra("asking"			, asking);
				    	    		intent1.setAction("android.intent.action.progress-cyvato");
				    				sendBroadcast(intent1);
				    				
				    	    		// Polls until a PLAYER_ALLOW_DOWNLOAD or PLAYER_DENY_DOWNLOAD
				    	    		// command clears asking in onStartCommand.
				    	    		while(asking){
				    	    			try{
				    	    				Thread.sleep(200);
				    	    			}catch(InterruptedException e){
				    	    			}
				    	    		}
				    	    		
				    	    		//If not allow, over
				    	    		if(download_permission == DENY)
				    	    			break;		
				    	    		
				    	    	}
				    	    	
				    	    	for(HashMap<String, Object> res : download_list){
				    	    		// A rename break stops this pass; the else branch after the
				    	    		// for loop clears the flags and ends the thread.
				    	    		if(break_download)
				    	    			break;
				    	    		
				    	    		String name			= res.get("NAME").toString();
				    	    		String path			= res.get("Path").toString();
				    	    		// Each row carries its own playlist folder in NAME: with NAME
				    	    		// "L", CYVATO_URL + "/a/b.mp3" becomes ABOX_PLAYLIST +
				    	    		// "L/a/b.mp3".
				    	    		String local_path	= path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + name);
				    	    		//Cut off the file name, keeping the spaces of the folder path
				    	    		String folder_path	= local_path.replace(" ", "%20");
				    	    		// Example: ".../L/a b/c d.mp3" becomes
				    	    		// ".../L/a%20b/c%20d.mp3", is cut after the last "/" to
				    	    		// ".../L/a%20b/", and is turned back into ".../L/a b/".
				    	    		folder_path			= folder_path.substring(0, folder_path.lastIndexOf("/") + 1);
				    	    		folder_path			= folder_path.replace("%20", " ");
				    	    		Log.d(tag, "local_path= " + local_path);
				    	    		Log.d(tag, "folder_path= " + folder_path);
				    	    		
				    	    		File file = new File(folder_path);
				    	    		if(!file.exists()){
				    	    			file.mkdirs();
				    	    		}
				    	    		
				    	    		Log.w(tag, "path = " + path);
				    	    		// A new client is made and logged in for every item.
				    	    		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
				    	    		boolean status = mani.login();
				    	    		
				    	    		if(status){
				    	    			//Change the download path to adopt format of webdav
				    	    			path = path.replace(CyvaToEnv.CYVATO_URL, "/dav/webdav.php");
				    	    			try{
				    	    				mani.download(path, folder_path, false);
				    	    				update = true;
				    	    				
				    	    				//Delete the item file
				    	    				String n = res.get("NAME").toString();
				    	    				String p = res.get("Path").toString();
				    	    				// The row is removed only when download returns
				    	    				// without an exception; a failed row stays in the
				    	    				// table and is tried again on the next pass.
				    	    				DataBaseHelper.getInstance().RemoveFromPlaylistTable(n, p);
				    	    			}catch(Exception e){
				    	    				Log.w(tag, "download error: " + e.getMessage());
				    	    			}
				    	    		}else{
				    	    			// When login fails the row is removed without a download,
				    	    			// so that item leaves the queue.
				    	    			Log.w(tag, "login failed");
				    	    			String n = res.get("NAME").toString();
				    	    			String p = res.get("Path").toString();
				    	    			DataBaseHelper.getInstance().RemoveFromPlaylistTable(n, p);
				    	    		}
				    					
			    	    			// Tells receivers to reload the list after a successful
			    	    			// download; the flag is cleared, but the extra stays on the
			    	    			// reused intent.
			    	    			if(update){
			    	    				intent1.putExtra("update"			, update);
			    	    				intent1.putExtra("asking"			, asking);
			    	    				update = false;
			    	    			}
			 
			    	    			intent1.setAction("android.intent.action.progress-cyvato");
			    	    			sendBroadcast(intent1);
			    	    			
			    	    		}//for
				    	    	
					    	    // After a full pass, the database is read again so that rows added
					    	    // meanwhile are downloaded, and a placeholder row is deleted from
					    	    // the table.
					    	    if(!break_download){
					    	    	
					    	    	//Renew list again
							    	download_list = DataBaseHelper.getInstance().GetPlaylistDownloadItems();
				    				
					    	    	//Stupid way of deleting the initialization item
					    	    	if(!download_list.isEmpty() && "text".equals(download_list.get(0).get("Path").toString())){

					    	    		Log.d(tag, "name = " + download_list.get(0).get("NAME"));
					    	    		Log.d(tag, "path = " + download_list.get(0).get("Path"));
					    	    		
					    	    		DataBaseHelper.getInstance().RemoveFromPlaylistTable("text", "text");
					    	    		download_list.remove(0);
					    	    	}
					    	    	
					    	    	size = download_list.size();
					    	    	
					    	    }else{
				    	    	// On a rename break, every flag and the permission return to their
				    	    	// idle values before the loop is left.
				    	    	break_download = false;
				    	    	downloading	= false;
				    	    	
				    	    	download_permission = WAITING;
				    	    	Log.w(tag, "rename break, 跳出下載");
				    	    	break;
				    	    }
				    	    
						    }//while
						    
				    	    // Normal end: clearing downloading lets a later DOWNLOAD command start
				    	    // a new thread, and WAITING makes it ask again.
				    	    downloading = false;
				    	    download_permission = WAITING;
						}
					}).start();
					
				}//close if(!downloading)
				
			}//close else if(cmd == PLAYER_DOWNLOAD)
		}catch(Exception k){
			Log.w(tag, "PlayerService get Bundle failed: " + k.getMessage());
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Logs in to WebDAV and returns the client's limit check; if login fails it returns true,
	 * treating the list as over the limit.
	 */
	private boolean check_download_limit(ArrayList<HashMap<String, Object>> check_list){
		
		/*
		 * Login first, then use the function checking 
		 * if the total download size is over the limit
		 */
		boolean result = true;
		WebDavManipulate dummy;
		dummy = new WebDavManipulate(CyvaToEnv.CYVATO_URL, 
									 CyvaToSiteInfo.USERNAME,
									 CyvaToSiteInfo.PASSWORD);
		
		if(dummy.login()){
			Log.v(tag, "登入成功, 開始檢查下載總量");
			result = dummy.check_download_limit(check_list); 
		}else
			Log.v(tag, "登入失敗");
		
		return result;
	}
	
	/**
	 * connectionIs3G 獲取 3g 連線狀態
	 * param:
	 * return:
	 * 	true = 3G
	 * 	false= WIFI or other networks
	 */
	public boolean connectionIs3G(){

		// getActiveNetworkInfo returns null with no active network; the exception this causes
		// below is caught and the result is false.
		ConnectivityManager CM = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = CM.getActiveNetworkInfo();
		boolean result = false;
		
		try{
			if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				result = false;
			else if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				result = true;
			else
				result = false;
		}catch(Exception e){
			result = false;
			Log.v(tag, "取得連線類型失敗" + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Any message marks the song list as changed; run adds "update" to its next broadcast and then
	 * clears the flag.
	 */
	Handler download_complete_handler = new Handler () {
	    @Override
	    public void handleMessage(Message msg) {
	    	update = true;
	    	
	    }
	};
	
    /**
     * Downloads one database row into a folder under ABOX_PLAYLIST plus name and removes the row
     * on success; CheckDown calls it for each row of one playlist.
     */
    private void download(HashMap<String, Object> res, String name){
    	String path 		= res.get("Path").toString();
		String local_path 	= path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + name);
		String folder_path  = local_path.substring(0, path.lastIndexOf("/")+1);
		
		File file = new File(folder_path);
		if(!file.exists()){
			file.mkdirs();
		}
		
		//Change the download path to adopt format of webdav
		path 		= path.replace(CyvaToEnv.CYVATO_URL, "/dav/webdav.php");
		
		WebDavManipulate mani = new WebDavManipulate(path, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		boolean status = mani.login();
		
		if(status){
			try{
				mani.download(path, folder_path, false);							
			
				//Delete the item file
				DataBaseHelper.getInstance().RemoveFromPlaylistTable(name, path);
				
			}catch(Exception e){
				Log.w(tag, "error+ " + e.getMessage());
			}    				
		}
    }
    
	/**
	 * Downloads every pending row of one playlist in the background, then on the main thread
	 * removes the listed rows from the database.
	 */
	class CheckDown extends AsyncTask<String, String, String>{

    	ArrayList<HashMap<String, Object>> download_list = new ArrayList<HashMap<String, Object>>();
		String name = "";
    	
		protected void onPreExecute(){
		}
		
		@Override
		protected String doInBackground(String... arg) {
			
			name = arg[0];
	    	download_list = DataBaseHelper.getInstance().GetPlaylistDownloadItem(arg[0]);
	    	
	    	if(download_list.size()>0){
	    		for(HashMap<String, Object> temp : download_list){
    				download(temp, arg[0]);
				}
	    	}
	    	
			return null;
		}

		protected void onPostExecute(String result){
			
			for(HashMap map : download_list){
				
				String song_path = map.get("Path").toString();
				
				//Delete the item file
				 DataBaseHelper.getInstance().RemoveFromPlaylistTable(name, song_path);
			}

		}
    }
	
	@Override
	public void run() {
		// Progress loop: total starts at 1 and position at 0 so the loop runs; it ends once
		// position reaches duration or the player is gone, after which onPrepared starts a new
		// thread for the next song.
		int i = 1;
		int CurrentPosition = 0;
		int total = 1;
		while (mMediaPlayer!=null && CurrentPosition < total) {
			i = (i + 1) % 2;
			// Set on each pass so onPrepared does not start a second progress thread while this
			// one lives.
			running = true;
			try {
				Thread.sleep(200);
				// Samples only while playing and not switching, so while paused it keeps
				// broadcasting the last sampled values.
				if(mMediaPlayer!=null && current_status == PLAYER_PLAY && !switching_songs){
					CurrentPosition = mMediaPlayer.getCurrentPosition();
					total			= mMediaPlayer.getDuration();
					callCheck();
				}
			} catch (Exception e) {
				Log.w(tag, "update failed @ PlayerService");
				Log.w(tag, "error : " + e.getMessage());
			}
			
			Intent intent = new Intent();
	    	
			intent.putExtra("playlist_path"	, playlist_path);
			intent.putExtra("playlist_name"	, playlist_name);
			intent.putExtra("progress"		, CurrentPosition);
			intent.putExtra("elapsed_time"	, CurrentPosition);
			intent.putExtra("total_time"	, total);
			intent.putExtra("song_index"	, song_index);
			
			intent.putExtra("song_title"	, song_title);
			
				intent.putExtra("playback_status"	, current_status);
				
			intent.putExtra("loop_all"			, LoopEntireList);
			
			// "update" is sent once and cleared, so each list change triggers one reload in
			// receivers.
			if(update){
				intent.putExtra("update"			, update);
				update = false;
			}
			intent.setAction("android.intent.action.progress-cyvato");
				    	
			sendBroadcast(intent);

		}

		running = false;
	}

	private boolean callCheck() {
		return false;
	}

	/**
	 * Plays a local file: it returns false if the file is missing, otherwise it resets, sets the
	 * source and prepares synchronously, and start happens in onPrepared. song_index must already
	 * point at this song, since the title is read from song_list, and the result is true only when
	 * prepare succeeded.
	 */
	public boolean playMusic(String Path) {
		boolean result = false;
		final File file = new File(Path);

		if (file.exists()) {
			try {
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(Path);
				mMediaPlayer.prepare();
				
				try{
					HashMap<String, Object> res = song_list.get(song_index);
					String title  = "" + res.get("Title");
					Log.v(tag, "正在播放 : " + title);
					song_title = title;
				}catch(Exception k){
					Log.w(tag, "讀取標題失敗, " + k.getMessage());
				}
				
				//try to save last played songs
				try{
					// song_title is set above first, because InfoUpdate copies the shared fields
					// in onPreExecute when it is launched, so the record holds the new song.
					save_record(Path);
				}catch(Exception z){
					Log.w(tag, "寫入失敗, " + z.getMessage());
				}
				result = true;
			} catch (Exception e) {
				Log.w(tag, "PlayerService plackback error:");
				Log.w(tag, "" + e.getMessage());
			}
		} else {
			Log.w(tag, "plackback failed @ PlayerService");
			Log.w(tag, "local file isn't exist !");
		}
		return result;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(tag, "prepared...ok");
		
		try{
			
			mMediaPlayer.start();
			
			// Lets run resume sampling position and duration for the new song.
			switching_songs = false;
			
			try{
				// Sizes the UI seek bar to the song length in milliseconds; any exception is only
				// logged.
				PlayNow.seekbarProgress.setMax(mMediaPlayer.getDuration());
			}catch(Exception k){
				Log.w(tag, "set progress failed, " + k.getMessage());
			}
			
			//Split a background thread for updating the process of songs
			if(!running){
				Thread thread = new Thread(this);
				thread.start();
				running = true;
			}
			
		}catch(Exception e){
			Log.w(tag, "playback failed : " + e.getMessage());
		}
		
	}

	/**
	 * Moves to the next song that plays: it tries songs in order, counting failures, and stops on
	 * the first success, at the end of the list, or when failures equal the list size.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		/*
		 * For current song exists in system
		 */
		int fail_time = 0;
		
		if(current_status != PLAYER_STOP){
			boolean result = false;
		
			// With looping on and the last song finished, -1 makes the next increment land on 0;
			// with 3 songs, index 2 becomes -1 and then 0.
			if((song_index + 1) == song_list.size() && LoopEntireList)
				song_index = -1;
			
			// Without looping, finishing the last song makes this condition false at once (3
			// songs, index 2: 3 < 3 fails), so nothing more plays.
			while(!result && song_index + 1 < song_list.size()){
				switching_songs = true;
				Log.w(tag, "current = " + song_index);
				//Change current playing song
				song_index++;
				
				if(LoopEntireList && song_index >= song_list.size())
					song_index = 0;
				
				Log.d(tag, "index= " + song_index);
				String Path = "" + song_list.get(song_index).get("Path");
				Path = Path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
				
				Log.d(tag, "path= " + Path);
				
				result = playMusic(Path);
				if(!result)
					fail_time++;
				else
					fail_time = 0;
				
				/*
				 * End if the failure count reaches the playlist size
				 */
				if(fail_time == song_list.size())
					break;
			}
		}else{
			// A stopped player does not advance to the next song.
			Log.d(tag, "停止 =_= ");
			Log.w(tag, "due to time = " + mMediaPlayer.getCurrentPosition());
		}
	}
	
	/**
	 * Parses the M3U at playlist_path into song rows and skips entries with an empty title. A song
	 * whose local copy exists gets its length by preparing a temporary MediaPlayer; other songs
	 * keep their URL and a synchronizing label. It also refreshes title_list, and on any exception
	 * it returns the rows built so far.
	 */
	public ArrayList<HashMap<String, Object>> getSongs(){

		ArrayList<HashMap<String, Object>> list	= new ArrayList<HashMap<String, Object>>();
		ArrayList<String> titles 				= new ArrayList<String>();
		
        try {

        	Log.v(tag, playlist_path);
    		M3Uparser mp = new M3Uparser();
			
    		M3Uparser.M3UHolder mh = mp.parseFile(new File(playlist_path));

    		for(int i=0; i < mh.getSize(); i++)
            {
    			String 				title	=mh.getName(i);
            	String 				url		=mh.getUrl(i);
            	MediaPlayer 		player  = null;
            	HashMap<String, Object> selectedRes = new HashMap<String, Object>();
            	
                if("".equals(title))
                	continue;//For the last line of m3u
                
                //Drop the text after the last line break of the title
                int index = title.lastIndexOf("\n");
            	// Keeps the text before the last line break, for example "Song\nextra" becomes
            	// "Song".
            	if(index != -1){
            		title = title.substring(0,index );
            	}
				titles.add(title);
            	selectedRes.put("Title"		, title);
            	
            	/*
            	 * Change the local_path into local side by replacing the given URL by diferent site 
            	 */
            	String scout = url.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
            	File file = new File(scout);
            	if(file.exists()){
            		selectedRes.put("Local_path", scout);
            		try{
            			File target = new File(scout);
            			player = new MediaPlayer();
            			FileInputStream fis = new FileInputStream(target);
            			try{
            	        	player.setDataSource(fis.getFD());
            			}finally{
            				fis.close();
            			}
						player.prepare(); 
            	        
            	        // Formats the length as m:ss: 125000 ms gives 125 s and "2:05", and 190 s
            	        // gives "3:10".
            	        int sec			= player.getDuration() / 1000;
            	        String show		= "";
	            	        
            	        if(sec%60 < 10){
            	        	show = sec/60 + ":0" + sec%60;
            	        }else
            	        	show = sec/60 + ":" + sec%60;
            	        selectedRes.put("Length", show);
            	        player.reset();
            	        player.release();
            		}catch(Exception e){
            			if(player != null)
            				player.release();
            			Log.d(tag, "Async get length failed.");
            			Log.d(tag, "error: " + e.getMessage());
            		}
            	}else{
            		//Remote path
            		selectedRes.put("Local_path", url);
            	    // The localized label marks a song that is not yet stored on the device.
            	    selectedRes.put("Length", getString(R.string.synchronization) );
            	}
            	
            	selectedRes.put("Path"			, url);
            	selectedRes.put("CHECKBOX"		, "");
            	list.add(selectedRes);
            	
            	
            }
    		
    		//Reload title list 
    		title_list.clear();
    		// title_list keeps the same order as the returned rows, so InfoRead can find a song's
    		// index by its title.
    		title_list.addAll(titles);
            return list;
        }
        catch (Exception e) {
        	return list;
        }
    }

	/**
	 * Builds the same rows for any M3U path without touching service state, but local paths are
	 * mapped with the static playlist_name of the current playlist; titles are not trimmed and the
	 * remote Length text is fixed.
	 */
	public static ArrayList<HashMap<String, Object>> getSongs(String path){
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        
        try {

        	Log.v(tag, path);
    		M3Uparser mp = new M3Uparser();
			
    		M3Uparser.M3UHolder mh = mp.parseFile(new File(path));

    		for(int i=0; i < mh.getSize(); i++)
            {
            	String title=mh.getName(i);
            	String url=mh.getUrl(i);
            	MediaPlayer player = null;
            	HashMap<String, Object> selectedRes = new HashMap<String, Object>();
            	
                if("".equals(title))
                	continue;//For the last line of m3u
                
            	selectedRes.put("Title"		, title);
            	
            	/*
            	 * Change the local_path into local side by replacing the given URL by diferent site 
            	 */
            	String scout = url.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
Log.w("PlayerService", "scout= " + scout);
            	if(new File(scout).exists()){
Log.w("PlayerService", "exist"); 
            		selectedRes.put("Local_path", scout);
            		
            		try{
            			File target = new File(scout);
            			player = new MediaPlayer();
            			FileInputStream fis = new FileInputStream(target);
            			try{
            	        	player.setDataSource(fis.getFD());
            			}finally{
            				fis.close();
            			}
            	        player.prepare();  
						
            	        int sec = player.getDuration() / 1000;
Log.w("PlayerService", "duration= " + sec);       	                	         
            	        String show = "";
            	        
            	        if(sec%60 < 10){
            	        	show = sec/60 + ":0" + sec%60;
            	        }else
            	        	show = sec/60 + ":" + sec%60;

            	        selectedRes.put("Length", show);
            	        player.reset();
            	        
            		}catch(Exception e){
            			Log.d(tag, "Async get length failed.");
            			Log.d(tag, "error: " + e.getMessage());
            		}finally{
            			if(player != null)
            				player.release();
            		}
            	}else{
            		//Remote path
            		selectedRes.put("Local_path", url);
            	    selectedRes.put("Length", "同步中..." );
            	}
            	
            	selectedRes.put("Path"			, url);
            	selectedRes.put("CHECKBOX"		, "");
            	list.add(selectedRes);
            }
            return list;
        }
        catch (Exception e) {
        	return list;
        }

	}
	
	private void download(){
		Thread run = new Thread(new Runnable(){

			@Override
			public void run() {
		    	while(!force_close){
		    		
		    	}
		    	
			}

		});
		
		run.start();
	}
	
	/**
	 * Reads the saved record in the background; playback resumes in InfoRead.onPostExecute on the
	 * main thread.
	 */
	private void restore_record(){
		
		InfoRead task = new InfoRead();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

	}
	
	/**
	 * Each call launches a new InfoUpdate on the shared thread pool.
	 */
	private void save_record(String Path){
		
		InfoUpdate task = new InfoUpdate();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
		
	}
	
	/**
	 * Loads the "pref_music_loop" entry of the "pref" preferences file, with looping off by
	 * default.
	 */
	private void read_pref(){

		SharedPreferences sp = this.getSharedPreferences("pref", MODE_PRIVATE);

		LoopEntireList	= sp.getBoolean("pref_music_loop", false);
		
	}
	
	/**
	 * Writes the current playlist path, playlist name, index, song path and title as one JSON
	 * object to PLAYER_RECORD_PATH under the keys plp, pln, index, path and title. The old file is
	 * deleted first, and the new one is written only if that deletion worked.
	 */
	class InfoUpdate extends AsyncTask<String, String, String>{
		
		String sd_path  	= CyvaToEnv.PLAYER_RECORD_PATH;
		
		private String pl_path 	= "";
		private String pl_name	= "";
		private int index		= 0;
		private String title 	= "";
		private String song_path= "";
		
		@Override
		protected void onPreExecute(){
			//Read the elements from the member variables
			pl_path 	= playlist_path; 
			pl_name 	= playlist_name;
			index		= song_index;
			title		= song_title;
				
		}
		
		@Override
		protected String doInBackground(String... arg) {
			
			try {
				song_path	= arg[0];
				
				/*
				 * Delete the original record first
				 */
				File f = new File(sd_path);
				if(f.exists())
					f.delete();
				
				/*
				 * Store the current playing song information
				 * including playlist path, playlist name and song index 
				 */
				JSONObject object		= new JSONObject();
				
				object.put("plp"	, pl_path);
				object.put("pln"	, pl_name);
				object.put("index"	, index);
				object.put("path"	, song_path);
				object.put("title"	, title);
				
				String charset		= "UTF-8";
				int buffer_size		= 8192;
				File file 			= new File(sd_path);
				
				//若檔案不存在則新增
				//Check if the file doesn't exist then create a new file
				if(!file.exists()){
					Log.d(tag, "寫入本地端檔案" 	);
	                FileOutputStream out	= new FileOutputStream(sd_path);
	                try{
	                OutputStreamWriter osw  = new OutputStreamWriter(out, charset);
	                BufferedWriter bw 		= new BufferedWriter(osw, buffer_size);
	                
	                String rawData = object.toString();
	                
	                // The JSON is written in the platform default encoding, which matches the
	                // default-encoding reader in InfoRead.
	                out.write(rawData.getBytes());
	                
	                out.close();
	                bw.close();
	                }finally{
	                	out.close();
	                }
				}else{
					Log.w(tag, "檔案沒被刪除");
				}
				
			}catch(Exception e){
				Log.w(tag, "寫入紀錄失敗, " + e.getMessage());
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
			
			
		}
		
	}
	
	/**
	 * Reads the saved record in the background, then on the main thread rebuilds song_list and
	 * plays the recorded song or the first song of the playlist.
	 */
	class InfoRead extends AsyncTask<String, String, String>{

		String sd_path  	= CyvaToEnv.PLAYER_RECORD_PATH;
		
		private String pl_path 	= "";
		private String pl_name	= "";
		private int index		= 0;
		private String title	= "";
		private String song_path= "";		
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String,Object>>();
		
		@Override
		protected void onPreExecute(){

		}
		
		@Override
		protected String doInBackground(String... arg) {
			
			try {
				
				File f = new File(sd_path);
				if(f.exists()){
					FileInputStream fis = new FileInputStream(sd_path);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader br = new BufferedReader(isr);
					String content = "";
					
					String temp;
					// Lines are joined without separators; the record is written as a single JSON
					// line.
					while((temp = br.readLine())!= null){
						content += temp;
					}
					br.close();
					
					try{
						JSONObject object 	= new JSONObject(content);
						pl_path 			= object.getString("plp");
						pl_name 			= object.getString("pln");
						index				= object.getInt("index");
						song_path			= object.getString("path");
						title				= object.getString("title");
					}catch(Exception k){
						// When parsing fails, the fields keep their initial values.
						Log.w(tag, "拆解 JSON 失敗, " + k.getMessage());
					}
					
				}else{
					Log.d(tag, "找不到暫存檔");
				}
				
			}catch(Exception e){
				Log.w(tag, "讀取紀錄失敗, " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
			
			/*
			 * Reset playlist properties such as playlist name
			 * and set the playlist list
			 */
			File f = new File(pl_path);
Log.i(tag, "pl_path: " + pl_path);
			// Restores state only when the recorded playlist file still exists.
			if(f.exists()){
				
				playlist_path 	= pl_path;
				playlist_name 	= pl_name;
				song_title		= title;
				song_index		= index;
				
				// getSongs uses the playlist_path just restored and refreshes title_list, which is
				// searched below.
				temp_list = getSongs();
				
				if(temp_list.size() > 0){
					//The recorded index may be out of range once the playlist shrank
					HashMap<String, Object> res = song_index < temp_list.size() ? temp_list.get(song_index) : new HashMap<String, Object>();
					String probe = "" + res.get("Title");
					File m = new File(song_path );
					// When the recorded file exists it is always played, and the three branches
					// differ only in song_index. If the title now sits at position 3 of
					// title_list, song_index becomes 3.
					if(m.exists()){
						
						song_list		= temp_list;		
						if(title.equals(probe)){
		Log.d(tag, "a");	
							//Resume the current song playing
							current_status 	= PLAYER_PLAY;
							playMusic(song_path);
							
						}else if(title_list.contains(title)){
							//Get the action item position
							int new_id = title_list.indexOf(title);
							if(new_id != -1)
								song_index = new_id;
							current_status 	= PLAYER_PLAY;
							playMusic(song_path);
						}else{
							//Resume the current song playing
							current_status 	= PLAYER_PLAY;
							playMusic(song_path);
						}

					}else{
						// The recorded file is gone, so playback starts from the first entry of
						// the rebuilt list.
						Log.w(tag, "音樂被刪掉了");
							if(temp_list.size() > 0){
							song_list = temp_list;
							song_index = 0;
							String Path = "" + song_list.get(song_index).get("Path");
							Path = Path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.ABOX_PLAYLIST + playlist_name);
							
							current_status 	= PLAYER_PLAY;
							playMusic(Path);
						}else{
							current_status 	= PLAYER_STOP;
						}
					}
				
				}else{
			//Not going to play the song because playlist is empty
					current_status 	= PLAYER_STOP;
					Log.i(tag, "音樂清單內沒有歌曲");
			
				}				
			}else{
				Log.w(tag, "清單不存在, 被刪掉了 ??");
			}
		}
		
	}
	
	// This listener pauses playback when another application takes the audio focus.
		private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() 
		{
			// Every kind of focus loss, including one where volume could just be lowered, pauses
			// playback and marks it PAUSE.
			public void onAudioFocusChange(int focusChange) {
				//Phone call will continuously change the focus state.
				switch (focusChange)
				{
					// Focus gain only logs and does not resume, so a PAUSE command is needed to
					// continue playing.
					case AudioManager.AUDIOFOCUS_GAIN:
						Log.i(tag, "audio focus gain");
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				        if (tm != null && tm.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK)  { 

				        }
				        
						break;
						
					case AudioManager.AUDIOFOCUS_LOSS:
						Log.i(tag, "loss audio focus");
						if (mMediaPlayer.isPlaying()){
							mMediaPlayer.pause();
							current_status = PLAYER_PAUSE;
						}
						break;
						
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						Log.i(tag, "loss audio focus transient");
						if (mMediaPlayer.isPlaying()){
							mMediaPlayer.pause();
							current_status = PLAYER_PAUSE;
						}
						
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						Log.i(tag, "loss audio focus transient can dock");
						if (mMediaPlayer.isPlaying()){
							mMediaPlayer.pause();
							current_status = PLAYER_PAUSE;
						}
						break;
				}
			}
		};

		
}
