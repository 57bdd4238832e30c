/*
 * Callback through which DomainErrorEventHandler hands each DomainErrorEvent to its single
 * listener.
 */
package com.cyvato.android.event;

import java.util.EventListener;

public interface DomainErrorEventListener extends EventListener{

	public void performanceErrorHandle(DomainErrorEvent event);
}
