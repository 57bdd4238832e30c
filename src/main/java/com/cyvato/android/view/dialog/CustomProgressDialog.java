/*
 * Shows transfer progress by polling. Once a matching transfer starts, a timer asks the listener
 * for the current progress every 100 ms and sets it on the dialog. Polling stops when the transfer
 * completes, fails or the user presses Back. Start and completion events are acted on only when
 * their type equals the listener's transfer event type, while an error event is acted on whatever
 * its type.
 */
package com.cyvato.android.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import com.cyvato.android.event.TransferEvent;
import com.cyvato.android.event.TransferEventListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 顯示傳輸的 Custom Progress Dialog
 * @see android.app.ProgressDialog
 *
 */
public class CustomProgressDialog extends ProgressDialog implements TransferEventListener {

	private TransferEvent event;
	private CustomProgressDialogListener listener=null;
	
	private Timer updateTimer;
	private TimerTask updateTask;
	
	public CustomProgressDialog(Context mainWin, CustomProgressDialogListener listener) {
		super(mainWin);
		this.listener=listener;
	
		this.updateTask = createUpdateTask(); 
	}
	
	/**
	 * The task reads the event field on each tick, so it reports on the event stored by
	 * transferStarted; without a listener it does nothing.
	 */
	private TimerTask createUpdateTask(){
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				if(listener!=null){
					int value=listener.onTransferring(event);
					setProgress(value);
				}
			}
		};
		return task;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					Log.d("CyvaTo", "Custom Progress Bar KEY BACK Stop!");
					listener.onCancel(this);
					clearTimer();
					dismiss();
			}
			return true;
	}


	/**
	 * 實作 TransferStarted 監聽事件。
	 * 將 TransferEvent 存入類別內成員變數中，並開始進度刷新計時器。
	 */
	public void transferStarted(TransferEvent event) {
		if(event.getEventType()==listener.getTransferEventType()){
			this.event=event;
			Log.d("CyvaTo", "Custom Progress Dialog get TransferStartEvent");
			updateTimer = new Timer();
	    updateTimer.schedule(updateTask, 0, 100);
		}
	}
	
	/**
	 * 實作 TransferErrorHandle 監聽事件。
	 * 通知 Listener 發生錯誤，並關閉進度刷新計時器和Progress Dialog 。
	 */
	public void transferErrorHandle(TransferEvent event) {
		listener.onError(this);
		clearTimer();
		dismiss();
	}
	
	@Override
	/**
	 * 實作 TransferCompleted 監聽事件。
	 * 關閉進度刷新計時器，並關閉 Progress Dialog。
	 */
	public void transferCompleted(TransferEvent event) {
		
		if(event.getEventType()==listener.getTransferEventType()){
			Log.d("CyvaTo", "Custom Progress Dialog get TransferCompleteEvent");
			clearTimer();
			dismiss();
		}
	}
	
	/**
	 * This does nothing if no transfer has started, because the timer is created only in
	 * transferStarted.
	 */
	private void clearTimer(){
		if(updateTimer!=null)
			updateTimer.cancel();
	}
	
	/**
	 *
	 * 與 ProgressDialog 溝通所需的 Listener 實作介面。
	 *
	 */
	public interface CustomProgressDialogListener{
		public int onTransferring(TransferEvent event);
		public void onCancel(CustomProgressDialog dialog);
		public void onError(CustomProgressDialog dialog);
		public int getTransferEventType();
	}

}
