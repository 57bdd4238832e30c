/*
 * Lists every image and video in external MediaStore storage in a checkable grid and hands the
 * file paths and sizes of the checked items to an upload call. onCreate starts GTT, which queries
 * both media tables off the main thread, fills parallel arrays of content URIs, paths and sizes
 * indexed by grid position, and configures the shared image loader; its onPostExecute then builds
 * the adapter. The adapter sizes the checked array to match, so selection and upload only work
 * after that task has finished. The upload button runs UploadTask, which gathers the checked
 * entries, passes them on and closes the activity.
 */
package com.cyvato.android.image;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.service.IconParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LazyPhotoAndVideoGrid extends AbsListViewBaseActivity {
	/**
	 * Content URI strings the grid displays, one per cell; stays empty unless the load task finds
	 * at least one item.
	 */
	String[] imageUrls = new String[0];
	DisplayImageOptions options;
	String[] origins = new String[0];
	/**
	 * Null until ImageAdapter is constructed, and reset to all false by each new adapter; index i
	 * matches imageUrls, arrPath and arrSize.
	 */
	private boolean[] checked;
	/**
	 * Filled by UploadTask with one entry per checked cell, in grid order, next to file_sizes.
	 */
	private List<String> file_paths = new ArrayList<String>();
	private List<String> file_sizes = new ArrayList<String>();
	private static final int IN_NORMAL = 1;
	private static final int IN_CHOOSE = 2;
	/**
	 * Set to IN_CHOOSE in onCreate before the adapter exists, so getView inflates the layout that
	 * has a checkbox.
	 */
	private int currentMode = IN_NORMAL;
	private static final boolean thumb_version = false;
	private Button uploadBtn;
	ImageAdapter adapter;
	ContentResolver mContentResolver; 
	private ProgressDialog waitDialog = null;
	/**
	 * File path and byte size per grid position, written in GTT.doInBackground and read by
	 * UploadTask.
	 */
	String[] arrPath;
	Long[] arrSize;
	private String debug_tag = LazyPhotoAndVideoGrid.class.getSimpleName(); // Log tag
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lazy_photo_grid);
		findviews();
		setlistener();
		currentMode = IN_CHOOSE;
		grabSources();
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	private void grabSources() {
		GTT gtt = new GTT();
		gtt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	private void findviews() {
		listView = (GridView) findViewById(R.id.gridview);
		uploadBtn = (Button) findViewById(R.id.uploadBtn);
	}
	private void setlistener() {
		uploadBtn.setOnClickListener(uploadBtnClick);
	}
	private void setAdapter() {
		adapter = new ImageAdapter();
		((GridView) listView).setAdapter(adapter);
	}

	private void setConfig()
	{
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCacheExtraOptions(320, 480) // max width, max height
				.discCacheExtraOptions(320, 480, Bitmap.CompressFormat.JPEG, 75, null)
				.discCacheSize(30743040)
				.discCacheFileCount(800)
				.build();

		// Initialize ImageLoader with created configuration
		// Note: ImageLoader is a singleton.
		// So you can use ImageLoader.getInstance() after first initialization.
		if (imageLoader.isInited()) imageLoader.destroy();
		ImageLoader.getInstance().init(config);

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

    private void setConfig2()
    {
        // Wraps the base decoder with one that also gets the content resolver; mContentResolver is
        // set in GTT.onPreExecute, which runs before this is called.
        ImageDecoder uriDecoder = new SmartUriDecoderForUpload(mContentResolver, new BaseImageDecoder(false));
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .imageDecoder(uriDecoder)
                .memoryCacheExtraOptions(320, 480) // max width, max height
                .discCacheExtraOptions(320, 480, Bitmap.CompressFormat.JPEG, 75, null)
                .discCacheSize(30743040)
                .discCacheFileCount(800)
                .defaultDisplayImageOptions(options)
                .build();

        // Initialize ImageLoader with created configuration
        // Note: ImageLoader is a singleton.
        // So you can use ImageLoader.getInstance() after first initialization.
        // 檢查是否有初始化
        if (imageLoader.isInited()) imageLoader.destroy();
        // 重新Init imageLoader
        ImageLoader.getInstance().init(config);
        // These options are passed to each displayImage call in getView: stub, empty and error
        // drawables, memory and disk caching, scaling to fill the view exactly, and a 300 ms
        // fade-in.
        options = new DisplayImageOptions.Builder()
                // Display Options / 顯示的選項
                .showStubImage(R.drawable.ic_stub) // 下載中顯示的icon檔
                .showImageForEmptyUri(R.drawable.ic_empty) // 沒檔時顯示的icon檔
                .showImageOnFail(R.drawable.ic_error) // 下載失敗顯示的icon檔
                .cacheInMemory(true) // 不打算快取到記憶體者可略
                .cacheOnDisc(true) // 是否快取到SDcard
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }
    
	class GTT extends AsyncTask<String,String,String>
	{
		/**
		 * Total rows across both cursors; every branch below equals the image count plus the video
		 * count, e.g. 3 images and 2 videos give 5.
		 */
		int amount = 0;
		String[] payload = new String[0];
		String[] origin_payload = new String[0];

		@Override
		protected void onPreExecute() {
			mContentResolver = getContentResolver();
			waitDialog = ProgressDialog.show(LazyPhotoAndVideoGrid.this
					, "",getString(R.string.lazy_photo_grid_loading)
					, true, true);
		}
		@Override
		protected String doInBackground(String... params) {

			// Both queries sort newest first by date taken, so the grid shows images newest first
			// followed by videos newest first.
			String order = "datetaken DESC";
			String orderv = "datetaken DESC";
			
			String[] img = {
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.SIZE
			};
			String[] imgv = {
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.SIZE
			}; 
			Cursor  origin_cursor = mContentResolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					img,
					null, null, order);
			
			Cursor	origin_cursorv = mContentResolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					imgv,
					null, null, orderv);
		
			int image_column_index = origin_cursor.getColumnIndexOrThrow(
					MediaStore.Images.Media._ID
					);
			
			int image_column_indexv = origin_cursorv.getColumnIndexOrThrow(
					MediaStore.Video.Media._ID
					);
			
			// 圖片跟影片加起來的數量
			if (origin_cursor.getCount() > 0 &&
						origin_cursorv.getCount() > 0) {
				amount = origin_cursor.getCount() + origin_cursorv.getCount();
			}else if(origin_cursor.getCount() > 0 &&
						origin_cursorv.getCount() < 1) {
				amount = origin_cursor.getCount();
			}else if(origin_cursorv.getCount() > 0 &&
						origin_cursor.getCount() < 1) {
				amount = origin_cursorv.getCount();
			} else {
				amount = 0;
			}
			
			payload = new String[amount];
			origin_payload = new String[amount];
			arrPath = new String[amount];
			arrSize = new Long[amount];
			origin_cursor.moveToFirst();
			origin_cursorv.moveToFirst();
			
			// With 3 images and 2 videos, i 0 to 2 read the image cursor and i 3 to 4 read the
			// video cursor, which starts at its first row and is advanced after each use.
			for(int i=0; i<amount; i++)
			{
				///////    圖片媒體檔   ////////
				if (origin_cursor.getCount() > 0) {
					if(i <= origin_cursor.getCount()-1) {
						int id = origin_cursor.getInt(image_column_index);
						int pathIndex = origin_cursor.getColumnIndex(
								MediaStore.Images.Media.DATA);
						int sizeIndex = origin_cursor.getColumnIndex(
								MediaStore.Images.Media.SIZE);
						// The row id is appended to the table's content URI as a path segment;
						// that string is what the image loader and its decoder receive.
						payload[i] = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "" + id)
								+ "";
						origin_payload[i] = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "" + id)
								+ "";
						arrPath[i] = origin_cursor.getString(pathIndex);
						arrSize[i] = origin_cursor.getLong(sizeIndex);

						origin_cursor.moveToNext();
					}else if(i> origin_cursor.getCount()-1 &&
							origin_cursorv.getCount() > 0 ) {
						Log.i("here", "i: " + i);
						Log.i("here", " origin_cursor.getCount(): " + origin_cursor.getCount());
						Log.i("here", " origin_cursorv.getCount(): " + origin_cursorv.getCount());
						
						int id = origin_cursorv.getInt(image_column_indexv);
						int pathIndex = origin_cursorv.getColumnIndex(
								MediaStore.Video.Media.DATA);
						int sizeIndex = origin_cursorv.getColumnIndex(
								MediaStore.Video.Media.SIZE);

						payload[i] = Uri.withAppendedPath(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								"" + id)
								+ "";
						origin_payload[i] = Uri.withAppendedPath(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								"" + id)
								+ "";
						arrPath[i] = origin_cursorv.getString(pathIndex);
						arrSize[i] = origin_cursorv.getLong(sizeIndex);
						// Stops the video cursor from moving past its last row.
						if(origin_cursorv.getPosition() < origin_cursorv.getCount()-1){
							origin_cursorv.moveToNext();
						}
					}
				}
				/////// 圖片為空, 影片有 ////////
				else if(origin_cursor.getCount() < 1 && 
							origin_cursorv.getCount() > 0) {
					Log.i("here", "i: ");
					Log.i("here", " origin_cursor.getCount(): " + origin_cursor.getCount());
					Log.i("here", " origin_cursorv.getCount(): " + origin_cursorv.getCount());
					
					// With no images, the loop index is also the video row, so the cursor is
					// placed directly.
					origin_cursorv.moveToPosition(i);

					int id = origin_cursorv.getInt(image_column_indexv);
					int pathIndex = origin_cursorv.getColumnIndex(
							MediaStore.Video.Media.DATA);
					int sizeIndex = origin_cursorv.getColumnIndex(
							MediaStore.Video.Media.SIZE);
					payload[i] = Uri.withAppendedPath(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							"" + id)
							+ "";
					origin_payload[i] = Uri.withAppendedPath(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							"" + id)
							+ "";
					arrPath[i] = origin_cursorv.getString(pathIndex);
					arrSize[i] = origin_cursorv.getLong(sizeIndex);
				}
			}
			
			origin_cursor.close();
			origin_cursorv.close();
			// Runs on this worker thread before onPostExecute, so the loader is set up before the
			// adapter asks it to display anything.
			setConfig2();
			return null;
		}

		@Override
		public void onPostExecute(String result)
		{
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();

			// An empty result leaves the previous arrays in place, so the grid stays empty rather
			// than getting zero-length arrays from this run.
			if (payload != null && payload.length > 0) {
				imageUrls = payload;
			}
			if (origin_payload != null && origin_payload.length > 0) {
				origins = origin_payload;
			}
			// Built after imageUrls is assigned, so the adapter sizes the checked array to the
			// final item count.
			setAdapter();
		}
	}

	public class ImageAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		ArrayList<HashMap<String, Object>> checked_list =
											new ArrayList<HashMap<String, Object>>();

		public ImageAdapter() {
			inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// One flag per cell, all false; a new adapter clears every earlier selection.
			checked = new boolean[imageUrls.length];
		}

		public int getCount() {
			return imageUrls.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled views keep the holder set as their tag, so the inflate and view lookups
			// happen only for new cells.
			if (convertView == null) {
				holder = new ViewHolder();
				if (currentMode == IN_CHOOSE) {
					convertView = inflater.inflate (
							R.layout.grid_viewer_items_exx, null);

					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.itemCheckBox);
					holder.imageview = (SquareImageView) convertView
							.findViewById(R.id.thumbImage);
				}else {
					convertView = inflater.inflate(R.layout.grid_viewer_item_exx, null);
					holder.imageview = (SquareImageView) convertView.findViewById(R.id.thumbImage);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each view's id is set to its position so the shared click listener can find its
			// index from the view alone.
			holder.imageview.setId(position);
			
			if (currentMode == IN_CHOOSE) {
				holder.checkbox.setId(position);
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						int id = cb.getId();
						// The flag array decides the new state, not the box's own toggle, so the
						// array and the box always end up the same.
						if (checked[id]) {
							cb.setChecked(false);
							checked[id] = false;
						} else {
							cb.setChecked(true);
							checked[id] = true;
						}
					}
				});
				// 設定是否要勾選
				holder.checkbox.setChecked(checked[position]);
			}

			// Loads asynchronously through the inherited loader and shows the stub drawable until
			// the bitmap is ready.
			imageLoader.displayImage(imageUrls[position], holder.imageview, options);

			holder.id = position;
			
			return convertView;
		}

		class ViewHolder {
			SquareImageView imageview;
			CheckBox checkbox;
			int id;
		}
	}
	
	class UploadTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(LazyPhotoAndVideoGrid.this, "",
					getString(R.string.msg_progress_login));
		}

		@Override
		protected String doInBackground(String... params) {
			// Walks every flag, so the order of the lists follows grid position, not the order in
			// which cells were tapped.
			for (int i = 0; i < checked.length; i++) {
				if(checked[i]) {
					String path = arrPath[i];
					String size = String.valueOf(arrSize[i]);
					file_paths.add(path);
					file_sizes.add(String.valueOf(size));
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(String reuslt) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// The loader is shut down before the activity finishes, since this activity configured
			// it.
			imageLoader.destroy();
            // Passes the collected paths and sizes to PicturesUpload1 on ResourceList.ma.
            ResourceList.ma.PicturesUpload1(file_paths, file_sizes);
            LazyPhotoAndVideoGrid.this.finish();
		}
	}
	
	private View.OnClickListener uploadBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// checked is null until the load task has built the adapter, so a click before then
			// does nothing.
			if (checked == null) {
				return;
			}
			UploadTask upload = new UploadTask();
            upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	};
	
	final String[] columns = new String[] {
		MediaStore.MediaColumns.DATA,
		MediaStore.MediaColumns._ID,
		MediaStore.MediaColumns.SIZE};

	final String[] columnsV = new String[] {
		MediaStore.Video.VideoColumns.DATA,
		MediaStore.Video.VideoColumns._ID,
		MediaStore.Video.VideoColumns.SIZE};  
	
	final String orderBy = MediaStore.MediaColumns._ID;
	final String orderByV = MediaStore.Video.VideoColumns._ID;
	final String orderByTitle = "android.intent.extra.title";
	
	/**
	 * Returns a JSON object with "path" and "size" for one content URI, choosing the video or
	 * image column names from the text after the last dot. For example, a URI ending in ".mp4"
	 * gives "mp4", and IconParser.file_Icon decides whether that counts as video. Without a dot,
	 * lastIndexOf returns -1 and the whole URI string is used as the extension.
	 */
	private JSONObject getPathAndSizeFromURI(Context context, Uri contentUri) {
		JSONObject object = new JSONObject();
		String path = "";
		int size = 0;
		Cursor cursor = null;
		try {
			int ext_n = contentUri.toString().lastIndexOf(".");
			String ext = contentUri.toString().substring(ext_n+1);
			if(IconParser.file_Icon(ext) == R.drawable.video) {
				String[] proj = { 
						MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.SIZE };

				cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
				// Only the first row is read; the URI is expected to point at a single media item.
				cursor.moveToFirst();
				 int path_index = cursor.
		                   getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		            int size_index = cursor.
		                getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
		            path = cursor.getString(path_index);
		            size = cursor.getInt(size_index);
		            object.put("path", path);
		        	object.put("size", size);
			}else {
				String[] proj = { 
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.SIZE };

				cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
				cursor.moveToFirst();
				 int path_index = cursor.
		                   getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		            int size_index = cursor.
		                getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
		            path = cursor.getString(path_index);
		            size = cursor.getInt(size_index);
		            object.put("path", path);
		        	object.put("size", size);
			}
			
		} catch (Exception e) {
			// Any failure, such as an empty cursor or a missing column, is only logged, and the
			// object is returned empty or with only the keys already set.
			Log.w(debug_tag, "轉換失敗, " + e.getMessage());
		}

		return object;

	}
}
