/*
 * A PagerAdapter over a list of ready-made views, kept by reference. Each view is added to the
 * container when the pager instantiates its page and removed when the page is destroyed. The view
 * itself serves as the page key.
 */
package com.cyvato.android.initial;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of ready-made views.
 */
public class CustomPagerAdapter extends PagerAdapter {
	private final List<View> mViews;

	public CustomPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the view itself as the key.
		return view == object;
	}
}
