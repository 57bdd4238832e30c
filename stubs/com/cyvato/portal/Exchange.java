/*
 * Stand-in for the cloud-storage portal: one HTTP/1.1 request and its reply. The request line is
 * read leniently (target = all between the method and the version) because the app sends raw
 * spaces and brackets in query strings; bodies may be chunked; replies always carry Content-Length.
 */
package com.cyvato.portal;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Exchange {

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	final String method, version, path, query;
	final Map<String, String> headers;
	final Body body;

	int status = 200;
	final Map<String, String> out = new LinkedHashMap<String, String>();
	byte[] data = new byte[0];
	File file;
	long from, length;
	private Map<String, String> params;

	private Exchange(String method, String target, String version, Map<String, String> headers, Body body) {
		this.method = method;
		this.version = version;
		this.headers = headers;
		this.body = body;
		int q = target.indexOf('?');
		String p = q < 0 ? target : target.substring(0, q);
		if (p.startsWith("http://") || p.startsWith("https://")) {
			int s = p.indexOf('/', p.indexOf("//") + 2);
			p = s < 0 ? "/" : p.substring(s);
		}
		this.path = p;
		this.query = q < 0 ? "" : target.substring(q + 1);
	}

	/** Reads the next request's head; null when the connection ends. */
	static Exchange read(InputStream in, OutputStream out) throws IOException {
		String line;
		do {
			line = line(in);
			if (line == null)
				return null;
		} while (line.isEmpty());
		int a = line.indexOf(' '), b = line.lastIndexOf(' ');
		if (a < 0)
			return null;
		String method = line.substring(0, a), target, version = "HTTP/1.0";
		if (b > a && line.startsWith("HTTP/", b + 1)) {
			target = line.substring(a + 1, b);
			version = line.substring(b + 1);
		} else
			target = line.substring(a + 1);
		Map<String, String> h = new HashMap<String, String>();
		while ((line = line(in)) != null && !line.isEmpty()) {
			int c = line.indexOf(':');
			if (c > 0)
				h.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
		}
		if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
		String len = h.get("content-length");
		Body body = new Body(in, "chunked".equalsIgnoreCase(h.get("transfer-encoding")), len == null ? 0 : Long.parseLong(len.trim()));
		return new Exchange(method, target, version, h, body);
	}

	/** A CRLF-ended line as UTF-8 (ISO-8859-1 if not valid UTF-8); null at the end of the stream. */
	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		byte[] bytes = b.toByteArray();
		int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, 0, n)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
		}
	}

	String header(String name) {
		return headers.get(name);
	}

	/** Query and form fields (urlencoded or multipart); a body field overrides the query's. */
	String param(String name) {
		if (params == null) {
			params = new HashMap<String, String>();
			form(query, params);
			if ("POST".equals(method)) {
				byte[] b = bytes();
				String ct = header("content-type");
				if (ct != null && ct.contains("multipart/form-data"))
					multipart(b, ct.replaceAll(".*boundary=\"?([^\";]*).*", "$1"), params);
				else
					form(new String(b, StandardCharsets.UTF_8), params);
			}
		}
		String v = params.get(name);
		return v == null ? "" : v;
	}

	boolean has(String name) {
		param(name);
		return params.containsKey(name);
	}

	private static void form(String s, Map<String, String> into) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int e = kv.indexOf('=');
			into.put(decode(e < 0 ? kv : kv.substring(0, e), true), e < 0 ? "" : decode(kv.substring(e + 1), true));
		}
	}

	private static void multipart(byte[] b, String boundary, Map<String, String> into) {
		String s = new String(b, StandardCharsets.ISO_8859_1);
		for (String part : s.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
			if (!m.find())
				continue;
			String v = part.substring(h + 4);
			if (v.endsWith("\r\n"))
				v = v.substring(0, v.length() - 2);
			into.put(m.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	/** %XX as UTF-8 bytes, '+' as space when plus is set; a stray '%' stays as it is. */
	static String decode(String s, boolean plus) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s, i + 1) && hex(s, i + 2)) {
				o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plus)
				o.write(' ');
			else {
				int cp = s.codePointAt(i);
				byte[] u = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
				o.write(u, 0, u.length);
				i += Character.charCount(cp) - 1;
			}
		}
		return new String(o.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean hex(String s, int i) {
		return Character.digit(s.charAt(i), 16) >= 0;
	}

	byte[] bytes() {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = body.read(buf)) > 0;)
				o.write(buf, 0, n);
			return o.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	void drain() throws IOException {
		byte[] buf = new byte[8192];
		while (body.read(buf) > 0) {
		}
	}

	/** Scheme and host the client used, for URLs handed back to it. */
	String base(boolean https) {
		String host = header("host");
		return (https ? "https://" : "http://") + (host == null ? "localhost" : host);
	}

	void text(int status, String s) {
		reply(status, s, "text/plain; charset=utf-8");
	}

	void json(String s) {
		reply(200, s, "application/json; charset=utf-8");
	}

	void reply(int status, String s, String type) {
		this.status = status;
		this.data = s.getBytes(StandardCharsets.UTF_8);
		this.file = null;
		out.put("Content-Type", type);
	}

	/** A file as the reply, honouring a single "Range: bytes=a-b". */
	void file(File f, String type) {
		file = f;
		from = 0;
		length = f.length();
		out.put("Content-Type", type);
		out.put("Accept-Ranges", "bytes");
		String r = header("range");
		// Only a single range matches, so a multi-range header such as bytes=0-9,20-29 leaves the
		// whole file with status 200; HTTP lets a server ignore Range this way, though it may
		// instead send the parts as multipart/byteranges.
		if (r != null && r.matches("bytes=(\\d+-\\d*|-\\d+)")) {
			String[] ab = r.substring(6).split("-", -1);
			long start = ab[0].isEmpty() ? Math.max(0, length - Long.parseLong(ab[1])) : Long.parseLong(ab[0]);
			long end = ab[0].isEmpty() || ab[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(ab[1]), length - 1);
			if (start < 0 || start > end) {
				file = null;
				status = 416;
				out.put("Content-Range", "bytes */" + length);
				return;
			}
			status = 206;
			out.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
			from = start;
			length = end - start + 1;
		}
	}

	boolean closing() {
		String c = header("connection");
		return "close".equalsIgnoreCase(c) || ("HTTP/1.0".equals(version) && !"keep-alive".equalsIgnoreCase(c));
	}

	void send(OutputStream o, boolean close) throws IOException {
		long n = file != null ? length : data.length;
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
		for (Map.Entry<String, String> e : out.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		sb.append("Content-Length: ").append(n).append("\r\n");
		if (close)
			sb.append("Connection: close\r\n");
		o.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		if (!"HEAD".equals(method)) {
			if (file != null) {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				try {
					raf.seek(from);
					byte[] buf = new byte[65536];
					for (long left = length; left > 0;) {
						int r = raf.read(buf, 0, (int) Math.min(buf.length, left));
						if (r < 0)
							throw new EOFException();
						o.write(buf, 0, r);
						left -= r;
					}
				} finally {
					raf.close();
				}
			} else
				o.write(data);
		}
		o.flush();
	}

	/**
	 * Codes outside the listed ones get the generic phrase "OK" below 400 and "Error" from 400 up,
	 * not their standard reason phrases; for example, 302 is sent as "302 OK".
	 */
	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 204: return "No Content";
		case 206: return "Partial Content";
		case 207: return "Multi-Status";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 409: return "Conflict";
		case 412: return "Precondition Failed";
		case 416: return "Range Not Satisfiable";
		case 507: return "Insufficient Storage";
		default: return status < 400 ? "OK" : "Error";
		}
	}

	/** A request body: Content-Length bytes, or chunks. */
	static final class Body extends InputStream {
		private final InputStream in;
		private final boolean chunked;
		private long left;
		private boolean started, eof;

		Body(InputStream in, boolean chunked, long length) {
			this.in = in;
			this.chunked = chunked;
			this.left = chunked ? 0 : length;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (eof)
				return -1;
			if (left == 0) {
				if (!chunked) {
					eof = true;
					return -1;
				}
				if (started)
					line(in);
				started = true;
				String size = line(in);
				if (size == null)
					throw new EOFException();
				// A chunk-size line that is not hex makes parseLong throw NumberFormatException,
				// which is not an IOException, so it escapes the read loop in bytes() instead of
				// yielding an empty body.
				left = Long.parseLong(size.split(";")[0].trim(), 16);
				if (left == 0) {
					for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
					}
					eof = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new EOFException();
			left -= n;
			return n;
		}
	}
}
