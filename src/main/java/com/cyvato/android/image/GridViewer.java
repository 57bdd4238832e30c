/*
 * Shows the pictures of one remote folder as a grid of thumbnails, read from a local mirror of
 * that folder under the thumbnail location. On every resume, GetImageList lists the cached
 * thumbnails into pic_list and binds GridAdapter. It also starts DownloadThumbs in parallel when
 * the server reports more images than are cached, so thumbs fetched now show only on a later load.
 * The static currentMode switches between normal mode, where a tap opens LazyImageViewer for that
 * picture, and choose mode, where checkboxes fill select_list. The play button runs SaveAndWatch,
 * which writes the chosen or all pictures to a timestamped JSON album file and opens AlbumViewer2
 * on it.
 */
package com.cyvato.android.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.environment.SiteEnum;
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

public class GridViewer extends Activity {
	private static final int IN_CHOOSE = 2;
	private static final int IN_NORMAL = 1;
	/**
	 * Static, so every instance of this activity shares one mode; onResume resets it to IN_NORMAL
	 * and multiBtnClick toggles it.
	 */
	private static int currentMode = IN_NORMAL;
	private static final String sd_path = CyvaToEnv.CACHE_DIR_PATH;
	private GridView gv = null;
	private GridAdapter adapter = null;
	private ImageButton multiBtn = null;
	private ImageButton playBtn = null;
	private String tag = "GridViewer";
	private String dir_path = "";  // thumb
	/**
	 * One map per cached thumbnail with keys LOCAL_PATH, REMOTE_PATH, itemText, itemType and
	 * itemAbsPath; GetImageList replaces the whole list rather than adding to it.
	 */
	private ArrayList<HashMap<String,Object>> pic_list = new ArrayList<HashMap<String,Object>>();
	ProgressDialog pd;
	private String remote_dir_path = "";
	/**
	 * Holds the same map objects the adapter shows, so contains and remove match by HashMap
	 * equality; it is cleared whenever the mode toggles.
	 */
	private ArrayList<HashMap<String,Object>> select_list = new ArrayList<HashMap<String,Object>>();

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onCreate(Bundle savendInstanceState) {
		super.onCreate(savendInstanceState);
		
		// A custom title has to be requested before setContentView; its layout is then installed
		// with setFeatureInt after the content view is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		Bundle bundle = this.getIntent().getExtras();
		if(!"".equals(bundle)) {
			remote_dir_path = bundle.getString("dir_path");
			dir_path = remote_dir_path;
			// The local mirror path is the remote URL with its CYVATO_URL prefix swapped for
			// THUMB_LOCATION_NO_SLASH, e.g. CYVATO_URL + "/photos" becomes THUMB_LOCATION_NO_SLASH
			// + "/photos".
			dir_path = dir_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
			Log.v(tag, "remote_dir_path = " + remote_dir_path);
			Log.v(tag, "dir_path = " + dir_path);
		}
		this.setContentView(R.layout.grid_viewer);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.grid_title);
		this.findviews();
	}
	
	private void findviews() {
		gv = (GridView)this.findViewById(R.id.gridview);
		multiBtn = (ImageButton)this.findViewById(R.id.multiBtn);
		playBtn = (ImageButton)this.findViewById(R.id.playBtn);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts in normal mode and reloads the list; GetImageList binds the adapter
		// and button listeners only when it finishes.
		currentMode = IN_NORMAL;
		GetImageList task = new GetImageList();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
	}
	private void setAdapter() {
		adapter = new GridAdapter(this, pic_list);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);
	}
	private void setListener() {
		multiBtn.setOnClickListener(multiBtnClick);
		playBtn.setOnClickListener(playBtnClick);
		playBtn.setOnFocusChangeListener(playBtnFocusListener);
		multiBtn.setOnFocusChangeListener(multiBtnFocusListener);
	}
	/**
	 * Opens LazyImageViewer on one remote picture and finishes this grid, so coming back means a
	 * new start and a reload.
	 */
	private void changeMode(String remotePath) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		bundle.putString("from", "GridViewer");
		bundle.putString("pic_path", remotePath);
		
		intent.putExtras(bundle);
		intent.setClass(GridViewer.this, LazyImageViewer.class);
		this.finish();
		GridViewer.this.startActivity(intent);
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
		// Recycles the bitmaps of the grid's child views and then asks for garbage collection; a
		// child that is missing or holds no BitmapDrawable throws, and that is only logged so the
		// loop goes on.
		int count = gv.getCount();
		for(int i = 0; i < count; i++) {
			try {
				ImageView iv = (ImageView)gv.getChildAt(i);
				BitmapDrawable bd = (BitmapDrawable)iv.getDrawable();
				if(bd != null) {
					Bitmap bm = bd.getBitmap();
					if(bm != null) {
						if(!bm.isRecycled())
							bm.recycle();
					}
				}
			}
			catch(Exception e) {
				Log.w(tag, "failed to recycle bitmap, " + e.getMessage());
			}
		}
		System.gc();
		Log.v(tag, "gc complete");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public class GridAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<HashMap<String,Object>> list;
		private LayoutInflater inflater;
		public GridAdapter(Context c, ArrayList<HashMap<String,Object>> mList) {
			this.context = c;
			this.list = mList;
			this.inflater = (LayoutInflater)GridViewer.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// A new view is inflated with the layout for the current mode, and only that layout
			// has the checkbox used below; a recycled convertView keeps the layout it was made
			// with.
			if(convertView == null) {
				if(currentMode == IN_NORMAL) {
					v = inflater.inflate(R.layout.grid_viewer_item, parent, false);
				}
				else {
					v = inflater.inflate(R.layout.grid_viewer_items, parent, false);
				}
			}
			else
				v = convertView;
			
			ImageView iv = (ImageView)v.findViewById(R.id.thumbImage);
			final HashMap<String,Object> res = list.get(position);
			String path = "" + res.get("LOCAL_PATH");
			// Decodes the thumbnail with a sample size from getScale, so a large file is shrunk to
			// roughly 2304000 pixels or fewer.
			BitmapFactory.Options opts = getScale(path);
			Bitmap bm = BitmapFactory.decodeFile(path, opts);
			iv.setImageBitmap(bm);
			
			if(currentMode == IN_CHOOSE) {
				final CheckBox cb = (CheckBox)v.findViewById(R.id.itemCheckBox);
				// Each click toggles this item's map in select_list; the shared list, not the
				// checkbox, is the record of what is chosen.
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.v(tag, "onclick");
						String path = "" + res.get("REMOTE_PATH");
						if(select_list.contains(res)) {
							Log.v(tag, "remove " + path);
							select_list.remove(res);
						}
						else {
							Log.v(tag, "add " + path);
							select_list.add(res);
						}
					}
				});
				// Checked state is restored from select_list because recycled views would
				// otherwise keep the tick of an earlier item.
				if(select_list.contains(res)) {
					cb.setChecked(true);
				}
				else {
					cb.setChecked(false);
				}
			}
			
			return v;
		}
	}
	
	private OnClickListener multiBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the mode, drops any selection, and builds a fresh adapter so the grid
			// inflates views again in the other layout.
			if(currentMode == IN_NORMAL)
				currentMode = IN_CHOOSE;
			else
				currentMode = IN_NORMAL;
			select_list.clear();
			setAdapter();
		}
	};
	
	private OnClickListener playBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SaveAndWatch task = new SaveAndWatch();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {""});
		}
	};
	
	private OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String,Object> res = (HashMap<String, Object>)((Adapter)parent.getAdapter()).getItem(position);
			String s = "" + res.get("itemText");
			String pic_path = "" + res.get("REMOTE_PATH");
			// A tap opens the viewer only in normal mode; in choose mode items are picked through
			// their checkboxes alone.
			if(currentMode == IN_NORMAL) {
				changeMode(pic_path);
			}
		}	
	};
	
	class SaveAndWatch extends AsyncTask<String, String, String> {
		String filePath = "";
		String path = "";
		String time = "";
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				filePath = sd_path;
				File home = new File(filePath);
				if(!home.exists())
					home.mkdir();
				
				Time t = new Time();
				t.setToNow();
				// The timestamp to the second names both the album file and the local folder the
				// album's pictures map into.
				time = t.format("%Y-%m-%d-%H-%M-%S");
				String filename = time + ".album";
				
				JSONArray array = new JSONArray();
				// Choose mode saves only the selected pictures, normal mode saves every picture in
				// the grid.
				if(currentMode == IN_CHOOSE) {
					Log.v(tag, "\u9078\u53d6\u6a21\u5f0f");
					for(HashMap<String,Object> res : select_list) {
						String remote_path = "" + res.get("REMOTE_PATH");
						String local_path = remote_path;
						// Each picture's local path keeps its remote sub-path under cache dir +
						// timestamp, e.g. CYVATO_URL + "/photos/a.png" becomes sd_path + time +
						// "/photos/a.png".
						local_path = local_path.replace(CyvaToEnv.CYVATO_URL, filePath + time);
						JSONObject object = new JSONObject();
						object.put("remote_path", remote_path);
						object.put("local_path", local_path);
						object.put("abs_path", "" + res.get("itemAbsPath"));
						object.put("text", "" + res.get("itemText"));
						array.put(object);
					}
				}
				else {
					Log.v(tag, "\u666e\u901a\u6a21\u5f0f");
					for(HashMap<String,Object> res : pic_list) {
						String remote_path = "" + res.get("REMOTE_PATH");
						String local_path = remote_path;
						local_path = local_path.replace(CyvaToEnv.CYVATO_URL, filePath + time);
						JSONObject object = new JSONObject();
						object.put("remote_path", remote_path);
						object.put("local_path", local_path);
						object.put("abs_path", "" + res.get("itemAbsPath"));
						object.put("text", "" + res.get("itemText"));
						array.put(object);
					}
				}
				
				// The file path joins sd_path and the name with no separator added; an existing
				// file of that name is left untouched.
				path = filePath + filename;
				String charset = "UTF-8";
				int buffer_size = 8 * 1024;
				File file = new File(path);
				if(!file.exists()) {
					FileOutputStream out = new FileOutputStream(path);
					try {
						OutputStreamWriter osw = new OutputStreamWriter(out, charset);
						BufferedWriter bw = new BufferedWriter(osw, buffer_size);
						String rawData = array.toString();
						// The JSON text goes straight to the stream with the platform default
						// charset; the writer wrapping it is never written to.
						out.write(rawData.getBytes());
						out.close();
						bw.close();
					}
					finally {
						out.close();
					}
				}
			}
			catch(Exception e) {
				Log.w(tag, "\u5beb\u5165\u5931\u6557");
			}
			return null;
		}
		@Override
		public void onPostExecute(String result) {
			// Runs even when doInBackground failed, since exceptions are only logged there; if
			// that happened before path was set, list_filepath is passed empty.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// folder_path is the same cache dir + timestamp base used for every local_path in the
			// album file.
			bundle.putString("folder_path", filePath+time+"/");
			bundle.putString("list_filepath", path);
			bundle.putString("dir_path", dir_path);
			intent.putExtras(bundle);
			intent.setClass(GridViewer.this, AlbumViewer2.class);
			GridViewer.this.finish();
			GridViewer.this.startActivity(intent);
		}
	}
	
	private OnFocusChangeListener multiBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				multiBtn.setImageResource(R.drawable.mutidata_white);
			}
			else
				multiBtn.setImageResource(R.drawable.mutidata);
		}
	};
	
	private OnFocusChangeListener playBtnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				playBtn.setImageResource(R.drawable.pic_play_btn_select);
			}
			else
				playBtn.setImageResource(R.drawable.pic_play_btn);
		}
	};
	
	class GetImageList extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before loading and dismissed in onPostExecute.
			pd = ProgressDialog.show(GridViewer.this, "", GridViewer.this.getResources().getString(R.string.imageviewer_dialog_content));
		}

		@Override
		protected String doInBackground(String... params) {
			File home = new File(dir_path);
			if(!home.exists())
				home.mkdirs();
			JSONArray array = new JSONArray();
			// The image request takes the folder path without its CYVATO_URL prefix.
			String res_dir_path = remote_dir_path.replace(CyvaToEnv.CYVATO_URL, "");
			array = CM4allAPI.getInstance().ImageRequest(CyvaToSiteInfo.USERNAME, res_dir_path);
			int amount = home.listFiles(new ImageFilter()).length;
			Log.d(tag, "amount = " + amount);
			Log.d(tag, "list size = " + array.length());
			// Fewer cached image thumbs than server entries triggers a download in parallel; this
			// task does not wait for it and lists only what is on disk now.
			if(amount < array.length()) {
				Log.w(tag, "\u7f3a\u7e2e\u5716, \u4e0b\u8f09");
				DownloadThumbs task = new DownloadThumbs();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						new String[] {remote_dir_path.replace(CyvaToEnv.CYVATO_URL, "")});
			}
				
			if(home.listFiles(new ImageFilter()).length > 0) {
				File[] files = home.listFiles(new ImageFilter());		
				for(File file : files) {						
					String filename = file.getName();
					try {
						// Thumbnails are named after the original plus ".jpg", so "beach.png.jpg"
						// gives the label "beach.png"; a name without ".jpg" makes substring
						// throw, which is logged and the full name kept.
						int index = filename.lastIndexOf(".jpg");
						filename = filename.substring(0, index);
					}
					catch(Exception e) {
						Log.w(tag, "\u53d6\u5f97\u539f\u6a94\u540d\u5931\u6557, " + e.getMessage());
					}
					HashMap<String,Object> res = new HashMap<String,Object>();
					res.put("LOCAL_PATH", file.getPath());
					
					String remote_path = "";
					try {
						remote_path = file.getAbsolutePath();
						// Maps the thumb back to its remote picture: THUMB_LOCATION_NO_SLASH +
						// "/photos/beach.png.jpg" becomes CYVATO_URL + "/photos/beach.png" once
						// the last extension is cut.
						remote_path = remote_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, CyvaToEnv.CYVATO_URL);
						remote_path = remote_path.substring(0, remote_path.lastIndexOf("."));
					}
					catch(Exception e) {
						Log.w(tag, "cant get canonical path, " + e.getMessage());
					}
					res.put("REMOTE_PATH", remote_path);
					res.put("itemText", filename);
					res.put("itemType", false);
					res.put("itemAbsPath", remote_path);
					list.add(res);
				}
				
				FileInfoListComparator sorter = FileInfoListComparator.getComparator();
				// The comparator's sort is set globally through setSort before sorting, with the
				// type toSortType(0) yields.
				SiteEnum.ListSortType sort = SiteEnum.toSortType(0);
				FileInfoListComparator.setSort(sort);
				Collections.sort(list, sorter);
			}
			
			// When the folder has no image thumbs the list stays empty and the grid shows nothing.
			pic_list = list;
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			if(pd != null && pd.isShowing())
				pd.dismiss();
			// Listeners are attached only after the first load, so the buttons do nothing until
			// then.
			setAdapter();
			setListener();
		}
	}
	
	class DownloadThumbs extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected String doInBackground(String... params) {			
			// turn to target path
			String CUT = "/dav/webdav.php";
			// params[0] is the folder path relative to CYVATO_URL; target gains the
			// "/dav/webdav.php" prefix unless it already contains it.
			String target = params[0];
			if(target.lastIndexOf(CUT) == -1)
				target = CUT + target;
			String path = params[0];
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			boolean result = mani.login();
			if(result) {
				if(list!=null){					
					if(path.lastIndexOf(CUT + "/") == -1)
						path = CUT + "/" + path;
					try {
						// "%20" is turned back into spaces before listing; on failure list stays
						// empty and no thumbs are fetched.
						list = mani.list(target.replace("%20", " "), CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
					} catch(Exception e) {
						Log.w(tag, "\u53d6\u5f97\u5217\u8868\u5931\u6557, " + e.getMessage());
					}
					Log.v(tag, "list size = " + list.size());
					for(HashMap<String,Object> res : list) {
						String name = res.get("itemText").toString();
						String ext = FileUtils.getExtension(name);
						ext = ext.toLowerCase();
						// Only entries IconParser maps to the image or video icon are fetched, and
						// tif files are skipped.
						if(IconParser.file_Icon(ext) == R.drawable.image ||
								IconParser.file_Icon(ext) == R.drawable.video) {
							if("tif".equals(ext))
								continue;
							// itemPath "/dav/webdav.php/photos/a.png" gives file_path CYVATO_URL +
							// "/photos/a.png" and a local folder THUMB_LOCATION_NO_SLASH +
							// "/photos/", created if missing.
							String file_path = CyvaToEnv.CYVATO_URL + res.get("itemPath").toString().replace(CUT, "");
							String temp = file_path.replace(name, "");
							temp = temp.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH);
							Log.d(tag, "temp= " + temp);
							File file = new File(temp);
							if(!file.exists())
								file.mkdirs();
							
							String extra_ext = ".jpg";
							file_path += extra_ext;
							File file1 = new File(file_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH));
							// File.lastModified returns 0 for a missing file, so a thumb never
							// fetched dates from the epoch and is always downloaded.
							Date local_time = new Date(file1.lastModified());
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
							String test = "" + res.get("itemTime");
							Date remote_time = new Date();
							// If itemTime does not parse, remote_time stays the current time, so a
							// cached thumb is then refreshed unless it is newer than now.
							try {
								remote_time = sdf.parse(test);
							} catch (ParseException e) {
								Log.w(tag, "remote time parse failed.");
							}
							if(local_time.after(remote_time))
								continue;
							try {
								Log.v(tag, "\u4e0b\u8f09 " + name);
								// The server keeps thumbnails in a ".thumbs" folder beside the
								// picture, e.g. CYVATO_URL + "/photos/.thumbs/a.png.jpg".
								file_path = file_path.replace(name, ".thumbs/" + name);
								Log.d(tag, "file_path = " + file_path);
								mani.download_thumb(file_path, 
										CyvaToEnv.THUMB_LOCATION_NO_SLASH + params[0], false);
							} catch(CyvaToFileNotFoundException e) {
								Log.w(tag, "download thumbs error1 : " + e.getMessage());
							} catch(SocketException e) {
								Log.w(tag, "download thumbs error2 : " + e.getMessage());
							} catch(ErrorURLException e) {
								Log.w(tag, "download thumbs error3 : " + e.getMessage());
							} catch(CyvaToIOException e) {
								Log.w(tag, "download thumbs error4 : " + e.getMessage());
							}
							
						}
					}
				}
				else {
					Log.w(tag, "download thumbs, failed at login manipulate...");
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
		}
	}
	public class ImageFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			boolean result = false;
			// Strips the last extension and tests the one before it, so "a.png.jpg" is checked as
			// "a.png" and accepted when png maps to the image icon.
			int index = filename.lastIndexOf(".");
			if(index != -1) {
				try {
					filename = filename.substring(0, index);
				}
				catch(Exception e) {
					Log.w(tag, "filename = " + filename);
					Log.w(tag, "image check failed at filting, " + e.getMessage());
					return result;
				}
			}
			String ext = FileUtils.getExtension(filename);
			if(IconParser.file_Icon(ext) == R.drawable.image)
				result = true;
			return result;
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Home and back are both consumed by returning true; other keys go to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					Intent intent = new Intent();
					// Back returns to ResourceList on the remote folder path from the mirror path;
					// the bare root "/" is turned into "/dav/webdav.php".
					String target = dir_path.replace(CyvaToEnv.THUMB_LOCATION_NO_SLASH, "");
					if("/".equals(target))
						target = "/dav/webdav.php";
					Uri uri = Uri.parse(target);
					intent.setData(uri);
					intent.setClass(GridViewer.this, ResourceList.class);
					GridViewer.this.finish();
					GridViewer.this.startActivity(intent);
				}
			}).start();
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**
	 * Rounds up to a power of two up to 8, then to a multiple of 8: an initial 3 becomes 4, an
	 * initial 10 becomes 16.
	 */
	public static int computeSampleSize(
			Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if(initialSize <= 8) {
			roundedSize = 1;
			while(roundedSize < initialSize)
				roundedSize <<= 1;
		}
		else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}
	
	private static int computeInitialSampleSize (
			Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		
		// With minSideLength -1, as getScale passes, the result is fromWidth: for 4000x3000 and
		// 2304000 pixels, sqrt(12000000/2304000) is about 2.28, giving 3.
		int fromWidth = (maxNumOfPixels == -1) ? 1 : 
			(int)Math.ceil(Math.sqrt(w * h / (double)maxNumOfPixels));
		int toWidth = (minSideLength == -1) ? 128 : 
			(int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if(toWidth < fromWidth)
			return fromWidth;
		else if (maxNumOfPixels == -1 && minSideLength == -1)
			return 1;
		else if (minSideLength != -1)
			return toWidth;
		else
			return fromWidth;
	}
	
	/**
	 * The bounds pass only fills outWidth and outHeight, so a second Options without
	 * inJustDecodeBounds is returned; a missing file keeps scale 1.
	 */
	private BitmapFactory.Options getScale(String filepath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int scale = 1;
		File file = new File(filepath);
		if(file.exists()) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, opts);
			scale = computeSampleSize(opts, -1, 2304000);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return options;
	}
}
