/*
 * Feeds a grid with one cell per resolved app, inflating the given item layout and filling its
 * icon and label from the PackageManager that the constructor takes from the context. The list is
 * kept as given, so later changes to it show up in the adapter.
 */
package com.cyvato.android.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;

import java.util.List;

/**
 * App icons and labels of the chooser grids. Position i is apps.get(i); a max of 0 or more
 * limits the count. The item layout shows them in grid_icon and grid_label.
 */
public class IconGridAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final PackageManager mPm;
	private final int mLayout;
	private final List<ResolveInfo> mApps;
	private final int mMax;

	public IconGridAdapter(Context context, int itemLayout, List<ResolveInfo> apps, int max) {
		mInflater = LayoutInflater.from(context);
		mPm = context.getPackageManager();
		mLayout = itemLayout;
		mApps = apps;
		mMax = max;
	}

	@Override
	public int getCount() {
		// Any negative max shows the whole list, and otherwise max caps it. With 12 apps, a max of
		// 8 gives 8 cells, a max of -1 gives 12 and a max of 0 gives an empty grid.
		return mMax >= 0 ? Math.min(mMax, mApps.size()) : mApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is, and both views are overwritten below.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
		}
		// A null entry in the list yields a cell with no icon and an empty label.
		ResolveInfo app = mApps.get(position);
		((ImageView) convertView.findViewById(R.id.grid_icon)).setImageDrawable(app == null ? null : app.loadIcon(mPm));
		((TextView) convertView.findViewById(R.id.grid_label)).setText(app == null ? "" : app.loadLabel(mPm));
		return convertView;
	}
}
