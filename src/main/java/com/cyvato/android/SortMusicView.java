/*
 * Loads the playlist with M3Uparser into parallel names and urls lists and shows the names in a
 * single-choice list. The up and down buttons move the checked entry, and Save rewrites the whole
 * file. On a successful save, and on Back, the screen opens PlayNow with the playlist name and
 * path and finishes. The activity registers with ViewManager on create and unregisters only in
 * backToPlayNow.
 */
package com.cyvato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Reorders the songs of the playlist at "playlist_path": pick a song, move it up or down, then save.
 */
public class SortMusicView extends Activity {
	private static final String tag = "SortMusicView";

	private String playlist_name = "";
	private String playlist_path = "";
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> urls = new ArrayList<String>();
	private ListView list;
	private ArrayAdapter<String> adapter;
	/**
	 * Set by save and read by the Save button right after, to choose between leaving and showing
	 * the failure toast.
	 */
	private boolean saved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_music_view);

		Bundle bundle = getIntent().getExtras();
		// Without extras the path stays "", load fails into its catch, and the list is empty.
		if (bundle != null) {
			playlist_name = bundle.getString("playlist_name");
			playlist_path = bundle.getString("playlist_path");
		}
		// Runs before the adapter is built; the ArrayAdapter shows the names list itself, so later
		// changes to it appear after notifyDataSetChanged.
		load();

		list = (ListView) findViewById(R.id.sort_music_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		findViewById(R.id.sort_music_up).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getCheckedItemPosition gives -1 when nothing is checked, which move ignores.
				move(list.getCheckedItemPosition(), -1);
			}
		});
		findViewById(R.id.sort_music_down).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				move(list.getCheckedItemPosition(), 1);
			}
		});
		findViewById(R.id.sort_music_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
				if (saved)
					backToPlayNow();
				else
					Toast.makeText(SortMusicView.this, "Saving the playlist failed", Toast.LENGTH_SHORT).show();
			}
		});
		ViewManager.register(this);
	}

	private void load() {
		try {
			// Any failure, a missing file included, throws out of parseFile before entries are
			// added; it is logged and leaves both lists empty.
			M3Uparser.M3UHolder mh = new M3Uparser().parseFile(new File(playlist_path));
			for (int i = 0; i < mh.getSize(); i++) {
				names.add(mh.getName(i).trim());
				urls.add(mh.getUrl(i).trim());
			}
		} catch (Exception e) {
			Log.w(tag, "read playlist failed, " + e.getMessage());
		}
	}

	/** Moves the song at position by step (-1 up, 1 down). */
	void move(int position, int step) {
		int target = position + step;
		// Ignores "no selection" and moves past either end; with 3 songs, move(2, 1) has target 3
		// and does nothing.
		if (position < 0 || target < 0 || target >= names.size())
			return;
		// With a step of ±1, removing and then inserting at target swaps two neighbours: move(1,
		// -1) on [a, b, c] gives [b, a, c]. urls gets the same change so the indexes stay aligned.
		names.add(target, names.remove(position));
		urls.add(target, urls.remove(position));
		adapter.notifyDataSetChanged();
		// Keeps the moved song checked, so repeated taps keep moving the same song.
		list.setItemChecked(target, true);
	}

	/** Writes the playlist back in PlayNow's form. */
	void save() {
		StringBuilder data = new StringBuilder("#EXTM3U\n");
		for (int i = 0; i < names.size(); i++) {
			// Writes the same layout M3Uparser reads back, titles after "#EXTINF:-1, ".
			data.append("#EXTINF:-1, ").append(names.get(i)).append("\n");
			data.append(urls.get(i)).append("\n");
		}
		try {
			// Overwrites the file at playlist_path as UTF-8; any exception sets saved to false and
			// is logged.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(playlist_path), "UTF-8"));
			bw.write(data.toString());
			bw.close();
			saved = true;
		} catch (Exception e) {
			saved = false;
			Log.w(tag, "write playlist failed, " + e.getMessage());
		}
	}

	private void backToPlayNow() {
		Bundle bundle = new Bundle();
		bundle.putString("from", "SortMusicView");
		bundle.putString("playlist_name", playlist_name);
		bundle.putString("playlist_path", playlist_path);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this, PlayNow.class);
		// Unregisters from ViewManager before starting PlayNow and finishing this screen.
		ViewManager.unRegister(this);
		startActivity(intent);
		finish();
	}

	/**
	 * Back returns to PlayNow without saving, so an unsaved new order is dropped.
	 */
	@Override
	public void onBackPressed() {
		backToPlayNow();
	}
}
