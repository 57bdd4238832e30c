package com.cyvato.android.image;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.ViewManager;
import com.cyvato.android.environment.SiteEnum;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LazyImageViewer extends BaseActivity {

	private static final String tag = "LazyImageViewer";
	/**
	 * Bundle key under which onSaveInstanceState stores the pager's current page.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	/**
	 * Cache root. Both PrepareTask and download() turn a remote path into a cache path by
	 * replacing "/dav/webdav.php" with this value, so the two must agree for a downloaded file to
	 * be found by its page.
	 */
	private static String sd_path = CyvaToEnv.CYVATO_LOCAL_CACHE;
	/**
	 * WebDAV client created and logged in by PrepareTask. download() uses it from DownloadTask
	 * threads, which are started only after PrepareTask has finished.
	 */
	private static WebDavManipulate mani = null;

	ViewPager pager;
	private ProgressDialog waitDialog;

	ImagePagerAdapter adapter;
	DisplayImageOptions options;
	
	String from = "";
	/**
	 * True only when the "from" extra, trimmed, equals "FavoriteActivity". It selects the local
	 * folder listing instead of the remote one and turns off all downloading.
	 */
	boolean isLocal = false;
	private TextView header = null;

	private ImageButton gridBtn = null;
	private ImageButton backBtn = null;
	private ImageButton prevBtn = null;
	private ImageButton nextBtn = null;
	private ImageButton playBtn = null;
	private LinearLayout titleBar = null;
	
	/**
	 * Picture the viewer opens on. In remote mode it is compared exactly with each entry's
	 * itemAbsPath to find the start page.
	 */
	String pic_path = "";
	String dir_path = "";

	/**
	 * Image entries in the same order as imageUrls. Remote entries carry itemAbsPath and itemText;
	 * local entries carry only local_path.
	 */
	private ArrayList<HashMap<String, Object>> target =new ArrayList<HashMap<String, Object>>();

	int current_index = 0;
	String[] imageUrls = new String[0];
	/**
	 * Entries already scheduled for download from onPageSelected. Lookups use indexOf, which
	 * compares the maps by content.
	 */
	private ArrayList<HashMap<String, Object>> download_list =new ArrayList<HashMap<String, Object>>();
	/**
	 * Paths of pages shown without their full image, so DownloadTask knows which page to refresh
	 * when its file arrives.
	 */
	ArrayList<String> loading_list = new ArrayList<String>();
	
	@Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session for this screen and logs one event per start.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("PhotoViewer");
    }
 
    @Override
    protected void onDestroy() {
    	// Cancelling means onPostExecute does not run, so a listing that finishes after the screen
    	// is gone does not touch views. In local mode this task was never started.
    	if(!prepare_task.isCancelled()){
			prepare_task.cancel(true);
		}
        super.onDestroy();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_viewer_lazy_fullscreen);

		// The image loader is configured before any page can ask it to display an image.
		setConfig();
		findviews();

		Bundle b = this.getIntent().getExtras();
		// Without extras nothing is listed, so the pager stays empty and no listeners are
		// attached.
		if(b != null){
			from = b.getString("from");
			if(from != null && from.trim().equals("FavoriteActivity"))
				isLocal = true;

			pic_path = b.getString("pic_path");
			
			if(isLocal){
				String prefix = "file://";
				if(pic_path != null && pic_path.startsWith(prefix)){
					pic_path = pic_path.substring(prefix.length());
				}
				
				GetLocalDirFile gt =new GetLocalDirFile();
				gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
			}
			else{
				// Example: pic_path PORTAL_URI + "/dav/webdav.php/photos/a.jpg" loses the portal
				// prefix, then is cut after its last slash, giving dir_path
				// "/dav/webdav.php/photos/".
				dir_path = pic_path;
				String old_str = CyvaToEnv.PORTAL_URI;
				dir_path = dir_path.replace(old_str, "");
				dir_path = dir_path.substring(0, dir_path.lastIndexOf("/")+1);
				Log.v(tag,"dir_path = "+dir_path);
	
				prepare_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
			}
			
			Log.v(tag,"pic_path = "+pic_path);
		}
	}

	private void setAdapter(int pagerPosition) {
		// The adapter keeps a reference to the current imageUrls array, so it is rebuilt each time
		// a listing finishes.
		adapter = new ImagePagerAdapter(imageUrls);
		pager.setAdapter(adapter);
		pager.setCurrentItem(pagerPosition);
	}

	private void setConfig() {
		// 720x1280 bounds the size of bitmaps held in the memory cache and written to the disc
		// cache, which stores JPEG at quality 75.
		int width = 720;
		int height = 1280;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.memoryCacheExtraOptions(width, height) // default = device screen dimensions
			.discCacheExtraOptions(width, height, Bitmap.CompressFormat.JPEG, 75, null)
			.build();
		
		if (imageLoader.isInited()) {	// 如果 imageLoader 已經被 init 
			Log.i(tag, "reset config...");
			imageLoader.destroy();		// 需要先 destroy() 掉, 再做 init()
		}
		ImageLoader.getInstance().init(config);

		// Images are cached on disc only. ic_empty is shown for an empty URI or on failure, each
		// view is cleared before it loads, and new images fade in over 800 ms.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_empty)
			.resetViewBeforeLoading(true)	// default = false
			.cacheInMemory(false)	// default = false
			.cacheOnDisc(true)		// default = false
			.displayer(new FadeInBitmapDisplayer(800))
			.build();
	}

	private void findviews() {
		pager = (ViewPager) findViewById(R.id.pager);
		header = (TextView)findViewById(R.id.header);
		gridBtn = (ImageButton)findViewById(R.id.gridBtn);
		backBtn = (ImageButton)findViewById(R.id.backBtn);
		prevBtn = (ImageButton)findViewById(R.id.prevBtn);
		nextBtn = (ImageButton)findViewById(R.id.nextBtn);
		playBtn = (ImageButton)findViewById(R.id.playBtn);
		titleBar = (LinearLayout)findViewById(R.id.albumTitle);
	}

	/**
	 * Called only from the listing tasks' onPostExecute, so page changes and button clicks never
	 * see a list that is still being filled.
	 */
	private void setlistener() {
		pager.setOnPageChangeListener(PageChangeListener);
		
		gridBtn.setOnClickListener(gridBtnClick);
		nextBtn.setOnClickListener(nextBtnClick);
		prevBtn.setOnClickListener(prevBtnClick);
		playBtn.setOnClickListener(playBtnClick);
		
		gridBtn.setOnFocusChangeListener(gridBtnFocusListener);
		nextBtn.setOnFocusChangeListener(nextBtnFocusListener);
		prevBtn.setOnFocusChangeListener(prevBtnFocusListener);
		playBtn.setOnFocusChangeListener(playBtnFocusListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the page that is showing; pager is set in findviews during onCreate.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	private OnClickListener gridBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the grid viewer on the folder of pic_path, for example "/x/y/a.jpg" gives
			// "/x/y/". In local mode it also passes the marker and the picture so the grid can
			// return to local mode.
			Intent intent = new Intent();
			Bundle bundle =new Bundle();
			String dir = pic_path;
			Log.i(tag, "進入縮圖 dir(pic_path): "+dir);
			dir = dir.substring(0, dir.lastIndexOf("/")+1);
			Log.i(tag, "進入縮圖 dir(substring): "+dir);
			bundle.putString("dir_path",  dir);
			
			if(isLocal){
				bundle.putString("from", "FavoriteActivity");
				bundle.putString("pic_path",  pic_path);
			}
			intent.putExtras(bundle);
			intent.setClass(LazyImageViewer.this, LazyGridViewer.class);
			startActivity(intent);
			finish();
		}
	};

	private OnClickListener nextBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int current = pager.getCurrentItem();
			// Moves forward only while a next page exists, so on the last of 10 pages (index 9) a
			// click does nothing.
			if(current+1 < imageUrls.length)
				pager.setCurrentItem(current+1);
		}
	};

	private OnClickListener prevBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int current = pager.getCurrentItem();
			// Moves back only while a previous page exists, so on page index 0 a click does
			// nothing.
			if(current-1 >= 0)
				pager.setCurrentItem(current-1);
		}
	};

	private OnClickListener playBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// An AsyncTask instance can run only once, so each click creates a new one.
			LoadAndPlay task =new LoadAndPlay();
		    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		}
	};

	private OnPageChangeListener PageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Example: selecting position 2 of 10 images shows "3/10".
			header.setText((position + 1) + "/" + imageUrls.length);
			
			// Remote only: pre-fetches the neighbours of the selected page. Each one is recorded
			// in download_list, so selecting page 4 schedules pages 3 and 5 once, and later
			// selections skip them.
			if(!isLocal){
				if (position - 1 >= 0) {
					HashMap<String, Object> res = target.get(position - 1);
					
					if (download_list.indexOf(res) == -1) {
						download_task = new DownloadTask();
						download_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position - 1);
						download_list.add(res);
					}
				}
				
				if (position + 1 < target.size()) {
					HashMap<String, Object> res = target.get(position + 1);
					
					if (download_list.indexOf(res) == -1) {
						download_task = new DownloadTask();
						download_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position + 1);
						download_list.add(res);
					}
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};

	/**
	 * Called once after the remote listing, with the start page. It downloads that page and both
	 * neighbours unless they are already in download_list. Unlike onPageSelected it does not add
	 * them to download_list, so a later page selection can schedule them again.
	 */
	private void load_pic(int index) {

		final int prev = index - 1;
		final int next = index + 1;

		try {
			if(!isLocal){
				HashMap<String, Object> r = target.get(index);
				if (download_list.indexOf(r) == -1) {
					DownloadTask t = new DownloadTask();
					t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
				}
				
				if (prev >= 0) {
					HashMap<String, Object> res = target.get(prev);
					if (download_list.indexOf(res) == -1) {
						DownloadTask task = new DownloadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prev);
					}
				}

				if (next < imageUrls.length) {
					HashMap<String, Object> res = target.get(next);
					if (download_list.indexOf(res) == -1) {
						DownloadTask task = new DownloadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, next);
					}
				}
			}
		} catch (Exception e) {
			Log.w(tag, "取得圖片失敗, "+e.getMessage());
		}
	}
	
	/**
	 * Derives the cache location of an entry and downloads it there if it is missing. Example:
	 * with itemAbsPath PORTAL_URI + "/dav/webdav.php/photos/a.jpg" and itemText "a.jpg",
	 * folderPath becomes sd_path + "/photos/". The name is removed with replace, so every
	 * occurrence of it in the path is removed.
	 */
	private void download(HashMap<String, Object> res) {
		String path = res.get("itemAbsPath") + "";
		String old_str = CyvaToEnv.PORTAL_URI;
		path = path.replace(old_str, "");
		String fileName = res.get("itemText") + "";
		Log.i(tag, "download path: "+path);
		
		String folderPath = sd_path;
		folderPath = path.replace("/dav/webdav.php", folderPath);
		folderPath = folderPath.replace(fileName, "");
	
		File dir = new File(folderPath);
		File file = new File(folderPath + fileName);
		// Canonical paths resolve ".." and links, so an entry whose name or folder leads outside
		// the cache is skipped before any directory is made.
		if (!isInsideDir(new File(sd_path), file)) {
			Log.w(tag, "download skipped, path outside cache: " + fileName);
			return;
		}
		dir.mkdirs();
	
		// A file already in the cache is not downloaded again.
		if (!file.exists()) { 
			try {
				Log.i(tag, "folderPath : "+folderPath);
				// Recomputes the same folder from the constant that sd_path is initialised from.
				folderPath = CyvaToEnv.CYVATO_LOCAL_CACHE;
				folderPath = path.replace("/dav/webdav.php", folderPath);
				folderPath = folderPath.replace(fileName, "");

				Log.i(tag, "download folderPath: "+folderPath);
				
				// The file is first downloaded into a temporary folder and then renamed into the
				// cache, so the cache path appears only after mani.download has returned.
				String tempFolder = Environment.getExternalStorageDirectory().toString()+"/.tmp/";
				File d = new File(tempFolder);
				
				Log.i(tag, "download fileName: "+fileName);
				Log.i(tag, "download tempFolder: "+tempFolder);
				
				d.mkdirs();
				// The result is only logged; the move is attempted whenever the temporary file
				// exists.
				boolean isDownload = mani.download(path, tempFolder, false);
				
				Log.i(tag, "isDownload? "+isDownload);

				File t = new File(tempFolder + fileName);
				if (t.exists() && isInsideDir(d, t)) {
					// renameTo can fail, for example across filesystems. The failure is only
					// logged and the file stays in the temporary folder.
					if(!t.renameTo(new File(folderPath + fileName))){
						Log.v(tag, fileName+" 搬移失敗");
					}
				}
			} catch (Exception e) {
				Log.w(tag, "download failed at " + fileName);
				Log.w(tag, "error : "+e.getMessage());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isLocal){
				if(!ViewManager.contains("ResourceList")){
					Intent intent = new Intent();
					Uri uri = Uri.parse(dir_path);
					intent.setData(uri);
					intent.setClass(LazyImageViewer.this, ResourceList.class);
					startActivity(intent);
				}
			}
			
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Builds one zoomable page per path in images. It shows the cached file if it exists,
	 * otherwise a thumbnail, and records the missing paths.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which is
			// how DownloadTask swaps a thumbnail for the downloaded image.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			
			// Inflated without attaching; the page is added to the pager by hand before being
			// returned.
			View imageLayout = inflater.inflate(R.layout.image_viewer_lazy_item_ex, view, false);
			final TouchImageViewEX imageView = (TouchImageViewEX) imageLayout.findViewById(R.id.image);
			// A tap toggles the title bar and resets the image's zoom.
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (titleBar != null) {
						if (titleBar.getVisibility() == View.VISIBLE) {
							titleBar.setVisibility(View.GONE);
						}
						else {
							titleBar.setVisibility(View.VISIBLE);
						}
						
						// 還原圖片scale
						imageView.restore();	
					}
				}
			});
			
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			String origin = images[position];
			String source = "";
			Log.i(tag, "origin: "+origin);
			
			// If the cache file is missing, the thumbnail path is shown instead:
			// ".../.cyvato/p/a.jpg" becomes ".../.thumbs/p/a.jpg.jpg". replace changes every
			// ".cyvato" in the path.
			File file = new File(origin.replace("file://", ""));
			if(!file.exists()){
				source = origin.replace(".cyvato", ".thumbs");
				source += ".jpg";
				if(!isLocal)
					loading_list.add(origin);
				Log.i(tag, "圖片加入載入失敗 source: "+source);
			}
			else{
				source = origin;
				Log.i(tag, "圖片加入載入成功 source: "+source);
			}

			imageLoader.displayImage(source, imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					// Maps the failure type to log text; message stays null for a type not listed
					// here.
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
					Log.w(tag, "載入錯誤, "+message);
					
					// imageUri is the source passed to displayImage, which is the thumbnail path
					// when the cache file was missing.
					if(!isLocal)
						loading_list.add(imageUri);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}

			});

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
	}

	DownloadTask download_task = new DownloadTask();
	/**
	 * Downloads the target entry at the given index in the background. Back on the UI thread it
	 * checks only the page that is showing: if that page's file now exists and the path is in
	 * loading_list, the adapter is refreshed and the path removed, so each path triggers one
	 * refresh.
	 */
	class DownloadTask extends AsyncTask<Integer, String, String> {

		int index = 0;
		HashMap<String, Object> res;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Integer... dir) {
			index = dir[0];
			// Runs on a worker thread and reads target, which is filled before any download
			// starts.
			res = target.get(index);
			if (res != null) {
				download(res);
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if(adapter != null){
				int current = pager.getCurrentItem();
				String p = imageUrls[current];
				Log.i(tag, "p: "+p);
				String temp_p = p.replace("file://", "");
				Log.i(tag, "temp_p: "+temp_p);
				File f = new File(temp_p);
				
				Log.v(tag, f.exists()+", "+loading_list.contains(p));
				if(f.exists() && loading_list.contains(p)){
					adapter.notifyDataSetChanged();
					boolean status = loading_list.remove(p);
					Log.d(tag,"remove "+status);
				}
			}
		}
	};
	
	PrepareTask prepare_task = new PrepareTask();

	/**
	 * Logs in, lists dir_path, keeps the image entries sorted, and builds the parallel target and
	 * imageUrls lists before showing the pager.
	 */
	class PrepareTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			Log.i(tag, "PrepareTask start!");
			// The dialog is indeterminate and cancelable; onPostExecute dismisses it only if it is
			// still showing.
			waitDialog = ProgressDialog.show(LazyImageViewer.this, "",  
					getResources().getString(R.string.msg_progress_loading),  
					true, true); 
		}

		@Override
		protected String doInBackground(String... arg) {
			// The client is stored in the static field so download() can use the same logged-in
			// session.
			mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,  
					CyvaToSiteInfo.USERNAME,  
					CyvaToSiteInfo.PASSWORD);

			Boolean status = mani.login();
			// On a failed login target and imageUrls keep their current values; on first use
			// imageUrls is empty, so the pager shows no pages.
			if (status) {
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				target.clear();
				try {
					Log.i(tag, "dir_path: "+dir_path);
					
					// If the listing throws, list stays empty and no pages are built.
					list = mani.list(dir_path, CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
				} catch (Exception e) {
					Log.w(tag, "取得目錄資料失敗, "+e.getMessage());
				}

				// Sort type 0 is set on the comparator class before sorting, so page order follows
				// that sort.
				FileInfoListComparator sorter = FileInfoListComparator.getComparator();
				SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
				FileInfoListComparator.setSort(sort);
				Collections.sort(list, sorter);

				ArrayList<String> temp = new ArrayList<String>();
				int j = 0;
				for (int i = 0; i < list.size(); i++) {
					HashMap<String, Object> res = list.get(i);
					String name = res.get("itemText").toString();
					String filetype = FileUtils.getExtension(name).toLowerCase();
					String path = res.get("itemAbsPath")+"";

					// An entry counts as an image when its extension maps to the image icon.
					if (IconParser.file_Icon(filetype) == R.drawable.image) {
						target.add(res);

						/************** 組出 Cache 內 file_path **************/
						String file_path = path;
						Log.i(tag, "PrepareTask path: "+file_path);
						
						// 1. remove CyvaTo Portal
						file_path = file_path.replace(CyvaToEnv.PORTAL_URI, "");
						Log.i(tag, "PrepareTask file_path init: "+file_path);
						
						// 2. replace "/dav/webdav.php" with sd_path
						file_path = file_path.replace("/dav/webdav.php", sd_path);
						Log.i(tag, "PrepareTask file_path change: "+file_path);
						
						// 3. add "file://"
						file_path = "file://"+file_path;
						Log.i(tag, "PrepareTask file_path final: "+file_path);
						/************** 組出 Cache 內 file_path **************/
						
						temp.add(file_path);

						Log.i(tag, "pci_path: "+pic_path);
						// Exact match on the full remote path; if no entry matches, current_index
						// keeps its previous value, 0 on first use.
						if (path.equals(pic_path)) {
							current_index = j;
							Log.v(tag, "current index = " + current_index);
						}
						j++;
					}
				}
				
				imageUrls = temp.toArray(new String[temp.size()]);
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// Runs even when login or listing failed, in which case the adapter has no pages and
			// the header reads "1/0".
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();

			setAdapter(current_index);
			setlistener();

			header.setText((pager.getCurrentItem() + 1) + "/" + imageUrls.length);

			load_pic(current_index);
		}
	};
	
	//只取 local file
	ArrayList<String> filePathList = new ArrayList<String>();
	/**
	 * Lists the folder containing pic_path, keeps the image files, converts every path with
	 * changePath, and picks the start page. File.listFiles gives no guaranteed order, so page
	 * order follows the filesystem.
	 */
	class GetLocalDirFile extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog = ProgressDialog.show(LazyImageViewer.this, "",  
					getResources().getString(R.string.msg_progress_loading),  
					true, true); 
		}

		@Override
		protected String doInBackground(String... params) {
			File f = new File(pic_path);
			String folder = f.getParent();
			File file = new File(folder);
			File[] file_list =  file.listFiles();
			
			// listFiles returns null when the folder is missing or unreadable; then nothing is set
			// and the pager is empty.
			if (file_list != null)
			{
				filePathList.clear();
				for(File s : file_list){//抓出該目錄下所有圖片路徑
					String filename = s.getAbsolutePath();
					String filetype = FileUtils.getExtension(s.getName()).toLowerCase();
					
					if (IconParser.file_Icon(filetype) == R.drawable.image)
					{
						filePathList.add(filename);
					}
				}
				
				if(filePathList.size() > 0)
				{
					imageUrls = new String[filePathList.size()];
					/**	changePath 將 imageUrls 與 pic_path 統一為同一種路徑,
						讓 ImagePagerAdapter() 的 images (imageUrls) 在 instantiateItem() 裡做 file 檢查時, 以及比對 pic_path 時, 找的到正確的圖片.
					*/
					pic_path = changePath(pic_path);
					Log.i("AAA", "pic_path: "+pic_path);
					for(int i=0; i<filePathList.size(); i++)
					{
						imageUrls[i] = filePathList.get(i);
						imageUrls[i] = changePath(imageUrls[i]);
						Log.i("AAA", "imageUrls["+i+"]: "+imageUrls[i]);
						// Both sides have been through changePath, so this finds the opened
						// picture. If several paths match, the last one wins.
						if(imageUrls[i].endsWith(pic_path))
					    	current_index=i;
						
						HashMap<String, Object> map=new HashMap<String, Object>();
						map.put("local_path", imageUrls[i]);
						target.add(map);
					}
				}
			}
			
			return null;
		}
	
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			// Same finishing steps as PrepareTask, without the initial downloads, since local mode
			// reads files directly.
			setAdapter(current_index);
			setlistener();
			
			header.setText(((pager.getCurrentItem() + 1) + "/" + imageUrls.length));
		};
	}

	/**
	 * Writes every target entry as a JSON array to a timestamp-named ".album" file in the cache
	 * root, then opens LazyAlbumViewer with that file and the return information.
	 */
	class LoadAndPlay extends AsyncTask<String, String, String> {
		/**
		 * This is the same list object as target, not a copy.
		 */
		ArrayList<HashMap<String, Object>> pic_list = target;
		String filePath = "", path = "", time = "";
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
		    try {
		    	filePath = CyvaToEnv.CYVATO_LOCAL_CACHE;
				Log.i("why", "LoadAndPlay filePath: "+filePath);
		    	File home = new File(filePath);	
		    	if(!home.exists()){
		    		// mkdir creates only the last directory level.
		    		home.mkdir();
		    	}
		    	
		    	Time t = new Time();
		    	t.setToNow();
		    	// The name is year-month-day-hour-minute-second joined by dashes, so two clicks in
		    	// the same second produce the same name.
		    	time = t.format("%Y-%m-%d-%H-%M-%S");
			    String filename = time + ".album";
			    Log.i("why", "LoadAndPlay filename: "+filename);
			    Log.v(tag, "filename = "+filename);

				JSONArray array = new JSONArray();

				for(HashMap<String, Object> res: pic_list){

					JSONObject object = new JSONObject();
					
					if(isLocal){
						String local_path = res.get("local_path") + "";
						Log.v(tag, "local_path = "+local_path);

						object.put("local_path", local_path);
					}
					else{
						String remote_path = res.get("itemAbsPath") + "";
						
						String local_path = remote_path;
						// Here the local path is formed by replacing CyvaToEnv.CYVATO_URL with the
						// cache root.
						local_path = local_path.replace(CyvaToEnv.CYVATO_URL, filePath);
						Log.i("why", "LoadAndPlay remote_path: "+remote_path);
						Log.v(tag, "remote_path = "+remote_path);
						Log.i("why", "LoadAndPlay local_path: "+local_path);

						object.put("remote_path", remote_path);
						Log.i("why", "LoadAndPlay abs_path: "+res.get("itemAbsPath"));
						object.put("abs_path", res.get("itemAbsPath") + "");
						Log.i("why", "LoadAndPlay text: "+res.get("itemText"));
						object.put("text", res.get("itemText") + "");
						Log.v(tag, "local_path = "+local_path);
						object.put("local_path", local_path);
					}
					
					array.put(object);
				}
				
				path = filePath + filename;
				Log.i("why", "LoadAndPlay path: "+path);
				final String auto = "UTF-8";
				final int buffer_size = 8 * 1024;

				File file = new File(path);

				// An existing file with the same name is left as it is and is still passed on.
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(path);
					try {
		    		OutputStreamWriter osw = new OutputStreamWriter(out, auto);
		    		BufferedWriter bw = new BufferedWriter(osw, buffer_size);
		    		  
					String rawData = array.toString();
					
		    		// The JSON text is written to the stream as bytes in the platform default
		    		// charset.
		    		out.write(rawData.getBytes());
		    		out.close();
		    		bw.close();
					} finally {
						out.close();
					}
				}
		    } catch (Exception e) {
				Log.w(tag, "寫入失敗, "+e.getMessage());
		    	Log.i("why", "LoadAndPlay 寫入失敗: "+e.getMessage());
		    }
		    
		    return null;
		}
	
		/**
		 * Runs even when writing failed; the listing path is passed on either way.
		 */
		public void onPostExecute(String result) {
			Intent intent = new Intent();
			Bundle bundle =new Bundle();
			bundle.putString("folder_path",  filePath+time+"/");
			Log.i("why", "LoadAndPlay folder_path: "+filePath+time+"/");
			
			bundle.putString("list_filepath",  path);
			Log.i("why", "LoadAndPlay list_filepath: "+path);
			
			if(isLocal){
				bundle.putString("from", "FavoriteActivity");
				bundle.putString("pic_path",  pic_path);
			}
			else{
				bundle.putString("dir_path", dir_path);
				Log.i("why", "LoadAndPlay dir_path: "+dir_path);
			}

			intent.putExtras(bundle);
			intent.setClass(LazyImageViewer.this, LazyAlbumViewer.class);
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * A trailing separator is added to the base before the prefix test, so "/cache2/x" is not
	 * treated as inside "/cache". A path equal to the base counts as inside, and an IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.equals(b) || p.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	private String changePath(String filePath) {
		String s = filePath.substring(filePath.indexOf(CyvaToEnv.FavoriteDir));
		return "file://" + Environment.getExternalStorageDirectory().toString() + "/" + s;
	}
	
	/**
	 * Shows the highlighted grid icon while the button has focus and the plain one otherwise.
	 */
	private OnFocusChangeListener gridBtnFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				gridBtn.setImageResource(R.drawable.grid_select);
			} else {
				gridBtn.setImageResource(R.drawable.grid);
			}
		}
	};

	/**
	 * Shows the highlighted left-arrow icon while focused and the plain one otherwise.
	 */
	private OnFocusChangeListener prevBtnFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				prevBtn.setImageResource(R.drawable.pic_left_btn_select);
			} else {
				prevBtn.setImageResource(R.drawable.pic_left_btn);
			}
		}
	};
	
	/**
	 * Shows the highlighted right-arrow icon while focused and the plain one otherwise.
	 */
	private OnFocusChangeListener nextBtnFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				nextBtn.setImageResource(R.drawable.pic_right_btn_select);
			} else {
				nextBtn.setImageResource(R.drawable.pic_right_btn);
			}
		}
	};
	
	/**
	 * Shows the highlighted play icon while focused and the plain one otherwise.
	 */
	private OnFocusChangeListener playBtnFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				playBtn.setImageResource(R.drawable.pic_play_btn_select);
			} else {
				playBtn.setImageResource(R.drawable.pic_play_btn);
			}
		}
	};
	
}
