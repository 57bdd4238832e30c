/*
 * Dispatches transfer start, completion and error events to a list of listeners, with every method
 * synchronized on the handler. A removal requested while a fire loop runs, such as a listener
 * removing itself inside its callback, is parked in tempListeners and applied after the loop, so
 * the for-each iterator does not fail with ConcurrentModificationException.
 */
package com.cyvato.android.event;

import java.util.ArrayList;
import java.util.List;

public class TransferEventHandler {
	private boolean isRunning = false;
	public static int pendingRemovalCount = 0;
	private List<TransferEventListener> listeners = new ArrayList<TransferEventListener>();
	private List<TransferEventListener> tempListeners = new ArrayList<TransferEventListener>();
	
	public static int getPendingRemovalCount(){
		return pendingRemovalCount;
	}	
	
	public TransferEventHandler() {
	}

	public synchronized void addTransferListener(TransferEventListener aListener) {
		if(listeners!=null){
			listeners.add(aListener);
		}
	}

	public synchronized void removeTransferListener(TransferEventListener aListener) {
		// isRunning is true only inside a fire loop, which holds the lock, so this branch is
		// reached only from a callback on the dispatching thread.
		if (isRunning) {
			tempListeners.add(aListener);
		} else {
			listeners.remove(aListener);
		}
	}

	public synchronized void fireTransferStarted(TransferEvent event) {
		isRunning = true;

		for (TransferEventListener listener : listeners) {
			listener.transferStarted(event);
		}
		isRunning = false;

		deleteTempListener();
	}

	public synchronized void fireTransferCompleted(TransferEvent event) {
		isRunning = true;
		for (TransferEventListener listener : listeners) {
			listener.transferCompleted(event);
		}
		isRunning = false;
		deleteTempListener();
	}

	public synchronized void fireTransferErrorHandle(TransferEvent event) {
		isRunning = true;
		for (TransferEventListener listener : listeners) {
			listener.transferErrorHandle(event);
		}
		isRunning = false;
		deleteTempListener();
	}

	private synchronized void deleteTempListener() {
		pendingRemovalCount = tempListeners.size();

		if (tempListeners.size() > 0) {
			// Delete All TempListener Content
			listeners.removeAll(tempListeners);
			tempListeners.clear();
			pendingRemovalCount = 0;
		}
	}

}
