/*
 * Loads every clicked link inside the same WebView. When a page starts and when it finishes
 * loading, it enables or disables the menu's GoBack and GoForward items from the view's history.
 * Items missing from the given menu are skipped.
 */
package com.cyvato.android.ebook;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvato.android.R;

public class eBookWebViewClient extends WebViewClient {
	private Menu menu;

	public eBookWebViewClient(Menu menu) {
		this.menu = menu;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true after loadUrl keeps the navigation in this view rather than letting the
		// system handle the URL.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Runs on both start and finish, so the buttons follow history changes during a load as
		// well as after it.
		updateMenu(view);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		updateMenu(view);
	}

	// GoBack / GoForward follow the view's history
	private void updateMenu(WebView view) {
		MenuItem back = menu.findItem(R.id.GoBack);
		if (back != null)
			back.setEnabled(view.canGoBack());
		MenuItem forward = menu.findItem(R.id.GoForward);
		if (forward != null)
			forward.setEnabled(view.canGoForward());
	}
}
