/*
 * Stand-in for the cloud-storage portal the app is a client of (the real one can't be had here).
 * It serves the WebDAV tree, the JSON/text APIs and the fixed hosts' files from one store, over
 * HTTPS (a given port and 443) and HTTP (80), on 127.0.0.1 only.
 * Start alone: java -cp <classes> com.cyvato.portal.Portal [port [store folder]]
 */
package com.cyvato.portal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Portal {

	/** Folder of the portal's files (users.txt, portal.p12, www/): -Dportal.dir, else stubs/portal. */
	static final File HOME = new File(System.getProperty("portal.dir", "stubs/portal"));
	static final String PASSWORD = "portal";

	private static final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private static final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private static Store store;

	private Portal() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File dir = args.length > 1 ? new File(args[1]) : null;
		System.out.println("portal on https port " + start(port, dir) + ", store " + store.dir);
		Thread.currentThread().join();
	}

	/**
	 * Starts the portal with a fresh store in dir (a temp folder when null): HTTPS on port (0 = any
	 * free one) and on 443, HTTP on 80; 443 and 80 are skipped with a warning when they can't be
	 * bound. Returns the HTTPS port.
	 */
	public static synchronized int start(int port, File dir) throws Exception {
		stop();
		store = new Store(dir != null ? dir : Files.createTempDirectory("portal").toFile(), HOME);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(new File(HOME, "portal.p12"));
		try {
			ks.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket main = bind(ssl.getServerSocketFactory(), lo, port);
		listen(main);
		for (int p : new int[] { 443, 80 })
			try {
				if (p != main.getLocalPort())
					listen(bind(p == 80 ? javax.net.ServerSocketFactory.getDefault() : ssl.getServerSocketFactory(), lo, p));
			} catch (IOException e) {
				System.err.println("portal: port " + p + " not served: " + e);
			}
		return main.getLocalPort();
	}

	/**
	 * Binds with SO_REUSEADDR, so a restart takes the port back while old connections linger; a closed listener
	 * frees its port only once its accept thread has left, so a busy port is tried again for a while.
	 */
	private static ServerSocket bind(javax.net.ServerSocketFactory f, InetAddress lo, int port) throws IOException {
		for (int tries = 1;; tries++)
			try {
				ServerSocket s = f.createServerSocket();
				s.setReuseAddress(true);
				s.bind(new InetSocketAddress(lo, port), 50);
				return s;
			} catch (java.net.BindException e) {
				if (tries == 100)
					throw e;
				try {
					Thread.sleep(20);
				} catch (InterruptedException stop) {
					throw e;
				}
			}
	}

	/** The running portal's store, for a test to look at or prepare. */
	public static synchronized Store store() {
		return store;
	}

	public static synchronized void stop() {
		for (ServerSocket s : servers)
			close(s);
		servers.clear();
		synchronized (open) {
			for (Socket s : open)
				close(s);
			open.clear();
		}
	}

	private static void listen(final ServerSocket server) {
		servers.add(server);
		final Store st = store;
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						open.add(s);
						daemon(new Runnable() {
							public void run() {
								serve(s, st);
							}
						});
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "portal");
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** One connection: requests in turn while the client keeps it open. */
	static void serve(Socket s, Store st) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			while (true) {
				Exchange x = Exchange.read(in, out);
				if (x == null)
					break;
				try {
					route(x, st);
				} catch (Exception e) {
					e.printStackTrace();
					x.text(500, "error: " + e);
				}
				x.drain();
				boolean close = x.closing();
				x.send(out, close);
				if (close)
					break;
			}
		} catch (IOException e) {
			// client went away
		} finally {
			open.remove(s);
			close(s);
		}
	}

	static void route(Exchange x, Store st) throws IOException {
		if (x.path.equals(Dav.ROOT) || x.path.startsWith(Dav.ROOT + "/"))
			Dav.handle(x, st, x.path.substring(Dav.ROOT.length()));
		else
			synchronized (st) {
				if (!Api.handle(x, st))
					staticFile(x, st.www(""));
			}
	}

	/** The fixed hosts' plain files (version files, bookcase list, icons) from the store's copy of www/. */
	static void staticFile(Exchange x, File www) {
		String rel = Store.clean(x.path);
		File f = rel == null ? null : new File(www, rel);
		if (f != null && f.isFile() && ("GET".equals(x.method) || "HEAD".equals(x.method)))
			x.file(f, Dav.type(f.getName()));
		else
			x.text(404, "not found");
	}
}
