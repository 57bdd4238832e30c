/*
 * Socket factory for Apache HttpClient 4 that makes TLS sockets from one lazily built SSLContext,
 * whose trust manager passes server chains to the platform's default X509 trust manager.
 * connectSocket and the layered createSocket finish through verified, which checks the host name
 * against the server certificate with HttpClient's browser-compatible verifier. createSocket()
 * only returns an unconnected socket for connectSocket to use, and the static createEasySSLContext
 * is also used by CustomSSLSocketFactory.
 */
package com.cyvato.android.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Apache HttpClient socket factory that checks the server's certificate against the platform's trusted authorities
 * and the server's host name against the certificate.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext sslcontext = null;

	/**
	 * An SSL context whose trust manager checks server certificates with the platform's default trust manager.
	 */
	public static SSLContext createEasySSLContext() throws IOException {
		try {
			// Initialising with a null KeyStore loads the platform's default trusted authorities;
			// the first manager of the default algorithm is taken as the X509 one.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			final X509TrustManager platformTrust = (X509TrustManager) tmf.getTrustManagers()[0];
			TrustManager checked = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					platformTrust.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext context = SSLContext.getInstance("TLS");
			// No key managers are given, so no client certificate is offered; the null
			// SecureRandom selects the default source.
			context.init(null, new TrustManager[] { checked }, null);
			return context;
		} catch (Exception e) {
			// Every setup failure, such as a missing algorithm, is reported as an IOException
			// carrying only the message.
			throw new IOException(e.getMessage());
		}
	}

	private SSLContext getSSLContext() throws IOException {
		if (sslcontext == null) {
			sslcontext = createEasySSLContext();
		}
		return sslcontext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// A socket given by the caller is reused; otherwise an unconnected one comes from
		// createSocket().
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			// Binding happens only when a local address or a positive port is asked for; a
			// negative port becomes 0, meaning any free port.
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// Both timeouts are read from params, where 0 means waiting without limit.
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return verified(host, sslsock);
	}

	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
			UnknownHostException {
		return verified(host, getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose));
	}

	/** Checks the server's host name against its certificate, as a browser does. */
	static Socket verified(String host, Socket socket) throws IOException {
		// The verifier throws an IOException when the name does not match, so a socket is returned
		// only after the check passed.
		SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) socket);
		return socket;
	}
}
