/*
 * Wraps a URL-related failure cause as a checked exception.
 */
package com.cyvato.android.service.exception;

public class ErrorURLException extends Exception {
	private static final long serialVersionUID = -1795195756645291680L;

	public ErrorURLException(Throwable e) {
		super(e);
	}

}
