package com.cyvato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import com.cyvato.android.api.MediaAPI;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.browser.Location_FileDialog;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.video.VideoViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceList extends AbstractListActivity {

	private static String debug_tag = "debug_tag";
	private static String currentPath = "";
	
	
	private ProgressDialog waitDialog;
	
	
	public static enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD, 
		ASYNCDOWNLOADFILE, 
		ASYNCDOWNLOADFILE_MULTI, 
		ASYNCUPLOADFILE, 
		ASYNCUPLOADFILE_MULTI, 
		ASYNCDOWNLOADFILE_MULTI_FAVORITE};
	
	
	
	
	public ImageButton filesdownloadBtn = null;
	
	private ArrayList<HashMap<String, Object>> file_list = null; 
	/**
	 * The same request code serves both picker launches, so the result can't be told apart by code
	 * alone.
	 */
	private int Favorite_targetID = 3345678;
	
	class PlayTask extends AsyncTask<String, String, String> {
		
		boolean player = false;
		boolean readyToPlay = false;
		String url = "";
		String fileSize = "";
		
		
		@Override
		protected void onPreExecute() {
			// waitDialog is shared by all tasks. A task started while another runs replaces the
			// reference, and the earlier dialog can no longer be dismissed through it.
			waitDialog = ProgressDialog.show(ResourceList.this, "", getString(R.string.dialog_reading_msg));
		}
		
		// 在背景作業中執行
		@Override
		protected String doInBackground(String... arg) {

			String type = arg[0];
			String dir = arg[1];
			String fileName = arg[2];
			// Argument order is type, dir, fileName, the player flag as "true"/"false", then the
			// size string.
			player = Boolean.parseBoolean(arg[3]);
			fileSize = arg[4];
			
			
			if("audio".equals(type)) {
				url = MediaAPI.getInstance().getAudioStreamUrl(CyvaToSiteInfo.USERNAME, dir, fileName);
			} else {
				url = MediaAPI.getInstance().getStreamUrlPost(CyvaToSiteInfo.USERNAME, dir, fileName);
				
				Log.i("t2", "url: " + url);
				
				// rewrite plain mp4 links of the portal to the CDN's HLS playlist
				if(!url.endsWith(".m3u8")) {
					Log.i("t2", "CyvaToEnv.PORTAL_URI: " + CyvaToEnv.PORTAL_URI);
	                if(CyvaToEnv.PORTAL_URI.endsWith("mediahost.example") && !url.contains("cdn.mediahost.example/vod/mp4") && url.contains("http")) {
	                    // Takes the name between the last slash and ".mp4", so a path ending in
	                    // "/clip.mp4" gives "clip". It relies on that name ending in ".mp4".
	                    url = url.substring( url.lastIndexOf("/")+1, url.lastIndexOf(".mp4") );
	                    Log.i("t2", "url: " + url);
	                    url = "http://cdn.mediahost.example/vod/mp4:" + url + ".mp4/playlist.m3u8";
	                    Log.i("t2", "url: " + url);
	                }
	            }
			}
			
			
			// HLS links for audio, or from outside the CDN, need a server-side status check before
			// playing. CDN links built above count as ready.
			if (url.lastIndexOf(".m3u8") != -1) {
				if("audio".equals(type) || !url.contains("http://cdn.mediahost.example/vod/mp4:")) {
					readyToPlay = MediaAPI.getInstance().checkStreamStatus(SystemAPI.getInstance().getUserId(), url);
					Log.v("t2", "hls status = " + readyToPlay);
				}
				else readyToPlay = true;
			} 
			else if (url.lastIndexOf("http") != -1) {
				readyToPlay = true;
			}
			
			Log.i("t2", "readyToPlay: " + readyToPlay);
			 
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			
			
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			String msg = url;

			// A result without "http" is the server's error text, not a link. It maps to status 2
			// for the size limit, 3 for a busy converter, and 4 for anything else.
			if (url.lastIndexOf("http") == -1) {
				
				Log.i("t2", "msg= " + msg);
				
				int status = 4;

				if ("Source Size Over Limit".equals(msg)) {
					status = 2;
				} else if ("Convert Server Busy".equals(msg)) {
					status = 3;
				}
				
				showError(status, msg);
			}
			else if(!readyToPlay) {
				// -2 means a valid link whose stream is not ready yet.
				showError(-2, msg);	
			}
			else {
				if (player) {				
					Intent intent = new Intent(ResourceList.this, VideoViewer.class);
					intent.putExtra("type", "remote");
					intent.putExtra("dest", url);
					intent.putExtra("size", fileSize);
					
					startActivity(intent);
				}
				else play_link(url, fileSize);
			}
		}
	}
	
	
	
	// ============================
	// = AsyncTask - Download Dir =
	// ============================
	
	class ProcessDownloadFiles extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean mobile_network_dir_check = false; 
		
		@Override
		protected void onPreExecute() {

			String title = getResources().getString(R.string.dialog_in_progress);
			waitDialog = ProgressDialog.show(ResourceList.this, "", title);
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {

			for(HashMap<String, Object> res : arg[0]) {
				
				// A true itemType marks a folder, which is expanded by scanFolder. Each entry must
				// carry a Boolean here, since null fails on unboxing.
				if(!(Boolean)res.get("itemType")) {
					file_list.add(res);
					continue;
				}
				
				// With the transmission alert on and a mobile connection, the scan stops at the
				// first folder. Nothing collected is used, and onPostExecute shows the Wi-Fi
				// dialog instead.
				if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
					mobile_network_dir_check = true;
					break;
				}
				
				file_list.addAll(scanFolder(res));
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null && waitDialog.isShowing()) 
				waitDialog.dismiss();
			
			if(!mobile_network_dir_check) {
				
				// 取消下載模式
				filesdownloadBtn.setSelected(false);
				setResourceListAdapter();
				
				Log.d(debug_tag, "清單數量, " + file_list.size());
				
				DomainController.resetTmpListItem_fa();
				
				for(HashMap<String, Object> res : file_list) {
					DomainController.insertItemToTmpList_fa(res);
				}
				
				
				Intent intent = new Intent();
				intent.setClass(ResourceList.this, Location_FileDialog.class);
				intent.putExtra("origin_path", DomainController.getCurrentURI());
				intent.putExtra("root", "/mnt/");
				intent.putExtra("sd_path", "sdcard/");
				intent.putExtra("mode", "download");
				
				// Uses the same request code as the favorite flow. The two are told apart only by
				// the extras, here mode "download".
				startActivityForResult(intent, Favorite_targetID);
			}
			else wifiOnlyDialog();
		}
	}
	
	
	// =============================
	// = AsyncTask - Process Files =
	// =============================

	class ProcessFile extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {

			// The list is only held here. All downloads start in onPostExecute on the UI thread,
			// after the one-second pause.
			list = arg[0];
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.w(debug_tag, "sleep failed, " + e.getMessage());
			}

			return null;
		}

		@Override
		public void onPostExecute(String result) {

			for (HashMap<String, Object> selectedRes : list) {
	
				// Files go to processDownload and folders to DownloadFolder, in list order.
				if(!(Boolean) selectedRes.get("itemType")) processDownload(selectedRes);
				else DownloadFolder(selectedRes);
			}

			setResourceListAdapter();
			filesdownloadBtn.setSelected(false);

			currentMode = IN_NORMAL;
		}
	}
	
	
	class ProcessFavoriteFiles extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {

        ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
        boolean mobile_network_dir_check = false; 
        
        @Override
        protected void onPreExecute() {

            String title = getResources().getString(R.string.process_favo_title);
            String msg = getResources().getString(R.string.process_favo_msg);
            
            waitDialog = ProgressDialog.show(ResourceList.this, title, msg);
        }

        @Override
        protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {

            for(HashMap<String, Object> res : arg[0]) {
                
                if(!(Boolean)res.get("itemType")) {
                    file_list.add(res);
                    continue;
                }
                
                if(CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
                    mobile_network_dir_check = true;
                    break;
                }
                
                file_list.addAll(scanFolder(res));
            }
            
            return null;
        }

        @Override
        public void onPostExecute(String result) {

            if (waitDialog != null && waitDialog.isShowing()) 
                waitDialog.dismiss();
            
            if(!mobile_network_dir_check) {
                
                // 取消下載模式
                filesdownloadBtn.setSelected(false);
                setResourceListAdapter();
                
                Log.d(debug_tag, "清單數量, " + file_list.size());
                
                
                DomainController.resetTmpListItem_fa();
                
                for(HashMap<String, Object> res : file_list) {
                    DomainController.insertItemToTmpList_fa(res);
                }
                
                
                Intent intent = new Intent();
                intent.setClass(ResourceList.this, Location_FileDialog.class);
                intent.putExtra("origin_path", DomainController.getCurrentURI());
                intent.putExtra("root", "/mnt/sdcard/");
                intent.putExtra("sd_path", CyvaToEnv.FavoriteDir);
                
                // The root and sd_path extras point the picker at the favorite folder instead of
                // the general download location.
                startActivityForResult(intent, Favorite_targetID);
            }
            else wifiOnlyDialog();
        }
    }
	
	
	class ScanDir extends AsyncTask<String, String, String> {
		
		ArrayList<HashMap<String, Object>> dir_list = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> final_list = new ArrayList<HashMap<String, Object>>();
		String dir_name = "";
		
		// 在背景作業中執行
		@Override
		protected String doInBackground(String... params) {

            String Path = params[0];

            // Keeps the text after the last slash, so "/a/b" gives "b". A path with no slash is
            // kept whole.
            dir_name = Path.substring(Path.lastIndexOf("/") + 1, Path.length());
            Log.d(debug_tag, "dir_name = " + dir_name);
            
            dir_list = getSongs(Path);
            
            Log.v(debug_tag, "====================================================");
            
            for(HashMap<String, Object> payload : dir_list) {
            	 
                // TYPE is read through toString, so it must be present. Only entries that parse as
                // false are kept for the full-folder add.
                if(!Boolean.parseBoolean( payload.get("TYPE").toString() ))
                    final_list.add(payload);
                
                Log.v(debug_tag, "name= " + payload.get("Title"));
                Log.v(debug_tag, "type= " + payload.get("TYPE"));
			}
            
            Log.v(debug_tag, "====================================================");
            
            return null;
        }
		
		@Override
		public void onPostExecute(String result) {

			// Runs only when the listing has more than one entry, folders included.
			if(dir_list.size() > 1) AddFullDir(final_list, dir_name);
		}
	}
	
	
	// ===============================
	// = AsyncTask - Read From Files =
	// ===============================
	
	class ReadAndUpload extends AsyncTask<String, String, String> {

		ArrayList<HashMap<String, Object>> target = new ArrayList<HashMap<String, Object>>();
		String path = "";
		String dir_path = "";
		
		int count = 0;
		int amount = 0;
		
		@Override
		protected void onPreExecute() {
			
			dir_path = DomainController.getCurrentURI();
			
			waitDialog = ProgressDialog.show(ResourceList.this, 
					getResources().getString(R.string.dialog_title),
					getResources().getString(R.string.msg_progress_loading), true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			
			path = arg[0];
			
			try {
				FileInputStream fis = new FileInputStream(path);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);

				String text = "";
				String line;

				// Lines are joined without separators, so the file must hold one JSON array that
				// still parses once newlines are dropped.
				while ((line = br.readLine()) != null) {
					text += line;
				}

				br.close();

				JSONArray jArray = new JSONArray(text);

				amount = jArray.length();
				
				for (int i = 0; i < amount; i++) {
					
					count = i+1;

					HashMap<String, Object> member = new HashMap<String, Object>();
					
					JSONObject newList = jArray.getJSONObject(i);
					
					// Every entry needs both keys. A missing one throws, ends the loop and skips
					// the file deletion below.
					String file_path = newList.getString("file_path");
					String fileName = newList.getString("fileName");
					
					Message msg = new Message();
					Bundle data = new Bundle();
					
					data.putString("file_path", file_path);
					data.putString("dir_path", dir_path);		
					
					msg.setData(data);
					// Each upload is posted to upload_handler, so asyncUploadFile runs on the
					// handler's thread, not in the background. The sleep spaces the posts 100 ms
					// apart.
					upload_handler.sendMessage(msg);
					
					Thread.sleep(100);
				}
				
				
				File file = new File(path);
				
				// The list file is removed only after every entry has been posted.
				if(file.exists()) file.delete();
				
			} catch (Exception e) {
				Log.w(debug_tag, "讀取清單失敗, " + e.getMessage());
			}
			
			return null;
		}

		@Override
		public void onPostExecute(String result) {

			if (waitDialog != null & waitDialog.isShowing())
				waitDialog.dismiss();
		}
	}
	
	
	/**
	 * Created with no Looper argument, so messages run on the thread that builds the activity.
	 */
	Handler upload_handler = new Handler() {
		
        @Override
        public void handleMessage(Message msg) {

            Bundle data = new Bundle();
            
            data = msg.getData();

            String file_path = data.getString("file_path");
            
            asyncUploadFile(file_path, true);
	    }
	};

	class SizeCalc extends AsyncTask<String, String, String> {

		/**
		 * This field shadows the static currentPath of the activity. It holds the first task
		 * argument.
		 */
		String currentPath = "";
		String path = "";
		boolean over_size = false;
		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		
		@Override
		protected void onPreExecute() {
			
			// The pending list is copied on the UI thread before the background pass reads it.
			temp_list.addAll(DomainController.getTmpListItem_fa());
			
			String title = getResources().getString(R.string.calc_size_title);
			String msg = getResources().getString(R.string.calc_size_msg);
			
			waitDialog = ProgressDialog.show(ResourceList.this, title, msg);
		}
		
		@Override
		protected String doInBackground(String... arg) {
			
			currentPath = arg[0];
			path = arg[1];
			
			// size 計算
			
			long total_size = 0;
			
			for(HashMap<String, Object> res : temp_list) {
				
				// Each item's itemSizeInNumber must turn into a decimal long. A missing value
				// becomes "null" and fails to parse.
				String size = "" + res.get("itemSizeInNumber");
				total_size += Long.parseLong(size);
			}
			
			// The limit is inclusive: a total equal to it already asks for confirmation.
			if(total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
				over_size = true;
			}
			else {
				over_size = false;
				
				// 重新載入所有 item
				DomainController.resetTmpListItem_fa();
				
				
				for(HashMap<String, Object> res : temp_list) {
					DomainController.insertItemToTmpList_fa(res);
				}
			}
			Log.v(debug_tag, "total_size = " + total_size + " , " + over_size);
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
			
			if (waitDialog != null && waitDialog.isShowing())
				waitDialog.dismiss();
			
			if(over_size) {
				new AlertDialog.Builder(ResourceList.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.transmission_alert_label)
				.setMessage(R.string.transmission_alert_txt)
				.setPositiveButton(R.string.transmission_alert_ok, 
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								
								DownloadFavoriteEX task = new DownloadFavoriteEX();
								
								// Runs on the thread pool, so the download does not queue behind
								// other tasks on the default serial executor.
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[]{currentPath, path});
							}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                                
					public void onClick(DialogInterface dialog, int whichButton) {
					
						// Cancelling leaves multi-select mode, not just the dialog.
						resetMultiMode();
					}
				}).show();
			}
			else {
				Log.v(debug_tag, "直接下載");
				
				DownloadFavoriteEX task = new DownloadFavoriteEX();
				
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[]{currentPath, path});
			}
		}
	}
	
	
	public enum RefreshState { Next, Back }
	/**
	 * Not final, so any code can reassign the mode marker. currentMode starts at -1.
	 */
	public static int IN_NORMAL = -1;
	public int currentMode = IN_NORMAL;
	
}
