/*
 * Carries one domain error, a DomainErrorType plus an optional file path, with getFileName
 * deriving the bare name from that path through PathUtils.filename.
 */
package com.cyvato.android.event;

import com.cyvato.android.util.PathUtils;

public class DomainErrorEvent {

	private DomainErrorType errorCode = null;
	/**
	 * Stays empty when the type-only constructor is used.
	 */
	private String filePath = "";
	
	public enum DomainErrorType {
		NETWORK_FAILURE,
		Open_FILE_NAME_ERROR,
		DOWNLOAD_FILE_NOT_FOUND,
		DOWNLOAD_IO_ERROR,
		UPLOAD_FILE_NOT_FOUND,
		UPLOAD_IO_ERROR
	}
	
	public DomainErrorEvent(String aFilePath,DomainErrorType aType) {
		this(aType);
		this.filePath = aFilePath;
	}
	public DomainErrorEvent(DomainErrorType aType) {
		this.errorCode = aType;
	}

	public String getFileName() {
		return PathUtils.filename(this.filePath);
	}
	
	public String getFilePath() {
		return this.filePath;
	}
	
	public DomainErrorType getErrorType() {
		return this.errorCode;
	}
}
