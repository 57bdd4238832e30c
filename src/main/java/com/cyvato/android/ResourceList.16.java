package com.cyvato.android;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;
import com.cyvato.android.command.Command;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.text.TextEditor;
import com.cyvato.android.util.CM4allAPI;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class ResourceList extends AbstractListActivity {
	private static String currentPath = "";
	private ProgressDialog waitDialog;
	private DomainController domain;
	private ArrayList<HashMap<String, Object>> file_list = null;
	// selective download
	public ImageButton filesdownloadBtn = null;
	private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();

	/**
	 * Created with the activity on the main thread, so multiFileProcessDownload runs there. The
	 * message carries no data; the list is read from the field instead.
	 */
	private Handler multi_download_handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle obundle = new Bundle();
			obundle = msg.getData();
			multiFileProcessDownload(need_download_list);
		}
	};

	class CheckReadPermission extends AsyncTask<HashMap<String, Object>, String, String> {
		JSONArray array 				= new JSONArray();
		String dir_path 				= "";
		String path 					= "";
		String permission 				= "-1";
		HashMap<String, Object> res 	= new HashMap<String, Object>();

		protected void onPreExecute() {
			// Every task writes to the same waitDialog field, so a later task's dialog replaces
			// the earlier reference.
			waitDialog = ProgressDialog.show(ResourceList.this, getString(R.string.dialog_title), getString(R.string.msg_progress_login));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(HashMap<String, Object>... arg) {
			res = arg[0];
			String name 		= "" + res.get("itemText");
			dir_path 			= "" + res.get("itemAbsPath");

			// replace removes every occurrence of the name, not only the trailing one. For
			// example, ".../GroupShared/a.txt" with name "a.txt" gives ".../GroupShared/".
			dir_path 			= dir_path.replace(name, "");			//get the folder url
			String gs_root 		= CyvaToEnv.PORTAL_URI + "/dav/webdav.php/GroupShared/";
			Log.d("debug_tag", "dir_path = " + dir_path);
			//check current permission, if dir_path is "GroupShared"
			if (gs_root.equals(dir_path)) {
				if ((Boolean)res.get("itemType")) {
					dir_path 		= "" + res.get("itemAbsPath");
					permission 		= GetCurrentPermission(dir_path);
					if ("1".equals(permission) || "3".equals(permission)) {
						permission 	= "8";
					} else {
						permission 	= "9";
					}
				}
			} else {
				permission 			= GetCurrentPermission(dir_path);
			}

			return null;
		}

		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Log.d("debug_tag", "permission = " + permission);

			// 1 and 3 grant download, 8 and 9 come from the GroupShared root branch. The code is
			// passed on so the dialog can tell them apart.
			if ("1".equals(permission) || "3".equals(permission) || "8".equals(permission) || "9".equals(permission)) {
				//有複製權, 下載權限
				Log.v("debug_tag", "有複製, 下載權限");
				showContextDialog(res, permission);
			} else {
				NoPermissionAlert();
			}
		}
	}
	class CheckAndUpload extends AsyncTask<String, String, String> {
		String type = "";
		String dir_path = "";
		String path = "";
		String permission = "-1";

		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,	getString(R.string.dialog_title), getString(R.string.msg_progress_login));
		}

		@Override
		protected String doInBackground(String... arg) {
			dir_path = arg[0];
			type = arg[1];
			permission = GetCurrentPermission(dir_path);

			return null;
		}

		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Log.v("debug_tag", "permission = " + permission);
			// Upload is allowed for codes 2 and 3, and download for 1 and 3, so 3 carries both
			// rights.
			if ("2".equals(permission) || "3".equals(permission)) {
				// 有上傳權
				Log.v("debug_tag", "允許上傳");
				// Every branch shows the dialog whose id is the numeric type. A non-numeric type
				// throws here on the UI thread.
				if (2 == Integer.parseInt(type)) {
					showDialog(2);
				} else if (4 == Integer.parseInt(type)) {
					showDialog(4);
				} else {
					showDialog(Integer.parseInt(type));
				}
			} else {
				// 沒有上傳權
				NoPermissionAlert();
			}
		}
	}

	//multi file download
	class CheckAndMultiDownload extends AsyncTask<ArrayList<HashMap<String, Object>>, String, String> {
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		boolean copy_result = false;

		protected void onPreExecute() {}

		@Override
		protected String doInBackground(ArrayList<HashMap<String, Object>>... arg) {
			payload = GetReadableList(arg[0]);
			// An empty readable list skips downloading and instead clears the button selection and
			// rebuilds the list.
			if (payload.size() > 0) {
				copy_result = true;
			} else {
				copy_result = false;
			}
			return null;
		}
		public void onPostExecute(String result) {
			Log.d("debug_tag", "copy result = " + copy_result);
			if (copy_result) {
				ProcessDownloadFiles task = new ProcessDownloadFiles();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{payload});
			} else {
				filesdownloadBtn.setSelected(false);
				setResourceListAdapter();
			}

		}
	}

	// favorite file download
	class DownloadFavoriteEX extends AsyncTask<String, String, String> {
		ProgressDialog pd;
		ArrayList<HashMap<String, Object>> file_list = new ArrayList<HashMap<String, Object>>();
		boolean interrupt = false;
		int amount = 0;
		int count = 0;

		protected void onPreExecute() {
			// The task works on its own copy taken before resetMultiMode, so later changes to the
			// shared list do not alter the loop.
			file_list.addAll(DomainController.getTmpListItem_fa());
			resetMultiMode();
			amount = file_list.size();
		}

		@SuppressWarnings("unused")
		@Override
		protected String doInBackground(String... arg) {
			String currentPath = arg[0];
			String selected_path = arg[1];
			int size = file_list.size();
			Log.v("debug_tag", "file_list size = " + size);
			for (int i = 0; i < file_list.size(); i++) {
				HashMap<String, Object> res = file_list.get(i);
				String fileName = "" + res.get("itemText");
				String download_path = "" + res.get("itemAbsPath");
				// For example, itemAbsPath PORTAL_URI + "/dav/a/b/c.jpg", currentPath "/dav/a" and
				// selected_path "/sdcard/x" give temp "/b/c.jpg", store_path "/sdcard/x/b/c.jpg"
				// and store_folder "/sdcard/x/b/".
				download_path = download_path.replace(CyvaToEnv.PORTAL_URI, "");
				String temp = download_path.replace(currentPath, "");
				String store_path = selected_path + temp;
				String store_folder = store_path.replace(fileName, "");
				String temp_folder = store_folder;
				String length_txt = "" + res.get("itemSizeInNumber");
				// This parse and the casts below sit outside the try, so a missing or non-numeric
				// value ends the whole loop instead of skipping one item.
				long length = Long.parseLong(length_txt);

				String absFilePath = res.get("itemFilePath").toString();
				String davFilePath = res.get("itemPath").toString();
				long serverFileModificationDate = (Long)res.get("itemPreciseTime");
				long serverFileModificationSize = (Long)res.get("itemPreciseSize");
				Log.d("debug_tag", "download_absFilePath = " + absFilePath);
				asyncDownloadFavorite(absFilePath, davFilePath, serverFileModificationDate, serverFileModificationSize, store_folder);
				Boolean status = false;
				try {
					new File(temp_folder).mkdirs();		// temp
					new File(store_folder).mkdirs();
					WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);

					status = mani.login();
					if (status) {
						String temp_path = temp_folder + fileName;
						String ext 		= FileUtils.getExtension(fileName).toLowerCase();
						// get thumbnail image
						if (((IconParser.file_Icon(ext) == R.drawable.image) || (IconParser.file_Icon(ext) == R.drawable.video)) && !"tif".equals(ext)) {
							// For example, "/dav/a/b/c.jpg" becomes "/dav/a/b/.thumbs/c.jpg.jpg".
							String thumb_download_path = download_path.replace(fileName, ".thumbs/" + fileName + ".jpg");
							String thumb_store_path = store_folder + ".thumbs/";
							new File(thumb_store_path).mkdirs();
							thumb_store_path = thumb_store_path + fileName + ".jpg";
							// The thumbnail lands in temp_folder as fileName + ".jpg" and is then
							// moved into the local .thumbs folder.
							mani.download_no_msg(thumb_download_path, temp_folder, false, ResourceList.this, length);
							File file = new File(temp_path + ".jpg");
							if (file.exists()) {
								File dest = new File(thumb_store_path);
								FileUtils.move(file, dest);
							} else {
								Log.d("debug_tag", fileName + " 縮圖不存在");
							}
						}
					}
				} catch(Exception e) {
					Log.w("debug_tag", "download failed, " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			resetMultiMode();
		}
	}

	class DownTask extends AsyncTask<String, String, String> {
		ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
		@SuppressWarnings("unused")
		@Override
		protected String doInBackground(String... params) {

			// compare if the file exist
			ArrayList<HashMap<String, Object>> payload = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> selectedRes : need_download_list) {
				String serverFileFolder = selectedRes.get("itemFilePath").toString();
				String davFilePath = selectedRes.get("itemPath").toString();
				// For example, a root of "/sdcard/cyvato" with itemFilePath "/a/b.doc" gives
				// "/sdcard/cyvato" plus dirname("/a/b.doc").
				String localFolder = DomainController.getLocalRootPath() + PathUtils.dirname(serverFileFolder);
				if (!domain.checkLocalExist(localFolder, davFilePath)) {
					payload.add(selectedRes);
				}
			}

			// When every selected file already exists locally, no message is sent and nothing is
			// downloaded.
			if (payload.size() > 0) {
				// The list must be replaced before sending, because the handler reads
				// need_download_list rather than the message.
				need_download_list = payload;
				Message m = new Message();
				Bundle bundle = new Bundle();
				multi_download_handler.sendMessage(m);
			}

			return null;
		}
	}
	// open and share file
	class DownloadAndShare extends AsyncTask<String, String, String> {
		String folder_path = "";
		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,	getResources().getString(R.string.dialog_title), getResources().getString(R.string.msg_progress_loading),true, true);
		}
		@Override
		protected String doInBackground(String... arg) {

			String remote_path = arg[0];
			folder_path = arg[1];
			String fileName = arg[2];
			// folder_path is the full local file path. Removing the file name leaves the folder
			// the download is written into.
			String cache_folder = folder_path.replace(fileName, "");
			File file = new File(cache_folder);
			if (!file.exists()) {
				file.mkdirs();
			}

			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			Boolean login_status = mani.login();
			if (login_status) {
				try {
					mani.download(remote_path, cache_folder, false);
				} catch (Exception e) {
					Log.w("debug_tag", "分享下載檔案失敗, " + e.getMessage());
				}
			}

			return null;
		}
		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			File file = new File(folder_path);
			// The download swallows its own errors, so the file's existence is the only sign that
			// it succeeded.
			if (file.exists()) {
				shareFile(folder_path);
			} else {
				Log.w("debug_tag", "找不到暫存區的檔案");
			}
		}
	}
	class DownloadAndOpen extends AsyncTask<String, String, String> {
		String folder_path = "";

		@Override
		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,	getResources().getString(R.string.dialog_title), getResources().getString(R.string.msg_progress_loading),true, true);
		}

		@Override
		protected String doInBackground(String... arg) {
			String remote_path = arg[0];
			folder_path = arg[1];
			String fileName = arg[2];
			String cache_folder = folder_path.replace(fileName, "");
			File file = new File(cache_folder);
			if (!file.exists()) {
				file.mkdirs();
			}
			WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
			Boolean login_status = mani.login();
			if (login_status) {
				try {
					mani.download(remote_path, cache_folder, false);
				} catch (Exception e) {
					Log.w("debug_tag", "開啟下載檔案失敗, " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Log.d("debug_tag", "folder_path = " + folder_path);
			File file = new File(folder_path);
			if (file.exists()) {
				// This suffix check is case-sensitive, so ".TXT" goes to OpenFileCommand.
				if (folder_path.endsWith(".txt")) {
					String folder = DomainController.getCurrentURI();
					Bundle bundle = new Bundle();
					bundle.putString("folder_path", folder);
					bundle.putString("file_path", folder_path);
					Intent intent = new Intent(ResourceList.this, TextEditor.class);
					intent.putExtras(bundle);

					// 991 is the request code for the editor result.
					startActivityForResult(intent, 991);
				} else {
					Command openCommand = new OpenFileCommand(ResourceList.this, folder_path);
					openCommand.execute();
				}
			} else {
				Log.w("debug_tag", "找不到暫存區的檔案");
			}
		}
	}

	// convert request
	class ConvertTask extends AsyncTask<String, String, String> {
		Boolean result = false;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			// The status is only logged and does not affect the request.
			String times = CM4allAPI.getInstance().getConvertStatus();
			Log.d("debug_tag", "times = " + times);
			String path = arg[0];
			// The conversion API expects the path without the WebDAV prefix.
			path = path.replace("/dav/webdav.php", "");
			String type = arg[1];
			Log.v("debug_tag", "path= " + path);
			Log.v("debug_tag", "type = " + type);
			result = CM4allAPI.getInstance().convertReq(path, type);

			return "";
		}

		@Override
		public void onPostExecute(String s) {
			if(result){
				Toast.makeText(getApplication(),(CharSequence) getResources().getString(R.string.convert_request_success), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplication(),(CharSequence) getResources().getString(R.string.convert_request_failed), Toast.LENGTH_LONG).show();
			}
		}
	}

	class CheckAndDownload extends AsyncTask<HashMap<String, Object>, String, String> {
		JSONArray array = new JSONArray();
		String dir_path = "";
		String path = "";
		String permission = "-1";

		HashMap<String, Object> res = new HashMap<String, Object>();

		protected void onPreExecute() {
			waitDialog = ProgressDialog.show(ResourceList.this,
					getString(R.string.dialog_title),
					getString(R.string.msg_progress_login));
		}

		@Override
		protected String doInBackground(HashMap<String, Object>... arg) {
			res = arg[0];

			String name = "" + res.get("itemText");

			dir_path = "" + res.get("itemAbsPath");


			dir_path = dir_path.replace(name, ""); // get the folder url

			permission = GetCurrentPermission(dir_path);

			return null;
		}

		@SuppressWarnings("unused")
		public void onPostExecute(String result) {
			Log.d("debug_tag", "gs目錄點擊檔案");
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			Log.d("debug_tag", "permission = " + permission);
			if ("1".equals(permission) || "3".equals(permission)) {
				// 有下載權
				String save_folder = DomainController.getLocalRootPath() + res.get("itemFilePath").toString();
				// Opened files live under the cache directory rather than the sync directory.
				String _folder = save_folder.replace(CyvaToEnv.CYVATO_LOCAL_DIR, CyvaToEnv.CYVATO_LOCAL_CACHE);
				File file = new File(_folder);
				if (file.exists()) {
					// 檢查本地端檔案時間

					try {
						String remote_time = "" + res.get("itemTime");
						// itemTime has minute precision. A remote time later than the local
						// modification time triggers a re-download.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						Date local_date = new Date(file.lastModified());
						if (sdf.parse(remote_time).getTime() > local_date.getTime()) {
							Log.d("debug_tag", "遠端檔案比較新, 重新下載");
							//file is exist but need re-download 檢查本地端 檔案與遠端時間, 看是否要重新下載
							long filesize = Long.parseLong(res.get("itemPreciseSize").toString());
							String remote_path 	= "" + res.get("itemAbsPath");
							remote_path 		= remote_path.replace(CyvaToEnv.CYVATO_URL, "");
							String fileName 	= "" + res.get("itemText");
							//check open(download) file dialog setting
							if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() && filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
								openTransmissionAlert(remote_path, _folder, fileName);
							} else {
								DownloadAndOpen task 	= new DownloadAndOpen();
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{remote_path, _folder, fileName});
							}
						} else {
							// 本地端已有檔案, 直接開啟
							String ext = FileUtils.getExtension(_folder);

							Log.d("debug_tag", "本地端已有檔案, 直接開啟");
							if ("txt".equals(ext)) {
								Log.d("debug_tag", "cacheFolder= " + _folder);
								String folder = DomainController.getCurrentURI();
								Bundle bundle = new Bundle();
								bundle.putString("folder_path", folder);
								bundle.putString("file_path", _folder);

								Intent intent = new Intent(ResourceList.this, TextEditor.class);
								intent.putExtras(bundle);

								startActivityForResult(intent, 991);
							} else {
								Command openCommand = new OpenFileCommand(ResourceList.this, _folder);
								openCommand.execute();
							}
						}
					} catch(Exception e) {
						Log.w("debug_tag", "convert date failed, " + e.getMessage());
					}
				} else {
					// 本地端無檔案, 自動下載
					long filesize = Long.parseLong(res.get("itemPreciseSize").toString());
					String remote_path = "" + res.get("itemAbsPath");
					remote_path = remote_path.replace(CyvaToEnv.CYVATO_URL, "");
					String fileName = "" + res.get("itemText");
					//check open(download) file dialog setting
					if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G() && filesize >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
						openTransmissionAlert(remote_path, _folder, fileName);
					} else {
						DownloadAndOpen task 				= new DownloadAndOpen();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{remote_path, _folder, fileName});
					}
				}
			} else {
				NoPermissionAlert();
			}
		}

	}
}
