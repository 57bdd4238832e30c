/*
 * Describes one remote file or directory for the file lists. It is built either from explicit
 * values or from a WebDAV resource. Sync state comes from comparing the local copy's modification
 * time with the server's through FileModificationDateHelper, and favorite status comes from
 * MyFavoriteList. toMap flattens an entry into the keys that list views and FileInfoListComparator
 * read.
 */
package com.cyvato.android.service;

import android.util.Log;

import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.util.UnitUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;

public class FileInfo {

	public enum FileTypeEnum {
		File, Directory
	}

	public enum SyncState {
		Sync_OK, Syncing, No_Sync
	}

	private String fileName; // real_name
	private FileTypeEnum fileType;
	private String absolutePath;
	private String canonicalPath;
	private long lastModified;
	private long fileSize;
	private String parent;

	/**
	 * Relative path that setSyncState appends to the download directory and that the favorite
	 * lookup appends to a directory prefix.
	 */
	private String filePath;
	/**
	 * Stays No_Sync for directories built by the first constructor, which applies the given state
	 * only to files.
	 */
	private SyncState syncState = SyncState.No_Sync;

	private boolean fileInMyFavorite = false;

	private String thumbCheckBoxStatus = "";

	/**
	 * Takes the sync state as given and checks neither disk nor favorites, so fileInMyFavorite
	 * stays false for entries built this way.
	 */
	public FileInfo(String aName, FileTypeEnum aType, String aAbsolutePath, String aCanonicalPath, String aParentPath, String localFilePath, SyncState state,
			long aLength, long aLastModified) {

		this.fileName = aName;
		this.fileType = aType;
		this.canonicalPath = aCanonicalPath;
		this.absolutePath = aAbsolutePath;
		this.fileSize = aLength;
		this.lastModified = aLastModified;
		this.parent = aParentPath;
		this.filePath = localFilePath;
		if (fileType == FileTypeEnum.File)
			this.syncState = state;
	}

	public FileInfo(String aName, FileTypeEnum aType, String aAbsolutePath, String aCanonicalPath, String aParentPath, String localFilePath, String localDownloadPath, Boolean fileExist,
			long aLength, long aLastModified) {

		this.fileName = aName;
		this.fileType = aType;
		this.absolutePath = aAbsolutePath;
		this.canonicalPath = aCanonicalPath;
		this.parent = aParentPath;
		this.filePath = localFilePath;

		this.fileSize = aLength;
		this.lastModified = aLastModified;
		// setSyncState builds the local path from this.filePath and compares with lastModified, so
		// both must be assigned before this call.
		this.setSyncState(localDownloadPath, fileExist);

		Log.i("debug_tag", "localFilePath= " + localFilePath);
		// Favorite key here is CYVATO_LOCAL_DIR plus the relative path, not the download path
		// passed in.
		this.setIsFavorite(CyvaToEnv.CYVATO_LOCAL_DIR + localFilePath);
	}

	/**
	 * Order matters: type, last-modified time and filePath are set before setSyncState, which
	 * reads all three to build the local path and force No_Sync for directories.
	 */
	public FileInfo(WebdavResource aWabDavResource, String parentPath, String filePath, String localDownloadPath, boolean fileExist) {
		setType(aWabDavResource);
		setName(aWabDavResource);
		setAbsolutePath(aWabDavResource);
		setCanonicalPath(aWabDavResource);
		setLength(aWabDavResource);
		setLastModified(aWabDavResource);
		setParent(parentPath);
		setFilePath(filePath);
		setSyncState(localDownloadPath, fileExist);
		// Favorite lookup key is localDownloadPath + filePath; the other constructor prefixes
		// CyvaToEnv.CYVATO_LOCAL_DIR instead.
		setIsFavorite(localDownloadPath + filePath);

		setThumbCheckBoxStatus("");
	}

	private void setThumbCheckBoxStatus(String value) {
		this.thumbCheckBoxStatus = value;
	}

	private String getThumbCheckBoxStatus() {
		return this.thumbCheckBoxStatus;
	}

	/**
	 * Directories get a size of 0, an empty size text and the marker "Dir" for the checkbox, so
	 * size sorting puts them together. A 2048-byte file gets 2048 under both size keys plus a
	 * converted size text followed by ", ".
	 */
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> newMap = new HashMap<String, Object>();
		newMap.put("itemText", this.getName());
		newMap.put("itemTime", UnitUtils.convertTime(this.getLastModified()));
		newMap.put("itemPreciseTime", this.getLastModified());
		newMap.put("itemPath", this.getPath());
		newMap.put("itemFilePath", this.getFilePath());
		newMap.put("itemAbsPath", this.getAbsolutePath());
		newMap.put("itemParentPath", this.getParentPath());
		newMap.put("itemType", this.isDir());
		newMap.put("itemImage", IconParser.parse(this));
		newMap.put("itemSyncStateIcon", IconParser.getSyncStateRes(this));

