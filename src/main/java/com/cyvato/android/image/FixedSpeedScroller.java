/*
 * A Scroller whose scrolls all take 800 ms, whatever duration the caller asks for; the
 * interpolator passed in still shapes the motion.
 */
package com.cyvato.android.image;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * ViewPager scroller that turns every page in the same, slow time.
 */
public class FixedSpeedScroller extends Scroller {
	private static final int DURATION = 800;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The requested duration is dropped and DURATION is used instead.
		super.startScroll(startX, startY, dx, dy, DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
