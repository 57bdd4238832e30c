/*
 * Shows a web page, whose address comes from the launching intent's RegisterURL extra, in a
 * WebView with JavaScript enabled, and offers a button that closes the screen. A progress dialog
 * is shown before loading starts and is dismissed by the custom WebViewClient when a page
 * finishes, while links keep loading in the same WebView. On each resume, the heights of the web
 * view and button containers are set as fractions of the screen height depending on orientation.
 * Flurry analytics sessions are opened in onStart and closed in onStop.
 */
package com.cyvato.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.net.URL;

public class AptgUpdateActivity extends Activity{
	private Button backSettingBtn = null;
	private Button spaceBtn = null;

	private WebView myWebView = null;
	private LinearLayout webViewLinearLayout = null;
	private LinearLayout backBtnLinearLayout = null;
	public URL url;
	ProgressDialog dialog = null;
	public static final int DIALOG_LOADING_KEY = 0;

	// Flurry analytics session
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so a session covers the time the activity is
		// started.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aptg_update_activity);
		
		// Get Intent Extras 
		Bundle extras = getIntent().getExtras(); 
		// The launching intent must carry extras; with none, getExtras returns null and this line
		// throws.
		String RegisterURL=extras.getString("RegisterURL");
		
		this.webViewLinearLayout = (LinearLayout) this.findViewById(R.id.webViewLinearLayout);
		this.backBtnLinearLayout = (LinearLayout) this.findViewById(R.id.backBtnLinearLayout);
		this.backSettingBtn = (Button) this.findViewById(R.id.backSettingBtn);
		
        myWebView = (WebView) this.findViewById(R.id.webview_new_user_register);
        
        // The first showDialog call runs onCreateDialog, which stores the ProgressDialog in the
        // dialog field that RegisterWebViewClient later dismisses; doing this before loadUrl means
        // the field is set before any page can finish.
        this.showDialog(DIALOG_LOADING_KEY);
        
		// 設定可以js Script engine (滑鼠 事件) 
		myWebView.getSettings().setJavaScriptEnabled(true);

		// 將Mutimedia embed 到web view內
		myWebView.setWebChromeClient(new WebChromeClient());

		// 設定webview的相關屬性
		myWebView.setWebViewClient(new RegisterWebViewClient());

		// Load the URL intoo the WebView
        myWebView.loadUrl(RegisterURL);		
        

        // 螢幕解析度
        DisplayMetrics dm = new DisplayMetrics();  
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        String string = "手機螢幕解析度 :" + dm.widthPixels + " x " +  dm.heightPixels + " dip ";
        
        this.backRegisterPageBtnListener();

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		String message = getString(R.string.register_loading_message);
		switch (id) {
		// 進度條
		case DIALOG_LOADING_KEY:
			dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.register_loading_title);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			// Cancelable, so the user can back out of the dialog while the page is still loading.
			dialog.setCancelable(true);

			return dialog;
		}
		
		return null;
	}
	
	// JS Interface
	public class JScriptInterface {
		Context m_context = AptgUpdateActivity.this;

		JScriptInterface() {
		}
	}
	
	private View.OnClickListener backRegisterPageBtnClickListener = new View.OnClickListener() {
	    
		@Override
		public void onClick(View v) {
			// Finishing returns the user to whatever screen launched this activity.
			AptgUpdateActivity.this.finish();
		}
	};
	
	private void backRegisterPageBtnListener() {
		this.backSettingBtn.setOnClickListener(this.backRegisterPageBtnClickListener);	    
	}

	// 自訂WebViewClient以覆寫Client行為
	private class RegisterWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Runs after every finished page, including pages reached by links; dismissing a
			// dialog that is no longer showing has no effect.
			dialog.dismiss();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing the link to another app.
			view.loadUrl(url);

			return true;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // 螢幕解析度
        DisplayMetrics dm = new DisplayMetrics();  
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        String string = "手機螢幕解析度 :" + dm.widthPixels + " x " +  dm.heightPixels;
        
        

		//動態改高
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // In landscape the web view gets 60% of the screen height; the product is divided as
            // integers before rounding, so 480 px gives 480*6/10 = 288.
            int height = Math.round((dm.heightPixels * 6) / 10);
            LinearLayout.LayoutParams webViewLayout = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.FILL_PARENT, height);
            this.webViewLinearLayout.setLayoutParams(webViewLayout);
            // The button row gets 15% of the height, computed in double, so 480 px gives 72.0,
            // which rounds to 72.
            height = (int) Math.round(((dm.heightPixels * 1.5) / 10));
            LinearLayout.LayoutParams backBtnLayout= new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.FILL_PARENT, height);
            this.backBtnLinearLayout.setLayoutParams(backBtnLayout);
         }
        // If the orientation is neither landscape nor portrait, neither branch runs and the
        // containers keep the layout params from the XML.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

             // In portrait the web view gets 75% of the height; for 800 px, 800*7.5/10 = 600.0
             // rounds to 600.
             int height = (int) Math.round((dm.heightPixels * 7.5) / 10);
             LinearLayout.LayoutParams newheight = new LinearLayout.LayoutParams(
             		LinearLayout.LayoutParams.FILL_PARENT, height);
             this.webViewLinearLayout.setLayoutParams(newheight);
             // The button row gets 10%, using integer division, so 800 px gives 80.
             height = Math.round(((dm.heightPixels * 1) / 10));
             LinearLayout.LayoutParams backBtnLayout= new LinearLayout.LayoutParams(
             		LinearLayout.LayoutParams.FILL_PARENT, height);
             this.backBtnLinearLayout.setLayoutParams(backBtnLayout);
          }

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
