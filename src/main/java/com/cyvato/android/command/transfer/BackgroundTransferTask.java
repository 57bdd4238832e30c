package com.cyvato.android.command.transfer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.cyvato.android.command.Command;
import com.cyvato.android.domain.DomainController;
import com.cyvato.android.event.MessagingNotification;
import com.cyvato.android.event.TransferEvent;
import com.cyvato.android.event.TransferEventListener;
import com.cyvato.android.util.UnitUtils;

import java.util.Date;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a queue of commands one by one on a background thread. For each command it registers itself
 * as the transfer listener of that command's domain, and those events drive the progress
 * notifications. Subclasses set the direction and decide what happens after each success.
 */
public abstract class BackgroundTransferTask extends AsyncTask<Queue<Command>, Void, Void> implements
		TransferEventListener {

	protected DomainController domain = null;

	protected int transferDirection = TransferEvent.UPLOAD_TRANSFER;

	private String currentURI;

	private Context resourceContext = null;

	private Intent resourceIntent = null;

	private Queue<Command> data = null;

	private Command runningCmd = null;

	private int counter = 0;

	private int errorCounter = 0;

	private int maxNumBytes = 0;

	private String totalFileSize = "";

	private Timer updateTimer = null;

	private TransferEvent transEvent = null;

	/**
	 * The status whether the task is stop manually.
	 */
	private boolean isStop = false;

	/**
	 * Set under the queue's lock once poll finds it empty. TransferController then starts a new
	 * task for a command it adds.
	 */
	private boolean drained = false;

	/**
	 * The constructor.
	 * 
	 * @param aContext
	 *            The context used for the notifications.
	 * @param aIntent
	 *            The intent copied for the notifications.
	 * @param aDomain
	 *            The domain controller.
	 */
	protected BackgroundTransferTask(Context aContext,
			Intent aIntent, DomainController aDomain) {

		resourceContext = aContext;

		resourceIntent = new Intent(aIntent);
	}

	@Override
	protected Void doInBackground(Queue<Command>... params) {

		// Only the first queue passed is used. A null queue ends the task with no completion
		// notification.
		if ((data = params[0]) == null)
			return null;

		// TransferController keeps adding to this same queue while the loop runs, so new commands
		// are picked up here. The loop ends only when poll finds the queue empty.
		while ((runningCmd = poll()) != null) {

			// counter counts commands started, so counter - errorCounter is the success count
			// given to the completion notification.
			counter++;

			// Initial domain on current running command.
			domain = runningCmd.getDomainController();

			domain.addTransferEventListener(this);

			// set the action on current URI.
			currentURI = runningCmd.getLocation();
			// The one copied intent gets the URI of the running command, so every notification
			// refers to the current file.
			resourceIntent.setData(Uri.parse(currentURI));

			if (runningCmd.execute()) {
				// Call abstract function to setup the differences from
				// transferred file.
				afterCommandDone();
			} else {
				errorCounter++;
			}
		}
		/**
		 * 判斷若是手動停止,則不要去呼叫notificationCompleted
		 */
		if (isStop == false) {
			// Reached only when the queue ran dry without stop or stops being called.
			notificationCompleted();
		}
		return null;
	}

	private Command poll() {
		synchronized (data) {
			Command cmd = data.poll();
			drained = cmd == null;
			return cmd;
		}
	}

	boolean isDrained() {
		return drained;
	}

	private void notificationCompleted() {
		if (resourceIntent != null) {
			MessagingNotification.completeNotification(transferDirection,
					resourceContext, resourceIntent, counter - errorCounter,
					counter);
		}
	}

	/**
	 * call back when upload or download task is started.
	 * 
	 * @param event
	 *            contains the status and file name
	 */
	@Override
	public void transferStarted(TransferEvent event) {
		maxNumBytes = event.getFileSize();
		totalFileSize = UnitUtils.convertUnit(maxNumBytes);
		totalFileSize = UnitUtils.convertUnit(maxNumBytes);
		transEvent = event;
		MessagingNotification.updateNotification(transEvent.getEventType(),
				resourceContext, resourceIntent, 0,
				"0 Bytes / " + totalFileSize, counter, counter + data.size());
		updateTimer = new Timer();
		// Progress is polled every 500 ms starting at once. The timer is cancelled on completion,
		// error, stop or stops.
		updateTimer.schedule(new UpdateTask(), 0, 500);
	}

	/**
	 * call back when upload or download task is completed.
	 * 
	 * @param event
	 *            contains the status and file name
	 */
	@Override
	public void transferCompleted(TransferEvent event) {
		// Reports 100 percent and the full size, whatever the last timer tick showed.
		MessagingNotification.updateNotification(transEvent.getEventType(),
				resourceContext, resourceIntent, 100, totalFileSize + " / "
						+ totalFileSize, counter, counter + data.size());
		// Clearing transEvent makes stop fall back to its retries until the next transfer starts.
		transEvent = null;
		updateTimer.cancel();
		if (domain != null) {
			domain.removeTransferEventListener(this);
		}
	}

	/**
	 * call back when upload or download task is failed.
	 * 
	 * @param aTransEvent
	 *            contains the status and file name
	 */
	@Override
	public void transferErrorHandle(TransferEvent aTransEvent) {
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		if (domain != null) {
			domain.removeTransferEventListener(this);
		}
	}

	/**
	 * Handling the differences from transferred file after a command
	 * has been executed successfully.
	 */
	abstract protected void afterCommandDone();

	/**
	 * Pack message with transferred file name and URI after one
	 * command's done from execute.
	 * 
	 * @return Pack the message with file name
	 */
	protected Message packMessage(TransferEvent transEvent) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("FILE_NAME", transEvent.getFileName());
		bundle.putString("FILE_URI", currentURI);
		bundle.putLong("MODIFITY_TIME", (new Date()).getTime());
		bundle.putInt("FILE_SIZE", maxNumBytes);
		message.setData(bundle);
		return message;
	}

	/**
	 * For cancel file transfer
	 */
	public void stop() {
		Log.d("debug_tag", "停止傳輸");
		
		Boolean status = false;
		// Up to 20 attempts are made to read the current event type. If none succeeds, type stays
		// 0.
		int count = 0;
		int type = 0;
		data.clear();
		while (status == false && count < 20) {
			try {
				type = transEvent.getEventType();
				status = true;
			} catch (Exception e) {
				status = false;
				try {
					Thread.sleep(200);
				} catch (Exception o) {}
				count++;
			}
		}
		// Set before the command is stopped so doInBackground skips the completion notification.
		isStop = true;
		Log.w("debug_tag", "type= " + type);
		Command cmd = runningCmd;
		if (cmd != null) {
			cmd.stop();
		}
		data.clear();
		Timer timer = updateTimer;
		if (timer != null) {
			timer.cancel();
		}
		if (domain != null) {
			domain.removeTransferEventListener(this);
		}
		if (!cancel(true)) {
			Log.e("U-Sync", "TransferTask Cancel Faild!");
		}
		
		try {
			MessagingNotification.stopNotification(type, resourceContext, resourceIntent);
		} catch (Exception e) {
			Log.w("debug_tag", "通知失敗");
		}
	}

	/**
	 * 這個方法有點像stop(),但是type由呼叫端傳入,
	 * 而不是透過transEvent.getEventType()來取得
	 */
	public void stops(int type) {
		Log.d("debug_tag", "停止傳輸");
		
		// TransferController passes 0 for upload and 1 for download, the same values as
		// transferDirection.
		data.clear();
		isStop = true;
		Log.w("debug_tag", "type= " + type);
		Command cmd = runningCmd;
		if (cmd != null) {
			cmd.stop();
		}
		data.clear();
		Timer timer = updateTimer;
		if (timer != null) {
			timer.cancel();
		}
		if (domain != null) {
			domain.removeTransferEventListener(this);
		}
		if (!cancel(true)) {
			Log.e("U-Sync", "TransferTask Cancel Faild!");
		}

		try {
			MessagingNotification.stopNotification(type, resourceContext, resourceIntent);
		} catch (Exception e) {
			Log.w("debug_tag", "通知失敗");
		}
	}
	
	/**
	 * Runs on the Timer thread every 500 ms while a transfer is in progress.
	 */
	class UpdateTask extends TimerTask {
		@Override
		public void run() {
			TransferEvent event = transEvent;
			if (event == null) {
				return;
			}
			String readedBytesString = UnitUtils.convertUnit(event
					.getReadedSize());
			// Percentage is bytes read over file size. For example, 512 of 2048 bytes gives 25.
			int percentage = (int) (((float) event.getReadedSize() / (float) maxNumBytes) * 100);
			MessagingNotification.updateNotification(
					event.getEventType(), resourceContext, resourceIntent,
					percentage, readedBytesString + " / " + totalFileSize,
					counter, counter + data.size());
		}
	}
}
