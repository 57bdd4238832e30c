/*
 * Opens one file in the foreground: it downloads the file on a daemon thread while a progress
 * dialog shows how far the transfer has got. The constructor builds the dialog and registers it
 * with the domain as a transfer listener, and execute then shows it and starts the thread. Once
 * the command returns, the outcome goes to the caller's handler as a message. The cancel and error
 * callbacks set flags that postExecute reads, so the message depends on which of them ran first.
 */
package com.cyvato.android.command.transfer;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.command.Command;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.event.TransferEvent;
import com.cyvato.android.view.dialog.CustomProgressDialog;

public class MonopolizeDownloadTask implements CustomProgressDialog.CustomProgressDialogListener{

	private CustomProgressDialog openFileProgressDialog;
	
	private ResourceList mainWin;
	
	private Handler mOpenfileHandler = null;
		
	private String filePath = null;
	
	private String fileName = "";
	
	private DomainController domain = null;
	
	private Command mDownloadCommand = null;
	
	private Thread donwloadThread = null;
	
	protected boolean downloadReady = false;
	
	private boolean cancelFlag = false;
	
	private boolean errorFlag = false;
	
	private long preciseSize;
	
	public MonopolizeDownloadTask(ResourceList aMainWin, Command downloadCommand, DomainController aDomain,
			Handler openfileHandler, String aFileName, String aServerFileFolder, long aFileSize){
		mainWin = aMainWin;
		mDownloadCommand = downloadCommand;
		domain = aDomain;
		mOpenfileHandler = openfileHandler;
		fileName = aFileName;
		// The target path is the local root with the server folder appended; postExecute hands
		// this path to the handler on success.
		filePath =  DomainController.getLocalRootPath() + aServerFileFolder;
		preciseSize = aFileSize;
		preExecute();
	}
	
	/**
	 * Sets up the progress dialog and registers it for transfer events.
	 */
	private void preExecute(){
		Log.d("ResourceList", "showOpenDialog");
		
		// Instantiate a ProgressDialog.
		openFileProgressDialog = new CustomProgressDialog(mainWin, this);
		openFileProgressDialog.setProgress(0);
		openFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		openFileProgressDialog.setMessage(fileName + " " + mainWin.getResources().getString(R.string.msg_progress_opening));
		openFileProgressDialog.setCancelable(true);
		
		// Maximum and progress share one unit: kilobytes when preciseSize is above 1024 bytes.
		openFileProgressDialog.setMax(changeToKb(preciseSize));
		
		domain.addTransferEventListener(openFileProgressDialog);
	}

	/**
	 * Values above 1024 are divided down to kilobytes and truncated: 5000 becomes 4. A size of
	 * exactly 1024 or less is kept in bytes, so the maximum is 1024 in that case.
	 */
	private int changeToKb(long preciseSize) {
		return preciseSize>1024 ? (int) (preciseSize/1024):(int) preciseSize;
	}
	
	public synchronized void stopDownloadCommand() {
		Log.d("CyvaTo", "DownloadTask onCanceled!");
		if(mDownloadCommand != null){
			mDownloadCommand.stop();
		}
		stopDownloadThread();
	}
	
	/**
	 * The field is cleared before the interrupt, so a second call finds null and does nothing.
	 */
	private void stopDownloadThread() {
		if (donwloadThread != null) {
			Thread killThread = donwloadThread;
			donwloadThread = null;
			killThread.interrupt();
		}
	}

	public Boolean execute(){
		// Initial download thread for download file.
		openFileProgressDialog.show();
		// Command execution blocks this thread, and postExecute runs only after it returns,
		// including when it was stopped.
		donwloadThread = new Thread(new Runnable() {
			public void run() {
				mDownloadCommand.execute();
				postExecute();
			}
		});
		donwloadThread.setDaemon(true);
		donwloadThread.start();
	  return true;
	}
	
	
	private void postExecute(){
		
		Message msgFinishFilePath = new Message();
		
		// An error message has arg1 0 and no path. A cancelled download sends no message at all. A
		// success sends arg1 1 with the path in obj.
		if(errorFlag){
			msgFinishFilePath.arg1 = 0;
			mOpenfileHandler.sendMessage(msgFinishFilePath);
		}else{
			if (!cancelFlag) {
				mainWin.updateSelectedFileHistory();
				msgFinishFilePath.obj = filePath;
				msgFinishFilePath.arg1 = 1;
				mOpenfileHandler.sendMessage(msgFinishFilePath);
			}
		}
		domain.removeTransferEventListener(openFileProgressDialog);
	}

	@Override
	public void onCancel(CustomProgressDialog aDialog) {
		cancelFlag = true;
		domain.removeTransferEventListener(openFileProgressDialog);
		mainWin.cancelMonopolizeDownloadFile(fileName);
		stopDownloadCommand();
	}

	@Override
	public int onTransferring(TransferEvent transEvent) {
		// Uses the same unit rule as changeToKb, so the progress matches the dialog's maximum.
		// With preciseSize 5000, 3000 bytes read reports 2.
		return preciseSize>1024 ? transEvent.getReadedSize()/1024 : transEvent.getReadedSize();
	}
	
	@Override
	public int  getTransferEventType(){
		return TransferEvent.OPEN_DOWNLOAD_TRANSFER;
	}

	@Override
	public void onError(CustomProgressDialog aDialog) {
		errorFlag = true;
		domain.removeTransferEventListener(openFileProgressDialog);
		stopDownloadCommand();
	}

}
