/*
 * Plays one media file or stream full screen, treating it as music or video according to its file
 * extension. onCreate reads the intent extras, splits the "size" extra into a number and a unit,
 * and notes whether the path is an HLS playlist or a local file. onResume builds the controller
 * and starts playback, and once the media is prepared a buffering listener shows or hides a
 * progress dialog. That listener shares bufferingDialog and current_speed with two background
 * tasks, DetectBuffer and MesureSpeed. In video mode, drags at the screen edges change volume or
 * brightness; keys pause, seek, or leave through BackTask.
 */
package com.cyvato.android.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyvato.android.R;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.DeviceUtils;
import com.cyvato.android.util.FileUtils;

public class VideoViewer extends Activity {

	private static final String tag = "VideoViewer";
	private VideoView videoview;
	private MediaPlayer mp;
	private ProgressDialog bufferingDialog;
	private Bundle extras;
	/**
	 * Both branches of onCreate assign path, so this initial value is never what gets played.
	 */
	private String path = "http://192.168.11.68/stream/user/S_5M.m3u8",
			type = "";
	private MediaController mc;
	/**
	 * Compared against 11 before any call to setSystemUiVisibility.
	 */
	int sdk = Build.VERSION.SDK_INT;
	//影片 or 音樂
	private static final int VIDEO = 1, MUSIC = 2;
	/**
	 * Stays VIDEO until onResume sets it from the file extension.
	 */
	private int currentMode = VIDEO;
	private ProgressDialog waitDialog = null;
	/**
	 * Holds the last volume set by a drag, and the volume BackTask restores after stopping.
	 */
	private int vol_keep = 0;
	private String ext = "";
	/**
	 * hls is true when dest contains ".m3u8", and then the arrow keys do not seek. current_speed
	 * true means fast; the buffering listener and MesureSpeed's background thread both write it,
	 * and it starts out false.
	 */
	private boolean hls = false, current_speed;
	private int buffer_size = 1024 * 20;
	/**
	 * speed_fast and speed_slow act as named values for current_speed.
	 */
	private boolean speed_fast = true, speed_slow = false, isLocalFile = false;
	boolean continueVideo = false;
	private String size_with_unit, unit;
	private double size;
	/**
	 * An AsyncTask can be executed only once, so the buffering listener replaces these with new
	 * instances once they reach FINISHED.
	 */
	DetectBuffer dtask;
	MesureSpeed task;
	private boolean needResume = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Fills the screen size in CyvaToEnv, which onResume later uses for the controller
		// padding.
		DeviceUtils.getScreenSize(this);
		
		dtask = new DetectBuffer();
		task = new MesureSpeed();
		
				
		extras = getIntent().getExtras();
		type = extras.getString("type");
		extras.getString("live");
		
		// The number is the text before the first space. The unit is the text from that space up
		// to but not including the last two characters, trimmed. For example, "12.5 MB/s" gives
		// size 12.5 and unit "MB". The value must contain a space and start with a number,
		// otherwise substring or parseDouble throws.
		size_with_unit = extras.getString("size");
		Log.i(tag, "size_with_unit: " + size_with_unit);
		// A missing or empty size leaves size 0 and unit "", and MesureSpeed then always reports
		// slow.
		if(size_with_unit == null || size_with_unit.equals("")){
			unit = "";
			size = 0;
		} else {
			Log.i(tag, "size_with_unit: ++" + size_with_unit + "++");
			unit = size_with_unit.substring(size_with_unit.indexOf(" "), size_with_unit.length() - 2).trim();
			Log.i(tag, "unit: " + unit);
			size_with_unit = size_with_unit.substring(0, size_with_unit.indexOf(" ")).trim();
			Log.i(tag, "size_with_unit: ++" + size_with_unit + "++");
			size = Double.parseDouble(size_with_unit);
		}
		
	    // init looks views up with findViewById, so it must run after the layout is set.
	    setContentView(R.layout.videoview_activity2);
	    init();
		
