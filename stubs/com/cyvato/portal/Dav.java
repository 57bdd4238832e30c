/*
 * Stand-in for the cloud-storage portal: its WebDAV tree under /dav/webdav.php. Basic auth with a
 * per-user root; /GroupShared is virtual and lists the shares the user receives as
 * "<folder> - [owner-<id>]", mapped into the owner's tree with the share's permission
 * (1 read/copy, 2 upload, 3 both); DELETE of such an entry leaves the share.
 */
package com.cyvato.portal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.cyvato.portal.Store.Loc;
import com.cyvato.portal.Store.Share;
import com.cyvato.portal.Store.User;

final class Dav {

	static final String ROOT = "/dav/webdav.php";

	private Dav() {
	}

	static void handle(Exchange x, Store st, String raw) throws IOException {
		User u = auth(x, st);
		if (u == null) {
			x.out.put("WWW-Authenticate", "Basic realm=\"portal\"");
			x.text(401, "authentication required");
			return;
		}
		String path = Exchange.decode(raw, false);
		String m = x.method;
		if ("PUT".equals(m)) {
			put(x, st, u, path);
			return;
		}
		synchronized (st) {
			Loc l = st.resolve(u, path);
			// WebDAV locking is not modelled here: LOCK falls through to the 405 reply and UNLOCK
			// answers 204 without checking any lock token, whereas under WebDAV an UNLOCK must
			// name a lock the server issued.
			if ("PROPFIND".equals(m))
				propfind(x, st, u, path, l);
			else if ("GET".equals(m) || "HEAD".equals(m)) {
				if (l == null || !l.exists())
					x.text(404, "not found");
				else if (l.dir())
					x.text(405, "a folder");
				else if ((l.perm & 1) == 0)
					x.text(403, "no read permission");
				else
					x.file(l.file, type(l.file.getName()));
			} else if ("MKCOL".equals(m))
				mkcol(x, l);
			else if ("DELETE".equals(m))
				delete(x, u, l);
			else if ("COPY".equals(m) || "MOVE".equals(m))
				copy(x, st, u, l, "MOVE".equals(m));
			else if ("UNLOCK".equals(m))
				x.text(204, "");
			else
				x.text(405, "not supported");
		}
	}

