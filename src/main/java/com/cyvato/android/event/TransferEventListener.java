/*
 * Callbacks TransferEventHandler calls, in registration order, when a transfer starts, completes
 * or fails.
 */
package com.cyvato.android.event;

import java.util.EventListener;

public interface TransferEventListener extends EventListener{

	public void transferStarted(TransferEvent event);
	
	public void transferCompleted(TransferEvent event);
	
	public void transferErrorHandle(TransferEvent event);
}