		// The "local" type plays a fixed file on external storage. It does not set isLocalFile, so
		// the buffering dialog is still shown for it.
		if("local".equals(type)){
			path = Environment.getExternalStorageDirectory().toString()+"/1234.mp4";
			continueVideo = true;
		}else{
			path = extras.getString("dest");
			if(path == null) path = "";
			continueVideo = true;
			
			if(path.lastIndexOf(".m3u8")!=-1){
				hls = true;
			}else{
				hls = false;
			}
			
			// Only "local_file" skips the buffering dialog and the speed check.
			if("local_file".equals(type)){
				isLocalFile = true;
			}
		}
		
    }
	
	private View mVolumeBrightnessLayout;
    private ImageView mOperationBg, mOperationPercent;
    private AudioManager mAudioManager;
    /**
     * 最大声音
     */
    private int mMaxVolume;
    /**
     * 当前声音
     */
    private int mVolume = -1;
    /**
     * 当前亮度
     */
    private float mBrightness = -1f;
    private GestureDetector mGestureDetector;
    
    private void init() {
    	videoview = (VideoView) findViewById(R.id.surface_view);
    	
    	mVolumeBrightnessLayout = findViewById(R.id.operation_volume_brightness);
        mOperationBg = (ImageView) findViewById(R.id.operation_bg);
        mOperationPercent = (ImageView) findViewById(R.id.operation_percent);
    }
    
    //先只有隱藏下方虛擬按鍵
    private void hide_navigation(){
    	if (sdk >= 11) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Setup and playback run only when nothing is playing, so a resume during playback does
    	// not reload the media.
    	boolean status = videoview.isPlaying();
    	
    	if (!status) {

    		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            
    		ext = FileUtils.getExtension(path);
    		Log.d(tag, "ext = "+ext);
    		// The mode is chosen by comparing the icon resource for the extension with the music
    		// icon; music gets a static background in place of video frames.
    		if(IconParser.file_Icon(ext) == R.drawable.music){
    			currentMode = MUSIC;
    			Log.d(tag, "currentMode = MUSIC");
    			
    			videoview.setBackgroundResource(R.drawable.music_bg);
    			
    		}else{
    			currentMode = VIDEO;
    			Log.d(tag, "currentMode = VIDEO");
    		}
    		
    		// A new controller is built on each such resume. It carries the mode so that MUSIC
    		// keeps the controller visible.
    		mc = new MyMediaController(this, currentMode);
    		
    		try {
    			
    			float scale = getResources().getDisplayMetrics().density;
    			Log.d(tag, "density = " + scale);

    			int mc_height = getResources().getDisplayMetrics().heightPixels;
    			Log.d(tag, "height = " + mc_height);
    			
    			int mc_new_height = (int) (scale * 60);

    			Configuration config = getResources().getConfiguration();
    			
    			// A top padding pushes the controller's content toward the bottom of the screen,
    			// with a different offset for each orientation.
    			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    				if (mc.isShown()) {
    					mc.hide();
    				}
    				// 遙控器的絕對座標是固定的, 螢幕會轉而遙控器還是同一個地方, 直橫螢幕切換時強制畫出自己一個畫面隱藏系統的既有畫面
    				mc.setPadding(0, CyvaToEnv.SCREEN_WIDTH - 250, 0, 0);
    				
    				
    			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
    				if (mc.isShown()) {
    					mc.hide();
    				}
    				mc.setPadding(0, CyvaToEnv.SCREEN_HEIGHT - 200, 0, 0);
    			}
    		} catch (Exception e) {
    			Log.w(tag, "設定控制器 padding 高度失敗, " + e.getMessage());
    		}
    		
    		// onTouchEvent uses this detector, so it must exist before the first touch is handled.
    		mGestureDetector = new GestureDetector(this, new MyGestureListener());
    		play_video();
    	}
    }
    
    private void play_video(){
		//如果執行時沒有帶入dest直接return
		if("".equals(path)) {
			Toast.makeText(this, "沒有設定目的檔案", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The buffering listener is attached only inside onPrepared, so no buffering callbacks
		// arrive before the media is ready.
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	 @Override  
             public void onPrepared(MediaPlayer mp) {
        		 long total = videoview.getDuration();
        		 long videoDuration = videoview.getCurrentPosition();
        		 Log.i(tag, "total = "+total+" videoDuration = "+videoDuration);
        		 if (bufferingDialog != null) {
        			 bufferingDialog.cancel();
        		 }
        		 videoview.start();       		 
                 mp.setOnBufferingUpdateListener(bufferupdateListener);
             }  
		});
		
		
		videoview.setMediaController(mc);
		mc.setAnchorView(videoview);
		
		if (mc.isShown()) {
			mc.hide();
		}
		
		// Preparation starts here and runs asynchronously; onPrepared fires later.
		videoview.setVideoPath(path);
		Log.d(tag, "path = "+path);
		videoview.requestFocus();
		
		if(currentMode == VIDEO) hide_navigation();
		
		//遠程檔案顯示載入中對話框, 讓使用者知道仍在緩衝
		if(!isLocalFile){
			// The dialog is indeterminate and cancelable, so the user can dismiss it while
			// loading.
			bufferingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.player_loading_msg), true, true);
			bufferingDialog.show();
		}
    }
    
	
	private MediaPlayer.OnBufferingUpdateListener bufferupdateListener = new MediaPlayer.OnBufferingUpdateListener() {			
			@Override
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				
				// Logs only on multiples of ten percent, such as 0, 10 and 20.
				if(percent%10 == 0){
					Log.d(tag, "buffering : "+percent);
				}
				
			      // Music starts a DetectBuffer poll at 0% and shows the controller once 70% is
			      // buffered. It never runs the speed check.
			      if(currentMode == MUSIC){
			    	  if(percent==0){
			    		  mp = player;
			    		  if(dtask.getStatus()==AsyncTask.Status.PENDING){
					    	 dtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					    	
			    		  }else if(dtask.getStatus()==AsyncTask.Status.FINISHED){
			    			 dtask = new DetectBuffer();
			    			 dtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			    		  }
			    	  }                                                 		    	              
			    	  
			    	  //緩衝滿了, 開始執行
			    	  if(percent>=70){
			    		  mc.show();
			    		  if(bufferingDialog!=null && bufferingDialog.isShowing()){
			    			  bufferingDialog.dismiss();
			    		  }
			    	  }
			    	  
			    	  
			      }else{
			    	  Log.i(tag, "buffering: "+percent+"%");
			    	          
			    	  //遠程影片剛開始網路狀態未知, 檢查網速之前先執行緩衝不跳窗
			    	  if(percent==0){
			    		  mp = player;
			    		  if(!videoview.isPlaying()) videoview.start();
			    		  if(!(bufferingDialog!=null && bufferingDialog.isShowing())) mc.show();
			    		  if(dtask.getStatus()==AsyncTask.Status.PENDING){
					    	 dtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					    	              
			    		  }else if(dtask.getStatus()==AsyncTask.Status.FINISHED){
			    			 dtask = new DetectBuffer();
			    			 dtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			    		  }
			    	  }                                                 		    	              
			    	  
			    	  //緩衝滿50%, 視為網速足夠
			    	  if(percent>=50){
			    		  current_speed = speed_fast;
			    		  if(bufferingDialog!=null && bufferingDialog.isShowing()){
			    			  bufferingDialog.dismiss();
			    		  }
			    		                      		    		              
			    	  }else if(percent<50 && percent>10 && !isLocalFile && task.getStatus()!=AsyncTask.Status.RUNNING){
			    		  Log.i(tag, "task status: "+task.getStatus());
			    		  if(task.getStatus()==AsyncTask.Status.FINISHED){ 
					    	  task = new MesureSpeed();
					    	  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				    	  }else{
				    		  //緩衝開始, 先去執行網速檢查
				    		  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				    	  }
				    	  
			    		  try {
			    			  Thread.sleep(500);
			    		  }catch (InterruptedException e) {
			    			  e.printStackTrace();
			    		  }
				     }
			    	  
			    	 // Uses whatever current_speed holds now, which may be from an earlier check.
			    	 // For example, at 30% on the first check the task has just started,
			    	 // current_speed is still false, and the dialog is shown again.
			    	 if(current_speed){
			    		  if(bufferingDialog!=null && bufferingDialog.isShowing()){
			    			  bufferingDialog.dismiss();
			    		  }
			    	  }else{
			    		  if(bufferingDialog!=null && !bufferingDialog.isShowing()){
			    			  bufferingDialog.show();
			    		  }
			    	  }		    	 	    	 
			      }
			      
			      Log.i(tag, "buffering: "+percent+"%");

			}
		 };



   /**
     * 手势结束
     */
    private void endGesture() {
        // Resetting the markers makes the next drag read the system volume and window brightness
        // again.
        mVolume = -1;
        mBrightness = -1f;
        
        if(currentMode==VIDEO){

	        // Removing the pending message first means an earlier gesture's timer cannot hide the
	        // overlay early; it hides 1.2 seconds after this lift.
	        mDismissHandler.removeMessages(0);
	        mDismissHandler.sendEmptyMessageDelayed(0, 1200);
        }
        
    }
   
    /**
     * Hides the volume and brightness overlay and hides the navigation bar again.
     */
    private Handler mDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mVolumeBrightnessLayout.setVisibility(View.GONE);
			if(sdk >= 11){
				View decorView = getWindow().getDecorView();
				int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; 
				decorView.setSystemUiVisibility(uiOptions);
			}
		}
	};
	
    /**
     * Hides the navigation bar again; ext_sub triggers it.
     */
    private Handler naviDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(sdk >= 11){
				View decorView = getWindow().getDecorView();
				int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; 
				decorView.setSystemUiVisibility(uiOptions);
			}
		}
	};
	
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The controller is hidden on every configuration change.
		if (mc.isShown()) {
			mc.hide();
		}

		int orientation = newConfig.orientation;
				
		int mc_height = getResources().getDisplayMetrics().heightPixels;
		int mc_new_height = (int) (getResources().getDisplayMetrics().density * 48);
		
		
		super.onConfigurationChanged(newConfig);
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// The detector sees each event first. Only events it does not consume reach the ACTION_UP
		// check and the default handling.
		boolean result = mGestureDetector.onTouchEvent(event);

        if (!result) {
            // Masking removes the pointer index, so an up from any pointer matches ACTION_UP.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_UP:
                    endGesture();
                    break;
            }

            result = super.onTouchEvent(event);
        }

        return result;
	}
    
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private Handler mDismissHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mVolumeBrightnessLayout.setVisibility(View.GONE);
            }
        };

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true consumes double taps, so those events do not reach endGesture.
            return true;
        }

       
        //垂直偵測, 峰值
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only video mode reacts to drags. A drag that starts in the right fifth of the width
            // changes volume, one in the left fifth changes brightness, and the middle does
            // nothing. The value passed is the upward travel as a fraction of the height; for
            // example, with height 1000, moving from y 800 to 600 gives 0.2.
            if (currentMode == VIDEO) {
                float mOldX = e1.getX(), mOldY = e1.getY();
                int y = (int) e2.getRawY();
                Display disp = getWindowManager().getDefaultDisplay();
                int windowWidth = disp.getWidth();
                int windowHeight = disp.getHeight();

                if (mOldX > windowWidth * 4.0 / 5)
                    onVolumeSlide((mOldY - y) / windowHeight);
                else if (mOldX < windowWidth / 5.0)
                    onBrightnessSlide((mOldY - y) / windowHeight);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * 滑动改变声音大小
         * 
         * @param percent
         */
        private void onVolumeSlide(float percent) {
            // The base volume is captured once per drag, so percent applies to the volume at the
            // start of the drag rather than adding up on each move.
            if (mVolume == -1) {
                mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (mVolume < 0)
                    mVolume = 0;

                // 显示
                mOperationBg.setImageResource(R.drawable.vol_bg);
                mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
            }

            // Example: max 15, start volume 5, percent 0.2 gives (int) 3 + 5 = 8. The result is
            // clamped to the range 0 through max.
            int index = (int) (percent * mMaxVolume) + mVolume;
            if (index > mMaxVolume)
                index = mMaxVolume;
            else if (index < 0)
                index = 0;

            // 变更声音
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            vol_keep = index;
            // 变更进度条
            ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
            // The bar width is the full bar width scaled by index over max; at 8 of 15, a
            // 300-pixel bar becomes 160 pixels.
            lp.width = findViewById(R.id.operation_full).getLayoutParams().width * index / mMaxVolume;
            mOperationPercent.setLayoutParams(lp);
        }

        /**
         * 滑动改变亮度
         * 
         * @param percent
         */
        private void onBrightnessSlide(float percent) {
            // A negative screenBrightness means the window follows the system setting, so it and
            // zero are treated as 0.5 for the start of the drag.
            if (mBrightness < 0) {
                mBrightness = getWindow().getAttributes().screenBrightness;
                if (mBrightness <= 0.00f)
                    mBrightness = 0.50f;
                if (mBrightness < 0.01f)
                    mBrightness = 0.01f;

                // 显示
                mOperationBg.setImageResource(R.drawable.bright_bg);
                mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
            }
            WindowManager.LayoutParams lpa = getWindow().getAttributes();
            // Example: start 0.5 with percent 0.2 gives 0.7. The value is clamped to the range
            // 0.01 through 1, and the bar is drawn at 70% of full width.
            lpa.screenBrightness = mBrightness + percent;
            if (lpa.screenBrightness > 1f)
                lpa.screenBrightness = 1f;
            else if (lpa.screenBrightness < 0.01f)
                lpa.screenBrightness = 0.01f;
            getWindow().setAttributes(lpa);

            ViewGroup.LayoutParams lp = mOperationPercent.getLayoutParams();
            lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * lpa.screenBrightness);
            mOperationPercent.setLayoutParams(lp);
        }

    }
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.videoviewer_menu, menu);
		return true;
	}
	
	private void ext_sub(){
		// Dropping any pending message restarts the 800 ms delay before the navigation bar is
		// hidden.
		naviDismissHandler.removeMessages(0);
		naviDismissHandler.sendEmptyMessageDelayed(0, 800);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  
		Log.v(tag, "keycode = "+keyCode);
		
		//Key_HOME
		if (keyCode == KeyEvent.KEYCODE_HOME) {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);

			return true;
		}
		
		//Key_Back
		else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Returning true stops the default back handling; the activity finishes only when
			// BackTask completes.
			BackTask task = new BackTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	    	        
			return true;
		}
		
		//Key_Enter
		else if (keyCode == KeyEvent.KEYCODE_ENTER){
			
			Log.v(tag, "Enter");
	        
			if (videoview.isPlaying()) {
				videoview.pause();
			} else {
				videoview.start();
			}        
	        
			return true;
			
		}
		
		//Key_Center
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			Log.v(tag, "中");
			
			return true;
		}
		
		//HLS 串流不處理方向鍵
		else if (hls){		
			// For HLS, the arrow keys fall through to the default handling instead of seeking.
			return super.onKeyDown(keyCode, event);
		}
		
		//Key_LEFT
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			Log.v(tag, "左");
			
			// step定義10秒
			long target = videoview.getCurrentPosition() - 10000;
			if (target <= 0)
				target = 0;
				
			Integer targetInt = (int) target;
				
			Log.i(tag, "targetInt: " + targetInt);
			videoview.seekTo(targetInt);
			return true;
			
		}
		
		//Key_RIGHT
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			Log.v(tag, "右");
			
			// step定義10秒
			long total = videoview.getDuration();
			// Seeks forward 10 seconds, clamped to the duration; at 55000 ms of 60000, the target
			// becomes 60000.
			long target = videoview.getCurrentPosition() + 10000;
			if (target >= total)
				target = total;
			
			Integer targetInt = (int) target;
			
			Log.i(tag, "targetInt: " + targetInt);
			videoview.seekTo(targetInt);
			return true;
			
		}
		
		//Key_UP
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
			Log.v(tag, "上");
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			Log.v(tag, "下");
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reopens the same path and starts it at once. It reuses the listeners already set on the view
	 * and shows no loading dialog.
	 */
	private void reload_buffer(){
		
		//如果執行時沒有帶入dest直接return
		if("".equals(path)){
				Toast.makeText(this, "沒有設定目的檔案", Toast.LENGTH_SHORT).show();
				return;
		}
		
		videoview.setVideoPath(path);
		videoview.requestFocus();
		videoview.start();
		
		if(currentMode == VIDEO) hide_navigation();
		
	}
	
	
	/**
	 * Stops playback, then closes the activity after a half-second background pause.
	 */
	class BackTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
				
			//離開影片前將音量歸零
			vol_keep = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			
			//直接interrupt播放的動作
			videoview.pause();
			videoview.stopPlayback();	        
	        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_keep, 0);
		}
		
		
		@Override
		protected String doInBackground(String... params) {
			
			try {
				Thread.sleep(500);
       		} catch (Exception e) {
       				Log.w(tag, "嘗試休眠失敗, " + e.getMessage());
       		}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) { 
			VideoViewer.this.finish();
		}

	}
	
 
	/**
	 * On a background thread, checks the buffering dialog once a second until it is gone or null.
	 * When the loop ends, it dismisses the dialog on the main thread if it has been shown again.
	 */
	class DetectBuffer extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			
			while(bufferingDialog!=null && bufferingDialog.isShowing()){
				Log.i(tag, "isBuffering");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
	

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i(tag, "Buffer finish");
			if(bufferingDialog!=null && bufferingDialog.isShowing()){
				bufferingDialog.dismiss();
			}
		}

	}
	
	/**
	 * Decides fast or slow by comparing bytes received by the whole device in about one second
	 * with size divided by duration in milliseconds. For example, 10 MB becomes 10240, and over
	 * 600000 ms that gives about 0.017 KB per ms, which is converted to bytes per second (about
	 * 17476) before it is compared with the byte delta.
	 */
	public class MesureSpeed extends AsyncTask<String, String, String> {

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	 
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	Log.i(tag, "unit: "+unit);
	    	Log.i(tag, "size: "+size);
	    	
	    	// With no usable size, the speed counts as slow, so the dialog stays until the buffer
	    	// reaches 50%.
	    	if(size==0 || unit.equals("")){
	    		current_speed = speed_slow;
	    		return null;
	    	}
	    	
    		double size = VideoViewer.this.size;
    		// TrafficStats counts bytes received by the whole device, not only this stream.
    		long totalReciveBefore = TrafficStats.getTotalRxBytes();
    		
    		try {
    			Thread.sleep(1000);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		 
    		long totalReciveAfter = TrafficStats.getTotalRxBytes();
	         
	        // A duration of 0 skips every comparison below and falls through to slow.
	        double totalTime = videoview.getDuration();
	        
	        
	        if(unit.equals("KB") && totalTime!=0){
	        	// The threshold is size in KB times 1024 bytes, times 1000, divided by the
	        	// duration in ms, which gives the bytes per second needed to keep pace.
	        	if((totalReciveAfter-totalReciveBefore) > (size * 1024 * 1000 / totalTime)){
	        		current_speed = speed_fast;
	        	}else{
	        		current_speed = speed_slow;
	        	}
	        	
	        }else if(unit.equals("MB") && totalTime!=0){
	        	// size is rescaled in a local copy, so each run of this task starts from the
	        	// original value.
	        	size = size * 1024;
	        	Log.i(tag, "size: "+size+"KB");
	        	
	        	if((totalReciveAfter-totalReciveBefore) > (size * 1024 * 1000 / totalTime)){
	        		current_speed = speed_fast;
	        	}else{
	        		current_speed = speed_slow;
	        	}
	        	
	        }else if(unit.equals("GB") && totalTime!=0){
	        	// GB becomes KB by two factors of 1024; for example, 2 GB gives 2097152 KB.
	        	size = size * 1024 * 1024;
	        	Log.i(tag, "size: "+size+"KB");
	        	
	        	if((totalReciveAfter-totalReciveBefore) > (size * 1024 * 1000 / totalTime)){
	        		current_speed = speed_fast;
	        	}else{
	        		current_speed = speed_slow;
	        	}
	        	
	        }else if(unit.equals("Bytes") && totalTime!=0){//bytes
	        	// Bytes become KB by dividing by 1024 before the same formula is applied.
	        	size = size / 1024;
	        	Log.i(tag, "size: "+size+"Bytes");
	        	
	        	if((totalReciveAfter-totalReciveBefore) > (size * 1024 * 1000 / totalTime)){
	        		current_speed = speed_fast;
	        	}else{
	        		current_speed = speed_slow;
	        	}
	        	
	        }else{
	        	current_speed = speed_slow;
	        }
	        
	        Log.i(tag, "totalTime: "+totalTime);
	        // Logs the size in KB per ms of duration.
	        if(totalTime!=0) Log.i(tag, "size/totalTime: "+(size / totalTime));
	        Log.i(tag, "totalReciveAfter-totalReciveBefore: "+(totalReciveAfter-totalReciveBefore));
	        Log.i(tag, "current_speed is fast? "+current_speed);
	         
	        return null;
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	         
	    	// Only a fast result dismisses the dialog. A slow result leaves it to the buffering
	    	// listener.
	    	if(current_speed){
	    		if(bufferingDialog!=null && bufferingDialog.isShowing()){
	    			bufferingDialog.dismiss();
	    		}
	    	}
	    }
	}
	
	
	/**
	 * A controller that, in MUSIC mode, stays on screen instead of hiding after the timeout.
	 */
	public class MyMediaController extends MediaController {
		/**
		 * Same values as the outer VIDEO and MUSIC, so the outer mode constants can be passed in.
		 */
		int VIDEO = 1, MUSIC = 2;
		private ImageButton scaleBtn;
		private View mRoot;
		public int type;
		private Context mContext;
		private TextView file_text, elapsed_time_text, total_time_text,
				elapsed_time_dummy, total_time_dummy;

		public MyMediaController(Context context) {
			super(context);
			mContext = context;
		}

		/**
		 * This is the constructor onResume uses. It sets only type.
		 */
		public MyMediaController(Context context, int type) {
			super(context);
			this.type = type;
		}


		public MyMediaController(Context context, AttributeSet attrs) {
			super(context, attrs);
			mRoot = this;
		}

		@Override
		public void show(int timeout) {
			
			if (type == MUSIC) {
				// A timeout of 0 keeps the MediaController visible until hide() is called.
				super.show(0);
			} else {
				super.show(timeout);
			}
		}

	}
	
}
