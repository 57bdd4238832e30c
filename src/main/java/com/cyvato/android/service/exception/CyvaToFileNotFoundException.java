package com.cyvato.android.service.exception;

/**
 * CyvaToIOException handlers also catch this; getMsg returns "Network Failed!".
 */
public class CyvaToFileNotFoundException extends CyvaToIOException {

	private static final long serialVersionUID = 3029217089256126100L;

	public CyvaToFileNotFoundException(Throwable e) {
		super(e);
	}
	
}
