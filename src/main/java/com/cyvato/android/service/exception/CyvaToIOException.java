/*
 * Wraps a network failure cause; getMsg gives a fixed message that subclasses may override.
 */
package com.cyvato.android.service.exception;

public class CyvaToIOException extends Exception {

	private static final long serialVersionUID = -8309279738474261817L;
	private String msg = "Network Failed!";
	
	public CyvaToIOException(Throwable e) {
		super(e);
	}
	
	public String getMsg() {
		return msg;
	}
}
