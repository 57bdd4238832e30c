/*
 * Shows an album as a swipeable slideshow, reading the image list from a JSON file, fetching
 * missing images through a WebDavManipulate session into a local folder, and decoding only the
 * pages near the current one. On resume a background task reads the list, logs in and downloads
 * the current image and its neighbours, then builds one ImageView per entry, installs the adapter
 * and listeners and starts auto-play. Every page change, button press or auto-play tick decodes
 * the two neighbouring pages. A second background task then downloads around the new page and
 * frees bitmaps two pages away, blocking paging through the static recycling flag. List paths
 * become local files by swapping the site URL for the album folder held in a static field, and a
 * static play/pause mode is read by the play button, the focus listeners and the auto-play
 * runnable.
 */
package com.cyvato.android.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.initial.CustomPagerAdapter;
import com.cyvato.android.service.WebDavManipulate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose lifecycle drives loading: onCreate binds views and reads extras, onResume reloads
 * everything, and onPause stops auto-play.
 */
public class AlbumViewer2 extends Activity {

	/**
	 * Values of currentMode; the play button toggles between them, and the autoplay runnable keeps
	 * ticking only in IN_PLAY.
	 */
	private static final int IN_PAUSE = 1;
	private static final int IN_PLAY = 2;

	/**
	 * Shared by all instances; created and logged in by LoadAndSee before it first calls load_pic.
	 */
	private static WebDavManipulate mani = null;
	/**
	 * Set while a LoadAndClear task runs; the buttons and autoplay skip moving the pager while it
	 * is true.
	 */
	private static boolean recycling = false;
	/**
	 * Local album root copied from folder_path in onResume; every path rewrite swaps
	 * CyvaToEnv.CYVATO_URL or the WebDAV prefix for it.
	 */
	private static String sd_path = "";
	/**
	 * Static, so it is shared with other instances of this activity; onResume and onPause both
	 * force it back to IN_PAUSE.
	 */
	private static int currentMode = IN_PAUSE;

	CustomViewPager mPager;
	CustomPagerAdapter adapter;
	private ProgressDialog waitDialog;
	private TextView header = null;
	private ImageButton playBtn = null;	// 播放
	private ImageButton backBtn = null;	// 退出
	private ImageButton prevBtn = null;	// 上一則
	private ImageButton nextBtn = null;	// 下一則
	/**
	 * Page shown first; addview decodes only this page and its two neighbours, and LoadAndSee
	 * downloads the same three.
	 */
	private int current_index = 0;	// 起始頁面

	/**
	 * One ImageView per entry of target at the same index, so a pager position indexes both lists.
	 */
	private ArrayList<View> viewlist = new ArrayList<View>();
	/**
	 * Last pixel offset reported by onPageScrolled, compared with the next one to set right or
	 * left during a drag.
	 */
	private int last_value = 0;
	private boolean isScrolling = false;
	private boolean right = false;
	private boolean left = false;
	private FixedSpeedScroller scroller;	// 轉頁面用

	private Timer timer;
	private Handler handler;	// 自動播放用
	private String tag = "AlbumViewer2";
	private String folder_path = "";	// 相簿路徑
	private String list_filepath = "";	// 清單路徑
	private String dir_path = "";	// 回到上一層用 .. 的點點在哪個資料夾路徑
	/**
	 * Each map holds LOCAL_PATH, REMOTE_PATH, itemAbsPath and itemText from one list entry; only
	 * the last two are read here.
	 */
	private ArrayList<HashMap<String, Object>> target = new ArrayList<HashMap<String, Object>>();	// 清單內容


	@Override
	protected void onStart() {
		super.onStart();

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, and the custom title layout is
		// applied only after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_album_viewer);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
			R.layout.image_album_title);

