/*
 * An activity that shows a web page in a WebView and lets the user download, open or upload files
 * the page offers. The page URL comes from the "dest" intent extra, and menu items and the Back
 * key move through the WebView history. A download choice dialog sets the open and upload flags,
 * then hands the file to the system DownloadManager, which saves it in the public Downloads
 * directory. When the download finishes, the onComplete receiver reads those flags and either
 * opens the file or calls uploadItems. uploadItems logs in and checks the server on a worker
 * thread, then runs UploadTask on the main thread, and UploadTask offers a retry if the file is
 * not found on the server afterwards.
 */
package com.cyvato.android.ebook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.android.R;
import com.cyvato.android.CyvaTo;
import com.cyvato.android.ViewManager;
import com.cyvato.android.browser.FileBrowserUploadFolderSelector;
import com.cyvato.android.command.Command;
import com.cyvato.android.command.OpenFileCommand;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.WebDavManipulate;
import com.cyvato.android.service.exception.ErrorURLException;
import com.cyvato.android.service.exception.CyvaToFileNotFoundException;
import com.cyvato.android.service.exception.CyvaToHttpException;
import com.cyvato.android.service.exception.CyvaToIOException;

import java.net.SocketException;
import java.util.HashMap;

public class eBookWebView extends SherlockActivity{
	private String tag = "eBookWebView";
	private ActionBar bar = null;
	private WebView myBrowser = null;
	private eBookWebViewClient client = null;
	/**
	 * Created in uploadItems and reused by UploadTask and its retries, so an UploadTask only runs
	 * after uploadItems has set this field.
	 */
	WebDavManipulate mani = null;
	private ProgressBar progressBar = null;
	/**
	 * Holds whichever dialog was built last: the download choice, the overwrite prompt or the
	 * retry prompt.
	 */
	AlertDialog dialog = null;
	/**
	 * Set on every download, and read by onComplete to look up the finished download by its id.
	 */
	DownloadManager dm = null;
	/**
	 * After a download this holds the Downloads directory with a trailing slash, and onComplete
	 * appends the file title to it. Several outcomes reset it to "".
	 */
	String filePath = "";
	/**
	 * Set by the download choice dialog before each download and read in onComplete. The three
	 * choices leave at most one of open and upload true.
	 */
	boolean open = false;
	boolean upload = false;
	String uploadfileName;
	/**
	 * Always keyed by the same fixed string, so it holds at most one folder, the one from the
	 * latest three-argument downloadItems call.
	 */
	HashMap<String,String> folderPathMap = new HashMap<String,String>();
	String title = "";
	/**
	 * Makes sure onComplete is registered only once, and that onDestroy only unregisters it after
	 * it was registered. Unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	boolean registered = false;
	/**
	 * Set in onCreate to the most recently created instance of this activity.
	 */
	public static eBookWebView eWeb;
	
