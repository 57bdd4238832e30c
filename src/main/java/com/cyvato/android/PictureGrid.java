/*
 * Lets the user pick images from the device's external media store in a grid of checkable
 * thumbnails and hands the picks to ResourceList.ma. onCreate starts LoadImage. On a pool thread
 * it queries the store and fills parallel arrays of thumbnails, file paths, sizes and selection
 * flags, indexed by cursor position. ImageAdapter is attached only when loading ends, so the grid
 * reads filled arrays, and checkbox taps flip flags in thumbnailsselection. The select button runs
 * Record_Picfile on a new thread and finishes this activity. It then posts to myThreadHandler,
 * which calls ResourceList.ma.PicturesUpload1 on the UI thread with the collected lists.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PictureGrid extends Activity {
	private static final String tag = "PictureGrid";
	/**
	 * Number of rows LoadImage read; ImageAdapter reports it as the grid size, so the grid stays
	 * empty while it is 0.
	 */
	private int count = 0;
	/**
	 * thumbnails, thumbnailsselection, arrPath and arrSize are parallel arrays of equal length:
	 * index i is row i of the media query and also grid position i.
	 */
	private Bitmap[] thumbnails;
	private boolean[] thumbnailsselection;
	private String[] arrPath;
	private Integer[] arrSize;
	private ImageAdapter imageAdapter;
	private GridView imagegrid = null;
	private Button selectBtn = null;
	/**
	 * Filled by Record_Picfile with the file paths of the checked images.
	 */
	private List<String> items = new ArrayList<String>();
	/**
	 * Filled by Record_Picfile with each checked image's size as a decimal string, at the same
	 * index as its path in items.
	 */
	private List<String> paths = new ArrayList<String>();

	ArrayList<HashMap<String, String>> pairs;
	String location;
	Bundle bundle;
	private ProgressDialog progressDialog = null;

	final String[] columns = { MediaStore.Images.Media.DATA,
			MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE };

	final String orderBy = MediaStore.Images.Media._ID;
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_grid);
		ViewManager.register(this);

		bundle = getIntent().getExtras();

		findviews();
		setlistener();

		// Runs on the shared thread pool rather than the serial default executor, so the media
		// query is not queued behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	private void setAdapter() {
		imageAdapter = new ImageAdapter();
		imagegrid.setAdapter(imageAdapter);
	}

	private void findviews() {
		imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		selectBtn = (Button) findViewById(R.id.selectBtn);
	}

	private void setlistener() {
		selectBtn.setOnClickListener(selecteBtnClick);

	}

	private View.OnClickListener selecteBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog is built with ResourceList.ma as its context, not this activity, so it
			// can stay up after finish() below until myThreadHandler dismisses it.
			progressDialog = ProgressDialog.show(ResourceList.ma,
					ResourceList.ma
							.getString(R.string.msg_progress_loading),
					ResourceList.ma.getString(R.string.msg_progress_login),
					true, false);
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Collects the selection on this worker thread before the activity is closed.
					Record_Picfile();
					try {
						ViewManager.unRegister(PictureGrid.this);
						finish();

						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					myThreadHandler.sendEmptyMessage(0);
				}
			});
			t.start();
		}
	};

	/**
	 * Walks thumbnailsselection in index order and appends the path and size of each checked image
	 * to items and paths; with flags false, true, true it adds entries 1 and 2 in that order. The
	 * arrays must already have been created by LoadImage.
	 */
	private void Record_Picfile() {
		int cnt = 0;
		int len = thumbnailsselection.length;
		pairs = new ArrayList<HashMap<String, String>>();
		location = bundle.getString("location");

		for (int i = 0; i < len; i++) {
			if (thumbnailsselection[i]) {
				cnt++;
				items.add(arrPath[i]);
				paths.add(String.valueOf(arrSize[i]));

				String s = arrPath[i];
			}
		}
	}

	/**
	 * Reports count positions whose item and id are the position itself; getView binds each cell's
	 * thumbnail and check state from the shared arrays by position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService("layout_inflater");
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell is inflated only when no recycled view is offered; a recycled one brings
			// its ViewHolder back through the tag, which saves the view lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.picture_griditem, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The position is stored as the view id so the click listener can read which index was
			// tapped; a recycled cell gets the id of its new position here.
			holder.checkbox.setId(position);
			holder.imageview.setId(position);
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					// Flips the stored flag and sets the box to the new value, so the array
					// decides the state; a false flag at index 3 becomes true and the box shows
					// checked.
					if (thumbnailsselection[id]) {
						cb.setChecked(false);
						thumbnailsselection[id] = false;
					} else {
						cb.setChecked(true);
						thumbnailsselection[id] = true;
					}
				}
			});
			holder.imageview.setImageBitmap(thumbnails[position]);
			// Restores the check state from the array, because a recycled cell may still show the
			// state of the position it held before.
			holder.checkbox.setChecked(thumbnailsselection[position]);
			holder.id = position;
			return convertView;
		}
	}

	/**
	 * Caches a cell's views so a recycled cell skips findViewById; id records the position last
	 * bound.
	 */
	class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
		int id;
	}

	LoadImage task = new LoadImage();

	private ProgressDialog waitDialog = null;

	class LoadImage extends AsyncTask<String, String, String> {
		ContentResolver mContentResolver;

		protected void onPreExecute() {
			// The resolver is fetched on the UI thread for doInBackground to use; the wait dialog
			// is cancelable by the user.
			mContentResolver = getContentResolver();
			waitDialog = ProgressDialog.show(PictureGrid.this, "", getResources()
					.getString(R.string.msg_progress_loading), true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			int image_column_index;

			// Asks for the path, id and size of every external image, sorted by id, so the same
			// index refers to the same image in every array and in the grid.
			Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, "_id");
			int amount = cursor.getCount();
			// count and the arrays are written here in the background; the adapter that reads them
			// is attached only in onPostExecute, after the loop ends.
			count = amount;
			thumbnails = new Bitmap[amount];
			arrPath = new String[amount];
			arrSize = new Integer[amount];
			thumbnailsselection = new boolean[amount];

			image_column_index = cursor
					.getColumnIndex(MediaStore.Images.Media._ID);
			for (int i = 0; i < amount; i++) {
				cursor.moveToPosition(i);
				int id = cursor.getInt(image_column_index);
				int dataColumnIndex = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				int sizeCol = cursor
						.getColumnIndex(MediaStore.Images.Media.SIZE);

				// MICRO_KIND asks for the small thumbnail of the image whose _ID was just read.
				thumbnails[i] = MediaStore.Images.Thumbnails.getThumbnail(
						mContentResolver, id,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				arrPath[i] = cursor.getString(dataColumnIndex);
				arrSize[i] = cursor.getInt(sizeCol);
			}
			cursor.close();
			Log.v(tag, "amount = " + amount);
			return null;
		}

		public void onPostExecute(String reuslt) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// The adapter is created only now, after every array slot has been written.
			setAdapter();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask skips onPostExecute, so the loading stops only when the screen goes.
		task.cancel(true);
	}

	/**
	 * The Handler is built with the activity on the UI thread, so handleMessage, with its dialog
	 * dismissal and upload call, runs there after the worker thread posts to it.
	 */
	private Handler myThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			// Receives the paths and sizes in the order of their grid positions.
			ResourceList.ma.PicturesUpload1(items, paths);
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

}
