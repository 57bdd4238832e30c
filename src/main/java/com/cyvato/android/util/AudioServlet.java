/*
 * Builds a link to the media gateway's AudioServlet from a user, password, directory and file
 * name, checks that the gateway answers, fetches the streaming link it returns, and offers a grid
 * of players to open it. A creatplayURI variant stores the inputs, builds downLoadURL and shows a
 * progress dialog, then a worker thread runs serverAlive and, if that passes, runHttpURL. The
 * worker signals myThreadHandler, which dismisses the dialog and either starts getHttpResponse on
 * another thread or shows a toast. getHttpResponse posts playHttpMedia back to the handler, which
 * leads to openFile and showPlayIconGrid. All request state lives in fields of the single
 * instance, so a second request started before the first finishes overwrites it.
 */
package com.cyvato.android.util;

import static com.cyvato.android.ResourceList.ma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvato.android.HttpToolkit;
import com.cyvato.android.R;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.video.VideoViewer;
import com.cyvato.android.widget.IconGridAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asks the media gateway's AudioServlet for the streaming link of a remote
 * file and offers the players that can open it.
 */
public class AudioServlet {

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static AudioServlet instance = null;
	/**
	 * Counts serverAlive attempts for the current request; each creatplayURI variant resets it to
	 * 0, and retries happen only while it is at most 2, so at most three probes are sent.
	 */
	private int isConnect_time;
	PackageManager pm;
	public String audioTransferedHttp = "";
	String inputDir = "";;
	String inputID = "";
	String inputPassword = "";
	String remoteFileName = "";
	String remoteFileSize = "";
	public String downLoadURL = "";
	/**
	 * Whitespace-stripped body of the gateway's reply, set by getHttpResponse before playback
	 * starts.
	 */
	public String audioString = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Set only by creatplayURI2 and read only by openFileOld; creatplayURI leaves the previous
	 * value in place.
	 */
	private boolean internal_player = false;
	/**
	 * Written on the worker thread and read on the handler's thread after the empty message
	 * arrives; false means the gateway probe or the first request failed.
	 */
	private boolean StatusResult = true;