		newMap.put("itemListCheckBox", isDir() ? "Dir" : this.getThumbCheckBoxStatus());
		newMap.put("itemSizeInNumber", isDir() ? (long) 0 : this.getLength());
		newMap.put("itemSize", isDir() ? "" : UnitUtils.convertUnit(this.getLength()) + ", ");
		newMap.put("itemPreciseSize", !isDir() ? this.getLength() : (long) 0);

		// for thumbnail list

		newMap.put("itemDirImage", isDir() ? IconParser.parse(this) : null);
		newMap.put("itemFileImage", !isDir() ? IconParser.parse(this) : null);
		newMap.put("itemDirText", isDir() ? this.getName() : "");
		newMap.put("itemFileText", isDir() ? "" : this.getName());

		newMap.put("itemFavorite", this.isFavorite());

		return newMap;
	}

	private void setType(WebdavResource aWebDav) {
		if (!aWebDav.isCollection()) {
			fileType = FileTypeEnum.File;
		}
		else {
			fileType = FileTypeEnum.Directory;
		}
	}

	/**
	 * File.lastModified gives 0 when the local file is missing. For example, with a server time of
	 * 5000, a local time of 4000 and exists true, the helper's one-second allowance yields
	 * Sync_OK, while 6000 yields No_Sync.
	 */
	private void setSyncState(String path, boolean exists) {

		String localDownloadFileUri = path + this.filePath;
		File localDownloadFile = new File(localDownloadFileUri);
		long localFileModification = localDownloadFile.lastModified();

		SyncState tmpSyncState = SyncState.No_Sync;
		FileModificationDateHelper fileModificationDateHelper = new FileModificationDateHelper(lastModified);
		tmpSyncState = fileModificationDateHelper.checkSyncState(exists, localFileModification);

		// Directories always end as No_Sync, whatever the helper computed.
		this.syncState = (this.fileType == FileTypeEnum.Directory ? SyncState.No_Sync : tmpSyncState);

		File directFile = new File(localDownloadFileUri);

	}

	private void setName(WebdavResource aWebDav) {
		fileName = aWebDav.getDisplayName();
	}

	private void setAbsolutePath(WebdavResource aWebDav) {
		try {
			// A URI the resource cannot render falls back to an empty path instead of failing
			// construction.
			absolutePath = aWebDav.getHttpURL().getURI();
		}
		catch (URIException e) {
			absolutePath = "";
		}
	}

	private void setCanonicalPath(WebdavResource aWebDav) {
		canonicalPath = aWebDav.getPath();
	}

	private void setLength(WebdavResource aWebDav) {
		fileSize = aWebDav.getGetContentLength();
	}

	private void setLastModified(WebdavResource aWebDav) {
		lastModified = aWebDav.getGetLastModified();
	}

	private void setParent(String parentPath) {
		this.parent = parentPath;
	}

	private void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Computed once at construction, so later changes to the favorites list are not seen by this
	 * entry.
	 */
	private void setIsFavorite(String localFileLocation) {
		this.fileInMyFavorite = MyFavoriteList.checkFileinMyFavorite(localFileLocation);
	}

	// True if is a folder
	public boolean isDir() {
		return (fileType == FileTypeEnum.Directory);
	}

	// Return Directory or File
	public FileTypeEnum getType() {
		return fileType;
	}

	// File's sync state, like : Sync_OK, Syncing, No_Sync
	public SyncState getSyncState() {
		return syncState;
	}

	// Real name of file
	public String getName() {
		return fileName;
	}

	// File's absolute uri
	public String getAbsolutePath() {
		return absolutePath;
	}

	// File's uri
	public String getPath() {
		return canonicalPath;
	}

	// File size
	public long getLength() {
		return fileSize;
	}

	// Last Modify time
	public long getLastModified() {
		return lastModified;
	}

	// Parent's path
	public String getParentPath() {
		return parent;
	}

	// File's path, under the path CYVATO_LOCAL_DIR
	public String getFilePath() {
		return filePath;
	}

	// Is favorite or not
	public boolean isFavorite() {
		return this.fileInMyFavorite;
	}

}
