/*
 * Base type for remote file operations such as upload, download, list, copy, move, rename and
 * directory creation, each left to a subclass. The shared part is transfer-event plumbing:
 * listener registration and the fire helpers all forward to one eventHandler. Subclasses raise
 * started, completed and error events through the protected fire methods, and these reach whatever
 * listeners callers registered.
 */
package com.cyvato.android.service;

import com.cyvato.android.event.TransferEvent;
import com.cyvato.android.event.TransferEventHandler;
import com.cyvato.android.event.TransferEventListener;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToHttpException;
import com.cyvato.android.service.exception.CyvaToIOException;

import java.io.File;
import java.net.SocketException;

public abstract class AbstractManipulate {
	
	/**
	 * Starts null and the constructor never sets it, so a subclass must assign a handler before
	 * any listener call or fire helper runs; otherwise those calls throw a NullPointerException.
	 */
	protected TransferEventHandler eventHandler = null;
	
	public AbstractManipulate() {
		
	}
	
	public abstract boolean upload(String local, String destUri)
		throws ErrorURLException, CyvaToHttpException, CyvaToFileNotFoundException, CyvaToIOException, SocketException ;
	public abstract boolean download(String sourceUri, String local, boolean HasCacheDir) throws ErrorURLException, CyvaToFileNotFoundException, CyvaToIOException, SocketException;
	public abstract void stopDownload(File fileName);
	public abstract boolean delDir(String destUri)throws CyvaToHttpException, CyvaToIOException, ErrorURLException;
	public abstract void callForCompleteDownlaod(File file, boolean zip) throws ErrorURLException;
	public abstract boolean stopUpload();

	public abstract boolean moveDir(String sourceUri, String destUri)
			throws CyvaToHttpException, CyvaToIOException, ErrorURLException;

	public abstract boolean copyDir(String sourceUri, String destUri)
			throws CyvaToHttpException, CyvaToIOException, ErrorURLException;

	/**
	 * The only concrete operation: it returns false unless a subclass overrides it, while mkdir
	 * must be implemented.
	 */
	public boolean createDir(String destUri) {
		return false;
	}
	public abstract boolean rename(String targetPath, String newName)
			throws CyvaToHttpException, CyvaToIOException, ErrorURLException;

	public abstract boolean mkdir(String remoteUri)
			throws CyvaToHttpException, CyvaToIOException, ErrorURLException;
	public abstract boolean isConnect();
	
	
	public abstract boolean login();
	
	public abstract boolean logout();
	 
	/**
	 * Results arrive as a FileInfoList, whose add skips entries whose names begin with a dot.
	 */
	public abstract FileInfoList list(String uri, String hashVal)
				throws ErrorURLException, CyvaToHttpException, CyvaToIOException;


	public void addTransferListener(TransferEventListener listener){
		eventHandler.addTransferListener(listener);
	}
	
	public void removeTransferListener(TransferEventListener listener ){
		eventHandler.removeTransferListener(listener);
	}
	
	/**
	 * Used by subclasses only; it notifies whichever listeners were added through
	 * addTransferListener on the same handler.
	 */
	protected void fireStarted(TransferEvent event){
		eventHandler.fireTransferStarted(event);
	}
	
	protected void fireCompleted(TransferEvent event){
		eventHandler.fireTransferCompleted(event);
	}
	
	protected void fireManipulateError(TransferEvent event){
		eventHandler.fireTransferErrorHandle(event);
	}
}
