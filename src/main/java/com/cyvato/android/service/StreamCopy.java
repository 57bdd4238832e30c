/*
 * Copies bytes from an input stream to an output stream in buffer-sized chunks, stopping at a
 * known size or at end of stream. Two static volatile flags are shared by all threads: give_up
 * ends a transfer after the current chunk, and breakTransferFlag pauses the event-based transfer
 * until it is cleared or the thread is interrupted. A size of zero means unknown, and the copy is
 * then capped at Integer.MAX_VALUE bytes. No method here resets give_up, so a caller must clear it
 * with SetDownloadControl(false) before the next transfer, or that transfer stops after its first
 * chunk.
 */
package com.cyvato.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.cyvato.android.R;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.event.TransferEvent;
import com.cyvato.android.service.exception.CyvaToInterruptException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopy {


	private static volatile Boolean breakTransferFlag = false; 
	private static volatile Boolean give_up = false; /*控制下載是否要繼續，true=放棄 false=繼續*/
	
	public static int abc = 0;
	
	public static void transfer(InputStream input, OutputStream output,
			TransferEvent event) throws IOException {
		int fileSize = event.getFileSize();
		byte[] buffer = new byte[CyvaToEnv.DEFAULT_BUFFER_SIZE];		
		// Each read asks for at most the bytes still expected, so the copy never goes past the
		// size; for example, with 10 bytes left and a read that returns 6, the next read asks for
		// at most 4.
		int remaining = (fileSize != 0) ? fileSize : Integer.MAX_VALUE;
		int n;
		while (remaining > 0) {

			n = input.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n == -1) // End of stream
				break;

			output.write(buffer, 0, n);

			remaining -= n;
			event.setRemaningSize(remaining);

			// With an unknown size, remaining starts at Integer.MAX_VALUE, so a normal stream ends
			// at -1 and the status is never set here.
			if (remaining == 0)
				event.setStatus(true);
			
			// The pause check comes after the write, so a paused transfer has already written the
			// current chunk and flushed it.
			simpleCancelDownloadHandling(output);
			if(give_up)	/*放棄下載，中斷下載流程*/
				break;
		}
		output.flush();
	}
	
	//暫停下載，直到旗標解除或被中斷
	private static void simpleCancelDownloadHandling(OutputStream output) throws IOException {
		
		// Flushes before idling so the data written so far reaches the output while the copy
		// waits.
		if( breakTransferFlag == true ){			
			Log.d("CyvaTo", "StreamCopy Download Loop set remaining");	
			Log.d("CyvaTo", "StreamCopy Stop Download Flag : " + breakTransferFlag);

			output.flush();
			
			
			while( breakTransferFlag == true ){
				try{
					Thread.sleep(1000);
					Log.d("CyvaTo", "sleep");				
				}
				catch(InterruptedException ie){
					Log.d("CyvaTo", "oh, yeah, interrupt");
					breakTransferFlag = false;
					throw new CyvaToInterruptException();
				}
			}	
		}	
			return;
	}
		
	public static void setBreakTransfer( boolean breakFlag ){
		breakTransferFlag = breakFlag;
		Log.d("CyvaTo", "StreamCopy receive stop download flag!");
	}
	
	public static void SetDownloadControl( boolean give_up_flag ){
		give_up = give_up_flag;
	}
	
	public static boolean getDownloadControlStatus(){
		return give_up;
	}
	
	public static void transfer(InputStream input, OutputStream output, long sourcefileSize) throws IOException
	{
		long fileSize = sourcefileSize;
		byte[] buffer = new byte[CyvaToEnv.DEFAULT_BUFFER_SIZE];		
		long remaining = (fileSize != 0) ? fileSize : Integer.MAX_VALUE;
		int n;
		while (remaining > 0) {
			// The cast cannot overflow because the smaller value is at most the buffer length,
			// which is an int.
			n = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (n == -1) // End of stream
				break;

			output.write(buffer, 0, n);

			remaining -= n;

			if(give_up)	/*放棄下載，中斷下載流程*/
				break;
		}
		output.flush();
	}

	/**
	 * Uses the same loop as the long-size variant and also logs the sizes at verbose level.
	 */
	public static void transfer(InputStream input, OutputStream output, long sourcefileSize, Context cxt, String fileName) throws IOException
	{
		NotificationManager mNotifyManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);

		long fileSize = sourcefileSize;
		Log.v("debug_tag", "sourcefileSize = " + sourcefileSize);
		byte[] buffer = new byte[CyvaToEnv.DEFAULT_BUFFER_SIZE];		
		long remaining = (fileSize != 0) ? fileSize : Integer.MAX_VALUE;
		int n;
		Log.v("debug_tag", "remaining = " + remaining);
		Log.v("debug_tag", "fileSize = " + fileSize);
		while (remaining > 0) {
			n = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (n == -1) // End of stream
				break;

			output.write(buffer, 0, n);

			remaining -= n;
			
			if(give_up)	/*放棄下載，中斷下載流程*/
				break;
		}
		output.flush();
	}
	
	/**
	 * Posts a download-style notification with an indeterminate progress bar and fixed texts;
	 * because the id is fixed, repeated calls replace the same notification.
	 */
	public static void test(Context cxt){
		NotificationManager mNotifyManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification mNotification = null;
		int DOWNLOAD_ID = 5566;
		mNotification = new Notification(
				R.drawable.icon_downloading, cxt.getText(R.string.notify_downloading),
				System.currentTimeMillis());
		mNotification.contentView = new RemoteViews(
				cxt.getPackageName(), R.layout.notification_view_ex);
		mNotification.contentView.setImageViewResource(R.id.NotifyImageView, R.drawable.icon_downloading);
		mNotification.contentView.setProgressBar(R.id.NotifyProgressBar, 100, 0, true);
		mNotification.contentView.setTextViewText(R.id.NotifyFileTextView, "test");
		mNotification.contentView.setTextViewText(R.id.ProgressTextView, "1/999");		
		
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = null;
		mNotification.contentIntent = contentIntent;
		
		mNotifyManager.notify(DOWNLOAD_ID, mNotification);
	}
}
