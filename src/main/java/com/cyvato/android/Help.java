/*
 * Help screen that opens a web help page in a WebView under a custom title bar. It picks the zh-TW
 * page when the default locale is Taiwan. On API 8 and later, an SSL error makes a dialog let the
 * user continue or cancel the load. Back walks the WebView history before closing the screen. Each
 * onStart reads the app security setting from the database and, when that alert is on and Home was
 * pressed, opens SecurityHomeKey. onStart and onStop also start and end a Flurry analytics
 * session. getHtmlFile reads the matching bundled help asset into helpFileData.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.service.ApplicationSecurity;
import com.cyvato.android.service.db.DataBaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class Help extends Activity {
	/**
	 * The head and tail wrap a message in a minimal HTML page. onCreate uses them to build
	 * errorHelpDate around the help-not-found string.
	 */
	private static final String errorHtmlDataHead = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head></head><body><div><p>";
	private static final String errorHtmlDataTail = "</p></div></body></html>";
	private WebView helpWebView = null;
	private String errorHelpBody = "";
    private String errorHelpDate = "";
	private StringBuffer helpDataBuffer = null;
	private String helpFileData = "";
	
	public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	public ApplicationSecurity applicarionSecurity = new ApplicationSecurity();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.helpwebview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.helptitle);
		
		errorHelpBody = this.getResources().getString(R.string.help_file_not_found);
		 errorHelpDate = errorHtmlDataHead + this.errorHelpBody + errorHtmlDataTail;
		
		helpWebView = (WebView) findViewById(R.id.helpwebview);
		
		
		
		WebViewClient wvc = new WebViewClient();  
		
		// onReceivedSslError exists on WebViewClient from API 8, so older devices get the plain
		// client.
		if (Build.VERSION.SDK_INT >= 8) {
			wvc = new WebViewClient() {
				
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// The handler must be either proceeded or cancelled. Passing it to the dialog
					// leaves that choice to the user.
					showSslErrorDialog(handler);
				}
				
			};
		}
		
		helpWebView.setWebViewClient(wvc);
		
        String localPath = "android/help.html";
        // The same locale test chooses the asset file in getHtmlFile, so both paths serve the same
        // language.
        if (checkDefaultLocalzhTW()) {
            localPath = "android/help_zhtw.html";
		}
        
        helpWebView.loadUrl("http://www.portal.example/help/"+localPath);
        
        ViewManager.register(this);
		// Starts each creation without a pending Home press, so onStart opens nothing for this
		// instance until Home is pressed.
		homeKeyPressed = false;
		onAttachedToWindow();
	}
	
	private void showSslErrorDialog(SslErrorHandler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ssl_error));
		builder.setMessage(getResources().getString(R.string.continue_foward));
		// Continuing is on the negative button and cancelling on the positive one, so the button
		// labels, not their positions, decide the outcome.
		builder.setNegativeButton(getResources().getString(R.string.dialog_foward), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.proceed();
			}
		});
		
		builder.setPositiveButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Concatenates the chosen asset into helpFileData. The result comes from complete(), which
	 * only checks that the buffer was created. If the asset cannot be opened on the first call,
	 * the buffer stays null and the method returns false. A failure partway through reading still
	 * returns true.
	 */
	private boolean getHtmlFile() {
		boolean result = false;
		AssetManager am = getAssets();
		InputStream fq = null;
		
		BufferedReader bReader = null;
		try {
			if (!checkDefaultLocalzhTW()) {
				fq = am.open("help/help.html");				
			} else {
				fq = am.open("help/help_zhtw.html");
			}
			bReader = new BufferedReader(new InputStreamReader(fq));
			helpDataBuffer = new StringBuffer();
			String tempString = "";
			// readLine strips line terminators, so the collected text has no line breaks between
			// lines.
			while ((tempString = bReader.readLine()) != null) {				
				helpDataBuffer.append(tempString);
			}
			helpFileData = helpDataBuffer.toString();
		} catch (Exception e) {
		} finally {
			// These run in finally, so the stream and reader are closed on both success and
			// failure. Each helper skips null and only prints a failed close.
			closeInputStream(fq);
			closeBufferReader(bReader);
			result = this.complete();
		}
		
		return result;
	}
	
	private boolean checkDefaultLocalzhTW() {
		return Locale.getDefault().equals(Locale.TAIWAN);
	}
	
	private void closeBufferReader(BufferedReader bReader) {
		if (bReader != null) {
			try {
				bReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void closeInputStream(InputStream fq) {
		if (fq != null) {
			try {
				fq.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean complete() {
		boolean status = false;
		if (this.helpDataBuffer != null) {
			status = true;
		}
		
		return status;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			homeKeyPressed = true;
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			result = true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 網頁可返回時先返回上一頁
			if (this.helpWebView.canGoBack()) {
				// The key is consumed here, so the activity stays open while the page has history.
				this.helpWebView.goBack();
				result = true;
			} else {
				ViewManager.unRegister(this);
				finish();
				// The activity is already finishing, so the default Back handling only returns its
				// usual result.
				result = super.onKeyDown(keyCode, event);
			}
			return result;

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onAttachedToWindow() {
		// Only below API 14 is the window type changed to a keyguard dialog. Newer versions keep
		// the default type.
		if (Build.VERSION.SDK_INT < 14) {
			this.getWindow().setType(
					WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onStart() {
		// The setting is re-read on every start, so a change made elsewhere applies when the user
		// returns.
		DataBaseHelper cyvato = new DataBaseHelper(this);
		cyvato.openDataBase();
		applicarionSecurity = cyvato.selectApplicationSecurity();
		cyvato.close();
		// A nonzero checkbox status means the alert is on. The flag is cleared in both branches,
		// so a single Home press opens SecurityHomeKey at most once.
		if(applicarionSecurity.getCheckBoxStatus() != 0){ //警示開啟
			if(homeKeyPressed){
				homeKeyPressed = false;
				Intent intent = new Intent(this, SecurityHomeKey.class);
				startActivity(intent);
			}
		}else{
			homeKeyPressed = false;
		}
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period is counted as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
