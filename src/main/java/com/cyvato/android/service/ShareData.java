/*
 * Builds a share-link request to the gateway, fetches the link it returns, and hands it to a mail
 * app. createShareLink stores the account, password, folder and file, encodes them into
 * shareDataGatewayUrl, shows a progress dialog and starts a worker thread. The worker probes the
 * gateway with serverAlive and, if that succeeds, calls runHttpURL. It then messages
 * myThreadHandler, which dismisses the dialog and either shows a toast or starts getHttpResponse
 * on another thread. getHttpResponse requests the same URL again, reads the body as the link and
 * posts EmailforShareData back to the handler's thread. Every step uses the singleton's shared
 * fields, so createShareLink must run before the others.
 */
package com.cyvato.android.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.cyvato.android.R;
import com.cyvato.android.ResourceList;
import com.cyvato.android.api.SystemAPI;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class ShareData {
	FileInfo theFile;
	// Singleton Instance
	private static ShareData instance = null;
	private int isConnect_time;
	/**
	 * The instance is built on the first call and reused afterwards; building it creates
	 * myThreadHandler, which binds to the calling thread's Looper, so that first call decides
	 * which thread runs handleMessage and the dialog and email code.
	 */
	public static ShareData getInstance() {
		if ( instance == null ) {
			instance = new ShareData();
		} 
		return instance;
	}

	public String audioString = null;
	public String audioTransferedHttp = "";
	
	/**
	 * Written by the worker thread before it sends its message and read in handleMessage, so a new
	 * value is seen only after the worker has finished.
	 */
	private boolean StatusResult = true;
		
	String inputDir = "" ;
	String inputID = "" ;
	String inputPassword = "" ;
	String cm4allID = "";
	String loginAppName = "";
	String appNameFolder = "";
	String localFolder = "";
	String remoteFileName = "" ;// 檔案名稱
	
	public String shareDataGatewayUrl = "";
	
	private ProgressDialog progressDialog = null;
	/**
	 * Runs on the instance's Looper thread. It is the only place that dismisses progressDialog, so
	 * a message must never arrive before createShareLink has assigned the dialog.
	 */
	private Handler myThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 結束檢查狀態 progress
			progressDialog.dismiss();
			// Only a reachable gateway leads to the second request; fetching the body runs on a
			// fresh thread so the network call stays off the handler's thread.
			if( StatusResult == true)
				new Thread(new Runnable() {
					public void run() {
						getHttpResponse();
					}
				}).start();
			else{
				AppUtils.showToastLong(ResourceList.ma, ResourceList.ma.getResources().getString(R.string.toast_gateway_notreachable));
			}
		}
	};
	
	public void createShareLink( String WebDAVAccount, String WebDAVApassword, String folder, String file ) {
		// serverAlive counts attempts in this field, so it is reset here to give each share
		// request its own retry allowance.
		isConnect_time = 0;

		inputID=  WebDAVAccount;
		inputPassword = WebDAVApassword;
		inputDir=  folder;
		remoteFileName = file;
		
		// The URL is rebuilt from the gateway prefix on every call, so parameters from an earlier
		// share never carry over.
		shareDataGatewayUrl = CyvaToEnv.GATEWAY_PATH+"ShareData?";
		
		///////////////////////////////////////////////////////////
    	// URL 編碼目錄與檔案名稱
    	///////////////////////////////////////////////////////////
		try {
			// UTF-8 is a charset every Java platform must support, so the empty catch below is not
			// expected to run.
			shareDataGatewayUrl += "user="+URLEncoder.encode(inputID, "UTF-8");
			shareDataGatewayUrl += "&password="+URLEncoder.encode(inputPassword, "UTF-8");
			shareDataGatewayUrl += "&dir="+URLEncoder.encode(inputDir, "UTF-8");
			shareDataGatewayUrl += "&fileName="+URLEncoder.encode(remoteFileName, "UTF-8");
			// URLEncoder turns spaces into '+', and this turns them into %20; for example "my
			// file.txt" becomes "my+file.txt" and then "my%20file.txt". A literal '+' in the input
			// is already %2B, so this does not change it.
			shareDataGatewayUrl = shareDataGatewayUrl.replace("+", "%20"); 
		} catch (UnsupportedEncodingException e) {

		}

    	////////////////////////////////////////////////////////////
		progressDialog = ProgressDialog.show( ResourceList.ma, 
				ResourceList.ma.getResources().getString(R.string.msg_progress_loading),
				ResourceList.ma.getResources().getString(R.string.msg_progress_login), true, true);
		
		// The probe and the first request block on the network, so they run here and not on the
		// thread that shows the dialog.
		new Thread(new Runnable() {
			public void run() {
			
				if( serverAlive() == false){
					StatusResult = false;
				}
				else{
					StatusResult = true;
					runHttpURL();
				}			
				// The message is sent on both paths, so the dialog is always dismissed once the
				// probe has ended.
				myThreadHandler.sendEmptyMessage(0);
			}
		}).start();
		
	}

	/**
	 * Sends the share URL once and checks only for HTTP 200; the body is not read here, and any
	 * error, including a non-200 status, is printed and swallowed.
	 */
	protected void runHttpURL() {

		HttpGet httpRequest =new HttpGet(shareDataGatewayUrl);
		
		DefaultHttpClient client = createHttpClient();
		
		try {

			getResponse = client.execute(httpRequest);
			final StatusLine statusLine = getResponse.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK)
				throw new IOException("Invalid response from server: " + statusLine.toString());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call to createHttpClient builds its own connection manager, so each caller
			// shuts its manager down when it is done.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Requests the share URL and, on HTTP 200, reads the whole body in 4096-byte chunks into
	 * memory before posting the email step to the handler's thread.
	 */
	protected void getHttpResponse() {
		DefaultHttpClient client = createHttpClient();
		try {
			HttpGet httpRequest =new HttpGet(shareDataGatewayUrl);

			HttpResponse response = client.execute(httpRequest);
			final StatusLine statusLine = response.getStatusLine();
			
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			
				final HttpEntity entity = response.getEntity();
				final InputStream inputStream = entity.getContent();
				
				final ByteArrayOutputStream content = new ByteArrayOutputStream();
				// Read response into a buffered stream				
				int readBytes = 0;
				byte[] sBuffer = new byte[4096];
				try {
					while ((readBytes = inputStream.read(sBuffer)) != -1) {
						content.write(sBuffer, 0, readBytes);
					}
				} finally {
					inputStream.close();
				}
				String data  = new String(content.toByteArray());
				final String tmp = data.toString().replaceAll("\\s+","");	// 去掉所有空白字元
				// The chooser must be started from the handler's thread, so the email step is
				// posted there instead of running on this worker.
				myThreadHandler.post(new Runnable() {
					public void run() {
						EmailforShareData(tmp, remoteFileName);
					}
				});
			}
			else
				throw new IOException("Invalid response from server: " + statusLine.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// A failed request or a non-200 status (thrown as IOException just above) both end
			// here with the same "gateway not reachable" toast.
			myThreadHandler.post(new Runnable() {
				public void run() {
					AppUtils.showToastLong(ResourceList.ma, ResourceList.ma.getResources().getString(R.string.toast_gateway_notreachable));
				}
			});
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Probes the gateway with up to three requests in total. For example, with a non-200 on every
	 * try: call 1 (count 1) waits and recurses, call 2 (count 2) waits and recurses, and call 3
	 * (count 3) returns false without retrying.
	 */
	private boolean serverAlive(){
		isConnect_time++;
		final String TestConnectString = "http://"+CyvaToEnv.GATEWAY_URL+":8080/ok.html" ;
		HttpGet httpRequest =new HttpGet(TestConnectString);
		DefaultHttpClient client = createHttpClient();
		boolean isAlive = false;
		try {

			getResponse = client.execute(httpRequest);
			final StatusLine statusLine = getResponse.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				isAlive = true;
			}
			else if( statusLine.getStatusCode() != HttpStatus.SC_OK && isConnect_time <= 2 ){
				
					// A timed wait on the instance monitor acts as a pause of about one second
					// before the next probe.
					synchronized(this){
						this.wait(1000);
					}
					isAlive = serverAlive();
							
			}
			

		} catch (Exception e) {
			// An exception such as a refused connection is not retried; isAlive stays false.
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return isAlive;
	}

	/**
	 * Overwritten by both runHttpURL and serverAlive; neither reads it after the status check.
	 */
	private HttpResponse getResponse = null;
	
	/**
	 * Builds an HTML body around the link and opens the system chooser for ACTION_SEND without
	 * checking whether any app can handle it.
	 */
	public void EmailforShareData(String shareLink , String FileName){


		String content =  "<p>Hi!</p><p>";
		content +=  ResourceList.ma.getText(R.string.sharedata_content).toString();
		// The three arguments fill the resource string's placeholders in order: an opening anchor
		// to the portal, the app name with the closing tag, and the quoted file name.
		content = String.format(content, "<a href="+CyvaToEnv.PORTAL_URI+">", ResourceList.ma.getResources().getString(R.string.app_name)+"</a>", "\""+FileName+"\"");
		
		content += "</p><p>";
		content += ResourceList.ma.getText(R.string.sharedata_content1).toString();

		content += "</p><p>";
		content += shareLink;

		content += "</p>";
		content += "<p>";
		content += ResourceList.ma.getText(R.string.sharedata_content2).toString();
		
		Intent it = new Intent(Intent.ACTION_SEND);

		// Html.fromHtml turns the markup into styled text, so mail apps receive formatted text
		// rather than raw tags.
		it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
		it.setType("message/rfc822");
		
		
		String titleLabel = ResourceList.ma.getResources().getString(R.string.select_email_app_label);

		ResourceList.ma.startActivity(Intent.createChooser(it, titleLabel));
		
	}

	/**
	 * Variant with a subject line, a clickable share link and an optional expiry paragraph; it
	 * opens the chooser only if some activity can handle the intent.
	 */
	public void EmailforShareData(String shareLink , String FileName, String limitDate){


		String content =  "<p>" + ResourceList.ma.getString(R.string.sharedata_hi) + "</p><p>";
		content +=  ResourceList.ma.getText(R.string.sharedata_content).toString();
		content = String.format(content, "<a href="+CyvaToEnv.PORTAL_URI+">", ResourceList.ma.getResources().getString(R.string.app_name)+"</a>", "\""+FileName+"\"");
		
		content += "</p><p>";
		content += String.format(ResourceList.ma.getText(R.string.sharedata_content3).toString(), "<a href="+shareLink+">", shareLink+"</a>");
		
		// An empty limitDate leaves out the expiry sentence but still opens the next paragraph, so
		// the layout matches in both cases.
		if( !"".equals(limitDate)){
			content += "</p><p>";
			content = content + ResourceList.ma.getString(R.string.sharedata_limit_1);
			content = content + limitDate + ResourceList.ma.getString(R.string.sharedata_limit_2) + "</p><p>";
		}else{
			content += "</p><p>";
		}

		content += String.format(ResourceList.ma.getText(R.string.sharedata_content3).toString(), "<a href="+CyvaToEnv.WEB_REG+">", ResourceList.ma.getResources().getString(R.string.sharedata_content4)+"</a>");

		content += "</p>";

		Intent it = new Intent(Intent.ACTION_SEND);
		
		// 修改 email 中 subject 標題
		String nickname = SystemAPI.getInstance().getUserNickname(CyvaToSiteInfo.USERNAME);
		// An empty nickname falls back to the login user name, so the subject never starts with a
		// blank.
		if( "".equals(nickname) ){
			nickname = CyvaToSiteInfo.USERNAME;
		}
		String subject_title = nickname;
		subject_title += ResourceList.ma.getString(R.string.sharedata_subject1);
		subject_title += ResourceList.ma.getString(R.string.app_name);
		subject_title += ResourceList.ma.getString(R.string.sharedata_subject2);
		subject_title += FileName;
		it.putExtra(Intent.EXTRA_SUBJECT, subject_title);
			
		it.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
		it.setType("message/rfc822");
		
		String titleLabel = ResourceList.ma.getResources().getString(R.string.select_email_app_label);

		Intent mail_intent = Intent.createChooser(it, titleLabel);
		
		// 確認是否有 app 可處理 email intent
		List<ResolveInfo> infos = ResourceList.ma.getPackageManager().queryIntentActivities(it, 0);
	    Log.d("debug_tag", "size = " + infos.size());
	    
		// The query is made on the plain send intent, not on the chooser, because the chooser
		// always resolves; zero matches leads to an information dialog instead.
		if (infos.size() > 0) {
			ResourceList.ma.startActivity(mail_intent);	// 處理 mail
		} else {
			Log.w("debug_tag", "\u7121 email app \u8655\u7406 intent");
			showNoAppDialog();
		}

	}
	
	// there is no email app, then show info dialog
	private void showNoAppDialog(){
		// The dialog has only a dismiss button, with no listener, so closing it does nothing
		// further.
		AlertDialog.Builder b = new AlertDialog.Builder(ResourceList.ma);
		b.setTitle(R.string.email_dialog_title);
		b.setMessage(R.string.email_dialog_content);
		b.setNegativeButton(R.string.dialog_ok, null);
		
		AlertDialog dialog = b.create();
		dialog.show();
	}
	
	/**
	 * Keeps one lazily created HttpClient shared by executeHttpPost and executeHttpGet; any
	 * exception in either call reaches the caller.
	 */
	public static class CustomHttpClient
	{
	    /** The time it takes for our client to timeout */
	    public static final int HTTP_TIMEOUT = 30 * 1000; // milliseconds
	 
	    /** Single instance of our HttpClient */
	    private static HttpClient mHttpClient;
	 
	    /**
	     * Get our single instance of our HttpClient object.
	     *
	     * @return an HttpClient object with connection parameters set
	     */
	    private static HttpClient getHttpClient()
	    {
	        // On first use, the connect timeout, the socket read timeout and the wait for a pooled
	        // connection are each set to 30 seconds.
	        if (mHttpClient == null)
	        {
	            mHttpClient = new DefaultHttpClient();
	            final HttpParams params = mHttpClient.getParams();
	            HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
	            HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
	            ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
	        }
	        return mHttpClient;
	    }
	 
	    /**
	     * Performs an HTTP Post request to the specified url.
	     *
	     * @param url The web address to post the request to
	     * @return The result of the request
	     * @throws Exception
	     */
	    public static String executeHttpPost(String url) throws Exception
	    {
	        // in is closed on the success path and again in finally, so the stream is closed even
	        // when reading throws.
	        BufferedReader in = null;
	        try {
	            HttpClient client = getHttpClient();
	            HttpPost request = new HttpPost(url);
	            HttpResponse response = client.execute(request);
	            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	            StringBuffer sb = new StringBuffer("");
	            String line = "";
	            // A line separator is added after every line, including the last, so the result
	            // always ends with one whenever the body has at least one line.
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
	 
	    /**
	     * Performs an HTTP GET request to the specified url.
	     *
	     * @param url The web address to send the request to
	     * @return The result of the request
	     * @throws Exception
	     */
	    public static String executeHttpGet(String url) throws Exception
	    {
	        BufferedReader in = null;
	        try {
	            HttpClient client = getHttpClient();
	            HttpGet request = new HttpGet();
	            // A malformed url makes the URI constructor throw URISyntaxException, which
	            // reaches the caller before any request is sent.
	            request.setURI(new URI(url));
	            HttpResponse response = client.execute(request);
	            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	 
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
	
	
	
	/**
	 * Builds a fresh client with its own thread-safe connection manager on every call; callers
	 * shut down that manager themselves.
	 */
	protected static DefaultHttpClient createHttpClient(){
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register( new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
		// These are default ports, used only when a URL gives none; an https URL without a port
		// goes to 8443.
		schemeRegistry.register( new Scheme("https", SSLSocketFactory.getSocketFactory(),8443));
		
		final HttpParams params = new BasicHttpParams();
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		// Turning off Expect: 100-continue means request bodies are sent straight away, without
		// waiting for an interim reply.
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);


		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);

		DefaultHttpClient client = new DefaultHttpClient(cm, params);
		// The interceptor adds the User-Agent header to every request this client sends.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		        request.addHeader("User-Agent", "Mozilla/5.0");
		    }
		});
		return client;
	}
}
