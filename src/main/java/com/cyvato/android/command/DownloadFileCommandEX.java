/*
 * Variant of the download command that places the file in a caller-chosen target folder instead of
 * the mirrored local root. It checks the sync state against the target folder. It downloads into a
 * temp folder that mirrors the server path and then moves the file into the target. stop still
 * identifies the download by the local root plus the server folder. The static size and date
 * values are shared across all instances.
 */
package com.cyvato.android.command;

import android.util.Log;

import com.cyvato.android.domain.DomainController;
import com.cyvato.android.service.FileInfo;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.util.PathUtils;

import java.io.File;

public class DownloadFileCommandEX  implements Command{
	private final static String tag = "DownloadFileCmdEX";
	private String pathOnWebDav = "";
	private String fileName = "";
	private String serverFolder = "";
	private String location = "";
	private boolean isOpenFile = false;
	private String targetFolder = "";
	private static long mServerFileModificationSize = 0l;
	private static long mServerFileModificationDate1 = 0l;
	private long mServerFileModificationDate = 0l;
	private DomainController domain=null;
	

	public DownloadFileCommandEX(DomainController aDomain, String aPathOnServer,
			String aPathOnWebDav, long serverFileModificationDate,
			long aServerFileSize, boolean aIsOpenFile, String aPathOnTargetFolder){
		pathOnWebDav = aPathOnWebDav;
		domain = aDomain;
		fileName = PathUtils.filename(aPathOnServer);
		serverFolder = PathUtils.dirname(aPathOnServer);
		mServerFileModificationDate = serverFileModificationDate;
		this.isOpenFile = aIsOpenFile;
		location = DomainController.getCurrentURI();
		// Read only by initLocalFolder, whose result drives both the sync check and the final
		// move.
		targetFolder = aPathOnTargetFolder;
	}	
	
	
	@Override
	public boolean execute() {
		boolean isSucceed = true;
		String tempFolder = initTempFolder();
		Log.v(tag, "tempFolder = "+tempFolder);
		String tempFilePath = tempFolder+"/" + fileName;
		Log.v(tag, "tempFilePath = "+tempFilePath);
		String locaFolder = initLocalFolder();
		String locaFilePath = locaFolder + "/" + fileName;
		Log.v(tag, "localFilePath = "+locaFilePath);
		//需要判断本地文件是否存在
		FileInfo.SyncState syncState = domain.checkFileSyncState(locaFolder, pathOnWebDav, mServerFileModificationDate); 
		if(syncState == FileInfo.SyncState.No_Sync){
			if(domain.download(tempFolder, pathOnWebDav, this.isOpenFile)){
				// The move outcome is logged but does not change the returned value.
				boolean moveSucceed = moveFileFromTo(tempFilePath, locaFilePath);
				Log.d(tag,"move result = "+moveSucceed);
			}else{
				isSucceed = false;
			}			
		}else if(syncState == FileInfo.SyncState.Sync_OK){
			domain.callForCompleteDownlaod(locaFolder, pathOnWebDav, this.isOpenFile);
		}else{
			isSucceed = false;
		}
		return isSucceed;
	}
	
	private String initTempFolder(){
		String tempFolder = domain.getLocalTmpPath() + serverFolder;
		domain.mkNotExistDirs(tempFolder);
		return tempFolder;
	}
	
	private String initLocalFolder(){
		// Appending a slash and collapsing doubled slashes gives one trailing slash whether or not
		// the caller supplied one, so /sdcard/x and /sdcard/x/ both become /sdcard/x/.
		String localFolder = (targetFolder+"/").replace("//", "/");
		domain.mkNotExistDirs(localFolder);
		return localFolder;
	}

	private boolean moveFileFromTo(String fileFromPath, String fileToPath){
		File fileTo = new File(fileToPath);
		File fileFrom = new File(fileFromPath);
		return FileUtils.move(fileFrom,fileTo);
	}
	
	@Override
	public void stop() {
		Log.d("CyvaTo","Download File Command Stop!");
		// Uses the local root plus the server folder, not targetFolder, to identify the download
		// to stop.
		String fileFolder = DomainController.getLocalRootPath() + serverFolder;
		domain.stopDownload(fileFolder, pathOnWebDav);
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public DomainController getDomainController() {
		return domain;
	}
	
	public static void setSize(long serverFileModificationSize)
	{
		mServerFileModificationSize = serverFileModificationSize;
	}
	
	public static long getSize()
	{
		return mServerFileModificationSize;
	}
	
	public static void setDate(long serverFileModificationDate)
	{
		mServerFileModificationDate1 = serverFileModificationDate;
	}
	
	public static long getDate()
	{
		return mServerFileModificationDate1;
	}
	
}
