/*
 * Shows an album of images in a full-screen ViewPager, with previous/next buttons and a
 * five-second slideshow that wraps from the last image to the first. onCreate picks one of two
 * loaders from the intent extras. LoadLocalAndSee reads the JSON list of favourite files already
 * on storage. LoadAndSee logs in to WebDAV, builds the list and fetches pages next to the current
 * one into the local cache as the user moves. Image loads that fail are recorded in loading_list;
 * the slideshow runnable or a finished DownloadTask redraws the pager once that file exists on
 * disk.
 */
package com.cyvato.android.image;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.ViewManager;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.WebDavManipulate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Album viewer that pages through images in a ViewPager and can play them as a slideshow.
 */
public class LazyAlbumViewer extends BaseActivity {
	private static final String tag="LazyAlbumViewer";
	
	/**
	 * Root folder for downloads; download() swaps the "/dav/webdav.php" prefix of a remote path
	 * for this folder to get the local directory.
	 */
	private static String sd_path = CyvaToEnv.CYVATO_LOCAL_CACHE;
	/**
	 * Static WebDAV client, created and logged in only by LoadAndSee; download() uses it, so it
	 * must not run before that task has built it.
	 */
	private static WebDavManipulate mani = null;
	
	private static final int IN_PAUSE =	1;
	private static final int IN_PLAY = 2;
	/**
	 * Static, so every instance of the viewer shares one play/pause state; the autoplay runnable
	 * only advances and reposts itself while this is IN_PLAY.
	 */
	private static int currentMode = IN_PAUSE;

	String from="";
	boolean isLocal = false;
	private LinearLayout titleBar = null;
	
	private String folder_path = "";
	private String list_filepath = "";
	private String pic_path = "";
	private String dir_path = "";
	
	String[] imageUrls;
	/**
	 * Remote mode only: one map per list entry, holding its local, remote and absolute paths and
	 * its file name, at the same index as imageUrls.
	 */
	private ArrayList<HashMap<String, Object>> target = new ArrayList<HashMap<String, Object>>();
	/**
	 * URLs whose display failed in remote mode; a URL is removed once its file exists and the
	 * pager has been rebuilt.
	 */
	ArrayList<String> loading_list = new ArrayList<String>();
	/**
	 * Page to open first: 0 in remote mode, or in local mode the index of the last list entry
	 * whose path matches pic_path.
	 */
	int current_index = 0;
	/**
	 * Entries already handed to a DownloadTask by the page listener, compared with indexOf so a
	 * neighbour is not fetched twice.
	 */
	private ArrayList<HashMap<String, Object>> download_list = new ArrayList<HashMap<String, Object>>();
	
	DisplayImageOptions options;

	private ViewPager pager;
	private TextView header;
	private Handler handler;
	private Timer timer;
	private ProgressDialog waitDialog;
	private FixedSpeedScroller scroller;
	private ImageButton playBtn, prevBtn, nextBtn;
	private ImagePagerAdapter adapter;
	
