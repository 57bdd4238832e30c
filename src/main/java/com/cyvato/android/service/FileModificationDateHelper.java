package com.cyvato.android.service;

public class FileModificationDateHelper {
	/**
	 * Boxed, but each == below compares it with a primitive long, so it is unboxed and compared by
	 * value.
	 */
	private Long lastModified;
	
	public FileModificationDateHelper(long serverFileModificationDate) {
		this.lastModified = serverFileModificationDate;
	}

	/**
	 * The Long argument is unboxed on the way in, so a null date throws NullPointerException.
	 */
	public FileInfo.SyncState checkSyncState(boolean localFileExist, Long localFileModificationDate) {
		return syncStateChecker(localFileExist, localFileModificationDate);
	}

	// Test if the local file exist, and compare the local file last modification date to the last modification date from server.
	private FileInfo.SyncState syncStateChecker(boolean exist, long localFileModification) {
		FileInfo.SyncState tmpSyncState;

		if (exist == true) {
			if (localFileModification == lastModified) {
				tmpSyncState = FileInfo.SyncState.Sync_OK;
			} else if (localFileModification + 1000 == lastModified) {
				tmpSyncState = FileInfo.SyncState.Sync_OK;
			} else {
				tmpSyncState = FileInfo.SyncState.No_Sync;
			}
		} else {
			tmpSyncState = FileInfo.SyncState.No_Sync;
		}
		return tmpSyncState;
	}

}
