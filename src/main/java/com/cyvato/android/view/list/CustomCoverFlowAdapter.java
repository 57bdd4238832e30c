package com.cyvato.android.view.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for a CustomCoverFlow: subclasses build each cover in getCoverFlowItem.
 */
public abstract class CustomCoverFlowAdapter extends BaseAdapter {

	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCoverFlowItem(position, convertView, parent);
	}
}