	/** The user of the request's Basic credentials (id or e-mail), or null. */
	static User auth(Exchange x, Store st) {
		String a = x.header("authorization");
		if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String cred;
		try {
			cred = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int c = cred.indexOf(':');
		return c < 0 ? null : st.login(cred.substring(0, c), cred.substring(c + 1));
	}

	private static void propfind(Exchange x, Store st, User u, String path, Loc l) {
		String p = Store.clean(path);
		// Slide builds a child's URL from the href's last segment, so named-property listings get
		// collection hrefs without '/'; the allprop listing tells folders by their trailing '/'.
		boolean slash = new String(x.bytes(), StandardCharsets.UTF_8).contains("allprop");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		// A missing path gets a multistatus without its response: Slide throws on 404, and the app
		// probes missing paths (upload temp names, isFileExists) expecting exists() == false.
		if (l != null && l.exists())
			response(sb, p, l.file, l.dir() && slash);
		// Only a Depth of "0" stops the listing, so "infinity" lists one level like "1", whereas
		// WebDAV's infinity covers every descendant.
		if (l != null && l.exists() && !"0".equals(x.header("depth")) && l.dir()) {
			if (l.groupShared())
				for (Share sh : st.received(u))
					response(sb, p + "/" + Store.entryName(sh), st.file(sh.owner, sh.source), slash);
			else {
				for (File c : Store.children(l.file))
					response(sb, p + "/" + c.getName(), c, c.isDirectory() && slash);
				if (p.isEmpty())
					response(sb, Store.GROUP_SHARED, null, slash);
			}
		}
		x.reply(207, sb.append("</D:multistatus>\n").toString(), "text/xml; charset=\"utf-8\"");
	}

	private static void response(StringBuilder sb, String path, File f, boolean slash) {
		boolean dir = f == null || f.isDirectory();
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
		String name = path.substring(path.lastIndexOf('/') + 1);
		sb.append("<D:response><D:href>").append(ROOT).append(encode(path)).append(slash ? "/" : "")
				.append("</D:href><D:propstat><D:prop><D:displayname>").append(xml(name)).append("</D:displayname>");
		if (dir)
			sb.append("<D:resourcetype><D:collection/></D:resourcetype><D:getcontenttype>httpd/unix-directory</D:getcontenttype>");
		else
			sb.append("<D:resourcetype/><D:getcontentlength>").append(f.length()).append("</D:getcontentlength><D:getcontenttype>")
					.append(xml(type(name))).append("</D:getcontenttype>");
		sb.append("<D:getlastmodified>").append(rfc1123.format(new Date(f == null ? System.currentTimeMillis() : f.lastModified())))
				.append("</D:getlastmodified><D:lockdiscovery/></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
	}

	/** PUT spools the body outside the store's lock, then moves it in place if the quota allows. */
	private static void put(Exchange x, Store st, User u, String path) throws IOException {
		Loc l = st.resolve(u, path);
		String err = l == null ? "409" : l.groupShared() || l.entry() ? "403" : (l.perm & 2) == 0 ? "403"
				: !l.file.getParentFile().isDirectory() ? "409" : l.file.isDirectory() ? "405" : null;
		if (err != null) {
			x.text(Integer.parseInt(err), "cannot write here");
			return;
		}
		File tmp = File.createTempFile("put", ".tmp", st.dir);
		OutputStream o = new FileOutputStream(tmp);
		try {
			byte[] buf = new byte[65536];
			for (int n; (n = x.body.read(buf)) > 0;)
				o.write(buf, 0, n);
		} finally {
			o.close();
		}
		synchronized (st) {
			boolean existed = l.file.exists();
			if (!l.file.getParentFile().isDirectory()) {
				tmp.delete();
				x.text(409, "folder gone");
			} else if (st.used(l.owner) + tmp.length() - (existed ? l.file.length() : 0) > st.users.get(l.owner).quota) {
				tmp.delete();
				x.text(507, "quota exceeded");
			} else {
				Store.move(tmp, l.file);
				x.text(existed ? 204 : 201, "");
			}
		}
	}

	private static void mkcol(Exchange x, Loc l) {
		if (l == null)
			x.text(409, "no such folder");
		else if (l.exists())
			x.text(405, "exists");
		else if ((l.perm & 2) == 0)
			x.text(403, "no upload permission");
		else if (!l.file.getParentFile().isDirectory())
			x.text(409, "no parent folder");
		else
			x.text(l.file.mkdir() ? 201 : 403, "");
	}

	/** Own root and fixed folders can't be removed or moved. */
	private static boolean fixed(Loc l) {
		return l.share == null && (l.path.isEmpty() || Arrays.asList(Store.FIXED).contains(l.path));
	}

	private static void delete(Exchange x, User u, Loc l) {
		if (l == null || !l.exists())
			x.text(404, "not found");
		else if (l.entry()) {
			l.share.left.add(u.id);
			x.text(204, "");
		} else if (l.groupShared() || fixed(l) || (l.perm & 2) == 0)
			x.text(403, "cannot delete");
		else {
			Store.delete(l.file);
			x.text(204, "");
		}
	}

	private static void copy(Exchange x, Store st, User u, Loc l, boolean move) throws IOException {
		String dest = x.header("destination");
		int i = dest == null ? -1 : dest.indexOf(ROOT);
		if (i < 0) {
			x.text(400, "no destination");
			return;
		}
		String dp = dest.substring(i + ROOT.length());
		Loc d = st.resolve(u, Exchange.decode(dp.contains("?") ? dp.substring(0, dp.indexOf('?')) : dp, false));
		if (l == null || !l.exists())
			x.text(404, "not found");
		else if (d == null || !d.groupShared() && d.file.getParentFile() != null && !d.file.getParentFile().isDirectory())
			x.text(409, "no such folder");
		else if (l.groupShared() || move && (l.entry() || fixed(l)) || (l.perm & (move ? 2 : 1)) == 0
				|| d.groupShared() || d.entry() || fixed(d) || (d.perm & 2) == 0
				|| (d.file.getPath() + File.separator).startsWith(l.file.getPath() + File.separator))
			x.text(403, "not allowed");
		else {
			boolean existed = d.file.exists();
			if (existed && "F".equalsIgnoreCase(x.header("overwrite"))) {
				x.text(412, "exists");
				return;
			}
			if (existed)
				Store.delete(d.file);
			if (move) {
				Store.move(l.file, d.file);
				if (l.owner.equals(d.owner))
					st.moved(l.owner, l.path, d.path);
			} else
				Store.copy(l.file, d.file);
			x.text(existed ? 204 : 201, "");
		}
	}

	static String type(String name) {
		String t = URLConnection.getFileNameMap().getContentTypeFor(name);
		return t != null ? t : "application/octet-stream";
	}

	/** A path with every byte but unreserved characters and '/' percent-encoded. */
	static String encode(String path) {
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 255);
			if (c < 128 && (Character.isLetterOrDigit(c) || "/-._~".indexOf(c) >= 0))
				sb.append(c);
			else
				sb.append('%').append(String.format("%02X", b & 255));
		}
		return sb.toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
