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

import java.util.List;

/**
 * App icons and labels of the chooser grids. Position i is apps.get(i); a max of 0 or more
 * limits the count. The item layout's first ImageView takes the icon, its first TextView the label.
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
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
		}
		ResolveInfo app = mApps.get(position);
		ImageView icon = find(convertView, ImageView.class);
		TextView label = find(convertView, TextView.class);
		if (icon != null) {
			icon.setImageDrawable(app == null ? null : app.loadIcon(mPm));
		}
		if (label != null) {
			label.setText(app == null ? "" : app.loadLabel(mPm));
		}
		return convertView;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
