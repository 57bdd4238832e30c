package com.cyvato.android.command.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.cyvato.android.CyvaToHandler;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.event.TransferEvent;

/**
 * Upload variant: direction 0. It reacts only to type 0 events and sends each finished file's
 * message to the upload handler.
 */
public class UploadTransferTask extends BackgroundTransferTask{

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
	public UploadTransferTask(Context aContext, Intent aIntent, DomainController aDomain, CyvaToHandler aHandler) {
		super(aContext, aIntent, aDomain);
		handler = aHandler;
		transferDirection = TransferEvent.UPLOAD_TRANSFER;
	}

	@Override
	/**
	 * call back when upload or download task is started.
	 * 
	 * @param transEvent
	 *            contains the status and file name
	 */
	public void transferStarted(TransferEvent transEvent) {
		// Events of other types can reach this listener through the shared domain. Only type 0
		// events update this task.
		if(transEvent.getEventType()==TransferEvent.UPLOAD_TRANSFER){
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
		if (transEvent.getEventType() == TransferEvent.UPLOAD_TRANSFER) {
			super.transferCompleted(transEvent);
			// Packed on completion so afterCommandDone can send this file's name, URI and size.
			fileMessage = packMessage(transEvent);
		}
	}

	@Override
	protected void afterCommandDone() {
		handler.uploadHandler.sendMessage(fileMessage);
	}

}