	/**
	 * Slideshow step: moves to the next page only when that image file is on disk, so a page still
	 * downloading is retried on the next tick rather than skipped.
	 */
	private Runnable autoplay = new Runnable(){
		public void run(){
			if(currentMode == IN_PLAY){
				int index = pager.getCurrentItem() + 1;
				// Wraps past the end, e.g. with 5 images, page 4 + 1 = 5 becomes 0.
				if(index == imageUrls.length){
					index = 0;
				}
				
				Log.v(tag, "index = "+index);
				String p = imageUrls[index];
				File f = new File(p.replace("file://", ""));
				if(f.exists()){
					pager.setCurrentItem(index);
					// The page failed to display earlier; because getItemPosition returns
					// POSITION_NONE, notifyDataSetChanged rebuilds every page and calls
					// displayImage again now that the file exists.
					if(!isLocal && loading_list.contains(p)){
						adapter.notifyDataSetChanged();
						loading_list.remove(p);
					}
				}
				else{
					Log.v(tag, "file exist? "+ f.exists());
					Log.v(tag, "loading? "+loading_list.contains(p));
				}
				// The repost happens only inside the IN_PLAY branch, so pausing ends the chain at
				// the next tick and autoplay() must be called to start it again.
				handler.postDelayed(this, 5000);
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops the slideshow; the play button still shows the pause icon until
		// it is tapped.
		currentMode = IN_PAUSE;
	}
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_album_viewer_lazy_fullscreen);
		
		Bundle b = getIntent().getExtras();
		if(!"".equals(b)){
			folder_path = b.getString("folder_path");
			list_filepath = b.getString("list_filepath");
			from = b.getString("from");
			
			// Only the favourites screen opens the viewer in local mode, with pic_path naming the
			// image to start on; every other caller gives a dir_path for the back key.
			if(from!=null && from.trim().equals("FavoriteActivity")){
				isLocal = true;
				pic_path = b.getString("pic_path");
			}
			else{
				dir_path = b.getString("dir_path");
				Log.v(tag, "dir_path = "+dir_path);
			}
			Log.v(tag, "folder_path = "+folder_path);
			Log.v(tag, "list_filepath = "+list_filepath);
		}
		
		// The loader must be configured and the views found before a task starts, since both
		// post-execute steps use them on the UI thread.
		setConfig();
		findviews();
		
		if(isLocal){
			LoadLocalAndSee ltask = new LoadLocalAndSee();
			ltask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		else{
			LoadAndSee task = new LoadAndSee();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}
	
	private void setConfig(){
		// Caps decoded bitmaps at 720x1280 in memory and writes disc-cache copies as JPEG at
		// quality 85.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCacheExtraOptions(720, 1280)
		.discCacheExtraOptions(720, 1280, Bitmap.CompressFormat.JPEG, 85, null).build();

		// Destroying the running loader first lets init apply this configuration.
		if(imageLoader.isInited())
			imageLoader.destroy();
		
		ImageLoader.getInstance().init(config);

		// A missing or failed image shows ic_empty; each loaded bitmap fades in over 1000 ms.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_empty)
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.displayer(new FadeInBitmapDisplayer(1000))
			.build();
	}
	
	private void findviews(){
		pager = (ViewPager) findViewById(R.id.pager);
		header = (TextView)findViewById(R.id.header);
		nextBtn = (ImageButton)findViewById(R.id.nextBtn);
		prevBtn = (ImageButton)findViewById(R.id.prevBtn);
		playBtn = (ImageButton)findViewById(R.id.playBtn);
		titleBar = (LinearLayout)findViewById(R.id.albumTitle);
	}

	/**
	 * Remote mode: starts downloads for the pages on each side of index, skipping any already in
	 * download_list, then restarts the slideshow timer.
	 */
	private void load_pic(int index){
		int prev = index-1;
		int next = index+1;
		// For index 0 there is no previous page, and for the last index next equals
		// imageUrls.length, so each neighbour check guards the target lookup.
		if(!isLocal && prev >= 0){
			HashMap<String, Object> res = target.get(prev);
			if(download_list.indexOf(res)==-1){
				DownloadTask task = new DownloadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prev);
			}
		}
		if(!isLocal && next < imageUrls.length){
			HashMap<String, Object> res = target.get(next);
			if(download_list.indexOf(res)==-1){
				DownloadTask task = new DownloadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, next);
			}
		}
		autoplay();
	}
	
	private void autoplay(){
		// The Handler is created on first use, bound to the calling thread's looper. Callers run on
		// the UI thread, so the runnable touches views safely.
		if(handler == null)
			handler = new Handler();
		// Removing the pending post first keeps a single slideshow chain, so repeated calls reset
		// the five-second delay instead of stacking timers.
		handler.removeCallbacks(autoplay);
		handler.postDelayed(autoplay, 5000);
	}
	
	/**
	 * Setting the adapter before the current item lets ViewPager jump straight to pagerPosition.
	 */
	private void setAdapter(int pagerPosition){
		adapter = new ImagePagerAdapter(imageUrls);
		pager.setAdapter(adapter);
		pager.setCurrentItem(pagerPosition);
	}
	
	/**
	 * Toggles the slideshow; playing restarts the timer at once, while pausing only changes the
	 * mode so the pending runnable stops when it next fires.
	 */
	private View.OnClickListener playBtnClick = new View.OnClickListener(){
		public void onClick(View v){
			if(currentMode == IN_PAUSE){
				playBtn.setImageResource(R.drawable.pic_pause_btn_selector);
				currentMode = IN_PLAY;
				autoplay();
			}
			else{
				playBtn.setImageResource(R.drawable.pic_play_btn_selector);
				currentMode = IN_PAUSE;
			}
		}
	};
	
	private View.OnClickListener prevBtnClick = new View.OnClickListener(){
		public void onClick(View v){
			int index = pager.getCurrentItem() - 1;
			// Wraps backwards, e.g. from page 0 to page imageUrls.length - 1.
			if(index == -1){
				index = imageUrls.length - 1;
			}
			pager.setCurrentItem(index);
		}
	};
	