		// Without extras the three paths stay empty strings.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			folder_path = bundle.getString("folder_path");
			list_filepath = bundle.getString("list_filepath");
			dir_path = bundle.getString("dir_path");
			Log.v(tag, "folder_path = " + folder_path);
			Log.v(tag, "list_filepath = " + list_filepath);
			Log.v(tag, "dir_path = " + dir_path);
		}
		findviews();
	}


	/**
	 * 抓取UI元件
	 */
	private void findviews(){
		mPager = (CustomViewPager) findViewById(R.id.pager);
		header = (TextView) findViewById(R.id.header);
		playBtn = (ImageButton) findViewById(R.id.playBtn);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		prevBtn = (ImageButton) findViewById(R.id.prevBtn);
		nextBtn = (ImageButton) findViewById(R.id.nextBtn);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Resuming always starts paused and reloads the list; LoadAndSee switches to play once the
		// pages are built.
		currentMode = IN_PAUSE;	// 改為暫停模式
		playBtn.setImageResource(R.drawable.pic_play_btn_selector);

		// 開始抓圖片
		sd_path = folder_path;	// 方便全域取用
		// Cleared first because LoadAndSee appends every entry to target, so a second resume would
		// otherwise double the list.
		target.clear();
		LoadAndSee task = new LoadAndSee();
		// doInBackground ignores the empty-string argument; the thread pool lets this run
		// alongside LoadAndClear tasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
	}


	/**
	 * 設定 ViewPager 所使用的 Adapter, 並設定動畫等等
	 */
	private void setadapter(){
		// Called after addview has filled viewlist; the adapter is handed that same list.
		adapter = new CustomPagerAdapter(viewlist);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(current_index);
		mPager.setPageTransformer(true, new DepthPageTransformer());

		// 改變頁面切換特效
		try {
			// Reflection swaps ViewPager's private mScroller for a FixedSpeedScroller with an
			// accelerating curve; if the field is missing or not writable, the exception is logged
			// and the default scroller stays.
			Field mScroller = null;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			scroller = new FixedSpeedScroller(mPager.getContext(),
				new AccelerateInterpolator());
			mScroller.set(mPager, scroller);
		} catch (Exception e) {
			Log.w(tag, "設定轉場失敗, " + e.getMessage());
		}
	}


	/**
	 * 設定UI元件事件
	 */
	private void setlistener(){
		// Called from LoadAndSee.onPostExecute on every resume; each setter replaces the listener
		// installed on the previous run.
		page_listener_setup();

		// 假使使用者按下前一張
		prevBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Wraps around: from page 0 the index becomes the last page, which is decoded with
				// its neighbours before the jump. With an empty list the index stays -1 and the
				// pager is not moved.
				int index = mPager.getCurrentItem() - 1;
				if(index == -1 && !viewlist.isEmpty()){
					index = viewlist.size() - 1;
					load(index);
					load_lr(index);
				} else {
					load_lr(mPager.getCurrentItem());
				}
				
				// No move while LoadAndClear holds recycling, so the pager is not shifted while
				// paging is disabled.
				if(!recycling && (index >= 0)){
					mPager.setCurrentItem(index);
				} else
					Log.v(tag, "recycling = " + recycling + " index = " + index);
			}
		});

		// 假使使用者按下下一張
		nextBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// On the last of, say, 10 pages the index 10 equals the size and wraps to 0;
				// otherwise the neighbours of the current page are decoded so the next one is
				// ready.
				int index = mPager.getCurrentItem() + 1;
				if(index == viewlist.size()) {
					index = 0;
					load(index);
					load_lr(index);
				} else {
					load_lr(mPager.getCurrentItem());
				}

				if(!recycling && (index < viewlist.size())){
					mPager.setCurrentItem(index);
				} else
					Log.v(tag, "recycling = " + recycling + " index = " + index);

			}
		});

		// 按下播放按鈕
		playBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Switching to play starts the 3-second chain; switching to pause only changes the
				// mode, and the runnable ends the chain on its next tick.
				if(currentMode == IN_PAUSE){
					playBtn.setImageResource(R.drawable.pic_pause_btn_selector);
					currentMode = IN_PLAY;
					autoplay();	// 自動播放
				} else {
					playBtn.setImageResource(R.drawable.pic_play_btn_selector);
					currentMode = IN_PAUSE;
				}
			}
		});

		prevBtn.setOnFocusChangeListener(prevBtnFocusListener);
		playBtn.setOnFocusChangeListener(playBtnFocusListener);
		nextBtn.setOnFocusChangeListener(nextBtnFocusListener);
	}


	/**
	 * 計時器
	 */
	private void autoplay(){
		// Created lazily on the main thread, where autoplay is called from, so the runnable runs
		// there and may touch the views.
		if(handler == null){
			handler = new Handler();
		}
		// 避免重複排程造成輪播加速
		handler.removeCallbacks(autoplay);
		// 3000 ms before the first slide change; the runnable reposts itself for the following
		// ones.
		handler.postDelayed(autoplay, 3000);
	}


	/**
	 * 自動播放用的執行緒
	 */
	private Runnable autoplay = new Runnable() {
		public void run() {
			// Reposts only while in IN_PLAY, so a pause from the button stops the chain after at
			// most one more tick.
			if(currentMode == IN_PLAY){
				// When IsScrollable returns false the step is skipped, but the tick is still
				// rescheduled.
				if(mPager.IsScrollable()){
					int index = mPager.getCurrentItem() + 1;
					if(index == viewlist.size()){
						/*
						 * 輪播圖片到了尾端
						 * 需要重頭再繼續輪播
						 */
						index = 0;
						load(index);
						load_lr(index);
					} else {
						load_lr(mPager.getCurrentItem());
					}

					if(!recycling && (index < viewlist.size())){
						mPager.setCurrentItem(index);
					} else
						Log.v(tag, "recycling = " + recycling + " index = " + index);
				}

				// Reposting the same Runnable instance lets removeCallbacks in autoplay and
				// onPause cancel it.
				handler.postDelayed(this, 3000);
			}
		}
	};


	/**
	 * 暫停
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// This also stops the autoplay chain: the pending tick is removed, so a new instance that
		// sets the static mode back to play does not revive it. onResume starts it again.
		currentMode = IN_PAUSE;
		// handler is null when no playback has started yet.
		if(handler != null)
			handler.removeCallbacks(autoplay);
	}


	/**
	 * 停止
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * ViewPage listener setup
	 */
	private void page_listener_setup(){
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {
				Log.d(tag, "選取 " + position);

				// 載入前後圖片, 進行圖片釋放, 類型轉換等工作
				load_lr(position);

				// Header shows a one-based count, e.g. position 2 of 10 pages reads 3/10.
				header.setText("" + (position + 1) + "/" +
					viewlist.size());

				// 資源回收作業
				LoadAndClear task = new LoadAndClear();
				// A fresh task per selection; LoadAndClear disables paging until it finishes.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{position});
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
	    		// arg2 is the offset in pixels: a rising offset marks right, a falling one marks
	    		// left, and an unchanged offset clears both. The flags change only while dragging.
	    		if(isScrolling){
	    			if(arg2 > last_value){
						right = true;
					} else if(arg2 < last_value){
						left = true;
					} else {
						right = left = false;
					}
				}
				// Stored even when not dragging, so the first drag callback compares against a
				// current value.
				last_value = arg2;
			}

			public void onPageScrollStateChanged(int arg0) {
				// Any state other than dragging, including settling, ends the drag tracking.
				if(arg0 == ViewPager.SCROLL_STATE_DRAGGING){
					Log.d(tag, "滾動");
					// just happen one time
					isScrolling = true;
					// 避免還沒滑動就出去, 所以要先載入一次
					load_lr(mPager.getCurrentItem());
				} else {
					isScrolling = false;
				}
			}
		});
	}


	/**
	 * 資源回收作業
	 * @param position 要釋放圖片的頁面
	 */
	private void recycle(int position){
		// Out-of-range positions are ignored, so callers may pass index-2 or index+2 near either
		// end.
		if(position >= 0 && position < viewlist.size()){
			Log.d(tag, "ready to release " + position);
			ImageView iv = (ImageView) viewlist.get(position);
			try {
				// The cast throws when the drawable is not a BitmapDrawable; the catch turns that
				// into a log line.
				BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
				if(bd != null){
					Bitmap bitmap = bd.getBitmap();
					// Recycled bitmaps stay on their ImageView until load or load_lr decodes the
					// file again and replaces them.
					if(bitmap != null && !bitmap.isRecycled()){
						Log.d(tag, "release " + position);
						bitmap.recycle();
					}
				}
			} catch (Exception e){
				Log.w(tag, "get bitmap for recycle failed : " +
					e.getMessage());
			}
		}
	}


	/**
	 * 加載指定頁面的圖片
	 * @param position 指定的頁面
	 */
	private void load(int position){
		// position must be valid in both viewlist and target, or get throws. In all three branches
		// the file is decoded and set when it exists; the recycled check only changes what is
		// logged.
		ImageView iv = (ImageView) viewlist.get(position);
		BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
		String path = target.get(position).get("itemAbsPath").toString();
		path = path.replace(CyvaToEnv.CYVATO_URL, sd_path);
		Bitmap bitmap;
		// Sample size comes from the file's dimensions; see getScale.
		BitmapFactory.Options opts = getScale(path);

		if(bd != null){
			bitmap = bd.getBitmap();
			if(bitmap != null && bitmap.isRecycled()){
				Log.w(tag, "next, " + position + " recycled");
				File file = new File(path);
				if(file.exists()){
					bitmap = BitmapFactory.decodeFile(path, opts);
					iv.setImageBitmap(bitmap);
				} else {
					Log.v(tag, path + " 不存在");
				}
			} else {
				File file = new File(path);
				if(file.exists()){
					bitmap = BitmapFactory.decodeFile(path, opts);
					iv.setImageBitmap(bitmap);
				} else {
					Log.v(tag, path + " 不存在");
				}
			}
		} else {
			File file = new File(path);
			if(file.exists()){
				bitmap = BitmapFactory.decodeFile(path, opts);
				iv.setImageBitmap(bitmap);
			}
		}
	}


	/**
	 * 重新加載第 position 頁前後圖片編號的圖片集
	 * @param position 目前的頁面
	 */
	private void load_lr(int position){
		// Decodes the pages at position+1 and position-1 when they exist, with the same steps as
		// load; any exception, such as a failed cast, ends the method with a warning and may leave
		// the previous page undecoded.
		try {
			Bitmap bitmap;
			ImageView iv;
			BitmapDrawable bd;
			BitmapFactory.Options opts;
			String path;

			// For position 9 of 10 pages only the previous page, 8, is loaded.
			if(position + 1 < viewlist.size()){
				iv = (ImageView) viewlist.get(position + 1);
				bd = (BitmapDrawable) iv.getDrawable();
				path = target.get(position + 1).get("itemAbsPath").toString();
				path = path.replace(CyvaToEnv.CYVATO_URL, sd_path);
				opts = getScale(path);

				if(bd != null){
					bitmap = bd.getBitmap();
					if(bitmap != null && bitmap.isRecycled()){
						Log.w(tag, "next, " + (position + 1) + " recycled");
						File file = new File(path);
						if(file.exists()){
							bitmap = BitmapFactory.decodeFile(path, opts);
							iv.setImageBitmap(bitmap);
						} else {
							Log.v(tag, path + " 不存在");
						}
					} else {
						File file = new File(path);
						if(file.exists()){
							bitmap = BitmapFactory.decodeFile(path, opts);
							iv.setImageBitmap(bitmap);
						} else {
							Log.v(tag, path + " 不存在");
						}
					}
				} else {
					File file = new File(path);
					if(file.exists()){
						bitmap = BitmapFactory.decodeFile(path, opts);
						iv.setImageBitmap(bitmap);
					}
				}
			}

			if(position - 1 >= 0){
				iv = (ImageView) viewlist.get(position - 1);
				bd = (BitmapDrawable) iv.getDrawable();
				path = target.get(position - 1).get("itemAbsPath").toString();
				path = path.replace(CyvaToEnv.CYVATO_URL, sd_path);
				opts = getScale(path);

				if(bd != null){
					bitmap = bd.getBitmap();
					if(bitmap != null && bitmap.isRecycled()){
						Log.w(tag, "prev, " + (position - 1) + " recycled");
						File file = new File(path);
						if(file.exists()){
							bitmap = BitmapFactory.decodeFile(path, opts);
							iv.setImageBitmap(bitmap);
						} else {
							Log.v(tag, path + " 不存在");
						}
					} else {
						File file = new File(path);
						if(file.exists()){
							bitmap = BitmapFactory.decodeFile(path, opts);
							iv.setImageBitmap(bitmap);
						} else {
							Log.v(tag, path + " 不存在");
						}
					}
				} else {
					File file = new File(path);
					if(file.exists()){
						bitmap = BitmapFactory.decodeFile(path, opts);
						iv.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception e){
			Log.w(tag, "check view failed");
		}
	}


	/**
	 * 增加 View, 一個 View 就像一張獨立的長方形, ViewPager 用來盛每個 ImageView
	 */
	private void addview(){
		// inflate each pages
		getLayoutInflater();
		LayoutInflater inflater = LayoutInflater.from(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screen_width = dm.widthPixels;
		int screen_height = dm.heightPixels;
		// Adds an ImageView for every entry even when its file is missing, so viewlist stays
		// index-aligned with target.
		for(int i = 0; i < target.size(); i++){
			@SuppressWarnings("unused")
			View view = inflater.inflate(R.layout.image_page, null);
			ImageView iv = new ImageView(this);

			// find next picture and load it (but not gurantee)
			HashMap<String, Object> res = target.get(i);
			
			String path = res.get("itemAbsPath").toString();
			path = path.replace(CyvaToEnv.CYVATO_URL, sd_path);
			File file = new File(path);
			Boolean flag = false;
			if(file.exists()){
				// Only current_index-1, current_index and current_index+1 are decoded up front;
				// the rest start empty and are filled by load_lr.
				if((i == (current_index - 1)) || (i == (current_index)) ||
					(i == (current_index + 1))){
					flag = true;
				}

				if(flag){
					try {
						BitmapFactory.Options opts = getScale(path);
						Bitmap bm = BitmapFactory.decodeFile(path, opts);
						iv.setImageBitmap(bm);
					} catch (Exception e){
						// 另外避免可能會有圖片會解不開的問題
						Log.w(tag, "圖片異常 : " + e.getMessage());
						// A file that throws while decoding is deleted, so a later download call
						// will fetch it again.
						Boolean removed = file.delete();
						Log.w(tag, "移除? " + removed);
					}
				}
			}
			viewlist.add(iv);
		}
	}


	/**
	 * 下載圖片
	 * @param res 整個清單的內容
	 */
	private void load_pic(ArrayList<HashMap<String, Object>> res){
		// Downloads every entry in list order.
		for(HashMap<String, Object> item : res){
			download(item);
		}
	}


	/**
	 * 下載圖片
	 * @param target 整個清單的內容
	 * @param current_index 目前預覽第幾張圖片
	 */
	private void load_pic(ArrayList<HashMap<String, Object>> target, int current_index){
		HashMap<String, Object> current, next, prev;
		// prev and next start as empty maps, so a missing neighbour has no itemText and is
		// skipped.
		next = new HashMap<String, Object>();
		prev = new HashMap<String, Object>();
		// current_index must be a valid index; at 0 there is no prev, and at the last index there
		// is no next.
		current = target.get(current_index);
		if(current_index > 0){
			prev = target.get(current_index - 1);
		}

		if(current_index < (target.size() - 1)){
			next = target.get(current_index + 1);
		}

		// Download order is current, then next, then prev.
		if(current.get("itemText") != null){
			download(current);
		}

		if(next.get("itemText") != null){
			download(next);
		}

		if(prev.get("itemText") != null){
			download(prev);
		}
	}


	/**
	 * 下載圖片
	 * @param res 清單中的一個項目
	 */
	private void download(HashMap<String, Object> res){
		// Example with made-up values: after PORTAL_URI is removed, the path
		// /dav/webdav.php/trip/a.jpg with text a.jpg and sd_path /sdcard/album/ gives folderPath
		// /sdcard/album/trip/ and the file /sdcard/album/trip/a.jpg.
		String path = "" + res.get("itemAbsPath");
		path = path.replace(CyvaToEnv.PORTAL_URI, "");
		String fileName = "" + res.get("itemText");
		// replace drops every occurrence of the file name in the path, not only the last segment.
		String folderPath = path.replace("/dav/webdav.php/", sd_path).replace(fileName, "");
		Log.d(tag, "fileName = " + fileName);
		Log.d(tag, "folderPath = " + folderPath);
		File dir = new File(folderPath);
		// mkdirs returns false when the folder already exists, and the result is ignored.
		dir.mkdirs();

		File file = new File(folderPath + fileName);

		// Only missing files are fetched, so this method never refreshes a file already on disk.
		if(!file.exists()){
			try {
				mani.download(path, folderPath, false);
			} catch (Exception e){
				// 抓圖片失敗又不是大問題, 還原就好, 也不必deal with它
				Log.w(tag, "download failed at " + fileName);
				Log.w(tag, "error : " + e.getMessage());
			}
		}
	}


	/**
	 * 模式切換
	 * @param path
	 */
	private void changeMode(String path){
		// Finishes this activity and opens GridViewer on the given folder, passed as the dir_path
		// extra.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("dir_path", path);
		intent.putExtras(bundle);
		intent.setClass(AlbumViewer2.this, GridViewer.class);
		finish();
		startActivity(intent);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// HOME pauses and opens the launcher, and BACK returns to ResourceList; both return true
		// so the key is consumed, while other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_HOME){
			currentMode = IN_PAUSE;
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK){
			Thread thread = new Thread(new Runnable(){
				public void run() {
					currentMode = IN_PAUSE;
					Intent intent = new Intent();
					// Removing CyvaToEnv.THUMB_LOCATION_NO_SLASH from dir_path gives the folder
					// handed to ResourceList as intent data; a result of exactly / is replaced
					// with /dav/webdav.php.
					String target = dir_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, "");
					if("/".equals(target)){
						// means in root
						target = "/dav/webdav.php";
					}
					Uri uri = Uri.parse(target);
					intent.setData(uri);
					intent.setClass(AlbumViewer2.this, ResourceList.class);
					// finish is called before startActivity, as in changeMode.
					finish();
					startActivity(intent);
				}
			});
			thread.start();
		} else {
			ret = super.onKeyDown(keyCode, event);
			return ret;
		}

		return true;
	}


	/**
	 * 計算縮放大小, 8 以下取二的幾次方, 否則取 8 的倍數
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
		int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
			maxNumOfPixels);

		int roundedSize;
		// Up to 8 the size rounds up to a power of two, so 3 becomes 4 and 5 becomes 8; above 8 it
		// rounds up to a multiple of 8, so 11 becomes 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}


	/**
	 * 找出初步的縮放大小
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
		int minSideLength, int maxNumOfPixels) {
		// options must hold outWidth and outHeight from a bounds-only decode.
		double w = options.outWidth;
		double h = options.outHeight;

		// -1 turns a limit off. lowerBound is the smallest factor that keeps w*h/factor² within
		// maxNumOfPixels; upperBound is the largest factor that keeps both sides at least
		// minSideLength, or 128 when that limit is off.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w
			* h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
			.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel limit wins.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// getScale passes minSideLength -1, so its calls end in lowerBound. Example: 4000x3000
		// with 921600 gives sqrt(13.02) ≈ 3.61, rounded up to 4, which computeSampleSize keeps as
		// 4.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}


	/**
	 * 依圖片的大小, 自動選擇縮放大小
	 * @param path
	 * @return
	 */
	private BitmapFactory.Options getScale(String path){
		File file = new File(path);
		int scale = 1;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A missing file leaves inSampleSize at 1.
		if(file.exists()){
			// Reads only the dimensions into opts without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			/*
			 * average image size of api 11 +, which is
			 * 1280 x 720 = 921600, it is good, so we
			 * can change this to improve
			 */
			scale = computeSampleSize(opts, -1, 921600);
		}

		// A new Options is returned because opts still has inJustDecodeBounds set, which would
		// make the caller's decodeFile return no bitmap.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = scale;

		return option;
	}

	/**
	 * 判斷API版本用
	 * @return
	 */
	private boolean checkVersion(){
		// True on API 14 and newer.
		int api = Build.VERSION.SDK_INT;
		if(api >= 14){
			return true;
		}
		return false;
	}


	/**
	 * 資源回收用
	 */
	class LoadAndClear extends AsyncTask<Integer, String, String> {

		/**
		 * Captures the target reference at construction, so it sees the list built by LoadAndSee.
		 */
		ArrayList<HashMap<String, Object>> payload = target;
		int index = 0;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the download: paging is blocked and recycling is set,
			// so the buttons and autoplay leave the pager still.
			mPager.setPagingEnabled(false);
			recycling = true;
		}


		@Override
		protected String doInBackground(Integer... params) {
			// index is kept for onPostExecute, which frees pages relative to it.
			index = params[0];
			load_pic(payload, index);
			return null;
		}


		@Override
		public void onPostExecute(String result) {
			try {
				int last = mPager.getCurrentItem();
				// Nothing is freed while the pager sits on the first or last page. Example: at
				// page 5 of 10 the bitmaps of pages 3 and 7 are recycled, leaving pages 4 to 6
				// decoded.
				if((last != (viewlist.size() - 1)) && (last != 0)){
					recycle(index-2);
					recycle(index+2);
				}

				System.gc();
			} catch(Exception e){
				Log.w(tag, "get bitmap for gc failed " + e.getMessage());
			}

			// Placed after the catch, so an exception above still re-enables paging and clears
			// recycling.
			mPager.setPagingEnabled(true);
			recycling = false;
			Log.i(tag, "回收終了");
		}
	}


	/**
	 * 多執行緒使用
	 */
	class LoadAndSee extends AsyncTask<String, String, String> {

		/**
		 * Replaced by target once login succeeds.
		 */
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
			// Modal wait dialog shown on the main thread while the list is read and the first
			// images are downloaded.
			waitDialog = ProgressDialog.show(AlbumViewer2.this,
				AlbumViewer2.this.getResources().getString(R.string.imageviewer_dialog_title),
				AlbumViewer2.this.getResources().getString(R.string.imageviewer_dialog_content));
		}


		@Override
		protected String doInBackground(String... params) {
			/*
			 * step 1: read the list file
			 * step 2: load the first image
			 * step 3: draw image on the view(ViewPager)
			 */
			try {
				// Lines are joined without separators, which still yields a parsable JSON array.
				FileInputStream fis = new FileInputStream(list_filepath);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				String line, content = "";
				while((line = br.readLine()) != null){
					content = content + line;
				}
				br.close();
				JSONArray array = new JSONArray(content);
				// Each element needs local_path, remote_path, abs_path and text; a missing key
				// throws, ends the loop and keeps the entries already added.
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, Object> res = new HashMap<String, Object>();
					JSONObject object = array.getJSONObject(i);
					String local_path = object.getString("local_path");
					String remote_path = object.getString("remote_path");
					Log.v(tag, "local_path = " + local_path);
					Log.v(tag, "remote_path = " + remote_path);
					res.put("LOCAL_PATH", local_path);
					res.put("REMOTE_PATH", remote_path);

					String abs_path = object.getString("abs_path");
					String text = object.getString("text");
					res.put("itemAbsPath", abs_path);
					res.put("itemText", text);
					target.add(res);
				}
			} catch (Exception e) {
				Log.w(tag, "讀取清單失敗, " + e.getMessage());
			}

			// Login runs even when the list could not be read; downloads happen only after a
			// successful login and with a non-empty list.
			mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			Boolean status = mani.login();
			if(status){
				Log.v(tag, "登入成功");
				payload = target;	// 結果
				Log.v(tag, "target size = " + target.size());
				// 實際載入
				if(!target.isEmpty())
					load_pic(payload, current_index);
			} else
				Log.w(tag, "登入失敗");

			return null;
		}


		@Override
		public void onPostExecute(String reuslt) {
			if(waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();

			// Views are rebuilt from scratch on every resume; the adapter and listeners are
			// installed afterwards because they use mPager and viewlist.
			viewlist.clear();
			addview();
			setadapter();	// 設定adapter

			setlistener();	// ViewPage listener setup

			// Playback starts by default once the pages exist.
			currentMode = IN_PLAY;
			playBtn.setImageResource(R.drawable.pic_pause_btn_selector);
			autoplay();	// 預設會先自動輪播
		}
	}


	/**
	 * Swaps the left arrow between its selected and normal images as focus changes.
	 */
	private OnFocusChangeListener prevBtnFocusListener = new OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				prevBtn.setImageResource(R.drawable.pic_left_btn_select);
			} else {
				prevBtn.setImageResource(R.drawable.pic_left_btn);
			}
		}
	};


	/**
	 * Picks the pause or play image from currentMode, in its selected variant while the button is
	 * focused.
	 */
	private OnFocusChangeListener playBtnFocusListener = new OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				if(currentMode == IN_PLAY)
					playBtn.setImageResource(R.drawable.pic_pause_btn_select);
				else
					playBtn.setImageResource(R.drawable.pic_play_btn_select);
			} else {
				if(currentMode == IN_PLAY)
					playBtn.setImageResource(R.drawable.pic_pause_btn);
				else
					playBtn.setImageResource(R.drawable.pic_play_btn);
			}
		}
	};


	/**
	 * Same as prevBtnFocusListener, for the right arrow.
	 */
	private OnFocusChangeListener nextBtnFocusListener = new OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				nextBtn.setImageResource(R.drawable.pic_right_btn_select);
			} else {
				nextBtn.setImageResource(R.drawable.pic_right_btn);
			}
		}
	};
}
