/*
 * Defines the base for screens that list information, leaving data access, adapter and click
 * wiring, refreshing, loading dialogs, bookmarking and async upload/download callbacks to
 * subclasses. It also handles domain error events itself: each known error type picks a localized
 * string, fills in the file name or path, and posts the text as a Message to the
 * notifyErrorHandler of the handler that getHandler returns.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

import com.cyvato.android.domain.DomainController;
import com.cyvato.android.event.DomainErrorEvent;
import com.cyvato.android.event.DomainErrorEventListener;

public abstract class AbstractListActivity extends Activity implements DomainErrorEventListener {
	// 給以資訊為主的資料清單所導引的Activity
	public abstract DomainController getDomain();

	public abstract CyvaToHandler getHandler();

	public abstract void setResourceListAdapter();

	public abstract void setResourceListClickListener();

	// 選單中的[重新整理]
	public abstract void refreshListView(ResourceList.RefreshState waitingProcessMode);

	// 更新資料
	public abstract void refreshDataSetChanged();
	
    // 更新資料標題
    public abstract void refreshListTitle();

	// 取得等待畫面
	public abstract Dialog getLoadingProgressDialog();
	
	// 顯示等待畫面
	public abstract void showLoadingDialog();
	
	// 關閉等待畫面
	public abstract void dismissLoadingProgressDialog();

	// 第一次載入
	public abstract void createFirstLoadingListThread();

	// 加入書籤
    public abstract void addToMyFavorite();  
    
    public abstract void afterAsyncUploadDone(String uploadfilepath, String iduc, int nRet, long lngFileLen);
    
    public abstract void afterAsyncDownloadDone(String filename, String filepath);
	
	@Override
	public void performanceErrorHandle(DomainErrorEvent errorEvent) {
		// Stays empty for any error type not handled below, so an empty message is still posted in
		// that case.
		String message = "";
		switch (errorEvent.getErrorType()) {

			case NETWORK_FAILURE:
				message = getText(R.string.msg_network_failed).toString();
				break;
			
			case Open_FILE_NAME_ERROR:
				message = getText(R.string.toast_msg_opening_error).toString();
				// The resource string acts as a String.format pattern; file-open and upload errors
				// fill it with the event's file path, while download errors use the file name.
				message = String.format(message, errorEvent.getFilePath());
				break;
				
			case DOWNLOAD_FILE_NOT_FOUND:
				message = getText(R.string.download_not_found_error).toString();
				message = String.format(message, errorEvent.getFileName());
				break;
			case DOWNLOAD_IO_ERROR:
				message = getText(R.string.download_io_error).toString();
				message = String.format(message, errorEvent.getFileName());
				break;
			case UPLOAD_FILE_NOT_FOUND:
				message = getText(R.string.upload_not_found_error).toString();
				message = String.format(message, errorEvent.getFilePath());
				break;
			case UPLOAD_IO_ERROR:
				message = getText(R.string.upload_io_error).toString();
				message = String.format(message, errorEvent.getFilePath());
				break;
				
			default:
				break;
		}
		
	    // Only obj is set on this message; its what and arg fields keep their default of zero.
	    Message msg = new Message();
	    msg.obj = message;
	    // getHandler is called on every error, so a subclass must return a non-null handler whose
	    // notifyErrorHandler field is already set, or this line throws.
	    getHandler().notifyErrorHandler.sendMessage(msg);
	}

}
