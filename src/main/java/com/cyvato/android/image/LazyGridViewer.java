/*
 * Shows a grid of image thumbnails through Universal Image Loader and passes the user on to a
 * single-image pager or an album player. onCreate reads the launch extras to choose local mode
 * (entered from FavoriteActivity) or remote mode. It then configures the loader, wires the buttons
 * and starts LocalFetchTask or FetchTask. Each task fills the shared imageUrls array off the main
 * thread and calls setAdapter when it finishes. In remote mode, FetchTask may start
 * DownloadThumbs, which fetches missing thumbnails over WebDAV and posts to update_handler so the
 * grid redraws. The play button writes the shown or ticked paths to a timestamped .album JSON file
 * and opens LazyAlbumViewer.
 */
package com.cyvato.android.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.ViewManager;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToIOException;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses listView and imageLoader from AbsListViewBaseActivity: findviews stores the GridView in
 * listView, and setConfig checks imageLoader before it initialises ImageLoader.getInstance().
 */
public class LazyGridViewer extends AbsListViewBaseActivity {
	private static final String tag = "LazyGridViewer";
	/**
	 * Both save tasks write .album files into this directory. Because they build the file path by
	 * joining this value and the name, it must end with its own separator.
	 */
	private final static String sd_path = CyvaToEnv.CACHE_DIR_PATH;
	
	private static final int IN_NORMAL = 1;
	private static final int IN_CHOOSE = 2;
	/**
	 * Static, so every instance of this activity shares the mode, and onCreate resets it to
	 * IN_NORMAL. getView picks the item layout from it, and the save tasks use it to choose
	 * between all items and ticked items.
	 */
	private static int currentMode = IN_NORMAL;
	
	String from = "" ;
	/**
	 * Set only when the launch extra "from" is FavoriteActivity. It decides which fetch task and
	 * which save task run, how a clicked item's path is rebuilt, and what BACK does.
	 */
	boolean isLocal = false ;
	/**
	 * FetchTask uses it to count the thumbnails already on disk.
	 */
	ImageFilter filter = new ImageFilter();
	
	// 記錄圖片路徑
	String[] imageUrls = new String[]{};
	ArrayList<HashMap<String,Object>> pic_list = new ArrayList<HashMap<String,Object>>();
	ArrayList<HashMap<String,Object>> select_list = new ArrayList<HashMap<String,Object>>();
	
	String pic_path = "";		// 目前選擇播放的圖片
	String remote_dir_path = "" ;	// 遠端目錄路徑
	String dir_path = "" ;		// 本機目錄路徑
	
	/**
	 * Both fetch tasks show this dialog in onPreExecute and dismiss it in onPostExecute.
	 */
	ProgressDialog	waitDialog = null ;
	
	// UI label
	ImageButton multiBtn ;
	ImageButton playBtn ;
	
	/**
	 * Holds one flag per entry of imageUrls, indexed by grid position. Every ImageAdapter
	 * constructor replaces it with a new all-false array, so it must be built after imageUrls
	 * holds its final list.
	 */
	private boolean[] checked;
	
