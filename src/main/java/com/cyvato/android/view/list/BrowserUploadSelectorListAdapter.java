package com.cyvato.android.view.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The folder rows of the upload target picker: BrowserListAdapter's row without a check box. The
 * rows are DomainController folder maps, whose icon is in itemImage.
 */
public class BrowserUploadSelectorListAdapter extends BrowserListAdapter {

	public BrowserUploadSelectorListAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super(context, data, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_browser_listitems, null);
			convertView.findViewById(R.id.CheckBox1).setVisibility(View.GONE);
		}
		HashMap<String, Object> res = mData.get(position);
		((TextView) convertView.findViewById(R.id.DirTextView)).setText("" + res.get("itemDirText"));
		((ImageView) convertView.findViewById(R.id.File_ResImageView)).setImageResource(Integer.parseInt("" + res.get("itemImage")));
		((TextView) convertView.findViewById(R.id.LastModifiedTimeTextView)).setText("" + res.get("itemTime"));
		return convertView;
	}
}
