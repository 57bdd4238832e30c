package com.cyvato.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import com.cyvato.android.command.DownloadFileCommand;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.LocalManipulate;
import com.cyvato.android.service.MyFavoriteList;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.db.DataBaseHelper;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.PathUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceList extends AbstractListActivity  {
			
	/**
	 * Which fields are filled depends on type: list, multi_list, selectedRes with
	 * operationAfterDownloadFile, or the upload path and overwrite flag.
	 */
	private class ObjectInTransmission {
		ArrayList<HashMap<String, Object>> list;
		List<String> multi_list;
		TYPEINTRANSMISSION type;
		HashMap<String, Object> selectedRes;
		OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile;
		String uploadSourcePath;
		boolean uploadOverwrite;
	}

	/**
	 * IN_COPY_PASTE and IN_MOVE_PASTE tell processPaste how to treat the items queued in the
	 * domain's temp list.
	 */
	public static ResourceList ma = null;
	public static int IN_NORMAL = -1;
	public static int IN_COPY_PASTE = 1;
	public static int IN_MOVE_PASTE = 2;
	private static String debug_tag = "debug_tag";
	private DomainController domain;
	private ProgressDialog progressDialog = null;
	private HashMap<String, Object> tempSelectedResForAddToMyFavorite;
	public ImageButton filesdownloadBtn = null;

	// 批次下載
	private ArrayList<HashMap<String, Object>> download_list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> need_download_list = new ArrayList<HashMap<String, Object>>();

	public int currentMode = IN_NORMAL ;


	public enum TYPEINTRANSMISSION {
		MONOPOLIZEDOWNLOAD,
		ASYNCDOWNLOADFILE,
		ASYNCDOWNLOADFILE_MULTI,
		ASYNCUPLOADFILE,
		ASYNCUPLOADFILE_MULTI,
		ASYNCDOWNLOADFILE_MULTI_FAVORITE
	}

	public enum OPERATIONAFTERDOWNLOADFILE  {
		OPEN,
		SHARE,
		MYFAVORITE
	}

	/**
	 * On mobile data with alerts on, sizes are summed off the UI thread and the result goes to
	 * multifile_add_favorite as "result": true when the threshold is reached. Otherwise missing
	 * files are downloaded straight away and AddFavoritesTask runs.
	 */
	public void multiFileProcessToMyFavorite(final ArrayList<HashMap<String, Object>> list) {
		final ArrayList<HashMap<String, Object>> favo_list =  new ArrayList<HashMap<String, Object>>();

		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
			final ArrayList<HashMap<String, Object>> payload = list ;

			new Thread(new Runnable() {
			     public void run() {

			    	 long total_size = 0L;
			    	 for (HashMap<String, Object> selectedRes : payload) {
				    	 String serverFileFolder = selectedRes.get("itemFilePath").toString();
			    		 String davFilePath = selectedRes.get("itemPath").toString();

			    		 String localFolder = DomainController.getLocalRootPath()+ PathUtils.dirname(serverFileFolder);
			    		 if (!domain.checkLocalExist(localFolder, davFilePath)) {
			    			 // Only files not yet stored locally count toward the size and join
			    			 // need_download_list. This method never clears that list, so it keeps
			    			 // growing.
			    			 total_size = total_size + Long.parseLong(selectedRes.get("itemPreciseSize").toString()) ;
			    			 need_download_list.add(selectedRes) ;
			    		 }
			    	 }

			    	 download_list = payload ;
			    	 if (total_size >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE ) {
			    		 Message m = new Message();
			    		 Bundle data = new Bundle();
			    		 data.putBoolean("result", true);
			    		 m.setData(data);
			    		 multifile_add_favorite.sendMessage(m);
			    	 } else {
			    		 Message m = new Message();
			    		 Bundle data = new Bundle();
			    		 data.putBoolean("result", false);
			    		 m.setData(data);
			    		 multifile_add_favorite.sendMessage(m);
			    	 }
			    }
			  }).start();
		} else {

			for (HashMap<String, Object> selectedRes : list) {
	    		selectedRes.get("itemText").toString();
	    		String serverFileFolder = selectedRes.get("itemFilePath").toString();
	    		String davFilePath = selectedRes.get("itemPath").toString();

	    		String localFolder = DomainController.getLocalRootPath()+ PathUtils.dirname(serverFileFolder);
	    		if (!domain.checkLocalExist(localFolder, davFilePath)) {
	    			// 由Domain Controller檢查 本地端是否有檔案存在
	    			favo_list.add(selectedRes);
	    		}
			}

	        multiFileProcessDownload(favo_list);
	        download_list = list ;

	        AddFavoritesTask task = new AddFavoritesTask() ;
	        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1) ;
		}
	}

	public void selectAllItems() {
		ArrayList<HashMap<String, Object>> itemListFromDomain = domain.getMultifileList(domain.getCurrentListItem());
		setAllCheckBox(itemListFromDomain, true);
	}

	public void deselectAllItems() {
		ArrayList<HashMap<String, Object>> itemListFromDomain = domain.getMultifileList(domain.getCurrentListItem());
		setAllCheckBox(itemListFromDomain, false);

	}

	/**
	 * "selected" marks a checked row and an empty string marks an unchecked one. The adapters are
	 * rebuilt so the list shows the change.
	 */
	private void setAllCheckBox(ArrayList<HashMap<String, Object>> mapList, boolean state) {
		for (HashMap<String, Object> map : mapList) {
			map.remove("itemListCheckBox");
			if (state) {
				map.put("itemListCheckBox", "selected");
			} else {
				map.put("itemListCheckBox", "");
			}
		}
		setResourceListAdapters();
	}

	/**
	 * Any failure, such as filesdownloadBtn still being null, is only logged.
	 */
	public void resetMultiMode() {
		try {
			domain.resetTmpListItem();
			currentMode = IN_NORMAL ;
			deselectAllItems () ;
			setResourceListAdapter();
			filesdownloadBtn.setSelected(false);
		} catch (Exception e) {
			Log.w("debug_tag", "重設多選模式失敗, " + e.getMessage());
		}
	}


	/**
	 * This queues the item and arms copy mode; nothing is sent to the server until pasteFiles.
	 */
	private void handleCopy(HashMap<String, Object> selectedRes) {
		domain.insertItemToTmpList(selectedRes);
		currentMode = IN_COPY_PASTE ;
    	AppUtils.showToastLong(ma,R.string.ready_files_process);
		setResourceListAdapter();
	}

	/**
	 * Pasting runs off the UI thread; myCopyPasteHandler gets message 0 once every queued item has
	 * been handled.
	 */
	public void pasteFiles() {
		progressDialog = ProgressDialog.show(this, getString(R.string.dialog_title), getString(R.string.msg_progress_login), true, false);

		Thread copyPasteThread = new Thread(new Runnable() {
			@Override
			public void run() {

				ArrayList<HashMap<String, Object>> list = domain.getTmpListItem();

				for (HashMap<String, Object> selectedRes : list) {
					processPaste(selectedRes);
				} 

				myCopyPasteHandler.sendEmptyMessage(0);
			}
		});

		copyPasteThread.start();
	}

	/**
	 * The target name gets a numbered prefix until it is not in the current listing. For example,
	 * if "a.txt" and "(1)a.txt" both exist, the loop stops at "(2)a.txt" with f = 3.
	 */
	private void processPaste(HashMap<String, Object> currentHashMap) {
		String sourceName = currentHashMap.get("itemAbsPath").toString();
		String fileName = currentHashMap.get("itemText").toString();
		String destFileDir = DomainController.getCurrentURI();
		String destinationName = destFileDir + "/" + fileName;
		int f = 1;
		boolean same_dir = false ;
		Log.i(debug_tag, "來源" + sourceName);
		Log.i(debug_tag, "destFileDir= " + destFileDir);

		// 是否為複製貼上狀態

		if (currentMode == IN_COPY_PASTE) {
			Log.i(debug_tag, "進入複製貼上環境");
			// Pasting into the item's own folder adds "copy_" so the copy never targets its source
			// path.
			if (currentHashMap.get("itemPath").toString().equals(destinationName)) {
				// 目的地相同 , 名字加copy
				same_dir = true ;
				destinationName = destFileDir + "/" + "copy_"  + fileName;
				Log.i(debug_tag, "目錄相同");
				Log.i(debug_tag, "exist= " + domain.isExistInCurrentList(PathUtils.filename(destinationName)));
				Log.i(debug_tag, "fileName= " + PathUtils.filename(destinationName));
				// 檔案名稱重複 加以遞增
				while (domain.isExistInCurrentList(PathUtils.filename(destinationName))) {
					destinationName = destFileDir + "/(" + f + ")copy_" + fileName;
					f++;
				}
				Log.i(debug_tag, "f= " + f);
			} else {
				// 檔案名稱重複 加以遞增
				while (domain.isExistInCurrentList(PathUtils.filename(destinationName))) {
					destinationName = destFileDir + "/(" + f + ")" + fileName;
					f++;
				}
			}

			// This strips the WebDAV base so the relative path can be joined to CYVATO_URL.
			destinationName = destinationName.replace("/dav/webdav.php/", "");
			if ("/dav/webdav.php".equals(destFileDir)) {
				// 根目錄狀態 
				Log.i(debug_tag, "根目錄");
				
				// f is one past the last number tried, so f - 1 is the prefix the loop settled on;
				// f == 1 means the first name was free.
				if (f == 1) { // 如果沒特別發生命名重複的現象
					if (same_dir)
						destinationName = CyvaToEnv.CYVATO_URL + "/" + "copy_" + fileName; 
					else 
						destinationName = CyvaToEnv.CYVATO_URL + "/" + fileName;
				} else {
					if (same_dir) 
						destinationName = CyvaToEnv.CYVATO_URL + "/(" + (f-1) + ")" + "copy_" + fileName;
					else 
						destinationName = CyvaToEnv.CYVATO_URL + "/(" + (f-1) + ")" + fileName; 
				}
			} else {
				destinationName = CyvaToEnv.CYVATO_URL + "/" + destinationName;
			}



			boolean status = domain.copy(sourceName, destinationName);
			
			Log.i(debug_tag, "執行domain copy function 結果 " + status);

		} else if (currentMode == IN_MOVE_PASTE) {
			Log.i(debug_tag, "進入移動環境");

			while (domain.isExistInCurrentList(PathUtils.filename(destinationName))) {
				destinationName = destFileDir + "/(" + f + ")" + fileName;
				f++;
			}

			destinationName = destinationName.replace("/dav/webdav.php/", "");
			if ("/dav/webdav.php".equals(destFileDir)) {
				// 根目錄狀態 
				Log.i(debug_tag, "根目錄");
				if (f == 1)  
					destinationName = CyvaToEnv.CYVATO_URL + "/" + fileName; 
				else 
					destinationName = CyvaToEnv.CYVATO_URL + "/(" + (f-1) + ")" + fileName; 
			}
			else 
				destinationName = CyvaToEnv.CYVATO_URL + "/" + destinationName; 

			Log.i(debug_tag, "目的地" + destinationName);



			// 執行移動
			boolean move_status = domain.move(sourceName, destinationName);
			Log.i(debug_tag, "移動狀態 = " + move_status);
			// After a move, the favorite keyed by the source's local path is removed from both the
			// in-memory list and the database.
			String localFileLocation = LocalManipulate.newInstance().getRootPath() + currentHashMap.get("itemFilePath").toString();
			String matchFavoriteId = MyFavoriteList.getMatchFavoriteId(localFileLocation);
			MyFavoriteList.deleteFavorite(matchFavoriteId);
			DataBaseHelper.getInstance().deleteFavorite(matchFavoriteId);
		}
	}

	private void handleMove(HashMap<String, Object> selectedRes) {
		domain.insertItemToTmpList(selectedRes);
		currentMode = IN_MOVE_PASTE ;
    	AppUtils.showToastLong(ma,R.string.ready_files_process);
		setResourceListAdapter();
	}


	/**
	 * This recurses into subfolders, opening a new WebDAV login for each call. A failed login or
	 * listing counts as 0 bytes.
	 */
	public long getFolderSize(HashMap<String, Object> selectedRes) {
		long size = 0L;
		// 處理子目錄
		WebDavManipulate mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL, CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		Boolean login_status = mani.login();
		if (login_status) {
		String folderPath = "" + selectedRes.get("itemAbsPath");
		folderPath = folderPath.replace(CyvaToEnv.CYVATO_URL, "");

		ArrayList<HashMap<String, Object>> temp_list = new ArrayList<HashMap<String, Object>>();
		try {
			temp_list = mani.list(folderPath,
					CyvaToEnv.CYVATO_LOCAL_DIR).getFileInfoListByMap();
		} catch (Exception e) {
			Log.w("debug_tag", "取得資料夾檔案容量失敗, " + e.getMessage());
		}

		if (temp_list.size() > 0  )  {
			for (HashMap<String, Object> res : temp_list) {
				if ((Boolean) res.get("itemType")) {
					
						size += getFolderSize(res);
				} else {
					size += Long.parseLong(res.get("itemSizeInNumber").toString());
				}
			}
			return size;
		}
		}
		return size;
	}

	/**
	 * This overload only checks and starts a transfer on mobile data with alerts on. Folder sizes
	 * come from recursive server listings.
	 */
	public void transmissionAlertCheck(ArrayList<HashMap<String, Object>> list, TYPEINTRANSMISSION type) {
		// 只要在3G環境而且 超過設定檔案大小
		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE && connectionIs3G()) {
			long totalSize = 0;
			// 取得選擇目錄的大小
			for (HashMap<String, Object> selectedRes : list) {
				if ((Boolean) selectedRes.get("itemType")) {
					totalSize += getFolderSize(selectedRes);
				} else {
					totalSize += Long.parseLong(selectedRes.get("itemSizeInNumber").toString());
				}
			}

			ObjectInTransmission myObj = new ObjectInTransmission();
			myObj.list = list;
			myObj.type = type;
			transmissionAlertCheck (totalSize, myObj) ;
		} 
	}

	/**
	 * paths holds the sizes as numeric strings, in parallel with items. A non-numeric entry throws
	 * NumberFormatException.
	 */
	public void transmissionAlertCheck(List<String> items, List<String> paths, TYPEINTRANSMISSION type) {
		if (CyvaToSiteInfo.TRANSMISSION_ALERT_STATE) {
			long totalSize = 0;
			// 取得選擇目錄的大小
			for (int i = 0; i < items.size(); i++){
				totalSize += Long.parseLong(paths.get(i));
			}

			ObjectInTransmission myObj = new ObjectInTransmission();
			myObj.multi_list = items;
			myObj.type = type;
			transmissionAlertCheck (totalSize, myObj) ;
		} else  {

			ObjectInTransmission myObj = new ObjectInTransmission();
			myObj.multi_list = items;
			myObj.type = type;
			execTransmission (myObj) ;
		}

	}

	public void transmissionAlertCheck (HashMap<String, Object> selectedRes, OPERATIONAFTERDOWNLOADFILE operationAfterDownloadFile,
			TYPEINTRANSMISSION type) {

		ObjectInTransmission myObj = new ObjectInTransmission();
		myObj.selectedRes = selectedRes;
		myObj.type = type;
		myObj.operationAfterDownloadFile = operationAfterDownloadFile;
		transmissionAlertCheck (Long.parseLong(selectedRes.get("itemSizeInNumber").toString()), myObj) ;
	}

	public void transmissionAlertCheck (TYPEINTRANSMISSION type, String filePath, boolean checkOverwrite) {
		ObjectInTransmission myObj = new ObjectInTransmission();
		myObj.type = type;
		myObj.uploadSourcePath = filePath ;
		myObj.uploadOverwrite = checkOverwrite ;
		
		File file = new File(filePath) ;
		transmissionAlertCheck (file.length(), myObj) ;		
	}

	/**
	 * The threshold is inclusive: amount equal to TRANSMISSION_ALERT_FILES_SIZE still asks the
	 * user. Off mobile data, the transfer starts at once.
	 */
	public void transmissionAlertCheck (long amount, ObjectInTransmission obj) {
		Log.d(debug_tag, "amount= "+amount) ;
		Log.d(debug_tag, "傳輸限制 = " + CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE ) ;
		if (connectionIs3G() && amount >= CyvaToSiteInfo.TRANSMISSION_ALERT_FILES_SIZE) {
			openTransmissionAlertDialog(obj);
		} else {
			execTransmission (obj);
		}    	
	}

	/**
	 * With no active network, getActiveNetworkInfo returns null. The exception that follows is
	 * caught and treated as not mobile, and so is any type other than mobile.
	 */
	public boolean connectionIs3G() {
		boolean ret=false;
		ConnectivityManager CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = CM.getActiveNetworkInfo();
		
		
		try {
		    int netType = activeNetworkInfo.getType();
            if (netType == ConnectivityManager.TYPE_WIFI) {
            	ret = false;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                ret = true;
            } else {
            	ret = false;
            }  
		} catch (Exception e) {
			Log.v("debug_tag", "取得連線類型失敗" + e.getMessage());
			ret = false;
		}
 
		return ret;
	}

	private void execTransmission(final ObjectInTransmission obj) {

		switch (obj.type) {

		case MONOPOLIZEDOWNLOAD : 
			monopolizeDownload1(obj.selectedRes, obj.operationAfterDownloadFile) ;
			break ;
		case ASYNCDOWNLOADFILE : 
			String absFilePath = obj.selectedRes.get("itemFilePath").toString();
			String davFilePath = obj.selectedRes.get("itemPath").toString();

			// itemPreciseTime and itemPreciseSize must be boxed Long values, or the cast throws
			// ClassCastException.
			long serverFileModificationDate = (Long) obj.selectedRes.get("itemPreciseTime") ;
			long serverFileModificationSize = (Long) obj.selectedRes.get("itemPreciseSize") ;
        	
        	// The static size and date on DownloadFileCommand are set before the download starts,
        	// so they describe this file.
        	DownloadFileCommand.setSize(serverFileModificationSize);
        	DownloadFileCommand.setDate(serverFileModificationDate);
        	
			asyncDownloadFile(absFilePath, davFilePath, serverFileModificationDate, serverFileModificationSize) ;
			
			break ;
		case ASYNCDOWNLOADFILE_MULTI : 
			multiFileProcessDownload(obj.list) ;
			break ;
		case ASYNCUPLOADFILE :
			
			asyncUploadFile1(obj.uploadSourcePath, obj.uploadOverwrite) ;
			
			break ;
		case ASYNCUPLOADFILE_MULTI :
			PicturesUpload(obj.multi_list) ;
			break;
		case ASYNCDOWNLOADFILE_MULTI_FAVORITE: 
			multiFileProcessDownload(obj.list) ;
	    	// addToMyFavorite reads tempSelectedResForAddToMyFavorite, so the field must be set
	    	// right before each call.
	    	for (HashMap<String, Object> selectedRes : obj.list) {
				tempSelectedResForAddToMyFavorite = selectedRes;
				addToMyFavorite();
			}
			break ;
		}
	}

	private void openTransmissionAlertDialog(final ObjectInTransmission obj) {
		new AlertDialog.Builder(ResourceList.this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.transmission_alert_label)
		.setMessage(R.string.transmission_alert_txt)
		.setPositiveButton(R.string.transmission_alert_ok, 
				new DialogInterface.OnClickListener() {
			// The transfer starts before multi-select is reset, so obj already holds the list it
			// needs.
			public void onClick(DialogInterface dialog, int which) {
				execTransmission(obj);                	
				resetMultiMode () ;
			}
		}
				)
				.setNegativeButton(R.string.alert_dialog_cancel, 
						new DialogInterface.OnClickListener() {
					// Cancelling also leaves multi-select mode.
					public void onClick(DialogInterface dialog, int whichButton) {
						resetMultiMode () ;
						/* User clicked Cancel */
					}
				}
						)            	
						.show(); 
	}



	public void PicturesUpload1(List<String> items, List<String> pics) {

		transmissionAlertCheck(items, pics, TYPEINTRANSMISSION.ASYNCUPLOADFILE_MULTI) ;
		setResourceListAdapter();
	}

	public void PicturesUpload(List<String> data) {
		for (int i = 0; i < data.size(); i++) {
			asyncUploadFile(data.get(i).toString(), true);
		}
		setResourceListAdapter();
	}


	/**
	 * Only files directly in the folder are downloaded, and only those missing locally. Subfolders
	 * are just logged.
	 */
	private void downloadFolder(final HashMap<String, Object> selectedRes) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("注意!!");
		alert.setMessage("下載資料夾可能會很花時間 \n請問真的要下載嗎?");

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// This local list shadows the download_list field and leaves it unchanged.
				ArrayList<HashMap<String, Object>> download_list = domain.getList(selectedRes.get("itemPath").toString());

				for (HashMap<String, Object> item : download_list) {
					if (!(Boolean) item.get("itemType")) {    			
						Log.d(debug_tag, item.get("itemPath").toString());

						String serverFileFolder =  item.get("itemFilePath").toString();
						String davFilePath = item.get("itemPath").toString();
						String localFolder = DomainController.getLocalRootPath()+ PathUtils.dirname(serverFileFolder);
						if (!domain.checkLocalExist(localFolder, davFilePath)) {
							long serverFileModificationDate = (Long) selectedRes.get("itemPreciseTime") ;
							asyncDownloadFile(davFilePath, davFilePath, serverFileModificationDate);	
						}

					} else {
						Log.d(debug_tag, "資料夾 -->" + item.get("itemPath").toString());
					}
				}
			}
		};

		alert.setPositiveButton("確定, 我要下載", OkClick);

		alert.setNegativeButton("算了",null);
		alert.show();   
	}

}
