/*
 * Wraps an HTTP-level failure as a CyvaToIOException whose getMsg reports HttpProtocol Failed!.
 */
package com.cyvato.android.service.exception;

public class CyvaToHttpException extends CyvaToIOException {

	private static final long serialVersionUID = -5144791250403619777L;

	private String msg = "HttpProtocol Failed!";
	
	public CyvaToHttpException(Throwable e) {
		super(e);
	}
	
	@Override
	public String getMsg() {
		return msg;
	}
}