	/**
	 * Receives ACTION_DOWNLOAD_COMPLETE and looks the download up in dm by the id carried in the
	 * broadcast extras. It reads the title only when the download's status is successful. After
	 * that it either opens the file or uploads it, depending on the flags the choice dialog set.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {
		  public void onReceive(Context ctxt, Intent intent) {
		    Bundle extras = intent.getExtras();
		    DownloadManager.Query q = new DownloadManager.Query();
		    q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
		    Cursor c = dm.query(q);
		    String title = "";
		    // If the cursor has no row or the status is not successful, title stays "". The open
		    // and upload branches below still run with that value.
		    if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                	title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                }
		    }
		    Log.i(tag,"title: " + title);
		    uploadfileName= title;
		    if(open){
				// The path is filePath plus the title. For example, ".../Download/" and "book.pdf"
				// give ".../Download/book.pdf".
				Command openCommand = new OpenFileCommand(eBookWebView.this,filePath+title);
				openCommand.execute();				
		    }else if(upload){
		    	// This key matches the one used in the three-argument downloadItems, so the lookup
		    	// returns the folder that was stored there.
		    	String id = "extra_download_id";
		    	String finalUploadUrl = folderPathMap.get(id);
		    	uploadItems(uploadfileName,finalUploadUrl);
		    }
		    Log.i(tag,"here "+title);
		  }
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eWeb = this;
		Log.i(tag,"onCreate");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setTitle(getResources().getString(R.string.eBook));
		bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		// findView must run first, because initWebView configures the myBrowser and progressBar
		// fields that findView assigns.
		findView();
		initWebView();
		Bundle extra = getIntent().getExtras(); // receive values from last
												// activity's intent
		String path = extra.getString("dest");
		myBrowser.loadUrl(path);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag,"onResume");
		// Reloads the "dest" URL only when the WebView has no current page. If a page is already
		// showing, resuming keeps the page and its history.
		if(myBrowser.getUrl() == null){
			Bundle bundle = this.getIntent().getExtras();
			myBrowser.loadUrl(bundle.getString("dest"));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(tag,"onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(tag,"onStop");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up leads back to eBookActivity. That activity is started first only when ViewManager
			// does not report it, which avoids stacking a second copy, and then this activity
			// finishes.
			if(!ViewManager.contains("eBookActivity")){
	        	Intent intent = new Intent();
	        	intent.setClass(this, eBookActivity.class);
	        	startActivity(intent);
	        }
	        finish();
			break;
		case R.id.BackHome:
	        if(!ViewManager.contains("CyvaTo")){
	        	Intent it = new Intent();
	        	it.setClass(this, CyvaTo.class);
	        	startActivity(it);
	        }
	        finish();
		case R.id.Reload:
			Log.i(tag,"reload url: " + myBrowser.getUrl());
			myBrowser.loadUrl(myBrowser.getUrl());
			break;
		case R.id.GoForward:
			if (myBrowser.canGoForward())
				myBrowser.goForward();
			break;

		case R.id.GoBack:
			if (myBrowser.canGoBack())
				myBrowser.goBack();
			break;
		default:
			Log.v(tag, "default");
			break;
		}

		// Returns the superclass result for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(tag,"onDestroy");
		// The flag is set only in downloadItems, so if no download ever ran, there is nothing to
		// unregister.
		if (registered) {
			unregisterReceiver(onComplete);
		}
	}
	
	/**
	 * Holds the WebView load until the user chooses. The button labelled with dialog_foward calls
	 * proceed, and the button labelled cancel calls cancel. The labels decide which action runs,
	 * not which side the button sits on.
	 */
	private void showSslErrorDialog(final SslErrorHandler handler){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the Alert Dialog title and message
		builder.setTitle(getResources().getString(R.string.ssl_error));
		builder.setMessage(getResources().getString(R.string.continue_foward));
		builder.setNegativeButton(getResources().getString(R.string.dialog_foward), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    handler.proceed();
				}
				});
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    handler.cancel();
				}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
    }
	
	/**
	 * Inflates the menu and builds an eBookWebViewClient bound to it. On API 8 and above, the
	 * subclass also asks the user about SSL errors through showSslErrorDialog. Below API 8, SSL
	 * errors are left to eBookWebViewClient. The new client replaces the plain WebViewClient that
	 * initWebView installed.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		
		Log.i(tag, "onCreateOptionsMenu");

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.ebookcase_menu, menu);
		if (Build.VERSION.SDK_INT >= 8) {
			client = new eBookWebViewClient(menu) {
			    @Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					showSslErrorDialog(handler);
			}
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        Log.i(tag,"shouldOverrideLoading");
			        return super.shouldOverrideUrlLoading(view, url);
			    }
			    
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			       Log.i(tag,"onPageStarted url: " + url);
			       super.onPageStarted(view, url, favicon);
			    }
			    
			    @Override
		        public void onPageFinished(WebView view, String urlStr) {
		            super.onPageFinished(view, urlStr);
		            // Runs after every finished page and calls play() on the page's first video
		            // element. On API 17 and above, initWebView turns off the user-gesture
		            // requirement, so this call can start playback without a tap.
		            view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
		        }
			}; 

		}else{
			client = new eBookWebViewClient(menu){
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        Log.i(tag,"shouldOverrideLoading");
			        return super.shouldOverrideUrlLoading(view, url);
			    }
			    
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			       Log.i(tag,"onPageStarted url: " + url);
			       super.onPageStarted(view, url, favicon);
			    }
			    
			    @Override
		        public void onPageFinished(WebView view, String urlStr) {
		            super.onPageFinished(view, urlStr);
		            view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
		        }
			}; 
		}
		myBrowser.setWebViewClient(client);
		Bundle bundle = this.getIntent().getExtras();
		// Calls the client directly with the start URL. The override only logs and defers to the
		// superclass, and the boolean it returns is ignored.
		client.shouldOverrideUrlLoading(myBrowser, bundle.getString("dest"));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		
		Log.i(tag, "onPrepareOptionsMenu");
		// Runs each time the menu is prepared. It clears and re-inflates the menu, then builds a
		// fresh client bound to this menu object, replacing the client created earlier.
		menu.clear();
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.ebookcase_menu, menu);
		if (Build.VERSION.SDK_INT >= 8) {
			client = new eBookWebViewClient(menu) {
			    @Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					showSslErrorDialog(handler);
			}
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        Log.i(tag,"shouldOverrideLoading");
			        return super.shouldOverrideUrlLoading(view, url);
			    }
			    
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			       Log.i(tag,"onPageStarted url: " + url);
			       super.onPageStarted(view, url, favicon);
			    }
			    
			    @Override
		        public void onPageFinished(WebView view, String urlStr) {
		            super.onPageFinished(view, urlStr);
		            view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
		        }
			}; 

		}else{
			client = new eBookWebViewClient(menu){
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        Log.i(tag,"shouldOverrideLoading");
			        return super.shouldOverrideUrlLoading(view, url);
			    }
			    
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			       Log.i(tag,"onPageStarted url: " + url);
			       super.onPageStarted(view, url, favicon);
			    }
			    
			    @Override
		        public void onPageFinished(WebView view, String urlStr) {
		            super.onPageFinished(view, urlStr);
		            view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
		        }
			}; 
		}
		myBrowser.setWebViewClient(client);
		Bundle bundle = this.getIntent().getExtras();
		client.shouldOverrideUrlLoading(myBrowser, bundle.getString("dest"));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(tag,"onStart");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(tag,"onRestart");
	}
	
	private void findView() {
		// The layout must be set before findViewById, or the lookups below find no views.
		this.setContentView(R.layout.bookcase_webview);

		myBrowser = (WebView) this.findViewById(R.id.bookWebView);
		progressBar = (ProgressBar) this.findViewById(R.id.ebookProgressBar);
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebSettings websettings = myBrowser.getSettings();
		websettings.setSupportZoom(true);
		websettings.setUseWideViewPort(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setJavaScriptEnabled(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setUseWideViewPort(true);
		// Before Froyo, plugins are switched on with setPluginsEnabled. From Froyo on,
		// setPluginState is used instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			myBrowser.getSettings().setPluginsEnabled(true);
		} else {
			myBrowser.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// setMediaPlaybackRequiresUserGesture exists from API 17, which is the first level above
		// 16. Turning it off lets the script in onPageFinished start video.
		if (Build.VERSION.SDK_INT > 16){
			myBrowser.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		
		
		// Setting any WebViewClient keeps link navigation inside this WebView. This one stays only
		// until the menu callbacks install eBookWebViewClient.
		myBrowser.setWebViewClient(new WebViewClient());
		myBrowser.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The window progress scale runs from 0 to 10000, so the 0–100 page progress is
				// multiplied by 100. For example, 45 becomes 4500.
				eBookWebView.this.getWindow().setFeatureInt(
						Window.FEATURE_PROGRESS, progress * 100);
				// The bar appears at the first progress below 100 while it is hidden, tracks the
				// value, and hides again at 100.
				if (progress < 100
						&& progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
				super.onProgressChanged(view, progress);
			}
		});
		
		 // Works out a file name, then asks whether to download only, download and open, or
		 // download and upload. The name is taken from the Content-Disposition header when it
		 // mentions "filename", and from the URL otherwise.
		 myBrowser.setDownloadListener(new DownloadListener() {
	            @Override
	            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	              
	            	Log.i(tag,"url: " + url );
	            	Log.i(tag,"userAgent: " + userAgent );
	            	Log.i(tag,"contentDisposition: " + contentDisposition );
	            	Log.i(tag,"mimetype: " + mimetype );
	            	final String file_name;
	            	if (contentDisposition.toLowerCase().contains("filename"	)){
	            		String content =  contentDisposition;
	            		// The name starts 8 characters after "filename", the length of that word.
	            		// For example, "attachment; filename=book.pdf" gives "=book.pdf", and the
	            		// '=' is removed below to leave "book.pdf", as are the quotes of
	            		// filename="book.pdf".
	            		String fileName = content.substring(content.indexOf("filename")+8).trim();
						Log.i(tag,"fileName: " + fileName);
	            		// The quotes are stripped only when an '=' is present. A name without '='
	            		// is kept as it was trimmed.
	            		if(fileName.contains("=")){
	            			fileName = fileName.replace("=", "").replace("\"", "");
	            			Log.i(tag,"fileName: " + fileName);
	            		}
	            		// baseName drops any directory part, so the saved file always lands
	            		// directly in the Downloads directory.
	            		file_name = baseName(fileName);
	            	}else{
	            		String f = url.substring(url.lastIndexOf("/")+ 1);
	            		file_name = baseName(f);
	            	}
	            	
	            	String[] option = getResources().getStringArray(R.array.ebook_download);
	            	AlertDialog.Builder builder = new AlertDialog.Builder(eBookWebView.this)
					.setTitle("")
					.setItems(option, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				String option[] = getResources().getStringArray(R.array.ebook_download);
	        					// Options are matched by their text, not their position, so the
	        					// array order does not matter. A choice that matches none of the
	        					// three strings does nothing.
	        					if(option[which].equals(getResources().getString(R.string.ebook_download))){
	        							// The flags are set before downloadItems runs, because
	        							// onComplete reads them when the download finishes.
	        							open=false;
	        							upload = false;
	        							downloadItems(url,file_name);
	        					}else if(option[which].equals(getResources().getString(R.string.ebook_download_and_open_file))){
	        						    open = true;
	        						    upload = false;
	        						    downloadItems(url,file_name);
	        					}else if(option[which].equals(getResources().getString(R.string.ebook_download_and_upload))){
	        						    open = false;
	        						    upload = true;
	        						    // Nothing is downloaded here. The folder selector is given
	        						    // the name and URL, and an empty name shows the failure
	        						    // toast instead.
	        						    if(!file_name.equals("")){
		        						    Intent it = new Intent();
		        							it.setClass(eBookWebView.this,FileBrowserUploadFolderSelector.class);
		        							it.putExtra("from", "eBookWebView");
		        							it.putExtra("filePath", filePath);
		        							it.putExtra("uploadfileName", file_name);
		        							it.putExtra("url", url);
		        							startActivity(it);        						    	
	        						    }else{
	        						    	Toast.makeText(eBookWebView.this, getResources().getString(R.string.failed_op_title), Toast.LENGTH_LONG).show();
	        						    }
	        						    filePath = "";
	        						}
	        				}
	        			});
						dialog = builder.create();
						dialog.show();
	            }
	        });
	}
	
	/**
	 * Queues the download into the public Downloads directory under file_name. The id that enqueue
	 * returns is not kept, because onComplete takes the id from the broadcast instead.
	 */
	private void downloadItems(String url,String file_name){	

		String dir = Environment.DIRECTORY_DOWNLOADS;
		Log.i(tag,"dir: " + dir );
		Request request = new Request(
	            Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(1);
        request.setDestinationInExternalPublicDir(
                dir, file_name);

        dm = (DownloadManager) this.getSystemService(
                Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
       
        // DIRECTORY_DOWNLOADS is "Download", so this path names the same directory the request
        // saves into.
        filePath = Environment.getExternalStorageDirectory().toString() + "/Download/";
        Log.i(tag,"filePath: " + filePath);
        
        // Registered once, and only after dm is set, because onComplete queries dm.
        if (!registered) {
            this.registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registered = true;
        }
	}
	
	/**
	 * Works like the private overload, but also strips the name with baseName and records the
	 * target folder for onComplete. A second call before the first download finishes replaces the
	 * stored folder.
	 */
	public void downloadItems(String url,String file_name,String folderPath){	
		file_name = baseName(file_name);
		String dir = Environment.DIRECTORY_DOWNLOADS;
		Log.i(tag,"dir: " + dir );
		Request request = new Request(
	            Uri.parse(url));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(1);
        request.setDestinationInExternalPublicDir(
                dir, file_name);
        dm = (DownloadManager) this.getSystemService(
                Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        filePath = Environment.getExternalStorageDirectory().toString() + "/Download/";
        Log.i(tag,"filePath: " + filePath);
        String id = "extra_download_id";
        folderPathMap.put(id, folderPath);
        if (!registered) {
            this.registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registered = true;
        }
	}
	
	/**
	 * Keeps only the text after the last '/' or '\', so "a/b\c.pdf" gives "c.pdf". null, a
	 * trailing separator ("dir/"), "." and ".." all give "".
	 */
	private static String baseName(String name) {
		if (name == null) {
			return "";
		}
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(slash + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}
	
	/**
	 * OK starts an UploadTask that writes over the existing server file. Cancel resets filePath.
	 * The dismiss listener also resets filePath after either button. This does not affect an
	 * upload, because UploadTask rebuilds filePath itself.
	 */
	private void showOverWriteDialog(String uploadfileName,String finalUploadUrl){
		String file = uploadfileName;
		AlertDialog.Builder builder = new AlertDialog.Builder(eBookWebView.this)
		.setTitle(file + " " + getResources().getString(R.string.alert_dialog_overwrite_title))
		.setMessage(R.string.alert_dialog_overwrite_context)
		.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						UploadTask task = new UploadTask();
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uploadfileName,finalUploadUrl});
					}
				})

		.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						filePath="";
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    @Override
				    public void onDismiss(DialogInterface dialog) {
				        filePath="";
				    }
				    });
		dialog = builder.create();
		dialog.show();
	}
	
	
     public void uploadItems(String uploadfileName,String folderPath){
		// Logging in and the existence checks go over the network, which the main thread may not
		// do. The dialogs, toasts and the upload task start back on the main thread.
		new Thread(new Runnable() {
			public void run() {
				// Each failure shows the same toast.
				final Runnable failed = new Runnable() {
					public void run() {
						Toast.makeText(eBookWebView.this, uploadfileName+"\n"+getString(R.string.update_fail), Toast.LENGTH_LONG).show();
					}
				};
				try {
		    		Log.i(tag,"uploadItems filePath: " + filePath);
					mani = new WebDavManipulate(CyvaToEnv.CYVATO_URL,
							CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);


					// A non-empty folder is created when "/folder/" does not exist yet. An empty
					// folder means the server root.
					if (mani.login()) {
						if(!folderPath.equals("")){
							if (!mani.isFileExists("/"+folderPath+"/")) {
								mani.mkdir(folderPath);
							}
						}

						// The target is "/" for an empty folder and "/folder/" otherwise. For
						// example, "books" gives "/books/".
						String finalUploadUrl;
						if(folderPath.equals("")){
							finalUploadUrl =  "/";
					
							// If the file already exists, the user is asked before overwriting.
							// Otherwise the upload starts at once.
							if (mani.isFileExists(finalUploadUrl+ uploadfileName)) {
								Log.i(tag,"site 1");
						
								// AsyncTask must be started, and dialogs shown, on the main
								// thread, so both are posted with runOnUiThread.
								runOnUiThread(new Runnable() {
									public void run() {
										showOverWriteDialog(uploadfileName,finalUploadUrl);
									}
								});
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										 UploadTask task = new UploadTask();
										 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uploadfileName,finalUploadUrl});
									}
								});
							}
						}else{
							 finalUploadUrl =  "/"+folderPath+"/";
						
							if (mani.isFileExists(finalUploadUrl+ uploadfileName)) {
								Log.i(tag,"site 2");
								runOnUiThread(new Runnable() {
									public void run() {
										showOverWriteDialog(uploadfileName,finalUploadUrl);
									}
								});
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										 UploadTask task = new UploadTask();
										 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uploadfileName,finalUploadUrl});
									}
								});
							}
						}

					} else {
						// A failed login shows the same failure toast as the exceptions below.
						Log.i("here", "login fail");
						runOnUiThread(failed);
					}

				} catch (CyvaToHttpException e) {
					runOnUiThread(failed);
					e.printStackTrace();
				} catch (CyvaToFileNotFoundException e) {
					runOnUiThread(failed);
					e.printStackTrace();
				} catch (ErrorURLException e) {
					runOnUiThread(failed);
					e.printStackTrace();
				} catch (CyvaToIOException e) {
					runOnUiThread(failed);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * params[0] is the file name and params[1] is the server folder. The fields carry these values
	 * and the outcome from doInBackground to onPostExecute.
	 */
	class UploadTask extends AsyncTask<String, String, String>{
		
		boolean doUpload = false;
		boolean uploaded = false;
		String fildPath = "";
		String uploadfileName = "";
		String finalUploadUrl = "";
		
	@Override
	protected void onPreExecute() {
		Toast.makeText(eBookWebView.this, getString(R.string.notify_uploading), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected String doInBackground(String... params) {
		Log.i(tag,"params[0] uploadfileName: "+params[0]);
		Log.i(tag,"params[1] finalUploadUrl: "+params[1]);
		// Rebuilt here because the overwrite and retry dialogs may have reset filePath to ""
		// before this runs. The local file is the Downloads directory plus the name.
		filePath = Environment.getExternalStorageDirectory().toString() + "/Download/";
		uploadfileName = params[0];
		finalUploadUrl = params[1];
		try {
			// Sends the local file to the server folder, prefixed with a fixed server path. It
			// uses the mani that uploadItems logged in.
			mani.upload("/dav/webdav.php/" + finalUploadUrl, filePath+uploadfileName);
		} catch (CyvaToHttpException e) {
			e.printStackTrace();
		} catch (CyvaToFileNotFoundException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ErrorURLException e) {
			e.printStackTrace();
		} catch (CyvaToIOException e) {
			e.printStackTrace();
		}
		// Set even when the upload threw, so the server is always asked here whether the file
		// arrived, and onPostExecute offers a retry if it did not.
		doUpload = true;
		// Adds a trailing slash before the existence check. For example, "/books" becomes
		// "/books/" and the check looks for "/books/book.pdf".
		if (!finalUploadUrl.endsWith("/")) {
			finalUploadUrl = finalUploadUrl + "/";
		}
		uploaded = mani.isFileExists(finalUploadUrl + uploadfileName);
		
		return null;
	}
	
	@Override
	public void onPostExecute(String result) {
		Log.i(tag,"doUpload:" );
		// Runs on the main thread. On success it shows a toast and resets filePath. Otherwise it
		// offers reUpload with the same name and folder.
		if (doUpload) {
			if (uploaded) {
				Toast.makeText(eBookWebView.this,getResources().getString(R.string.ebook_upload_success), Toast.LENGTH_SHORT).show();
				filePath="";
			} else {
				reUpload(uploadfileName,finalUploadUrl);
			}
			}
		}
	}
	
        /**
         * OK starts a new UploadTask, because an AsyncTask instance can run only once. A failed
         * retry opens this dialog again, so the loop ends only on success or cancel.
         */
        public void reUpload(final String uploadFileName,final String finalUploadUrl){
        	AlertDialog.Builder builder = new AlertDialog.Builder(eBookWebView.this)
    		.setTitle(uploadFileName + " " + getResources().getString(R.string.ebook_upload_fail))
    		.setMessage(R.string.ebook_reupload)
    		.setPositiveButton(R.string.alert_dialog_ok,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						UploadTask task = new UploadTask();
    						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uploadFileName,finalUploadUrl});
    					}
    				})

    		.setNegativeButton(R.string.alert_dialog_cancel,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						filePath="";
    					}
    				});
    		dialog = builder.create();
    		dialog.show();
        }
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first moves through the WebView history. When there is no history left, it behaves
		// like Up: it starts eBookActivity if ViewManager does not report it, then finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myBrowser.canGoBack()) {
			myBrowser.goBack();
			return true; // 已處理
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& myBrowser.canGoBack() == false) {
	        if(!ViewManager.contains("eBookActivity")){
	        	Intent it = new Intent();
	        	it.setClass(this, eBookActivity.class);
	        	startActivity(it);
	        }
	        finish();
			return true; // 已處理
		}
		// Keys other than Back go to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
