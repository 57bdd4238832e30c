package com.cyvato.android.view.dialog.sitebuilder;

import com.cyvato.android.environment.SiteEnum;

/**
 * Use to handle the SiteBuilder creation job
 *
 */
public class SiteBuilderFactory {
	/**
	 * These values must match the ordinal of each SiteEnum.ServerType constant, because the enum
	 * overload passes the ordinal to the int overload.
	 */
	private static final int SERVER_TYPE_CYVATO = 0;
	private static final int SERVER_TYPE_USER_DEFINE = 1;
	
	/**
	 * Create an instance of SiteBuilder which corresponding to the serverType param
	 * @param serverType unique id represent a server type
	 * @return instance of SiteBuilder suite with server type specified by passes parameter or null if no server type match
	 */
	public static SiteBuilder createSiteBuilder(int serverType) {
		SiteBuilder builder = null;
		
		// Any other value leaves builder null, so callers must handle a null return.
		switch (serverType) {
		case SERVER_TYPE_CYVATO:
			builder = new CyvaToSiteBuilder();
			break;
		case SERVER_TYPE_USER_DEFINE:
			builder = new UserDefineSiteBuilder();
			break;
		}
		
		return builder;
	}
	
	/**
	 * Create an instance of SiteBuilder which corresponding to the serverType param
	 * @param serverType server type
	 * @return instance of SiteBuilder suite with server type specified by passes parameter or null if no server type match
	 */
	public static SiteBuilder createSiteBuilder(SiteEnum.ServerType serverType) {
		// This depends on the declaration order of ServerType. Reordering the enum constants would
		// silently swap the builders returned.
		return createSiteBuilder(serverType.ordinal());
	}
}
