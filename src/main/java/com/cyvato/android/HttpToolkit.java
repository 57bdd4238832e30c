/*
 * Sends GET and POST requests through HttpURLConnection and returns the response body as a string,
 * with "" standing for any failure. httpGet, send_post_multi, check_unuse and httpPost_reg each
 * build a body (or none) and hand it to request. request resets statusCode to -1 and sets it to
 * the HTTP status once the server answers, so a caller reads statusCode right after a call to tell
 * "no answer" from an error reply. runHttpURL is a separate static path through Apache HttpClient
 * that returns the raw HttpResponse. Calls on one instance share statusCode, so concurrent calls
 * overwrite each other's value.
 */
package com.cyvato.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP(S) requests to the portal that check the server's certificate and host name against the system's trusted authorities.
 * statusCode holds the HTTP status of the last request, -1 when no answer came.
 */
public class HttpToolkit {

	private final static String tag = "HttpToolkit";

	/**
	 * -1 before each request and after any failure before the status line was read; otherwise the
	 * last response code, 4xx and 5xx included.
	 */
	public int statusCode = -1;

	/**
	 * GET; returns the body, "" on failure.
	 */
	public String httpGet(String url) {
		return request(url, null, null);
	}

	/**
	 * multipart/form-data POST, one text part per {"tag":name,"value":value} element.
	 */
	public String send_post_multi(String url, JSONArray array) {
		// Each part is a "--boundary" line, a Content-Disposition header naming the field, a blank
		// line and the value, all ending in CRLF, and a final "--boundary--" line closes the body;
		// e.g. [{"tag":"a","value":"1"}] gives "--B\r\nContent-Disposition: form-data;
		// name=\"a\"\r\n\r\n1\r\n--B--\r\n".
		String boundary = "----CyvaTo" + System.currentTimeMillis();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			JSONObject part = array.optJSONObject(i);
			// Elements that are not JSON objects are skipped; optString gives "" for a missing tag
			// or value.
			if (part == null) {
				continue;
			}
			body.append("--").append(boundary).append("\r\n");
			body.append("Content-Disposition: form-data; name=\"").append(part.optString("tag")).append("\"\r\n\r\n");
			body.append(part.optString("value")).append("\r\n");
		}
		body.append("--").append(boundary).append("--\r\n");
		return request(url, "multipart/form-data; boundary=" + boundary, body.toString());
	}

	/**
	 * Asks the sign-up check API whether field (username or email) is free; "true" when it is.
	 */
	public String check_unuse(String api, String field, String value) {
		// The POST body is the single pair field=value, URL-encoded by form.
		return request(api, "application/x-www-form-urlencoded", form(field, value));
	}

	/**
	 * Creates the account on the portal's registration API; "1" on success.
	 */
	public String httpPost_reg(String regApi, String id, String pw, String email) {
		// Every key and value goes through form and the pairs are joined with "&"; a null id, pw
		// or email becomes an empty value.
		String body = form("option", "com_users") + "&" + form("format", "xmlrpc") + "&"
				+ form("task", "cloud.AccountCreate") + "&" + form("name", id) + "&" + form("password", pw) + "&"
				+ form("email", email) + "&" + form("productname", "Basic-6GB") + "&" + form("server_name", "key1")
				+ "&" + form("server_password", "SERVER_PASSWORD");
		return request(regApi, "application/x-www-form-urlencoded", body);
	}

	/**
	 * GET through Apache HttpClient; null on failure.
	 */
	public static HttpResponse runHttpURL(String url) {
		// Builds a new connection manager and client on every call, with http on port 80 and https
		// on port 443 using the library's default socket factories; any exception is logged and
		// gives null.
		try {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpParams params = new BasicHttpParams();
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(cm, params).execute(new HttpGet(url));
		} catch (Exception e) {
			Log.w(tag, "runHttpURL failed, " + e.getMessage());
			return null;
		}
	}

	/**
	 * URL-encodes key and value as UTF-8, a null value as empty; e.g. form("name", "a b") gives
	 * "name=a+b". If encoding throws, the result is "key=" with the key unencoded.
	 */
	private static String form(String key, String value) {
		try {
			return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return key + "=";
		}
	}

	private String request(String url, String contentType, String body) {
		// Reset first so that a failure before getResponseCode leaves -1 for the caller.
		statusCode = -1;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s per read; a timeout lands in the catch and returns "".
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// A null body means a plain GET. A body turns on output, which makes HttpURLConnection
			// send a POST. Fixed-length streaming uses the UTF-8 byte count, not the character
			// count, so Content-Length matches what is written.
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			statusCode = conn.getResponseCode();
			// From status 400 on, the error stream is read, so an error page's body is returned
			// too; getErrorStream can be null when there is no body, and then the result is "".
			InputStream in = (statusCode < 400) ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Copies in 4096-byte chunks and decodes all the bytes as UTF-8 at the end, so a
			// multibyte character split across two chunks still decodes correctly.
			while ((n = in.read(buffer)) != -1) {
				content.write(buffer, 0, n);
			}
			in.close();
			return content.toString("UTF-8");
		} catch (Exception e) {
			Log.w(tag, "request failed, " + e.getMessage());
			return "";
		} finally {
			// Disconnects on success and on failure alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
