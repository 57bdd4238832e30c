/*
 * Shows a registration web page in a WebView above a back button, with a loading spinner over it
 * until the page finishes. onCreate reads the page address from the launching intent, opens the
 * spinner through showDialog and starts the load. RegisterWebViewClient keeps followed links
 * inside the same view and dismisses the spinner in onPageFinished through the shared dialog
 * field. onResume then sizes the web area and the button area as fractions of the screen height
 * for the current orientation. The back button just finishes the activity.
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

public class NewUserRegister extends Activity {

	public URL url;

	// button
	private Button backRegisterPageBtn = null;
	private Button spaceBtn = null;

	// webview component
	private WebView myWebView = null;

	// linear layout component
	private LinearLayout webViewLinearLayout = null;
	private LinearLayout backBtnLinearLayout = null;

	// variable
	public static final int DIALOG_LOADING_KEY = 0;

	/**
	 * Assigned by onCreateDialog and dismissed by RegisterWebViewClient; showDialog builds it
	 * before loadUrl is called, so it is set by the time any page finishes.
	 */
	ProgressDialog dialog = null;

	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session each time the activity becomes visible; onStop closes it, so
		// the two calls stay paired across every start/stop cycle.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_register);

		// get register page url address
		Bundle myBundle = this.getIntent().getExtras();
		// The launching intent must carry extras with a "RegisterURL" string; with no extras at
		// all, getExtras returns null and this line throws.
		String RegisterURL = myBundle.getString("RegisterURL");

		// linear layout component
		webViewLinearLayout = (LinearLayout) findViewById(R.id.webViewLinearLayout);
		backBtnLinearLayout = (LinearLayout) findViewById(R.id.backBtnLinearLayout);

		backRegisterPageBtn = (Button) findViewById(R.id.backRegisterBtn);

		// set webview
		myWebView = (WebView) findViewById(R.id.webview_new_user_register);
		// Shown before loadUrl so the spinner is up before the first page can finish and dismiss
		// it.
		showDialog(DIALOG_LOADING_KEY);
		myWebView.getSettings().setJavaScriptEnabled(true);// 可執行javascript
		myWebView.setWebChromeClient(new WebChromeClient());
		myWebView.setWebViewClient(new RegisterWebViewClient());
		myWebView.loadUrl(RegisterURL);

		// get the size of phone display
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		String s = "手機螢幕解析度 :" + dm.widthPixels + " x " + dm.heightPixels
				+ " dip ";

		backRegisterPageBtnListener();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String message = getString(R.string.register_loading_message);
		switch (id) {
		case DIALOG_LOADING_KEY:
			// showDialog calls this only the first time the id is used; the activity then reuses
			// the same dialog. Because it is cancelable, the user can close the spinner with back
			// while a slow page is still loading.
			dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.register_loading_title);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		default:
			return null;
		}
	}

	private View.OnClickListener backRegisterPageBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private void backRegisterPageBtnListener() {
		backRegisterPageBtn.setOnClickListener(backRegisterPageBtnClickListener);
	}

	private class RegisterWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the address here and returning true keeps every followed link inside this
			// WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every finished page, including pages reached by links, so the first one
			// closes the spinner and later calls act on a dialog that is already closed.
			dialog.dismiss();
		}
	}

	public class JScriptInterface {

		Context m_context = NewUserRegister.this;

		JScriptInterface() {
		}

	}

	/**
	 * Runs after onCreate and each time the activity comes back to the foreground, so the heights
	 * are recomputed from the current display metrics and orientation.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		int FP = LinearLayout.LayoutParams.FILL_PARENT;
		int layoutHeight = 0;

		// get the size of phone display
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		String s = "手機螢幕解析度 :" + dm.widthPixels + " x " + dm.heightPixels;

		// Checks the orientation of the screen
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			// Landscape gives the web area 60% of the screen height in integer arithmetic; a
			// 480-pixel height gives 480*6/10 = 288, and any remainder is dropped before the
			// rounding.
			layoutHeight = Math.round(dm.heightPixels * 6 / 10);
			LinearLayout.LayoutParams paramWebView = new LinearLayout.LayoutParams(
					FP, layoutHeight);
			webViewLinearLayout.setLayoutParams(paramWebView);

			// The button area gets 15%, computed in double; 480*1.5/10 = 72.
			layoutHeight = (int) Math.round(dm.heightPixels * 1.5 / 10);
			LinearLayout.LayoutParams paramBackBtn = new LinearLayout.LayoutParams(
					FP, layoutHeight);
			backBtnLinearLayout.setLayoutParams(paramBackBtn);

		}

		// Portrait uses 75% and 10%; an 800-pixel height gives a 600-pixel web area and an
		// 80-pixel button area. Any other orientation keeps the sizes from the layout file.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			layoutHeight = (int) Math.round(dm.heightPixels * 7.5 / 10);
			LinearLayout.LayoutParams paramWebView = new LinearLayout.LayoutParams(
					FP, layoutHeight);
			webViewLinearLayout.setLayoutParams(paramWebView);

			layoutHeight = Math.round(dm.heightPixels * 1 / 10);
			LinearLayout.LayoutParams paramBackBtn = new LinearLayout.LayoutParams(
					FP, layoutHeight);
			backBtnLinearLayout.setLayoutParams(paramBackBtn);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

}
