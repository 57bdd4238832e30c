/*
 * Contract for a runnable, stoppable file operation tied to a location and a domain.
 */
package com.cyvato.android.command;

import com.cyvato.android.domain.DomainController;

public interface Command {
	
	public boolean execute();
	
	public void stop();
	
	public String getLocation();
	
	public DomainController getDomainController();
}
