package com.cyvato.android.command.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.cyvato.android.CyvaToHandler;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.event.TransferEvent;

/**
 * Download variant: direction 1. It reacts only to type 1 events and sends each finished file's
 * message to the download handler.
 */
public class DownloadTransferTask extends BackgroundTransferTask{

	private CyvaToHandler handler = null;
	
	private Message fileMessage = null;
	
	/**
	 * The constructor.
	 * 
	 * @param aContext The context used for the notifications.
	 * @param aIntent The intent copied for the notifications.
	 * @param aDomain The domain controller.
	 * @param aHandler The handler running on UI thread.
	 */
	public DownloadTransferTask(Context aContext, Intent aIntent, DomainController aDomain, CyvaToHandler aHandler) {
		super(aContext, aIntent, aDomain);
		handler = aHandler;
		transferDirection = TransferEvent.DOWNLOAD_TRANSFER;
	}
	
	/**
	 * call back when upload or download task is started.
	 * 
	 * @param transEvent
	 *            contains the status and file name
	 */
	public void transferStarted(TransferEvent transEvent) {
		// Events of other types can reach this listener through the shared domain. Only type 1
		// events update this task.
		if(transEvent.getEventType()==TransferEvent.DOWNLOAD_TRANSFER){
			super.transferStarted(transEvent);
		}
	}
	
	/**
	 * call back when upload or download task is completed.
	 * 
	 * @param transEvent
	 *            contains the status and file name
	 */
	public void transferCompleted(TransferEvent transEvent) {
		if (transEvent.getEventType() == TransferEvent.DOWNLOAD_TRANSFER) {
			super.transferCompleted(transEvent);
			// Packed here so afterCommandDone, which runs after execute returns, can send this
			// file's name, URI and size.
			fileMessage = packMessage(transEvent);
		}
	}
	
	@Override
	protected void afterCommandDone() {
		handler.downloadHandler.sendMessage(fileMessage);
	}
}
