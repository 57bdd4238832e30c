/*
 * A BaseAdapter over a list of row maps. Each row shows the map's "itemText" value and an icon:
 * playnow for the row at mIndex while mPlaying is true, and music otherwise. set_index and playing
 * only store state; the rows change once they are redrawn, for example after notifyDataSetChanged.
 */
package com.cyvato.android.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Song rows of the folder player (itemText). The row at set_index shows the playing icon while
 * playing(true) holds.
 */
public class FolderPlayerAdapter extends BaseAdapter {
	private final ArrayList<HashMap<String, Object>> mData;
	private final LayoutInflater mInflater;
	/**
	 * -1 matches no row, so no row shows the playing icon until set_index is called.
	 */
	private int mIndex = -1;
	private boolean mPlaying;

	public FolderPlayerAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		mData = data;
		mInflater = LayoutInflater.from(context);
	}

	public void set_index(int index) {
		mIndex = index;
	}

	public void playing(boolean playing) {
		mPlaying = playing;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when there is no recycled view; a recycled row gets both its
			// title and its icon reset, so no earlier state remains.
			convertView = mInflater.inflate(R.layout.folder_player_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.folder_song_title)).setText("" + mData.get(position).get("itemText"));
		((ImageView) convertView.findViewById(R.id.folder_song_icon))
				.setImageResource(mPlaying && position == mIndex ? R.drawable.playnow : R.drawable.music);
		return convertView;
	}
}
