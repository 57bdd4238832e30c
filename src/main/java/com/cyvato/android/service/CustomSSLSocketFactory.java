/*
 * Socket factory for commons-httpclient that hands every socket to the JSSE factory from
 * EasySSLSocketFactory.createEasySSLContext, so server chains are checked against the platform's
 * trusted authorities. Overloads that receive a host name pass the connected socket through
 * EasySSLSocketFactory.verified, which checks that name against the certificate before the socket
 * is returned. Overloads given only an InetAddress, and the unconnected createSocket(), make no
 * name check.
 */
package com.cyvato.android.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL sockets for the WebDAV client (commons-httpclient), with the certificate check of
 * EasySSLSocketFactory and, where a host name is given, its host check; also usable as the JSSE default
 * SSLSocketFactory.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory factory;

	public CustomSSLSocketFactory() {
		try {
			// A failure to build the TLS context is rethrown unchecked, so construction either
			// yields a working delegate or throws.
			factory = EasySSLSocketFactory.createEasySSLContext().getSocketFactory();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// A null params or a connection timeout of 0 means no timeout; the four-argument overload
		// then connects through the delegate's own createSocket.
		int timeout = (params == null) ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = factory.createSocket();
		// Binding first lets the timed connect(address, timeout) still use the caller's local
		// address; a null localAddress binds to the wildcard address.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return EasySSLSocketFactory.verified(host, socket);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
			UnknownHostException {
		return EasySSLSocketFactory.verified(host, factory.createSocket(host, port, localAddress, localPort));
	}

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return EasySSLSocketFactory.verified(host, factory.createSocket(host, port));
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
			UnknownHostException {
		return EasySSLSocketFactory.verified(host, factory.createSocket(socket, host, port, autoClose));
	}

	/**
	 * Only an address is known here, so no host name check is made.
	 */
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