	DisplayImageOptions options;
	ImageAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.grid_viewer_lazy);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.grid_title_lazy);
		
		Bundle b = getIntent().getExtras();
		if(!"".equals(b)){

			from = b.getString("from");
			if(from != null && from.equals("FavoriteActivity")) {		// 判斷由最愛或雲端資料夾進入
				isLocal = true ;
				// Only local mode reads this extra. In remote mode the field stays empty.
				pic_path = b.getString("pic_path");
			}
			
			// 取得目前遠端路徑
			remote_dir_path = b.getString("dir_path");
			// In remote mode the thumbnail directory mirrors the remote path, with the CYVATO_URL
			// prefix swapped for THUMB_LOCATION_NO_SLASH. In local mode dir_path stays the path
			// that was passed in.
			dir_path = remote_dir_path;
			if(!isLocal) dir_path = dir_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH) ;
			
			Log.v(tag, "remote_dir_path = " + remote_dir_path) ;
			Log.v(tag, "dir_path = " +dir_path) ;
		}
		
		
		// The loader must be configured before any adapter calls displayImage.
		setConfig();
		// Fills imageUrls with the files at the external storage root. The fetch tasks overwrite
		// it before the adapter is set.
		fetch_image();
		// Views must be found before either task finishes, because onPostExecute calls setAdapter,
		// which casts listView.
		findviews();

		// 都先設定成普通模式
		currentMode = IN_NORMAL ;
		
		// Both tasks run on the thread pool executor, and the grid stays without an adapter until
		// their onPostExecute calls setAdapter.
		if(isLocal) {
			LocalFetchTask ltask = new LocalFetchTask() ;
			ltask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "") ;	
		}
		else {
			FetchTask task = new FetchTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "") ;  
		}
	}
	
	private void fetch_image() {
		ArrayList<String> temp_list = new ArrayList<String>();
		try {
			String dir_path = Environment.getExternalStorageDirectory().toString() ;
			File file = new File(dir_path) ;
			if(file.exists()) {
				File[] list = file.listFiles() ;
				for(File f : list) {
					String path = "file://" + f.getCanonicalPath();
					if(!f.isDirectory()) {		// 檔案, 加入列表
						temp_list.add(path);
					}
				}
			}
			imageUrls = temp_list.toArray(new String[temp_list.size()]);
		}
		catch(Exception e) {
    		Log.w(tag, "讀取清單失敗, " + e.getMessage()) ;
    	}
	}

	/**
	 * A grid click opens the pager at that position. The focus listeners swap each button between
	 * its selected and normal drawable.
	 */
	private void findviews() {
		listView = (GridView)findViewById(R.id.gridview);
		
		// UI button
		multiBtn = (ImageButton)findViewById(R.id.multiBtn) ;
		playBtn = (ImageButton)findViewById(R.id.playBtn) ;
		
		((GridView)listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						startImagePagerActivity(position);
					}
				});
		
		multiBtn.setOnClickListener(multiBtnClick) ;
		playBtn.setOnClickListener(playBtnClick) ;
		
		// 設置焦點
		multiBtn.setOnFocusChangeListener(multiBtnFocusListener) ;
		playBtn.setOnFocusChangeListener(playBtnFocusListener) ;
	}
	
	/**
	 * Each call builds a new ImageAdapter, whose constructor reallocates checked. Any ticks made
	 * before the call are therefore dropped.
	 */
	private void setAdapter() {
		adapter = new ImageAdapter();
		((GridView)listView).setAdapter(adapter);
	}
	
	/**
	 * Sends the whole imageUrls array and the clicked index to LazyImageViewer, then finishes this
	 * activity.
	 */
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, LazyImageViewer.class);
		intent.putExtra("payload", imageUrls);
		intent.putExtra("position", position);
		
		String path = imageUrls[position];
		if(!isLocal) {
			Log.v(tag, "path = " + path) ;
			path = path.replace("file://", "");
			path = path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, com.cyvato.android.environment.CyvaToEnv.CYVATO_URL);
			// Cuts at the last dot, which removes the .jpg that FetchTask appended to every
			// thumbnail path.
			path = path.substring(0, path.lastIndexOf(".")) ;
			Log.v(tag, "path = " + path) ;
		}
		else {
			intent.putExtra("from", "FavoriteActivity"); 
		}
		
		intent.putExtra("pic_path", path);
		
		startActivity(intent);
		this.finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume() ;	

	}

	/**
	 * HOME opens the launcher, and BACK is handled here. Both return true so the superclass never
	 * sees them; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!isLocal) {
				// Opens ResourceList only when ViewManager reports none registered. The directory
				// to open is dir_path with the thumbnail root removed, parsed as a Uri.
				if(!ViewManager.contains("ResourceList")) {
					Intent intent = new Intent();
					String target = dir_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, "") ;
					
					// 根目錄時改到 dav 下
					if("/".equals(target)) target = "/dav/webdav.php" ;
					Uri uri = Uri.parse(target);
					intent.setData(uri);
					intent.setClass(this, ResourceList.class);
					startActivity(intent);
				}
				this.finish();
			}
			else {
				this.finish();
			}
		}
		else
        	flag = super.onKeyDown(keyCode, event);
			
		return flag;
    }
	
	private String changePath(String filePath) {
		String s = filePath.substring(filePath.indexOf(CyvaToEnv.FavoriteDir));
		return "file://" + Environment.getExternalStorageDirectory().toString() + "/" + s;
	}
	
	/**
	 * Caps cached images at 720x1280 in memory and on disc, saving disc copies as JPEG at quality
	 * 80. A loader that is already initialised is destroyed first so init takes the new
	 * configuration. The display options show ic_stub while loading and on failure, ic_empty for
	 * an empty URI, and decode as RGB_565.
	 */
	private void setConfig() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
    			.memoryCacheExtraOptions(720, 1280)
    			.discCacheExtraOptions(720, 1280, Bitmap.CompressFormat.JPEG, 80, null).build();
    	
    	if(imageLoader.isInited()) {
    		imageLoader.destroy();
    	}
    	ImageLoader.getInstance().init(config);
    	
    	options = new DisplayImageOptions.Builder()
    	.showStubImage(R.drawable.ic_stub)
    	.showImageForEmptyUri(R.drawable.ic_empty)
    	.showImageOnFail(R.drawable.ic_stub)
    	.cacheInMemory(true)
    	.cacheOnDisc(true)
    	.bitmapConfig(Bitmap.Config.RGB_565)
    	.build();
    }
	
	/**
	 * The field is built while the activity is constructed, so the handler is bound to that
	 * thread's Looper. DownloadThumbs posts to it from a background thread, and the redraw runs
	 * there.
	 */
	private Handler update_handler = new Handler() {
    	public void handleMessage(Message msg) {
    		if(adapter != null) adapter.notifyDataSetChanged();
    	}

    };
	
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
    	private Context context ;
    	
    	ArrayList<HashMap<String,Object>> checked_list = new ArrayList<HashMap<String,Object>> (); 

		public ImageAdapter() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Sizing checked here ties its length to imageUrls as it stands when the adapter is
			// built.
			checked = new boolean[imageUrls.length];
		}

		class ViewHolder {
			CheckBox checkbox;
			ImageView imageview;
			int id;
		}
		
		@Override
		public int getCount() {
			// The count follows imageUrls, which the fetch tasks have replaced before setAdapter
			// runs.
			return imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The layout is chosen from currentMode only when a view is first inflated. A recycled
		 * view keeps the layout and holder it was created with, and choose mode reads
		 * holder.checkbox from it.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
				if(currentMode == IN_CHOOSE) {
					convertView = inflater.inflate(R.layout.grid_viewer_items_ex, null);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
					holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				}
				else {
					convertView = inflater.inflate(R.layout.grid_viewer_item_ex, null);
					holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				}
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each view gets its grid position as its id, so the checkbox listener can read the
			// index back from the clicked view.
			holder.imageview.setId(position) ;
            
			if(currentMode == IN_CHOOSE) {
				holder.checkbox.setId(position) ;
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						int id = cb.getId();
						
						// Flips both the stored flag and the visible tick, so checked always
						// matches what the user sees for that position.
						if (checked[id])		// if checked
						{
							cb.setChecked(false);
							checked[id] = false;
						} 
						else					// if not checked
						{
							cb.setChecked(true);
							checked[id] = true;
						}
					}
				});
				
				// Restores the stored tick, because a recycled view may have shown another
				// position before.
				holder.checkbox.setChecked(checked[position]);
			}
			// Loads asynchronously with the options from setConfig. A failed load shows ic_stub.
			imageLoader.displayImage(imageUrls[position], holder.imageview, options);
			
			holder.id = position ;
			return convertView;
		}
	}
	
	/**
	 * Judges a file by the extension left after its last extension is removed. For example,
	 * photo.png.jpg is checked as png, which is the type of the original file rather than of the
	 * .jpg thumbnail.
	 */
	public class ImageFilter implements FilenameFilter {
    	public boolean accept(File dir, String filename) { 
    		boolean flag = false ;

    		// 去掉縮圖附加的副檔名, 再判斷原始檔案類型
    		int index = filename.lastIndexOf(".") ;
    		if(index != -1) {
    			try {
    				filename = filename.substring(0, index);
    			}
    			catch(Exception e) {
    				Log.w(tag, "filename = " + filename) ;
    				Log.w(tag, "image check failed at filting, " + e.getMessage()) ;
    				return flag;
    			}
    		}
    		
    		String ext = FileUtils.getExtension(filename);
    		if(IconParser.file_Icon(ext) == R.drawable.image) flag = true ; 
    		
    		return flag;
    	}
    }
	
	class LocalFetchTask extends AsyncTask<String,String,String> {		
		@Override
        protected void onPreExecute() {
			// Shows an indeterminate, cancelable dialog while the directory is read.
			waitDialog = ProgressDialog.show(LazyGridViewer.this, 
					"", getResources().getString(R.string.msg_progress_loading), true, true);
        }	

        @Override
        protected String doInBackground(String... arg) {      	
        	
        	Log.v(tag, "dir_path = " + dir_path) ;
        	
        	File home = new File(dir_path.replace("file://", "")) ;
        	Log.v(tag, "home = " + home) ;
        	if(!home.exists()) home.mkdir() ;
					
			ArrayList<String> filePathList = new ArrayList<String>();
			// Resetting here means an empty or unreadable directory ends with an empty grid.
			imageUrls = new String[]{};
	    	File[] fileList = home.listFiles();
	    //---取得目錄下所有檔案-----    
	    	if(fileList != null) {
	    		Log.i("AAA", "filelist length: " + fileList.length);
	    		for(File s : fileList) {
	    			String filename = s.getAbsolutePath();

	    			Log.i("AAA", "filename: " + filename);

	    			// The extension is lower-cased, so JPG and jpg match the same icon.
	    			String filetype = FileUtils.getExtension(s.getName()).toLowerCase();
	    			Log.i("AAA", "filetype: " + filetype);
	    			
	    			if(IconParser.file_Icon(filetype) == R.drawable.image)
	                	filePathList.add(filename);
	            }
	    		
	    	/*---將照片型態檔案路徑放至array---*/
		    	if (filePathList.size() > 0) {
		    		imageUrls = new String[filePathList.size()];
		    		
		    		for(int i=0;i<filePathList.size();i++) {
		    			imageUrls[i] = filePathList.get(i);
		    			imageUrls[i] = changePath(imageUrls[i]);
		            	Log.i("AAA", "imageUrls["+i+"]: " + imageUrls[i]);
	            	}
	    		}
	    	}
	    	
	    	// imageUrls stays empty when no image was found.
	    	Log.d (tag, "length = " + imageUrls.length);
	        return null ;
        }
        @Override
        public void onPostExecute(String result) {
        	if(waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss() ;
        	// Runs on the UI thread after imageUrls has been replaced, so the adapter and checked
        	// are sized to the new list.
        	setAdapter();
        }
    }
	
	// 由遠端取得縮圖清單
	class FetchTask extends AsyncTask<String,String,String> {
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>() ;
		ArrayList<String> path_list = new ArrayList<String>() ;
		
		ArrayList<HashMap<String,Object>> sort_list = new  ArrayList<HashMap<String,Object>>() ;
		
		JSONArray array = new JSONArray() ;
		
		/**
		 * Counts the thumbnail files on disk that pass ImageFilter. onPostExecute compares it with
		 * the number of entries in the JSON reply.
		 */
		int amount = 0 ;
		/**
		 * This pattern must match the "modifyTime" strings in the reply. A string in any other
		 * shape fails to parse.
		 */
		SimpleDateFormat thumb_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		@Override
        protected void onPreExecute() {
			waitDialog = ProgressDialog.show(LazyGridViewer.this, 
					"", getResources().getString(R.string.msg_progress_loading), true, true);
        }	

        @Override
        protected String doInBackground(String... arg) {      	
        	Log.v(tag, "FetchTask dir_path = " + dir_path) ;
        	// dir_path is the local thumbnail mirror of the remote directory, and mkdirs creates
        	// any missing parents as well.
        	File home = new File(dir_path) ;
        	if(!home.exists()) home.mkdirs() ;
					
        	String target = remote_dir_path.replace(CyvaToEnv.CYVATO_URL, "") ;
			// Sends the remote path relative to CYVATO_URL together with the user id. The reply is
			// read as a JSON array of entries with "type", "path" and "modifyTime".
			array = CM4allAPI.getInstance().ImageRequest(SystemAPI.getInstance().getUserId(), target) ;
					
			amount = home.listFiles(filter).length ;
			Log.d(tag, "FetchTask amount = " + amount) ;
			Log.d(tag, "FetchTask list size = " + array.length()) ;
			Log.v(tag, "FetchTask array = " + array.toString()) ;
			
			for(int i=0;i<array.length();i++) {
				try {
					JSONObject object = array.getJSONObject(i) ;
					String type = object.getString("type") ;
					if("image".equals(type)) {
						String path = object.getString("path") ;
						
						// 取出最後修改時間
						String date = object.getString("modifyTime") ;
						Log.d(tag, "FetchTask time = " + date) ;
						
						long time = 0 ;
						
						try {
							// If parsing fails, time stays 0, and the entry is still added with
							// that value.
							Date dateObj = new Date() ;
							dateObj = thumb_sdf.parse(date);
							time = dateObj.getTime();
							
						}
						catch(Exception e) {
							Log.w(tag, "FetchTask convert date failed, " + e.getMessage()) ;
						}
						
						// Only the last path segment is kept and joined to dir_path, so dir_path
						// must end with a separator. For example, /x/y/pic.png becomes dir_path +
						// pic.png.
						try {
							int index = path.lastIndexOf("/");
							String sub_path = path.substring(index+1, path.length());
							path = dir_path + sub_path ;
						}
						catch(Exception k) {
							Log.w(tag, "FetchTask 轉換實體路徑失敗, " + k.getMessage()) ;
						}
						// Appends .jpg because thumbnails are stored as the original name plus
						// .jpg, which matches what DownloadThumbs writes into the same mirror.
						path = "file://" + path + ".jpg";
						
						path_list.add(path) ;
						
						HashMap<String,Object> res = new HashMap<String,Object>() ;
						res.put("itemAbsPath", path) ;					// 絕對路徑
						res.put("itemType", false) ;					// 類型, 此時即為不是目錄
						// SortByTime orders entries by this value.
						res.put("itemPreciseTime", time) ;			// 處理後的時間

						sort_list.add(res) ;
					}
				}
				catch(Exception e) {
					Log.w(tag, "FetchTask 取得 JSON 物件失敗, " + e.getMessage()) ;
				}
			}
			
			// Sorts with SortByTime and then reads the list from its end. The grid therefore shows
			// the reverse of the comparator's order.
			FileInfoListComparator sorter = new FileInfoListComparator.SortByTime();
    		Collections.sort(sort_list, sorter);
    		
    		// Paths gathered during parsing are dropped and rebuilt in sorted order.
    		path_list.clear();
    		
			for(int i=sort_list.size()-1;i>=0;i--) {
				HashMap<String,Object> res = sort_list.get(i) ;
				
				String path = res.get("itemAbsPath") + "" ;
				path_list.add(path) ;
				
				String proTime = res.get("itemPreciseTime") + "" ;
			}
			
			// Assigned on the background thread. The adapter is built from it only afterwards, in
			// onPostExecute.
			imageUrls = path_list.toArray(new String[path_list.size()]) ;
			
        	Log.d(tag, "length = " + imageUrls.length);
	    	
        	return null ;
        }
        
        @Override
        public void onPostExecute(String result) {
        	if(waitDialog != null && waitDialog.isShowing()) waitDialog.dismiss() ;
        	setAdapter();
        	
        	Log.i(tag, "FetchTask 缺縮圖？") ;
        	// Downloads when fewer filtered thumbnails exist than entries in the reply. For
        	// example, 3 files on disk and 5 entries start DownloadThumbs. The grid is already
        	// set, so images appear as update_handler redraws it.
        	if(amount < array.length()) {
        		Log.w(tag, "FetchTask 缺縮圖, 下載") ;
        		DownloadThumbs task = new DownloadThumbs();
				// Passes the remote path relative to CYVATO_URL; DownloadThumbs adds the WebDAV
				// prefix itself.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						remote_dir_path.replace(CyvaToEnv.CYVATO_URL, "")) ;
        	}
        	else {
        		Log.i(tag, "FetchTask 不缺") ;
        	}
        }
    }
	
	class DownloadThumbs extends AsyncTask<String,String,String> {
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>() ;
		
		@Override
        protected void onPreExecute() {
			
        }	

        @Override
        protected String doInBackground(String... arg) {    
			// Adds the WebDAV prefix when it is absent, so /photos becomes /dav/webdav.php/photos.
			String target = arg[0] ;
			if(target.lastIndexOf("/dav/webdav.php") == -1) target = "/dav/webdav.php" + target ;
        	
			String path = arg[0] ;
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, 
					CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			// Listing and downloading happen only after a successful login. A failed login is just
			// logged.
			boolean result = mani.login();		// 先登入
			if (result) {
	    		if (list != null) {
	        		if(path.lastIndexOf("/dav/webdav.php/") == -1) path = "/dav/webdav.php/" + path ;
	    			try {						// 嘗試取得列表
	    				// Turns %20 back into spaces before listing. If listing fails, list stays
	    				// empty and the loop below does nothing.
	    				list = mani.list(target.replace("%20", " "), 
	    						CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap() ;
	    			}
	    			catch(Exception e) {
	    				Log.w(tag, "取得列表失敗, " + e.getMessage());
	    			}
	    			Log.v(tag, "list size = " + list.size()) ;
	    			
	    			for(HashMap<String,Object> res : list) {
	    				String name = res.get("itemText").toString() ;
	    				String ext = FileUtils.getExtension(name);
	    				ext = ext.toLowerCase() ;
	    				
	    				// 只處理圖片與影片, 略過 tif
	    				if((IconParser.file_Icon(ext) != R.drawable.image && IconParser.file_Icon(ext) != R.drawable.video)
	    						|| "tif".equals(ext)) continue ;
	    				
	    				// Removing the WebDAV prefix from itemPath and putting CYVATO_URL in front
	    				// gives the remote file URL that the thumbnail paths are mapped from.
	    				String file_path = CyvaToEnv.CYVATO_URL + res.get("itemPath").toString().replace("/dav/webdav.php", "") ;
	    				
	    				// 建立本機縮圖目錄
	    				String temp = file_path.replace(name, "") ;
	    				// Thumbnail directory: the file name removed, and CYVATO_URL swapped for
	    				// the thumbnail root.
	    				temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH) ;
	    				Log.d(tag, "temp= " + temp) ;
	    				
	    				File file = new File(temp); 
	    				// Creates the thumbnail directory and any missing parents before the
	    				// download writes into it.
	    				if(!file.exists()) file.mkdirs();
	    				
	    				String extra_ext = ".jpg" ;
	    				file_path += extra_ext ;
	    				// The local thumbnail path is the remote URL plus .jpg, with CYVATO_URL
	    				// swapped for the thumbnail root.
	    				File file1 = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH)) ;
	    				
	    				// 本機縮圖最後修改時間
	    				Date local_time = new Date(file1.lastModified()) ;
	    				
	    				// "itemTime" is read with minute precision in this pattern.
	    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	    				String test = "" + res.get("itemTime") ;
	    				
	    				// If parsing fails, remote_time stays at the current time, so any existing
	    				// thumbnail counts as outdated and is downloaded again.
	    				Date remote_time = new Date() ;
	    				try {  
	    					remote_time = sdf.parse(test) ;
	    				} 
	    				catch (ParseException e) {
	    					Log.w(tag, "remote time parse failed.") ;
	    				}
	    				
	    				// 本機縮圖沒有比遠端新時才下載
	    				if(!local_time.after(remote_time)) {
	    					try {
	    						Log.v(tag, "下載 " + name) ;
	    						
	    						// 修改成縮圖路徑
	    						file_path = file_path.replace(name, ".thumbs/" + name) ;
	    						// The destination is the thumbnail root plus the directory passed
	    						// to the task.
	    						mani.download_thumb(file_path, CyvaToEnv.THUMB_LOCATION_NO_SLASH + arg[0], false);
	    						
	    						// Sends one redraw per downloaded file, so the grid fills in
	    						// gradually.
	    						update_handler.sendEmptyMessage(0) ;
	    					}
	    					catch(CyvaToFileNotFoundException e) {
	    						Log.w(tag, "download thumbs error1 : " + e.getMessage()) ;
	    					}
	    					catch(SocketException e) {
	    						Log.w(tag, "download thumbs error2 : " + e.getMessage()) ;
	    					}
	    					catch(ErrorURLException e) {
	    						Log.w(tag, "download thumbs error3 : " + e.getMessage()) ;
	    					}
	    					catch(CyvaToIOException e) {
	    						Log.w(tag, "download thumbs error4 : " + e.getMessage()) ;
	    					}
	    				}
	    			}
	        	}
	    		else {
	    			Log.w(tag, "download thumbs, failed at login manipulate...") ;
	    		}
			}
		        	
			return null ;
        }
        
        @Override
        public void onPostExecute(String result) {
        }	
	}
	
	// 全選按鈕焦點
	private View.OnFocusChangeListener multiBtnFocusListener = new View.OnFocusChangeListener() {
        // Swaps the multi button between its white and normal drawable as focus changes.
        public void onFocusChange(View v, boolean hasFocus) {
        	if (hasFocus)  {
        		multiBtn.setImageResource(R.drawable.mutidata_white);
            } else {
            	multiBtn.setImageResource(R.drawable.mutidata);
            }
        }
    };
	
	// 播放按鈕焦點
    private View.OnFocusChangeListener playBtnFocusListener = new View.OnFocusChangeListener() {
        // Swaps the play button between its selected and normal drawable as focus changes.
        public void onFocusChange(View v, boolean hasFocus) {
        	if (hasFocus)  {
        		playBtn.setImageResource(R.drawable.pic_play_btn_select);
            } 
            else {
            	playBtn.setImageResource(R.drawable.pic_play_btn);
            }
        }
    };
	
	// 播放按鈕事件
	private View.OnClickListener playBtnClick = new View.OnClickListener() {
		// Choose mode with nothing ticked switches back to normal mode before the task starts. The
		// album then lists every image instead of none.
		@Override
		public void onClick(View v) {
		    	// 沒有選擇項目的時候改回普通模式
    			if(currentMode == IN_CHOOSE) {
    				boolean flag = false ;
			    	for(boolean s : checked) {
			    		if(s == true) {
			    			flag = true ;
			    			break ;
			    		}
			    	}
			    
			    	if(!flag) currentMode = IN_NORMAL ;
    			}
		    	
			if(isLocal) {
				LocalSaveAndWatch ltask = new LocalSaveAndWatch();
				ltask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "") ;
			}
			else {
				SaveAndWatch task = new SaveAndWatch();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "") ;
			}
				
	    }
	};
	
	/**
	 * Used in remote mode only. It turns the thumbnail URLs into album entries, writes them as a
	 * JSON array, and opens LazyAlbumViewer.
	 */
	class SaveAndWatch extends AsyncTask<String,String,String> {
		String filePath = "";
		String path = "";
		String time = "";
		
		@Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... arg) {
        	try{	
        		// 固定路徑
        		filePath = sd_path ;
        		
            	/*---若無資料夾則創建---*/
	    		File home = new File(filePath);
	    		if(!home.exists())
	    			home.mkdir();
	    		
	    		
	    		Time t = new Time();  // 時間
	    		t.setToNow(); 
	    		// The timestamp names both the .album file and the folder_path passed to the
	    		// viewer, giving a name of the form YYYY-MM-DD-hh-mm-ss.album.
	    		time = t.format("%Y-%m-%d-%H-%M-%S");   // 自訂檔案名稱
	    		String filename = time + ".album";
		      //---建立jsonarray放入imageUrls檔案路徑
	    		JSONArray array = new JSONArray();
	    		
	    		
	    		// 判斷目前模式
	    		if(currentMode == IN_CHOOSE) {
	    			Log.d(tag, "選取模式") ;
	    			for(int i=0;i<checked.length;i++) {
	    				// 勾選的才需要紀錄在列表中
	    				if(checked[i]) {
	    					String temp = imageUrls[i].replace("file://", "");
	    					Log.i(tag, "SaveAndWatch temp init: " + temp) ;
	    					
	    					// 分辨出 local 本機實體路徑與遠端路徑
	    					temp = temp.substring(0, temp.lastIndexOf(".")) ;
	    					
	    					Log.i(tag, "SaveAndWatch temp sub: " + temp) ;
	    					
	    					String remote_path = temp.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, 
	    							CyvaToEnv.CYVATO_URL);	// 遠端路徑
	    					Log.i(tag, "SaveAndWatch remote_path: " + remote_path) ;
	    					
	    					String local_path = remote_path ;				// local 虛擬路徑, 放到暫存目錄下
	    					Log.i(tag, "SaveAndWatch local_path init: " + local_path) ;
	    					local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE) ;
	    					Log.i(tag, "SaveAndWatch local_path final: " + local_path) ;
	    					
	    					// The text is the file name after the last slash, still carrying its
	    					// original extension such as .png.
	    					String name = temp.substring(temp.lastIndexOf("/")+1, temp.length()) ;
	    					Log.d(tag, "SaveAndWatch name = " + name) ;
	    					
	    					JSONObject object = new JSONObject();
	            			object.put("remote_path", remote_path);		// 遠端路徑
	            			object.put("local_path", local_path) ;		// local 虛擬路徑
	            			// abs_path is given the remote path too.
	            			object.put("abs_path", remote_path) ;		// 用來判斷是否存在
	            			object.put("text", name);
	            			array.put(object);
	    				}
	    			}
	    		}
	    		else {
	    			Log.d(tag, "普通模式") ;
	    			// Normal mode records every item in grid order, applying the same mapping as
	    			// choose mode.
	    			for(int i=0;i<imageUrls.length;i++) {
		        		String temp = imageUrls[i].replace("file://", "");
		        		
		        		// 分辨出 local 本機實體路徑與遠端路徑
		        		temp = temp.substring(0, temp.lastIndexOf(".")) ;
		        		
		        		String remote_path = temp.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, 
								CyvaToEnv.CYVATO_URL);	// 遠端路徑
		        		
		        		String local_path = remote_path ;				// local 虛擬路徑, 放到暫存目錄下
		        		local_path = local_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.CYVATO_LOCAL_CACHE) ;
		        		
		        		String name = temp.substring(temp.lastIndexOf("/")+1, temp.length()) ;
		        		Log.d(tag, "name = " + name) ;
            			
            			JSONObject object = new JSONObject();
            			object.put("remote_path", remote_path);		// 遠端路徑
    	            		object.put("local_path", local_path) ;		// local 虛擬路徑
            			object.put("abs_path", remote_path) ;		// 用來判斷是否存在
            			object.put("text", name);
            			array.put(object);
	        		}
	    		}
	    		
	    		// 組合路徑
	    		path = filePath+filename;
	    		//---寫入檔案---
	            String charset = "UTF-8";
				int buffer_size = 8*1024;
				
	            File file = new File(path);
				// Writes only when no file of that name exists. A second save within the same
				// second leaves the earlier file in place.
				if(!file.exists()) {
	    			FileOutputStream out = new FileOutputStream(path);
	    			try {
	    				OutputStreamWriter osw = new OutputStreamWriter(out, charset);
	    				BufferedWriter bw = new BufferedWriter(osw, buffer_size);
	    				
	    				String rawData = array.toString();
	    				// The JSON text is written directly to the stream as bytes.
	    				out.write(rawData.getBytes());
	    				out.close();
	    				bw.close();
	    			}
	    			finally {
	    				out.close();
	    			}
				}
        	}
        	catch (Exception e){
        		Log.w(tag,"寫入失敗, " + e.getMessage()) ;
        	}
        	
        	return null ;
        }
        
        @Override
        public void onPostExecute(String result) {
        	Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	// folder_path is the cache directory plus the timestamp and a slash. list_filepath is
        	// the .album file itself.
        	bundle.putString("folder_path", filePath + time + "/");
        	bundle.putString("list_filepath", path);
        	// dir_path goes along to the viewer so it can refer to the thumbnail directory this
        	// grid showed.
        	bundle.putString("dir_path", dir_path) ;
	    	
	    	intent.putExtras(bundle);
	    	intent.setClass(LazyGridViewer.this, LazyAlbumViewer.class);
	    	
	    	startActivity(intent);
	    	LazyGridViewer.this.finish();
        }	
	}
	
	/**
	 * Toggles the mode and rebuilds the adapter, so new item views inflate with or without
	 * checkboxes and every tick is cleared.
	 */
	private View.OnClickListener multiBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// 切換模式
        	if(currentMode == IN_NORMAL) currentMode = IN_CHOOSE ;
        	else currentMode = IN_NORMAL ;
        	
        	select_list.clear();
    		setAdapter();	
        }
    };
    
    class LocalSaveAndWatch extends AsyncTask<String,String,String> {
		String filePath = "";
		String path = "";
		String time = "";
		
		/**
		 * This field hides the activity's pic_path, and onPostExecute sends this one.
		 */
		String pic_path = "";
		
		@Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... arg) {
        	try{	
        		// 固定路徑
        		filePath = sd_path ;
        		
            	/*---若無資料夾則創建---*/
	    		File home = new File(filePath);
	    		if(!home.exists())
	    			home.mkdir();
	    		
	    		
	    		Time t = new Time();  // 時間
	    		t.setToNow(); 
	    		time = t.format("%Y-%m-%d-%H-%M-%S");   // 自訂檔案名稱
	    		String filename = time + ".album";
		      //---建立jsonarray放入imageUrls檔案路徑
	    		JSONArray array = new JSONArray();
	    		
	    		
	    		// 判斷目前模式
	    		if(currentMode == IN_CHOOSE) {
	    			Log.d(tag, "選取模式") ;
	    			boolean toInit = true ;
	    			for(int i=0;i<checked.length;i++) {
	    				// 勾選的才需要紀錄在列表中
	    				if(checked[i]) {
	    					
	    					String local_path = imageUrls[i] ;
	    					Log.i(tag, "LocalSaveAndWatch local_path: " + local_path) ;
	    					
	    					// Only the first ticked item in grid order becomes pic_path.
	    					if(toInit) {
	    						// 暫時先把路徑帶到播放中
	    						pic_path = local_path ;
	    						toInit = false ;
	    					}
		        		
	    					JSONObject object = new JSONObject();
	            			object.put("local_path", local_path);		// local 虛擬路徑
	            			array.put(object);
	    				}
	    			}
	    		}
	    		else {
	    			Log.d(tag, "普通模式") ;
	    			for(int i=0;i<imageUrls.length;i++) {
	    				String local_path = imageUrls[i] ;
		        		
		        		// Normal mode uses the first grid item as pic_path. An empty grid leaves
		        		// it empty.
		        		if(i == 0) pic_path = local_path ;
		        		
		        		JSONObject object = new JSONObject();
		        		object.put("local_path", local_path);		// local 虛擬路徑
		        		
		        		array.put(object);
	        		}
	    		}
	    		
	    		// 組合路徑
	    		path = filePath+filename;
	    		//---寫入檔案---
	            String charset = "UTF-8";
				int buffer_size = 8*1024;
				
	            File file = new File(path);
				if(!file.exists()) {
	    			FileOutputStream out = new FileOutputStream(path);
	    			try {
	    				OutputStreamWriter osw = new OutputStreamWriter(out, charset);
	    				BufferedWriter bw = new BufferedWriter(osw, buffer_size);
	    				
	    				String rawData = array.toString();
	    				out.write(rawData.getBytes());
	    				out.close();
	    				bw.close();
	    			}
	    			finally {
	    				out.close();
	    			}
				}
        	}
        	catch (Exception e){
        		Log.w(tag,"寫入失敗, " + e.getMessage()) ;
        	}
        	
        	return null ;
        }
        
        @Override
        public void onPostExecute(String result) {
        	Intent intent = new Intent();
        	Bundle bundle = new Bundle();
        	bundle.putString("folder_path", filePath + time + "/");
        	bundle.putString("list_filepath", path);
        	
        	// 本機路徑部份
        	bundle.putString("pic_path", pic_path) ;
        	// Marks the album as local, the same way startImagePagerActivity does.
        	bundle.putString("from", "FavoriteActivity"); 
	    	
	    	intent.putExtras(bundle);
	    	intent.setClass(LazyGridViewer.this, LazyAlbumViewer.class);
	    	
	    	startActivity(intent);
	    	LazyGridViewer.this.finish();
        }	
	}
}