	private View.OnClickListener nextBtnClick = new View.OnClickListener(){
		public void onClick(View v){
			int index = pager.getCurrentItem() + 1;
			if(index == imageUrls.length){
				index = 0;
			}
			pager.setCurrentItem(index);
		}
	};
	
	private void setlistener(){
		pager.setOnPageChangeListener(PageChangeListener);
		playBtn.setOnClickListener(playBtnClick);
		prevBtn.setOnClickListener(prevBtnClick);
		nextBtn.setOnClickListener(nextBtnClick);
	}
	
	private ViewPager.OnPageChangeListener PageChangeListener = new ViewPager.OnPageChangeListener(){
		public void onPageScrollStateChanged(int arg0){}
		public void onPageScrolled(int arg0, float arg1, int arg2){}
		// Fired for button moves, swipes and slideshow steps alike; in local mode nothing happens
		// here because every file is already on storage.
		public void onPageSelected(int index){
			if(!isLocal){
				//fade in 效果
				View v = pager.findViewWithTag(index);
				if(v!=null){
					try{
						ImageView iv = (ImageView)v.findViewById(R.id.image);
						AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
						fadeImage.setDuration(1000);
						fadeImage.setInterpolator(new DecelerateInterpolator());
						iv.startAnimation(fadeImage);
					}catch(Exception e){
						Log.w(tag, "設定 fade 失敗, "+e.getMessage());
					}
				}
				
				// Unlike load_pic, this adds each entry to download_list when its task starts, so
				// later page changes skip it.
				if(index-1 >= 0){
					HashMap<String, Object> res = target.get(index-1);
					if(download_list.indexOf(res)==-1){
						DownloadTask task = new DownloadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (index-1));
						download_list.add(res);
					}
				}
				
				if(index+1 < target.size()){
					HashMap<String, Object> res = target.get(index+1);
					if(download_list.indexOf(res)==-1){
						DownloadTask task = new DownloadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (index+1));
						download_list.add(res);
					}
				}
			}
		}
	};
	
	/**
	 * Downloads one list entry off the UI thread, then checks whether the page now on screen needs
	 * redrawing.
	 */
	class DownloadTask extends AsyncTask<Integer, String, String>{
		HashMap<String, Object> res;
		int index = 0;
		
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected String doInBackground(Integer... indexes){
			// The index comes from the caller; target is not touched by anything else once the
			// list is loaded, so reading it off the UI thread sees a fixed list.
			index = indexes[0];
			res = target.get(index);
			if(res!=null){
				download(res);
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
			if(adapter != null){
				int current = pager.getCurrentItem();
				String p = imageUrls[current];
				Log.i(tag, "p: "+p);
				File f = new File(p.replace("file://", ""));
				// Redraws only when the current page's file has arrived and its earlier display
				// had failed; a download for another page leaves the pager alone.
				if(f.exists() && loading_list.contains(p)){
					// While playing, the autoplay runnable does this redraw and removal itself
					// when it reaches that page.
					if(currentMode == IN_PLAY)
						return;
					
					adapter.notifyDataSetChanged();
					boolean status = loading_list.remove(p);
					Log.d(tag, "remove "+status);
				}
			}
		}
	}
	
	
	/**
	 * Each page is a zoomable image with a spinner; the views are kept in the ViewPager and
	 * removed when paged out.
	 */
	private class ImagePagerAdapter extends PagerAdapter{
		private String[] images;
		private LayoutInflater inflater;
		
		ImagePagerAdapter(String[] images){
			this.images = images;
			inflater = getLayoutInflater();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			((ViewPager)container).removeView((View)object);
		}
		
		@Override
		public void finishUpdate(View container){
			
		}
		
		@Override
		public int getCount(){
			return images.length;
		}
		
		@Override
		public Object instantiateItem(final ViewGroup container, final int position){
			// Inflated without attaching, since the view is added to the container by hand below.
			View imageLayout = inflater.inflate(R.layout.image_viewer_lazy_item_ex, container, false);
			final TouchImageViewEX imageView = (TouchImageViewEX)imageLayout.findViewById(R.id.image);
			imageView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					
					// Tapping the image shows or hides the title bar and returns the image to its
					// default zoom through restore().
					if(titleBar!=null){
						if(titleBar.getVisibility()==View.VISIBLE){
							titleBar.setVisibility(View.GONE);
						}
						else{
							titleBar.setVisibility(View.VISIBLE);
						}
						imageView.restore();
					}
				}
			});
			final ProgressBar spinner = (ProgressBar)imageLayout.findViewById(R.id.loading);
			
			// The spinner stays visible during loads only while paused, so slideshow transitions
			// show no spinner.
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if(currentMode==IN_PAUSE)
						spinner.setVisibility(View.VISIBLE);
					else
						spinner.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
					}
					Log.w(tag,"載入錯誤, "+message);
					Log.i(tag, "imageUri: "+imageUri);
					// Recording the URI lets autoplay or DownloadTask redraw this page once
					// download() has put the file in place.
					if(!isLocal){
						loading_list.add(imageUri);
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
			
			// The tag is the position, which onPageSelected uses in findViewWithTag to find the
			// page to fade.
			imageLayout.setTag(position);
			((ViewPager)container).addView(imageLayout, 0);
			return imageLayout;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object){
			return view.equals(object);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader){
			
		}
		
		@Override
		public Parcelable saveState(){
			return null;
		}
		
		@Override
		public void startUpdate(View container){
			
		}
		
		@Override
		public int getItemPosition(Object object){
			// Treating every page as changed makes notifyDataSetChanged destroy and recreate all
			// live pages, which is how a failed image is loaded again.
			return POSITION_NONE;
		}
	}
	
	/**
	 * Remote loader: logs in, reads the JSON list file, builds target and imageUrls, and fetches
	 * the first image before the pager is shown.
	 */
	class LoadAndSee extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute(){
			waitDialog = ProgressDialog.show(LazyAlbumViewer.this, "", getResources().getString(R.string.imageviewer_dialog_content), true, true);
		}
		
		@Override
		protected String doInBackground(String ... params){
			// Login runs on this background thread; its result is only logged, and parsing goes on
			// either way.
			mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			Boolean status = mani.login();
			Log.d(tag, "login status = "+status);
			
			
			try{
				FileInputStream fis = new FileInputStream(list_filepath);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				
				String json = "";
				String line = "";
				// Lines are joined with no separator, so the whole list must be one JSON array
				// that stays valid without line breaks.
				while((line = br.readLine()) != null){
					json += line;
				}
				
				br.close();
				
				ArrayList<String> temp = new ArrayList<String>();
				JSONArray array;
				JSONObject object;
				array = new JSONArray(json);
				for(int i=0; i<array.length(); i++){
					HashMap<String, Object> res = new HashMap<String, Object>();
					object = array.getJSONObject(i);
					
					String local_path = object.getString("local_path");
					String remote_path = object.getString("remote_path");
					
					Log.v(tag, "local_path = "+local_path);
					Log.v(tag, "remote_path = "+remote_path);
					
					res.put("LOCAL_PATH", local_path);
					res.put("REMOTE_PATH", remote_path);
					
					String abs_path = object.getString("abs_path");
					String text = object.getString("text");
					
					res.put("itemAbsPath", abs_path);
					res.put("itemText", text);
					
					target.add(res);
					
					// Each page points at the local copy of the file, which may not exist yet;
					// display failures are handled through loading_list.
					temp.add("file://"+local_path);
				}
				
				//download first pic
				download(target.get(current_index));
				
				// imageUrls is set only after the whole list parses and the first download
				// returns, so any exception leaves it null and nothing is shown.
				imageUrls = temp.toArray(new String [temp.size()]);
				
				return null;
			}
			catch(Exception e){
				Log.w(tag, "讀取失敗 , "+e.getMessage());
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String reuslt){
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			// The dialog is closed before this check so a failed load does not leave the dialog
			// showing.
			if(imageUrls == null)
				return;
			setAdapter(current_index);
			setlistener();
			// The album starts in slideshow mode, with the button showing the pause icon to match.
			currentMode = IN_PLAY;
			playBtn.setImageResource(R.drawable.pic_pause_btn_selector);
			// Starts neighbour downloads and the five-second slideshow timer for the first page.
			load_pic(current_index);
		}
	}
	
	class LoadLocalAndSee extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			waitDialog = ProgressDialog.show(LazyAlbumViewer.this, "", getResources().getString(R.string.imageviewer_dialog_content), true, true);
		}
		
		@Override
		protected String doInBackground(String ... params){
			try{
				FileInputStream fis = new FileInputStream(list_filepath);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				
				String json = "";
				String line = "";
				while((line = br.readLine()) != null){
					json += line;
				}
				
				br.close();
				
				ArrayList<String> temp = new ArrayList<String>();
				JSONArray array;
				JSONObject object;
				array = new JSONArray(json);
				
				// pic_path and every list path go through changePath so the equality check below
				// compares the same form of path.
				pic_path = changePath(pic_path);
				
				for(int i=0; i<array.length(); i++){
					object = array.getJSONObject(i);
					String local_path = object.getString("local_path");
					
					local_path = changePath(local_path);
					// The match sets the start page; with duplicates the last match wins, and with
					// none the viewer opens at 0.
					if(local_path.trim().equals(pic_path.trim())){
						current_index = i;
					}
					temp.add(local_path);
				}
				
				imageUrls = new String[temp.size()];
				for(int i=0; i<temp.size(); i++){
					imageUrls[i] = temp.get(i);
				}
				
				Log.i(tag, "===imageUrls["+current_index+"]===" + imageUrls[current_index]);
			}
			catch(Exception e){
				Log.w(tag, "讀取失敗 , "+e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			if(imageUrls == null)
				return;
			setAdapter(current_index);
			setlistener();
			currentMode = IN_PLAY;
			playBtn.setImageResource(R.drawable.pic_pause_btn_selector);
			// Local files need no download, so only the slideshow timer is started.
			autoplay();
		}
	}
	
	/**
	 * Fetches one entry into the local cache unless its file is already there. For example, if the
	 * absolute path minus PORTAL_URI is "/dav/webdav.php/a/b.jpg" and itemText is "b.jpg",
	 * folderPath becomes sd_path + "/a/" and the file sd_path + "/a/b.jpg".
	 */
	private void download(HashMap<String, Object> res){
		String path = ""+res.get("itemAbsPath");
		path = path.replace(CyvaToEnv.PORTAL_URI, "");
		
		String fileName = ""+res.get("itemText");
		Log.i(tag, "download fileName: "+fileName);
		
		Log.i(tag, "download sd_path: "+sd_path);
		
		// String.replace changes every occurrence, so removing the file name also strips it
		// wherever else it appears in the path.
		String folderPath = path.replace("/dav/webdav.php", sd_path);
				folderPath = folderPath.replace(fileName, "");
		Log.i(tag, "download folderPath: "+folderPath);
				
		File dir = new File(folderPath);
		dir.mkdirs();
		
		File file = new File(folderPath + fileName);
		// An existing file is taken as complete; no size or date check is made.
		if(!file.exists()){
			try{
				Log.i(tag, "download CyvaToEnv.CYVATO_LOCAL_DIR: "+CyvaToEnv.CYVATO_LOCAL_DIR);
				Log.i(tag, "download CyvaToEnv.CYVATO_LOCAL_CACHE): "+CyvaToEnv.CYVATO_LOCAL_CACHE);
				
				String tempFolder = CyvaToEnv.CYVATO_LOCAL_CACHE + "/";
				Log.i(tag, "download tempFolder: "+tempFolder);
				
				File d = new File(tempFolder);
				d.mkdirs();
				
				// The client is expected to write the file under the cache folder by its name; the
				// rename below moves it from there into folderPath.
				boolean isDownload = mani.download(path, tempFolder, false);
				Log.i(tag, "isDownload? "+isDownload);
				
				// The rename is attempted only when that cached file exists; a failed rename
				// leaves it in the cache folder and is only logged.
				if(!tempFolder.equals(folderPath+fileName)){
					File t = new File(tempFolder+fileName);
					if(t.exists()){
						if(!t.renameTo(new File(folderPath+fileName))){
							Log.v(tag, fileName+" 搬移失敗");
						}
						else{
							Log.i(tag, fileName+" 搬移成功");
						}
					}
				}
			}
			catch(Exception e){
				Log.w(tag, "download failed at " + fileName);
				Log.w(tag, "error : " + e.getMessage());
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * Removing the callback stops any pending slideshow step from touching this activity's views
	 * after it is gone.
	 */
	@Override
	protected void onDestroy(){
		if(handler != null)
			handler.removeCallbacks(autoplay);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_HOME){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK){
			// In remote mode, if no ResourceList screen is open, back opens one on this album's
			// folder before this viewer finishes.
			if(!isLocal){
				if(!ViewManager.contains("ResourceList")){
					Intent intent = new Intent();
					// Strips the thumbnail location from dir_path; the root "/" is mapped to
					// "/dav/webdav.php" for the folder list.
					String target = dir_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, "");
					if("/".equals(target)){
						target = "/dav/webdav.php";
					}
					Uri uri = Uri.parse(target);
					intent.setData(uri);
					intent.setClass(this, ResourceList.class);
					startActivity(intent);
				}
			}
			finish();
		}
		else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private String changePath(String filePath){
		String s = filePath.substring(filePath.indexOf(CyvaToEnv.FavoriteDir));
		return "file://" + Environment.getExternalStorageDirectory().toString() + "/" + s;
	}
}
