/*
 * Uploads a local file to the location that was current at construction and then removes a
 * temporary copy.
 */
package com.cyvato.android.command;

import android.util.Log;

import com.cyvato.android.domain.DomainController;

import java.io.File;

public class UploadFileCommand implements Command{
	private DomainController domain = null;
	private String location = "";
	private String filePath = "";
	private String tempPath = "";
	
	public UploadFileCommand(String aFilePath, String aTmpFilePath, DomainController aDomain){
		filePath = aFilePath;
		tempPath = aTmpFilePath;
		domain = aDomain;
		location = DomainController.getCurrentURI();
	}
	
	@Override
	public boolean execute() {
		boolean isSucceed = domain.upload(location, filePath);
		// The temp file is deleted whether or not the upload succeeded, and the return value
		// reflects only the upload.
		File tempFile = new File(tempPath);
		if(tempFile.exists())
			tempFile.delete();
		return isSucceed;
	}

	@Override
	public void stop() {
		// A failed stop is only logged.
		boolean stopSucceed = domain.stopUpload();
		if(!stopSucceed)
			Log.e("U-Sync", "Stop Upload File Faild!");
	}

	@Override
	public String getLocation() {
		return this.location;
	}

	@Override
	public DomainController getDomainController() {
		return this.domain;
	}

}
