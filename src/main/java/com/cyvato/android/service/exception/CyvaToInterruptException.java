package com.cyvato.android.service.exception;

import java.io.IOException;

/**
 * Extends IOException, so IOException handlers catch it, unlike other CyvaTo exceptions.
 */
public class CyvaToInterruptException extends IOException {
	
	private static final long serialVersionUID = 119873604309513604L;
	
}
