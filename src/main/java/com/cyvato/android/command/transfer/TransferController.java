/*
 * Coordinates file transfers through one shared instance. It keeps one download queue and one
 * upload queue, each drained by at most one background task at a time. download, downloadEX and
 * upload add a command under the queue's lock and start a new task when the current one can no
 * longer take it. The monopolize methods instead run a single dialog-driven download that bypasses
 * the queues. newInstance must run before getInstance returns anything, and release stops both
 * directions before it drops the instance.
 */
package com.cyvato.android.command.transfer;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.cyvato.android.AbstractListActivity;
import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.command.Command;
import com.cyvato.android.command.DownloadFileCommand;
import com.cyvato.android.command.DownloadFileCommandEX;
import com.cyvato.android.command.UploadFileCommand;
import com.cyvato.android.util.AppUtils;
import com.cyvato.android.util.PathUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransferController {

	private static TransferController instance;
	
	private Queue<Command> downloadQueue = null;
	
	private Queue<Command> uploadQueue = null;
	
	private BackgroundTransferTask downloadTask = null;

	private BackgroundTransferTask uploadTask = null;
	
	private MonopolizeDownloadTask openTask = null;
	
	
	protected TransferController() {
		downloadQueue = new ConcurrentLinkedQueue<Command>();
		uploadQueue = new ConcurrentLinkedQueue<Command>();
		downloadTask = null;
		uploadTask = null;
	}
	
	/**
	 * Creates the instance only on the first call and returns that same object on later calls,
	 * until release clears it.
	 */
	public static TransferController newInstance(){
		if (instance == null) {
			instance = new TransferController();
		}
		return instance;
	}
	
	/**
	 * Returns null before newInstance is called and after release.
	 */
	public static TransferController getInstance(){
		return instance;
	}
	
	public static void release(){
		if(instance != null){
			instance.stopTransfer();
		}
		instance = null;
	}

	/**
	 * Add download command to running queue.
	 * 
	 * aAbsPath is the Android absolute path. Also is the local storage absolute path.
	 * 
	 * aDavPath is the complete resource path of the download file to the server.
	 * 
	 * @param aAbsPath
	 * @param aDavPath
	 */
	public void download(ResourceList mainWin, String aAbsPath, String aDavPath,
			long aModifiedTime, long aModifiedSize){
		
		if (isStorageExist(mainWin, aDavPath)) {
			
			DownloadFileCommand command = new DownloadFileCommand(mainWin.getDomain(),
					aAbsPath, aDavPath, aModifiedTime, aModifiedSize, false);
			
			// Start download file command.
			synchronized (downloadQueue) {
			// The task's poll locks this same queue. Either the running task will still poll this
			// command, or it has already marked itself drained and the check below starts a
			// replacement.
			downloadQueue.add(command);
			
			// A finished or cancelled AsyncTask cannot be executed again, and a drained one no longer
			// polls, so a new task takes over the same queue.
			if(downloadTask == null || downloadTask.getStatus()==AsyncTask.Status.FINISHED || downloadTask.isCancelled() || downloadTask.isDrained()){
				downloadTask= new DownloadTransferTask(mainWin, mainWin.getIntent(),
						mainWin.getDomain(), mainWin.getHandler());
			}

			// A task found running and not drained will pick up the new command from the shared
			// queue itself. Only a freshly created, still pending task is started here.
			// THREAD_POOL_EXECUTOR lets the download and upload tasks run at the same time.
			if (downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadQueue);
			}
			}
		}
	}
	public void downloadEX(ResourceList mainWin, String aAbsPath, String aDavPath,
			long aModifiedTime, long aModifiedSize, String targetFolder){
		
		if (isStorageExist(mainWin, aDavPath)) {
			
			DownloadFileCommandEX command = new DownloadFileCommandEX(mainWin.getDomain(),
					aAbsPath, aDavPath, aModifiedTime, aModifiedSize, false, targetFolder);
			
			// Start download file command.
			synchronized (downloadQueue) {
			downloadQueue.add(command);
			
			// Uses the same restart rule as download, so commands from both methods share one
			// queue and one task.
			if(downloadTask == null || downloadTask.getStatus()==AsyncTask.Status.FINISHED || downloadTask.isCancelled() || downloadTask.isDrained()){
				downloadTask= new DownloadTransferTask(mainWin, mainWin.getIntent(),
						mainWin.getDomain(), mainWin.getHandler());
			}

			if (downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadQueue);
			}
			}
		}
	}
	
	public void upload(AbstractListActivity mainWin, String aFilePath, String aTmpFilePath){
		UploadFileCommand command = new UploadFileCommand(aFilePath,
				aTmpFilePath, mainWin.getDomain());
		synchronized (uploadQueue) {
		uploadQueue.add(command);
		
		// The upload queue follows the same rule: a finished, cancelled or drained task is
		// replaced before the command can run.
		if(uploadTask == null || uploadTask.getStatus()==AsyncTask.Status.FINISHED || uploadTask.isCancelled() || uploadTask.isDrained()){
			uploadTask= new UploadTransferTask(mainWin, mainWin.getIntent(),
					mainWin.getDomain(), mainWin.getHandler());
		}
		if (uploadTask.getStatus() != AsyncTask.Status.RUNNING) {
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadQueue);
		}
		}
	}
	
	public void monopolizeOpenFile(ResourceList mainWin, String fileName, String serverFileFolder, String davPath, long serverFileModificationDate, long size) {
		monopolizeDownload(mainWin, fileName, serverFileFolder, davPath, serverFileModificationDate, size, mainWin.getHandler().openFileHandler);
	}

	public void monopolizeShareFile(ResourceList mainWin, String fileName, String serverFileFolder, String davPath, long serverFileModificationDate, long size) {
		monopolizeDownload(mainWin, fileName, serverFileFolder, davPath, serverFileModificationDate, size, mainWin.getHandler().shareFileHandler);
	}
	
	public void monopolizeAddToMyFavorite(ResourceList mainWin, String fileName, String serverFileFolder, String davPath, long serverFileModificationDate, long size) {
		monopolizeDownload(mainWin, fileName, serverFileFolder, davPath, serverFileModificationDate, size, mainWin.getHandler().addToMyFavoriteHandler);
	}
	
	
	private void monopolizeDownload(ResourceList mainWin, String fileName,
			String serverFileFolder, String davPath,
			long serverFileModificationDate, long fileSize, Handler handler) {

		// Both the command and the dialog task get their size from DownloadFileCommand.getSize(),
		// not from the fileSize argument.
		long size = DownloadFileCommand.getSize();
		Command downloadCmd = new DownloadFileCommand(mainWin.getDomain(),
				serverFileFolder, davPath, serverFileModificationDate, size,
				true);

		// Each call replaces openTask, so only the most recent foreground download stays
		// referenced here.
		openTask = new MonopolizeDownloadTask(mainWin, downloadCmd,
				mainWin.getDomain(), handler, fileName, serverFileFolder, size);
		openTask.execute();
	}

	/**
	 * For cancel file upload
	 */
	public void stopUpload() {
		// Only a running, uncancelled task is stopped. The type is fixed here instead of being
		// read from the current transfer event.
		if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING
				&& !uploadTask.isCancelled()) {
			uploadTask.stops(0);
		}
	}

	/**
	 * For cancel file download
	 */
	public void stopDownload() {
		if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING
				&& !downloadTask.isCancelled()) {
			downloadTask.stops(1);
		}
	}

	public boolean isStorageExist(ResourceList mainWin, String aDavPath) {
		boolean isSuccess = false;

		// Check the external storage is mounted or not.
		if (!Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {

			// The toast names only the last path element of the server path.
			String fileName = PathUtils.filename(aDavPath);

			String message = String.format(mainWin
					.getText(R.string.storage_not_found_error).toString(),
					fileName);
			AppUtils.showToastLong(mainWin, message);
		} else {
			isSuccess = true;
		}

		return isSuccess;
	}
	   
	public boolean isTransmit(){
		// A task that is still running counts as transmitting, even after its queue has drained.
		if((downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING && !downloadTask.isCancelled())||(uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING && !uploadTask.isCancelled())){
			return true;
		}else{
			return false;
		}	
	}
	
	public boolean isDownloading(){
		if(downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING && !downloadTask.isCancelled()){
			Log.i("why", "有檔案正在下載");
			return true;
		}else{
			Log.i("why", "沒有檔案在下載");
			return false;
		}
	}
	
	/**
	 * Upload is stopped first, then download, and each step is skipped when its task is not
	 * running.
	 */
	public void stopTransfer(){
		stopUpload();
		stopDownload();
	}
}
