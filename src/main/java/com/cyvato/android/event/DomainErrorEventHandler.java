/*
 * Keeps at most one error listener in a static field shared by every instance: adding replaces the
 * current one, removing clears it only for the same object, and firing calls it when one is set.
 */
package com.cyvato.android.event;

public class DomainErrorEventHandler {
	
	private static DomainErrorEventListener listener = null;
	
	public DomainErrorEventHandler() {
	}
	
	public void addEventListener(DomainErrorEventListener aListener) {
		listener = aListener;
	}
	
	public void removeEventListener(DomainErrorEventListener aListener) {
		if(listener == aListener) {
			listener = null;
		}
	}
	
	protected static void fireDomainErrorEvent(DomainErrorEvent event) {
		if(listener != null) {
			listener.performanceErrorHandle(event);
		}
	}
}
