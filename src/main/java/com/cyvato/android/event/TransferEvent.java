/*
 * Describes one file transfer for TransferEventListener callbacks: a direction code, the file
 * name, its size taken from a local File or a WebdavResource, bytes read so far and a completion
 * flag.
 */
package com.cyvato.android.event;

import com.cyvato.android.command.DownloadFileCommand;

import java.io.File;

import org.apache.webdav.lib.WebdavResource;

public class TransferEvent {

	public final static  int UPLOAD_TRANSFER = 0;
	public final static  int DOWNLOAD_TRANSFER = 1;
	public final static  int OPEN_DOWNLOAD_TRANSFER = 2;
	private int eventType = UPLOAD_TRANSFER; //Upload=0,Download=1;
	private String fileName = "";
	private int fileSize = 0;
	private int readedSize = 0;
	private boolean complete = false;
	
	public TransferEvent(int event,File soruce) {
		// Sizes are narrowed from long to int, so a file past Integer.MAX_VALUE bytes wraps to a
		// wrong, possibly negative size.
		this(event,soruce.getName(),(int)soruce.length());
	}
	
	public TransferEvent(int event,WebdavResource soruce){
		this(event,soruce.getName(),(int)soruce.getGetContentLength());
	}
	
	private TransferEvent(int event,String FileName,int FileSize) {
		this.setEventType(event);
		this.setFileName(FileName);
		this.setFileSize(FileSize);
		this.setComplete(false);
	}
	
	private void setEventType(int event) {
		eventType = event;
	}
	
	public int getEventType() {
		return eventType;
	}
	
	private void setFileName(String name) {
		fileName = name;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	private void setFileSize(int size) {
		fileSize = size;
	}
	
	private void setComplete(boolean has) {
		complete = has;
	}
	
	public void setStatus(boolean has) {
		complete = has;
	}
	
	public boolean getStatus() {
		return complete;
	}
	
	public int getFileSize() {
		// A stored size of 0 triggers a lookup through DownloadFileCommand.getSize() on each call
		// until a non-zero value is kept.
		if(fileSize==0) {
			fileSize=(int)DownloadFileCommand.getSize();
		}
		return fileSize;
	}
	
	public int getReadedSize() {
		return readedSize;
	}	
	
	public void setReadedSize(int size){
		readedSize = size;
	}	
	
	public void setRemaningSize(int size) {
		// Derives bytes done from bytes left against the stored size: a size of 1000 with 300
		// remaining gives 700.
		readedSize = fileSize - size;
	}
}