	/**
	 * new Handler() binds to the Looper of the thread that builds this field, so getInstance must
	 * first run on the main thread for the dialogs and toasts here to work.
	 */
	private Handler myThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed first on both paths, so the user is never left with a
			// spinner.
			progressDialog.dismiss();
			if (StatusResult) {
				// The second GET to the same URL runs off the handler's thread, because network
				// calls on the main thread are rejected on Android.
				new Thread(new Runnable() {
					@Override
					public void run() {
						getHttpResponse();
					}
				}).start();
			} else {
				AppUtils.showToastLong(ma, ma.getResources().getString(
						R.string.toast_gateway_notreachable));
			}

		}

	};
	/**
	 * Holds the last response from serverAlive or runHttpURL; its body is never read here.
	 */
	private HttpResponse getResponse = null;

	public static AudioServlet getInstance() {
		if (instance == null) {
			instance = new AudioServlet();
		}
		return instance;
	}

	/**
	 * Percent-encodes one query value, for example "u 1" becomes "u+1" and "p&q" becomes "p%26q";
	 * if UTF-8 were unsupported the raw value would be used.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return value;
		}
	}

	/**
	 * Same flow as creatplayURI, but it also records whether the internal player is wanted and
	 * shows the progress dialog without a title.
	 */
	public void creatplayURI2(String _inputID, String _inputPassword,
			String _inputDir, String _remoteFileName, Boolean _internal_player) {
		internal_player = _internal_player;
		isConnect_time = 0;
		inputID = _inputID;
		inputPassword = _inputPassword;
		inputDir = _inputDir;
		remoteFileName = _remoteFileName;

		// With user "u 1" and password "p&q" the link becomes GATEWAY_PATH +
		// "AudioServlet?user=u+1&password=p%26q", and dir and fileName are appended next.
		downLoadURL = CyvaToEnv.GATEWAY_PATH + "AudioServlet?user=" + encodeParam(inputID)
				+ "&password=" + encodeParam(inputPassword);
		// UTF-8 is always available in Java, so the empty catch is not reached in practice and
		// both parameters are appended.
		try {
			downLoadURL = downLoadURL
					+ "&dir="
					+ URLEncoder.encode(inputDir, "UTF-8");
			downLoadURL = downLoadURL
					+ "&fileName="
					+ URLEncoder.encode(remoteFileName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
		}
		// The last two arguments make the dialog indeterminate and cancelable.
		progressDialog = ProgressDialog.show(ma, "",
				ma.getResources().getString(R.string.msg_progress_login),
				true, true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Resetting here keeps a failure from an earlier request from carrying over into
				// this one.
				StatusResult = true;
				Log.v("debug_tag", "status result default : " + StatusResult);
				if (!serverAlive()) {
					StatusResult = false;
				} else {
					runHttpURL();
				}
				// Sent on both the success path and the failure path; this message is the only
				// thing that moves control back to the handler.
				myThreadHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Same flow as creatplayURI2, with a titled progress dialog and without touching
	 * internal_player.
	 */
	public void creatplayURI(String _inputID, String _inputPassword,
			String _inputDir, String _remoteFileName) {
		isConnect_time = 0;
		inputID = _inputID;
		inputPassword = _inputPassword;
		inputDir = _inputDir;
		remoteFileName = _remoteFileName;

		downLoadURL = CyvaToEnv.GATEWAY_PATH + "AudioServlet?user=" + encodeParam(inputID)
				+ "&password=" + encodeParam(inputPassword);
		try {
			downLoadURL = downLoadURL
					+ "&dir="
					+ URLEncoder.encode(inputDir, "UTF-8");
			downLoadURL = downLoadURL
					+ "&fileName="
					+ URLEncoder.encode(remoteFileName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
		}
		progressDialog = ProgressDialog.show(ma, ma.getResources().getString(
				R.string.msg_progress_loading), ma.getResources().getString(
				R.string.msg_progress_login), true, true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				StatusResult = true;
				Log.v("debug_tag", "status result default : " + StatusResult);
				if (!serverAlive()) {
					StatusResult = false;
				} else {
					runHttpURL();
				}
				myThreadHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Probes ok.html on port 8080 and counts 200 or 401 as alive, so a gateway that demands
	 * authentication still passes; if the client throws, it tries again through HttpToolkit and
	 * judges by that toolkit's statusCode.
	 */
	private boolean DeadOrAlive() {
		String url = "http://" + CyvaToEnv.GATEWAY_URL + ":8080/ok.html";
		boolean exist_result = false;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			String retSrc = EntityUtils.toString(entity);
			int result_code = response.getStatusLine().getStatusCode();
			Log.d("debug_tag", "status = " + retSrc);
			Log.d("debug_tag", "status code = " + result_code);
			exist_result = result_code == HttpStatus.SC_OK
					|| result_code == HttpStatus.SC_UNAUTHORIZED;
			return exist_result;

		} catch (Exception e) {
			Log.w("debug_tag", "server is dead or connection failed");
			Log.w("debug_tag", "error : " + e.getMessage());
		}
		HttpToolkit tk = new HttpToolkit();
		String resp = tk.httpGet(url);
		int r = tk.statusCode;
		Log.w("debug_tag", "trust, statusCode= " + r);
		Log.w("debug_tag", "resp = " + resp);
		return r == HttpStatus.SC_OK || r == HttpStatus.SC_UNAUTHORIZED;
	}

	/**
	 * Sends the built link once to check that the gateway accepts it; the body is not read. Any
	 * status other than 200 is turned into an IOException so that it takes the same path as a
	 * network error and sets StatusResult to false.
	 */
	private void runHttpURL() {
		HttpGet request = new HttpGet(downLoadURL);
		DefaultHttpClient httpClient = createHttpClient();
		try {
			getResponse = httpClient.execute(request);
			StatusLine status = getResponse.getStatusLine();
			Log.d("debug_tag", "status code = " + status);
			if (status.getStatusCode() != 200) {
				throw new IOException("Invalid response from server: "
						+ status.toString());
			}

		} catch (Exception e) {
			StatusResult = false;
			e.printStackTrace();
		} finally {
			// Each call builds its own client, so shutting down its connection manager in finally
			// releases the connection whether the request passed or failed.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Repeats the GET after the check has passed and reads the whole reply into memory in
	 * 4096-byte chunks, then hands the text to playHttpMedia on the handler's thread.
	 */
	private void getHttpResponse() {
		DefaultHttpClient httpClient = createHttpClient();
		try {
			HttpGet request = new HttpGet(downLoadURL);

			HttpResponse audioHttpResponse = httpClient.execute(request);
			StatusLine status = audioHttpResponse.getStatusLine();

			if (status.getStatusCode() != 200) {
				throw new IOException("Invalid response from server: "
						+ status.toString());
			}

			// Pull content stream from response
			HttpEntity entity = audioHttpResponse.getEntity();
			InputStream inputStream = entity.getContent();

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] sBuffer = new byte[4096];
			int readBytes = 0;
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			inputStream.close();

			// Decodes the bytes with the platform's default charset.
			String dataAsString = new String(content.toByteArray());
		    String res = dataAsString.toString();
		    final String result= res.replaceAll("\\s+", "");
		    audioString = result;
			Log.d("debug_tag", "result = "+result);
			// The player dialog builds views, so it must run on the handler's thread, not this
			// worker.
			myThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					playHttpMedia(result);
				}
			});
		} catch (Exception e) {
			// Failures here are only printed; the progress dialog is already gone and no toast is
			// shown.
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Returns true only when ok.html answers 200. On another status it waits one second and calls
	 * itself, and isConnect_time counts through the nested calls: attempts 1 and 2 retry, and
	 * attempt 3 (counter 3) returns false. An exception such as a refused connection is not
	 * retried and yields false at once.
	 */
	private boolean serverAlive() {
		isConnect_time += 1;
		boolean result = false;
		HttpGet request = new HttpGet("http://" + CyvaToEnv.GATEWAY_URL
				+ ":8080/ok.html");
		DefaultHttpClient httpClient = createHttpClient();
		try {
			getResponse = httpClient.execute(request);
			StatusLine status = getResponse.getStatusLine();

			Log.v("debug_tag",
					"media gateway status = " + status.getStatusCode());

			if (status.getStatusCode() != 200) {

				// retry a limited number of times, one second apart
				if (status.getStatusCode() != 200 && isConnect_time <= 2) {
					synchronized (this) {
						// wait needs the monitor of this, hence the synchronized block; it acts as
						// a pause of up to one second.
						this.wait(1000);
					}
					result = serverAlive();
				}
			}

			else {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after any nested retry has returned, so each attempt's client is shut down
			// separately.
			httpClient.getConnectionManager().shutdown();
		}

		Log.v("debug_tag", "result = " + result);
		return result;

	}

	public void playHttpMedia(String audioString) {
		String name = audioString.substring(audioString.lastIndexOf("/") + 1,
				audioString.length());
		String uriPath = audioString.substring(0, audioString.lastIndexOf("/") + 1);
		audioTransferedHttp = uriPath + name;

		try {
			// validates the link before opening it
			URI uri = new URI(audioTransferedHttp);
			openFile(audioTransferedHttp);

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

	/**
	 * get the MIME type of the link and offer the applications that support
	 * the MIME.
	 * 
	 */
	private void openFile(String link) {

		// Stored in the field because showPlayIconGrid reads pm, so openFile must run before it.
		pm = ma.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		MimeTypes t = null;
		try {
			MimeTypeParser m = new MimeTypeParser();
			XmlResourceParser xrp = ma.getResources().getXml(
					R.xml.mimetypes);
			t = m.load(xrp);

		} catch (Exception e) {
			Log.w("debug_tag", "grab mime type failed, " + e.getMessage());
		}
		// The MIME type is looked up from the link, and the query returns every activity that
		// accepts ACTION_VIEW for that data and type.
		intent.setDataAndType(Uri.parse(link), t.getMimeType(link));
		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		showPlayIconGrid(resInfo, link);

	}

	/**
	 * Builds two parallel lists in which entry i of resInfo_filter supplies the icon and entry i
	 * of intentList the launch intent, so a grid position maps straight to an intent. The app's
	 * own VideoViewer always takes position 0, ahead of the queried players.
	 */
	private void showPlayIconGrid(List<ResolveInfo> resInfo, String link) {
		final AlertDialog dialog = new AlertDialog.Builder(ma).create();
		LayoutInflater factory = LayoutInflater.from(ma);
		View alertView = factory.inflate(R.layout.play_link_gridview, null);
		TextView title = (TextView) alertView.findViewById(R.id.dialog_title);
		title.setText(R.string.play_intent_chooser_dialog_title);
		MimeTypes t = null;

		try {
			MimeTypeParser m = new MimeTypeParser();
			XmlResourceParser xrp = ma.getResources().getXml(
					R.xml.mimetypes);
			t = m.load(xrp);

		} catch (Exception e) {
			Log.w("debug_tag", "grab mime type failed, " + e.getMessage());
		}

		// Looked up again from a freshly parsed table rather than passed in from openFile.
		String mine_type = t.getMimeType(link);

		GridView gv = (GridView) alertView.findViewById(R.id.gridView);
		List<ResolveInfo> resInfo_filter = new ArrayList<ResolveInfo>();
		final List<Intent> intentList = new ArrayList<Intent>();

		// wrap all activities that can be play the video or audio
		// we need to add the internal video play intent to the pop list.

		// 1. extract internal player intent
		Intent default_intent = new Intent(ma, VideoViewer.class);
		default_intent.putExtra("type", "remote");
		default_intent.putExtra("dest", link);

		// Resolving the explicit intent gives the ResolveInfo the adapter needs to show the app's
		// own player.
		ResolveInfo app = pm.resolveActivity(default_intent, 0);

		resInfo_filter.add(app);
		intentList.add(default_intent);

		// 2. collect all intent of other player
		for (ResolveInfo res : resInfo) {
			String name = res.activityInfo.name;
			String package_name = res.activityInfo.packageName;
			// Each entry gets an explicit component, so a tap opens that exact app instead of the
			// system chooser.
			Intent play = getPlayIntent(package_name, name, link, mine_type);

			resInfo_filter.add(res);
			intentList.add(play);
		}

		IconGridAdapter adapter = new IconGridAdapter(ma,
				R.layout.play_link_gridview_item, resInfo_filter, -1);
		gv.setAdapter(adapter);

		// Launches the intent at the tapped position, then closes the dialog.
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// need to get the corresponding intent according to position
				ma.startActivity(intentList.get(position));
				dialog.dismiss();
			}
		};

		gv.setOnItemClickListener(onItemClickListener);

		// Zero padding lets the inflated layout fill the dialog.
		dialog.setView(alertView, 0, 0, 0, 0);
		dialog.show();

	}

	/**
	 * Targets one named activity with ACTION_VIEW on the link and its MIME type; NEW_TASK lets it
	 * start in a task of its own.
	 */
	private Intent getPlayIntent(String package_name, String name,
			String link, String mime_type) {
		Intent play = new Intent();
		play.setAction(Intent.ACTION_VIEW);
		play.addCategory(Intent.CATEGORY_LAUNCHER);
		play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		play.setDataAndType(Uri.parse(link), mime_type);
		ComponentName comp = new ComponentName(package_name, name);
		play.setComponent(comp);
		return play;
	}

	/**
	 * Either lets the system resolve any ACTION_VIEW handler for the link, showing a toast if
	 * starting it throws, or, when internal_player is set, starts VideoViewer with type "remote"
	 * and the link as "dest".
	 */
	private void openFileOld(URI uri) {
		MimeTypes t = null;
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction(Intent.ACTION_VIEW);
		try {
			MimeTypeParser m = new MimeTypeParser();
			XmlResourceParser xrp = ma.getResources()
					.getXml(R.xml.mimetypes);
			t = m.load(xrp);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		intent.setDataAndType(Uri.parse(uri.toString()), t.getMimeType(uri
				.toString()));
		if (!internal_player) {
			try {
				ma.startActivity(intent);
			} catch (Exception e) {
				Log.w("debug_tag", "playback error : " + e.getMessage());
				Toast.makeText(ma, R.string.media_no_player_text,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Intent t2 = new Intent(ma, VideoViewer.class);
			t2.putExtra("type", "remote");
			t2.putExtra("dest", uri.toString());
			ma.startActivity(t2);

		}
	}

	/**
	 * Method createHttpClient: This method creates and returns an HTTP client
	 * object for connecting to media gateway server.
	 * 
	 * @return
	 */
	protected static DefaultHttpClient createHttpClient() {

		// A new client and connection pool is built on every call; the callers above shut it down
		// after one request.
		SchemeRegistry supportedSchemes = new SchemeRegistry();

		// Register the "http" and "https" protocol schemes, they are
		// required by the default operator to look up socket factories.
		supportedSchemes.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// 8443 is used only for https URLs without a port; the gateway URLs here name port 8080
		// themselves.
		supportedSchemes.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 8443));

		// prepare parameters
		HttpParams params = new BasicHttpParams();
		// The 30-connection limits that follow apply to this one client's pool.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// at most 30 connections in total and at most 30 per route.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
				new ConnPerRouteBean(30));

		// Requests are sent without first waiting for a 100 Continue reply.
		params.setParameter("http.protocol.expect-continue", false);

		// The thread-safe manager lets the one client be used from several threads.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				supportedSchemes);
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);
		client
		.addRequestInterceptor(
				new HttpRequestInterceptor() {
					public void process(
							final HttpRequest request,
							final HttpContext context)
							throws HttpException,
							IOException {
						// Every request through this client carries the User-Agent "Mozilla/5.0".
						request
						.addHeader("User-Agent",
								"Mozilla/5.0");
					}
				});

		return client;
	}

	/**
	 * This class can be used to do a HTTP GET or a HTTP POST
	 * 
	 * 
	 */

	public static class CustomHttpClient {
		/** The time it takes for our client to timeout */
		public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds

		/** Single instance of our HttpClient */
		private static HttpClient mHttpClient;

		/**
		 * Get our single instance of our HttpClient object.
		 * 
		 * @return an HttpClient object with connection parameters set
		 */
		private static HttpClient getHttpClient() {
			// The client is built once and then shared; connecting, socket reads and waiting for a
			// pooled connection each time out after 30 seconds.
			if (mHttpClient == null) {
				mHttpClient = new DefaultHttpClient();
				final HttpParams params = mHttpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params,
						HTTP_TIMEOUT);
				HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
				ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
			}
			return mHttpClient;
		}

		/**
		 * Performs an HTTP Post request to the specified url.
		 * 
		 * @param url
		 *            The web address to post the request to
		 * @return The result of the request
		 * @throws Exception
		 */
		public static String executeHttpPost(String url) throws Exception {
			// Posts with no body and returns the reply whatever its status. A line separator
			// follows every line read, so "a\r\nb" comes back as "a", NL, "b", NL.
			BufferedReader in = null;
			try {
				HttpClient client = getHttpClient();
				HttpPost request = new HttpPost(url);

				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				String result = sb.toString();
				return result;
			} finally {
				if (in != null) {
					try {
						// Closing a reader that is already closed is harmless, so the second close
						// after the read loop does no damage.
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Performs an HTTP GET request to the specified url.
		 * 
		 * @param url
		 *            The web address to send the request to
		 * @return The result of the request
		 * @throws Exception
		 */
		public static String executeHttpGet(String url) throws Exception {
			BufferedReader in = null;
			try {
				HttpClient client = getHttpClient();
				HttpGet request = new HttpGet();
				// A malformed url throws URISyntaxException here, and the caller receives it
				// through the declared Exception.
				request.setURI(new URI(url));
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				String result = sb.toString();
				return result;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
