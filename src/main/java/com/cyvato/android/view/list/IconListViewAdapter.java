/*
 * List adapter for channel rows that binds each row map's name and dsc to text views and loads the
 * channel icon from a file in the given icon folder, falling back to a placeholder drawable.
 */
package com.cyvato.android.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Channel rows (name, dsc) with the icon saved under iconDir: "." + name + ".jpg" for the user's
 * channels, the bare name for downloaded ones.
 */
public class IconListViewAdapter extends BaseAdapter {
	private final ArrayList<HashMap<String, Object>> mData;
	private final LayoutInflater mInflater;
	private final String mIconDir;

	public IconListViewAdapter(Context context, ArrayList<HashMap<String, Object>> data, String iconDir) {
		mData = data;
		mInflater = LayoutInflater.from(context);
		mIconDir = iconDir;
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
		// The position is the id, so ids shift when rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.icon_list_item, parent, false);
		}
		HashMap<String, Object> res = mData.get(position);
		String name = "" + res.get("name");
		((TextView) convertView.findViewById(R.id.channel_name)).setText(name);
		((TextView) convertView.findViewById(R.id.channel_dsc)).setText(res.containsKey("dsc") ? "" + res.get("dsc") : "");

		Bitmap icon = null;
		// E.g. name "news" in "/sdcard/icons" tries "/sdcard/icons/.news.jpg" first and then
		// "/sdcard/icons/news".
		File file = new File(mIconDir + "/." + name + ".jpg");
		if (!file.exists()) {
			file = new File(mIconDir, name);
		}
		// isFile skips missing paths and folders; decodeFile gives null for data it cannot decode,
		// which also falls back to ic_empty.
		if (file.isFile()) {
			icon = BitmapFactory.decodeFile(file.getPath());
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.channel_icon);
		// Both branches set an image, so a recycled row never keeps a previous channel's icon.
		if (icon != null) {
			image.setImageBitmap(icon);
		} else {
			image.setImageResource(R.drawable.ic_empty);
		}
		return convertView;
	}
}
