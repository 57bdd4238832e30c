/*
 * Shows the device's images from MediaStore in a selectable grid and, when the upload button is
 * tapped, passes the chosen files' paths and sizes to ResourceList.ma.PicturesUpload1 before
 * closing. onCreate configures the shared image loader, binds the grid and button, switches to
 * choose mode, then starts GTT, which queries MediaStore in the background. GTT fills the parallel
 * arrays imageUrls, arrPath and arrSize, all indexed by grid position, and only then creates the
 * adapter. The adapter sizes checked to match imageUrls, and UploadTask later walks checked to
 * pick entries from arrPath and arrSize.
 */
package com.cyvato.android.image;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 本地影像清單
 */
@SuppressLint({ "ResourceAsColor" })
public class LazyPhotoGrid extends AbsListViewBaseActivity {
	// One selection flag per grid position; it stays null until the first adapter is built after
	// the query, which is why UploadTask tests it for null.
	private boolean[] checked;
	private String tag = "LazyPhotoGrid";
	private final static boolean thumb_version = false;
	// Starts empty so getCount returns 0 before the query finishes; GTT replaces it only when at
	// least one image was found.
	String[] imageUrls = new String[] {};
	String[] origins = new String[] {};
	ImageAdapter adapter;
	DisplayImageOptions options;
	private List<String> file_paths = new ArrayList<String>();
	private List<String> file_sizes = new ArrayList<String>();
	// Filled by GTT in the same order as imageUrls, so index i of checked selects the path and
	// size of the same image.
	String [] arrPath;
	Integer arrSize [];
	private Button uploadBtn;
	private final static int IN_NORMAL = 1;
	private final static int IN_CHOOSE = 2;
	// Read by getView when a cell is inflated to choose the layout with or without a checkbox.
	private int currentMode = IN_NORMAL; //1: normal mode, 2: choose mode
	private ProgressDialog waitDialog = null;
	final String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media._ID, MediaStore.MediaColumns.SIZE};
	final String orderBy = MediaStore.Images.Media._ID;
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.lazy_photo_grid);
		// Runs before the adapter exists because getView passes the options built here to every
		// displayImage call.
		this.setConfig();
		this.findviews();
		this.setlistener();
		// Set before grabSources so that every cell inflated later uses the checkbox layout.
		this.currentMode = IN_CHOOSE;
		this.grabSources();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void grabSources(){
		GTT obj = new GTT();
		obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private void findviews(){
		listView = (GridView) findViewById(R.id.gridview);
		uploadBtn = (Button)findViewById(R.id.uploadBtn);
	}
	
	private void setlistener(){
		uploadBtn.setOnClickListener(uploadBtnClick);
	}
	
	private void setAdapter(){
		adapter = new ImageAdapter();
		((GridView) listView).setAdapter(adapter);
	}
	
	// An already initialised loader is destroyed first so that the following init applies this
	// configuration. Decoded bitmaps are capped at 320x480, and the disk cache holds up to
	// 30743040 bytes (about 29.3 MiB) and 800 files. With RGB_565 each pixel takes 2 bytes, so a
	// full 320x480 bitmap uses 307,200 bytes.
	private void setConfig(){
		//config
		@SuppressWarnings("deprecation")
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
			.memoryCacheExtraOptions(320, 480)			// width, height
		    .discCacheExtraOptions(320, 480, CompressFormat.JPEG, 75, null)
		    .discCacheSize(30743040)
		    .discCacheFileCount(800);
		
		if (this.imageLoader.isInited()) {
            this.imageLoader.destroy();
        }
		
		ImageLoader.getInstance().init(config.build());
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	
    // Queries DATA and SIZE for one content URI and returns them under "path" and "size". Any
    // exception, such as a null cursor or no rows, is logged and the object is returned as filled
    // so far, possibly empty.
    private JSONObject getPathAndSizeFromURI(Context context, Uri contentUri) {
    	JSONObject object = new JSONObject();
    	try{
	    	String [] target = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.SIZE};
	        Cursor cursor = context.getContentResolver().query(contentUri, target, null, null, null);
	        cursor.moveToFirst();
	        int path_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        int size_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
	        final String path = cursor.getString(path_index);
	        final int size = cursor.getInt(size_index);
	        object.put("path",path);
	        object.put("size",size);
    	}catch (Exception e){
    		Log.w(this.tag, "轉換失敗, "+e.getMessage());
    		return object;
    	}
    	return object;
    }
	
	
	// onPreExecute and onPostExecute run on the UI thread and doInBackground on a pool thread, so
	// the dialog is shown before the query starts and closed before the adapter is set.
	class GTT extends AsyncTask<String, String, String>{
		int amount = 0;
		String [] payload = {};
		String [] origin_payload = {};
		ContentResolver mContentResolver;
		@Override
		protected void onPreExecute() {
			mContentResolver = getContentResolver();
			waitDialog = ProgressDialog.show(LazyPhotoGrid.this,"",getString(R.string.lazy_photo_grid_loading), true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Local values hide the fields of the same name; newest photos come first because of
			// the datetaken descending sort.
			final String orderBy = "datetaken DESC";	
			final String[] columns = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media._ID, MediaStore.MediaColumns.SIZE};
			Cursor origin_cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

			int image_column_index = origin_cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			amount = origin_cursor.getCount();
			payload = new String[amount];
			origin_payload = new String[amount];
			arrPath = new String[amount];
			arrSize = new Integer[amount];
			
			for (int i = 0; i < amount; i++) {
				origin_cursor.moveToPosition(i);
				int id = origin_cursor.getInt(image_column_index);
				int pathIndex = origin_cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int sizeIndex = origin_cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				payload[i] = "" + Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
				origin_payload[i] = "" + Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
				arrPath[i] = origin_cursor.getString(pathIndex);
				arrSize[i] = origin_cursor.getInt(sizeIndex);
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// With no rows, the empty defaults stay in place, giving an adapter with zero items
			// and a checked array of length 0.
			if(payload != null && payload.length > 0){
				imageUrls = payload;
			}
			if(origin_payload != null && origin_payload.length > 0){
				origins = origin_payload;
			}
			// The adapter is created only here because its constructor sizes checked from the
			// imageUrls just assigned.
			setAdapter();
		}
	}
	
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		ArrayList<HashMap<String, Object>> checked_list = new ArrayList<HashMap<String, Object>>();
		public ImageAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every new adapter clears all selections.
			checked = new boolean[imageUrls.length];
		}

		public int getCount() {
			return imageUrls.length;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.DONUT)
		public Object getItem(int position) {
			return position;
		}
		
		@TargetApi(Build.VERSION_CODES.DONUT)
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams")
		@TargetApi(Build.VERSION_CODES.DONUT)
		public View getView(int position, View convertView, ViewGroup parent) {
			//convertView != null -> scrolling
			final ViewHolder holder;
			// Views are recycled; the holder kept in the tag avoids repeated findViewById calls.
			// The layout follows currentMode only when a view is first inflated.
			if (convertView == null) {	
				holder = new ViewHolder();
				if(currentMode == IN_CHOOSE){
					convertView = inflater.inflate(R.layout.grid_viewer_items_exx, null);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
					holder.imageview = (SquareImageView) convertView.findViewById(R.id.thumbImage);
				}else{
					convertView = inflater.inflate(R.layout.grid_viewer_item_exx, null);
					holder.imageview = (SquareImageView) convertView.findViewById(R.id.thumbImage);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The position is stored as the view id so that the click listener can find its index
			// in checked.
			holder.imageview.setId(position);
			if(currentMode == IN_CHOOSE){
				holder.checkbox.setId(position);
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						int id = cb.getId();
						// Keeps the checkbox and its flag in step by setting both from the stored
						// flag rather than from the box's own state.
						if (checked[id]) {
							cb.setChecked(false);
							checked[id] = false;
						} else {
							cb.setChecked(true);
							checked[id] = true;
						}
					}
				});
				// A recycled cell can show another position, so its box is reset from checked on
				// every bind.
				holder.checkbox.setChecked(checked[position]);
			}
			// Loading is asynchronous; the stub image from options shows until the bitmap arrives.
			imageLoader.displayImage(imageUrls[position], holder.imageview,options);
			holder.id = position;
			return convertView;
		}
		
		class ViewHolder {
			SquareImageView imageview;
			CheckBox checkbox;
			int id;
		}
	}
	private View.OnClickListener uploadBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	UploadTask obj = new UploadTask();
        	obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    };
    
    class UploadTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(LazyPhotoGrid.this,"",getString(R.string.msg_progress_login));
		}
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			// The null test covers a tap before the query finishes; selections are gathered in
			// grid order and each size is stored as a decimal string, for example 204800 becomes
			// "204800".
			for (int i = 0; checked != null && i < checked.length; i++) {
				if(checked[i]){
					final String path = arrPath[i];
					final String size = String.valueOf(arrSize[i]);
					
					file_paths.add(path);
					file_sizes.add(String.valueOf(size));
				}
			}
			return null;
		}
		@Override
		public void onPostExecute(String reuslt) {
			if (waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			// The loader is torn down before the lists are handed on and the activity finishes.
			imageLoader.destroy();
			ResourceList.ma.PicturesUpload1(file_paths, file_sizes);
			finish();
		}
    }
    
}
