/*
 * Signals a failed download directory creation; it has no cause, only a fixed getMsg text.
 */
package com.cyvato.android.service.exception;

public class CyvaToMakeDirsException extends Exception {
	private static final long serialVersionUID = 1816269036623357482L;
	private String msg = "Download Make Dirs Failed!";
	public String getMsg() {
		return msg;
	}
}
