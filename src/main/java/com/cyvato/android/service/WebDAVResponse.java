package com.cyvato.android.service;

/**
 * Result of a WebDAV request made through commons-httpclient; callers read only the body.
 */
public class WebDAVResponse {

	private String response;

	public WebDAVResponse(String statusCode, String statusText, String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
