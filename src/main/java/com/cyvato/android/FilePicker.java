/*
 * Shows a list screen under a custom title bar that reads "新增至" followed by a playlist name, with
 * the playlist path, name and source taken from the launching intent's extras. onCreate wires the
 * views, registers the activity with ViewManager and attaches the home button listener. Both the
 * home button and the Back key unregister and finish the screen before opening another one: the
 * main screen for the button, and PlayNow for Back.
 */
package com.cyvato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvato.android.domain.DomainController;
import com.cyvato.android.environment.Item;
import com.cyvato.android.view.list.CustomListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FilePicker extends Activity {
	
	/**
	 * Static, so it is shared by every instance of this screen. onDestroy clears it only when it
	 * still belongs to the instance being destroyed.
	 */
	static ListView filelist = null;

	public static CustomListAdapter filelist_adapter = null;

	private ImageButton homeBtn = null;
	private ImageButton selectAllBtn = null;

	private static String currentURI = "/dav/webdav/php";

	private DomainController domain;
	private TextView title;

	/**
	 * Set to true only by the Home key branch of onKeyDown, and reset to false in onCreate.
	 */
	public boolean resumeOnHomeKey = false;
	public boolean backgroundApplication = false;
	public boolean homeKeyPressed = false;
	public Item.ApplicationSecurity applicarionSecurity = new Item.ApplicationSecurity();

	private List<String> MyFilelist = new ArrayList<String>();
	private String playlist_path = "";
	private String playlist_name = "";
	private String from = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//在Title上自訂View
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom-title feature requested just above must come before this call, because
		// Android rejects window features requested after the content is set.
		setContentView(R.layout.filepicker);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// Fills the title area reserved by the custom-title request with the title layout. That
		// layout holds the label set below.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.filepicker_title);
		Bundle bundle = this.getIntent().getExtras();
		// Without extras the three fields keep their empty defaults. A bundle that lacks one of
		// the keys yields null for that field instead.
		if (bundle != null) {
			playlist_path = bundle.getString("playlist_path");
			Log.v("debug_tag", "播放清單位置= " + playlist_path);
			playlist_name = bundle.getString("playlist_name");
			Log.v("debug_tag", "播放清單名稱= " + playlist_name);
			from = bundle.getString("from");
			Log.v("debug_tag", "來源= " + from);
		}

		filelist = (ListView) findViewById(R.id.FilePickerView);
		homeBtn = (ImageButton) findViewById(R.id.HomeBtn);
		selectAllBtn = (ImageButton) findViewById(R.id.SelectAllButton);
		title = (TextView) findViewById(R.id.FilePickerTitleLabel);
		// With playlist_name "Jazz" the label reads "新增至Jazz". A null name becomes the text
		// "null".
		title.setText("新增至" + playlist_name);
		ViewManager.register(this);
		homeKeyPressed = false;
		onAttachedToWindow();

		homeBtn.setOnClickListener(homeBtnItemClickListener);

		load_file();
	}
	
	private void load_file(){
	}

	@Override
	protected void onDestroy() {
		// Clearing it only when its context is this activity keeps a newer instance's list, which
		// has already replaced the static field, from being dropped.
		if (filelist != null && filelist.getContext() == this) {
			filelist = null;
		}
		super.onDestroy();
	}
	
	//filepicker上方指回主工作區的動作
	private View.OnClickListener homeBtnItemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The activity unregisters itself before the contains check, so only another
			// registered "CyvaTo" screen stops a new main screen from being started.
			ViewManager.unRegister(FilePicker.this);
			finish();
			Intent mainIntent = null;
			// When the main screen is still registered, finishing this one is enough to return to
			// it. Otherwise a fresh CyvaTo activity is launched.
			if(!ViewManager.contains("CyvaTo")){
				mainIntent = new Intent(FilePicker.this, CyvaTo.class);
				FilePicker.this.startActivity(mainIntent);
			}
		}
	};
	
	/**
	 * Home opens the launcher and records homeKeyPressed. Back closes this screen and opens
	 * PlayNow with a "trash" extra. Both consume the key, and any other key goes to the default
	 * handling.
	 */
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
	    	ViewManager.unRegister(this);
			finish();
	    	Bundle bundle = new Bundle();
	    	// PlayNow receives this marker extra, whose key and value are both "trash", to tell
	    	// that it was opened from here.
	    	bundle.putString("trash", "trash");
	    	Intent mainIntent = new Intent();
	    	mainIntent.putExtras(bundle);
        	mainIntent.setClass(FilePicker.this, PlayNow.class);
        	startActivity(mainIntent);
    	
	    	result = true;
	    	return result;
	    	
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
}
