/*
 * WebDAV resource whose client logs in with the user name and password embedded in the URL. It
 * reaches that URL's host and port through the Protocol passed in.
 */
package com.cyvato.android.service;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.webdav.lib.WebdavResource;

public class HttpsWebdavResource extends WebdavResource {

	public HttpsWebdavResource(HttpURL url, Protocol authhttps)
			throws Exception {
		super(url);
		UsernamePasswordCredentials cred;
		cred = new UsernamePasswordCredentials(url.getUser(), url.getPassword());
		setCredentials(cred);
		// The credentials are scoped to the URL's host, port and name, so they are offered only
		// for that scope.
		client.getState().setCredentials(
				new AuthScope(url.getHost(), url.getPort(), url.getName()),
				cred);
		// Setting the host with authhttps makes later requests open their connections through that
		// Protocol.
		client.getHostConfiguration().setHost(url.getHost(), url.getPort(),
				authhttps);
	}

}
