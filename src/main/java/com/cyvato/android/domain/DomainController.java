/*
 * Wraps a WebDAV service and a local storage helper behind list, upload, download, rename, copy,
 * move and delete operations, and keeps the navigation state of a file browser. The service, the
 * local helper, the paths and the lists are static, so all instances and the static methods share
 * them, and each constructor call replaces them. To navigate, a caller sets currentURI with
 * doEnterDir, doUpperDir or resetListItem, then calls loadFileList to fetch the folder or restore
 * it from TemporaryManager history. Failures are caught, and some of them reach listeners through
 * fireDomainErrorEvent. Callers get false, null or an error code.
 */
package com.cyvato.android.domain;

import android.util.Log;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.event.DomainErrorEvent;
import com.cyvato.android.event.DomainErrorEventHandler;
import com.cyvato.android.event.TransferEventListener;
import com.cyvato.android.service.AbstractManipulate;
import com.cyvato.android.service.FileInfo;
import com.cyvato.android.service.FileInfoList;
import com.cyvato.android.service.FileInfoListComparator;
import com.cyvato.android.service.FileModificationDateHelper;
import com.cyvato.android.service.LocalManipulate;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToHttpException;
import com.cyvato.android.service.exception.CyvaToIOException;
import com.cyvato.android.service.exception.CyvaToMakeDirsException;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DomainController extends DomainErrorEventHandler {
	/**
	 * These static fields are set only inside the constructor, and the static methods use whatever
	 * the last constructor call left here.
	 */
	private static AbstractManipulate service = null;
	private static LocalManipulate local = null;
	/**
	 * Head path of the server URL: isLocatRoot compares against it, and it is cut from server
	 * paths when they are mapped to local folders.
	 */
	private static String headURI;
	private static String currentURI = "";
	/**
	 * Holds the list the browser shows. loadFileList refills this same object and
	 * getCurrentListItem filters it in place, so it keeps one identity and also serves as the
	 * lock.
	 */
	private static ArrayList<HashMap<String, Object>> currentListItem = null;
	/**
	 * Scratch list shared by the instance methods and their _fa static twins; each constructor
	 * replaces it with an empty list.
	 */
	private static ArrayList<HashMap<String, Object>> tmpListItem = null;
	private boolean isLogin = false;
	/**
	 * Starting path of this browser. isLocatTop compares against it, while isLocatRoot compares
	 * against headURI.
	 */
	private String topPath = "";
	private String serverName = "口袋碟";
	private String serverURLPath;
	private DomainController domain;
	/**
	 * Keeps the lists of folders already visited, so going up can restore a list without asking
	 * the server.
	 */
	private TemporaryManager tempManager = null;
	/**
	 * Set only by doUpperDir, so that the next loadFileList tries history first; a load,
	 * doEnterDir and resetListItem each clear it.
	 */
	private boolean isCallBack = false;

	public DomainController(String aURL, String aUserID, String aPassword) {
		service = new WebDavManipulate(aURL, aUserID, aPassword);
		local = LocalManipulate.newInstance();
		currentListItem = new ArrayList<HashMap<String, Object>>();
		tempManager = new TemporaryManager();
		tmpListItem = new ArrayList<HashMap<String, Object>>();
		// 紀錄目前Server上的路徑內容，用來做為將url字串變為local端路徑，u.e http://server/cyvato/abc到SDCARD後會變成MyContent/abc
		serverURLPath = PathUtils.noLastSlashUrl(aURL);
		String head = PathUtils.headUri(serverURLPath);
		// The head, root and current paths all start equal, so a new controller reports both
		// isLocatRoot and isLocatTop as true.
		headURI = head;
		currentURI = head;
		this.topPath = head;
	}

	public DomainController(String aURL, String aUserID, String aPassword,
			String path) {
		// Runs the three-argument constructor first, then moves the start and the top to path, so
		// isLocatRoot is false unless path equals the head path.
		this(aURL, aUserID, aPassword);
		currentURI = path;
		this.topPath = path;
	}

	public void setDefaultPath(String path) {
		currentURI = path;
		this.topPath = path;
	}

	public void addTransferEventListener(TransferEventListener aListener) {
		service.addTransferListener(aListener);
	}

	public void removeTransferEventListener(TransferEventListener listener) {
		service.removeTransferListener(listener);
	}

	public void login() {
		isLogin = service.login();
	}

	public boolean logout() {
		tempManager.eraseTempHistory();
		// service.logout() returns true on success, which leaves isLogin false, so this method
		// returns true when logout worked. History is erased whatever the outcome.
		isLogin = !service.logout();
		return !isLogin;
	}

	/**
	 * 取得列表
	 * 
	 * @param uri
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getList(String uri) {

		try {
			// Returns null when the list is null or one of the caught errors occurs; loadFileList
			// then shows an empty folder.
			FileInfoList infoList = service.list(uri, local.getRootPath());
			if (infoList != null)
				return infoList.getFileInfoListByMap();
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Uses the shared service. Only an IO failure is reported, as NETWORK_FAILURE; URL and HTTP
	 * errors just give false.
	 */
	public static boolean delete(String path) {

		boolean isDeleted = false;

		try {
			Log.v("debug_tag", "delete path= " + path);
			isDeleted = service.delDir(path);
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			fireDomainErrorEvent(new DomainErrorEvent(
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		}

		return isDeleted;
	}

	public static boolean move(String sourceName, String destinationName) {
		boolean isMoved = false;
		try {
			// Error handling matches delete; upload relies on this method to move a fallback
			// upload into place.
			isMoved = service.moveDir(sourceName, destinationName);
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			fireDomainErrorEvent(new DomainErrorEvent(
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		}
		return isMoved;
	}

	public static boolean copy(String sourceName, String destinationName) {
		boolean isSuccessed = false;
		try {
			Log.i("debug_tag", "sourceName= " + sourceName);
			Log.i("debug_tag", "destinationName= " + destinationName);
			isSuccessed = service.copyDir(sourceName, destinationName);
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			fireDomainErrorEvent(new DomainErrorEvent(
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		}
		return isSuccessed;
	}

	/**
	 * 建立資料夾
	 * 
	 * @param newFolderName
	 * @return
	 */
	public int mkDir(String newFolderName) {

		boolean isAdded = false;
		int returnCode = 0;
		// Return codes are 0 for created, 1 for an empty name, 2 for a name already in the current
		// list and 3 when the server call fails. For example, "  docs " is trimmed to "docs" and
		// gives 2 if docs is listed.
		String folderName = newFolderName.trim();

		if (isExistInCurrentList(folderName)) {
			// 重複檔名, 不能新增資料夾
			returnCode = 2;
		} else if (folderName.equals("")) {
			// 檔名為空值
			returnCode = 1;
		} else {

			// The new folder goes under the current path: current /x/a with name b gives /x/a/b.
			String newFolderURI = getCurrentURI() + "/" + folderName;
			try {
				isAdded = service.mkdir(newFolderURI);
			} catch (CyvaToHttpException e) {
				e.printStackTrace();
			} catch (CyvaToIOException e) {
				e.printStackTrace();
			} catch (ErrorURLException e) {
				e.printStackTrace();
			}

			returnCode = isAdded ? 0 : 3;
		}

		return returnCode;
	}

	public void mkNotExistDirs(String downloadFoler) {

		try {
			// An error while creating the folders is only printed, and the caller gets no result.
			FileUtils.mkDirNotExist(downloadFoler);
		} catch (CyvaToMakeDirsException e) {
			e.printStackTrace();
		}
	}

	// 終止上傳檔案
	public boolean stopUpload() {
		return service.stopUpload();
	}

	/**
	 * 上傳
	 * 
	 * @param folderURI
	 * @param localFilePath
	 * @return
	 */
	public boolean upload(String folderURI, String localFilePath) {
		boolean isUploaded = false;
		try {
			boolean isTempUpDone = service.upload(folderURI, localFilePath);
			Log.i("debug_tag", "status " + isTempUpDone);
			// When the direct upload reports false, the file goes to /dav/webdav.php and is then
			// moved. For example, folderURI "/dav/webdav.php/docs" and file "/sdcard/x/a.txt" move
			// CYVATO_URL/a.txt to CYVATO_URL/docs/a.txt.
			if (!isTempUpDone) {
				// 暫存上傳失敗，上傳到/dav/webdav.php，再移到正確路徑
				boolean isFallbackDone = service.upload("/dav/webdav.php",
						localFilePath);
				// The file name is the text after the last slash; a path with no slash is used
				// whole.
				String[] temp = localFilePath.split("/");
				String filename = temp[temp.length - 1];
				String relativeFolder = folderURI.replace("/dav/webdav.php/",
						"");
				String destination = CyvaToEnv.CYVATO_URL + "/" + relativeFolder
						+ "/" + filename;
				String source = CyvaToEnv.CYVATO_URL + "/" + filename;
				// Thanks to &&, the move runs only if the fallback upload succeeded.
				isTempUpDone = isFallbackDone && move(source, destination);
				Log.i("debug_tag", "例外處理, status " + isTempUpDone);
			}
			isUploaded = isTempUpDone;
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToFileNotFoundException e) {
			e.printStackTrace();
			// Only file-not-found, socket and IO errors reach listeners, and each of them carries
			// the local path. Every caught error leaves the result false.
			fireDomainErrorEvent(new DomainErrorEvent(
					localFilePath,
					DomainErrorEvent.DomainErrorType.UPLOAD_FILE_NOT_FOUND));
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
			fireDomainErrorEvent(new DomainErrorEvent(localFilePath,
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		} catch (CyvaToIOException e) {
			e.printStackTrace();
			fireDomainErrorEvent(new DomainErrorEvent(localFilePath,
					DomainErrorEvent.DomainErrorType.UPLOAD_IO_ERROR));
		}
		return isUploaded;
	}

	/*
	 * 下載
	 */
	public boolean download(String downloadFolder, String fileUri,
			boolean isOpenFile) {
		boolean isDownload = false;
		try {
			// Success means only that no caught exception was thrown; nothing returned by the
			// service is checked.
			service.download(fileUri, downloadFolder, isOpenFile);
			isDownload = true;
		} catch (CyvaToFileNotFoundException e) {
			// The same missing file is reported as a name error when the download was started in
			// order to open the file.
			if (!isOpenFile)
				fireDomainErrorEvent(new DomainErrorEvent(fileUri,
						DomainErrorEvent.DomainErrorType.DOWNLOAD_FILE_NOT_FOUND));
			else
				fireDomainErrorEvent(new DomainErrorEvent(fileUri,
						DomainErrorEvent.DomainErrorType.Open_FILE_NAME_ERROR));
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
			fireDomainErrorEvent(new DomainErrorEvent(
					DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
		}
		return isDownload;
	}

	/*
	 * 停止下載
	 */
	public void stopDownload(String tempFolder, String pathOnWebDav) {

		Log.d("CyvaTo", "DomainController Stop Download!");

		// The temporary file is located the same way as the completed download: the folder plus
		// the last name in the server path.
		String localFileTmpPath = getLocalFileFullPath(tempFolder, pathOnWebDav);
		File localTmpFile = new File(localFileTmpPath);
		service.stopDownload(localTmpFile);
	}

	/*
	 * 下載完成後, 重新命名檔案名稱, 從暫存到下載完成
	 */
	public void callForCompleteDownlaod(String localFolderPath,
			String fileURLPath, boolean isOpenFile) {

		String localDownloadFilePath = getLocalFileFullPath(localFolderPath,
				fileURLPath);
		File localFile = new File(localDownloadFilePath);
		try {
			service.callForCompleteDownlaod(localFile, isOpenFile);
		} catch (ErrorURLException e) {
			e.printStackTrace();
		}
	}

	// 檔案syncStatus vs. 檔案存不存在
	public FileInfo.SyncState checkFileSyncState(String localDownloadFolder,
			String fileUri, long serverFileModificationDate) {
		// The local copy is the file of the same name inside the folder. Whether it exists and its
		// last-modified time are compared with the server date by FileModificationDateHelper.
		String localFilePath = getLocalFileFullPath(localDownloadFolder, fileUri);
		File localFile = new File(localFilePath);
		Boolean exists = FileUtils.getFileExists(localFilePath);
		FileModificationDateHelper _fileModificationDateHelper = new FileModificationDateHelper(
				serverFileModificationDate);
		FileInfo.SyncState _tmpSyncState = _fileModificationDateHelper
				.checkSyncState(exists, localFile.lastModified());
		// _tmpSyncState是local与server端的檔案修改日期相比较结果
		return _tmpSyncState;
	}

	private String getLocalFileFullPath(String downloadFileFolder,
			String fileUri) {

		String fileName = PathUtils.filename(fileUri);
		String localFilePath;
		// A slash is added only when the folder has no trailing one, so "/sdcard/d/" and
		// "/sdcard/d" with the name a.txt both give "/sdcard/d/a.txt".
		if ((downloadFileFolder.lastIndexOf("/") + 1) == downloadFileFolder
				.length()) {
			localFilePath = downloadFileFolder + fileName;// 注意路徑是/
		} else {
			localFilePath = downloadFileFolder + "/" + fileName;// 注意路徑是/
		}
		Log.d("CyvaTo", "local File Path is " + localFilePath);
		return localFilePath;
	}

	public static String getLocalDirFullPath() {
		// The head path is removed from currentURI and the rest is appended to the local root.
		return getLocalRootPath() + PathUtils.noHeadURI(headURI, currentURI);
	}

	/**
	 * 取得當前的LIST內容
	 * 
	 * @return
	 */
	public static ArrayList<HashMap<String, Object>> getCurrentListItem() {
		// temp_list and __list are the same object as currentListItem, so the filtering changes
		// the shared list in place. The reassignment below keeps the same object, so the lock
		// stays valid. Every call drops GroupShared, MediaWizard, Recycled and any ".cyvato" entry.
		synchronized (currentListItem) {
			ArrayList<HashMap<String, Object>> temp_list = currentListItem;
			ArrayList<HashMap<String, Object>> __list = temp_list;
			for (int i = 0; i < __list.size(); i++) {
				HashMap<String, Object> item = __list.get(i);
				String name = item.get("itemText") + "";
				// Tracks whether this index was emptied, so the loop steps back exactly once for a
				// removed item.
				boolean removed = false;
				// 不顯示群組分享資料夾
				if (name.equals("GroupShared")) {
					temp_list.remove(item);
					removed = true;
					Log.d("debug_tag", "remove gs at " + i);
				}
				// 不顯示口袋媒體王資料夾
				if (name.equals("MediaWizard")) {
					temp_list.remove(item);
					removed = true;
					Log.d("debug_tag", "remove mw at " + i);
				}
				// 不顯示資源回收筒
				if (name.equals("Recycled")) {
					temp_list.remove(item);
					removed = true;
					Log.d("debug_tag", "remove rc at " + i);
				}

				// If the extension cannot be read, the failure is logged and the item is kept.
				try {
					String ext = FileUtils.getExtension(name);
					if ("cyvato".equals(ext)) {
						temp_list.remove(item);
						removed = true;
					}
				} catch (Exception ex) {
					Log.w("debug_tag", "取得副檔名失敗, " + ex.getMessage());
				}
				// 移除後下一個項目已移到目前的索引
				if (removed) {
					i--;
				}
			}

			currentListItem = temp_list;

			return currentListItem;
		}
	}

	public ArrayList<HashMap<String, Object>> loadFileList() {
		// The path is captured before the slow fetch. If navigation changes currentURI meanwhile,
		// the fetched list belongs to another folder and is dropped by returning null.
		String loadPath = currentURI;
		ArrayList<HashMap<String, Object>> list = null;
		if (isCallBack) {// callback事件
			// Going up first tries the list saved when the folder was entered, and asks the server
			// only when history has none.
			list = tempManager.undo();
			if (list == null) {
				// 沒有record，則重抓
				list = getList(currentURI);
			}
		} else {
			Log.v("debug_tag", "loadFile, currentURI=" + currentURI);
			list = getList(currentURI);
		}
		synchronized (currentListItem) {
			if (!loadPath.equals(currentURI)) {
				// 當網路資料回來時，有可能已被清空。
				return null;
			}
			// The shared list is cleared and refilled instead of replaced, which keeps the object
			// that other code locks on and holds.
			currentListItem.clear();
			if (list != null) {
				Collections.sort(list, FileInfoListComparator.getComparator());
				currentListItem.addAll(list);
			}
		}
		isCallBack = false;
		return currentListItem;
	}

	/**
	 * 切換到新的路徑, 並清除暫存的歷史紀錄
	 * 
	 * @param aNewUrl
	 */
	public void resetListItem(String aNewUrl) {
		isCallBack = false;
		// Moving to a different path drops all history, so a later doUpperDir falls back to the
		// parent directory; staying on the same path keeps the history.
		if (!aNewUrl.equals(currentURI)) {
			tempManager.eraseTempHistory();
			currentURI = aNewUrl;
		}
	}

	/**
	 * 接收到選取單一檔案的時間點，傳回檔案數據
	 * 
	 * @param index
	 * @return
	 */
	public HashMap<String, Object> getSelectedListItem(int index) {
		synchronized (currentListItem) {
			// index must lie within the current list, or ArrayList throws
			// IndexOutOfBoundsException.
			HashMap<String, Object> item = currentListItem.get(index);
			return item;
		}
	}

	public void updateFileHistory(String url, String fileName) {
		tempManager.updateHistory(url, fileName);
	}

	public void insertFileHistory(String fileURI, String fileName, int size,
			long modifyTime) {
		// Builds a No_Sync file entry from the folder, the name, the server path and the folder
		// without its head path, then stores its map in history under that folder and name.
		FileInfo fileInfo = new FileInfo(fileName, FileInfo.FileTypeEnum.File,
				serverURLPath + fileURI, fileURI + "/" + fileName, fileURI,
				PathUtils.noHeadURI(headURI, fileURI) + "/" + fileName,
				FileInfo.SyncState.No_Sync, size, modifyTime);
		tempManager.insertHistory(fileURI, fileName, fileInfo.toMap());
	}

	/**
	 * 進入下一階的時間點，若路徑相同則無動作。反之則暫存目前列表。
	 * 
	 * @param aNewUrl
	 */
	public void doEnterDir(String aNewUrl) {
		isCallBack = false;
		if (!aNewUrl.equals(currentURI)) {
			// The list being left is saved under its path before currentURI changes, which lets
			// loadFileList restore it on the way back up.
			tempManager.record(currentURI, currentListItem);
			currentURI = aNewUrl;
		}
	}

	/**
	 * 回到上一層, 沒有暫存的上層路徑時, 使用目前路徑的父目錄
	 */
	public void doUpperDir() {
		isCallBack = true;
		String parentPath = tempManager.getUpperPath();
		// When history holds no parent, the directory part of currentURI from PathUtils.dirname is
		// used.
		parentPath = parentPath == null ? PathUtils.dirname(currentURI)
				: parentPath;
		currentURI = parentPath;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public static boolean isConnect() {
		return service.isConnect();
	}

	public static String getCurrentURI() {
		return currentURI;
	}

	/**
	 * The top is this browser's start path and the root is the server head path; they differ after
	 * setDefaultPath or the four-argument constructor.
	 */
	public boolean isLocatTop() {
		return currentURI.equals(topPath);
	}

	public boolean isLocatRoot() {
		return currentURI.equals(headURI);
	}

	public String getTitle() {
		// 如果最後有"/", 即將最後字元去除, 再做處理
		if (currentURI.length() - 1 == currentURI.lastIndexOf("/")) {
			currentURI += "/remove";
			currentURI = currentURI.replace("//remove", "");
		}
		return isLocatRoot() ? serverName : PathUtils.filename(currentURI);
	}

	public String getLocalFullPath(String relativePath) {
		return local.getLocalFullPath(relativePath);
	}

	public static String getLocalRootPath() {
		return local.getRootPath();
	}

	public String getLocalTmpPath() {
		return local.getTmpPath();
	}

	public String getRootURI() {
		return topPath;
	}

	public boolean isHistoryEmpty() {
		return tempManager.isEmpty();
	}

	// server端檔案日期與local端檔案日期相比較，判斷local端檔案是否有修改
	public boolean checkLocalModified(String openUploadFilePath,
			long fileModificationDate, long serverFileSize) {
		Boolean res = false; // 默認false
		File openFile = new File(openUploadFilePath);
		Long localFileModificationDate = openFile.lastModified();
		Long localFileSize = openFile.length();// 抓到byte
		// A local change is reported only when both the modification time and the byte size differ
		// from the server values; a change in only one of them gives false.
		if (localFileModificationDate != fileModificationDate
				&& localFileSize != serverFileSize)
			res = true;
		return res;// true local modify
	}

	public int rename(String newName, String exetensionName, String absPath) {

		int returnCode = 0;
		boolean isSuccessed = false;

		// Return codes are 0 for renamed, 2 for a name already in the current list and 1
		// otherwise: when newName equals exetensionName, when the server refuses or when an error
		// is caught.
		if (newName.equals(exetensionName)) {
			// 檔案無異動
			returnCode = 1;
		} else if (isExistInCurrentList(newName)) {
			// 重複檔名, 不能修改
			returnCode = 2;
		} else {
			try {
				isSuccessed = service.rename(newName, absPath);
				if (isSuccessed) {
					// 成功改名
					// 將本機端對應的檔案一起改名(只對有下載過的檔案起效)
					// 將檔名與路徑合併
					File oldFile = new File(getLocalDirFullPath() + "/"
							+ PathUtils.filename(absPath));
					if (oldFile.exists()) {
						File newFile = new File(getLocalDirFullPath() + "/"
								+ newName);
						oldFile.renameTo(newFile);
					}

					String temp = getLocalDirFullPath() + "/"
							+ PathUtils.filename(absPath);
					File f = new File(temp);
					File newFile;
					String local_old;
					String local_new;
					// 如果exetensionName為空，則為資料夾
					if ("".equals(exetensionName)) {// folder
						// 資料夾的thumbnail, 路徑做一些調整
						local_old = absPath
								.replace(CyvaToEnv.CYVATO_URL,
										CyvaToEnv.THUMB_LOCATION_NO_SLASH);

						File oldThumbFile = new File(local_old);
						if (oldThumbFile.exists()) {
							local_old = local_old.substring(0,
									local_old.lastIndexOf("/") + 1);
							local_new = local_old + newName;
							newFile = new File(local_new);
							oldThumbFile.renameTo(newFile);
							Log.w("debug_tag", "資料夾, 新路徑= " + local_new);
						}

					} else {// file
						// 檔案的thumbnail, 路徑做一些調整
						local_old = absPath.replace(CyvaToEnv.CYVATO_URL,
								CyvaToEnv.THUMB_LOCATION_NO_SLASH);
						// A file's thumbnail carries an extra .jpg, so the new thumbnail is named
						// with the new name plus .jpg.
						local_old += ".jpg";
						File oldThumbFile = new File(local_old);
						if (oldThumbFile.exists()) {
							local_old = local_old.substring(0,
									local_old.lastIndexOf("/") + 1);
							local_new = local_old + newName + ".jpg";
							newFile = new File(local_new);
							oldThumbFile.renameTo(newFile);
							Log.w("debug_tag", "檔案, 新路徑 = " + local_new);
						}
					}
				} else {
					returnCode = 1;
				}
			} catch (ErrorURLException e) {
				e.printStackTrace();
				returnCode = 1;
			} catch (CyvaToHttpException e) {
				e.printStackTrace();
				returnCode = 1;
			} catch (CyvaToIOException e) {
				fireDomainErrorEvent(new DomainErrorEvent(
						DomainErrorEvent.DomainErrorType.NETWORK_FAILURE));
				returnCode = 1;
			}
		}

		return returnCode;
	}

	public static boolean isExistInCurrentList(String fileName) {

		boolean result = false;
		// Goes through getCurrentListItem, so hidden folders and .cyvato entries are filtered out
		// first and never count as duplicates. The match is exact and case-sensitive.
		ArrayList<HashMap<String, Object>> resItem = getCurrentListItem();
		for (HashMap<String, Object> map : resItem) {
			String itemName = map.get("itemText").toString();
			if (itemName.equals(fileName)) {
				result = true;
			}
		}
		return result;
	}

	public ArrayList<HashMap<String, Object>> getSelectedList(
			ArrayList<HashMap<String, Object>> list1) {
		return tempManager.getSelectedList(list1);
	}

	public ArrayList<HashMap<String, Object>> getMultifileList(
			ArrayList<HashMap<String, Object>> list) {
		return tempManager.getMultiFileList(list);
	}

	/**
	 * 取得Temp的LIST內容
	 * 
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getTmpListItem() {
		// The instance methods and the _fa static methods all work on this same static list.
		return tmpListItem;
	}

	public void resetTmpListItem() {
		if (tmpListItem != null) {
			tmpListItem.clear();
		}
	}

	public void insertItemToTmpList(HashMap<String, Object> map) {
		if (tmpListItem != null) {
			tmpListItem.add(map);
		}
	}

	public static ArrayList<HashMap<String, Object>> getTmpListItem_fa() {
		return tmpListItem;
	}

	public static void insertItemToTmpList_fa(HashMap<String, Object> map) {
		if (tmpListItem != null) {
			tmpListItem.add(map);
		}
	}

	public static void resetTmpListItem_fa() {
		if (tmpListItem != null) {
			tmpListItem.clear();
		}
	}

	/*
	 * 檢查點選的檔案存不存在
	 */
	public boolean checkLocalExist(String localDownloadFolder, String fileUri) {
		String localFilePath = getLocalFileFullPath(localDownloadFolder, fileUri);
		Boolean exists = FileUtils.getFileExists(localFilePath);
		return exists;
	}

	public String getServerName() {
		return serverName;
	}

}
