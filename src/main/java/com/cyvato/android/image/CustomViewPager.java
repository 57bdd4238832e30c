/*
 * Wraps ViewPager so that one flag decides whether touch swipes reach its paging logic or are
 * ignored.
 */
package com.cyvato.android.image;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager where swiping to right and left can be disabled.
 */

public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so swiping works until setPagingEnabled(false) is called.
     */
    private boolean isPagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// When disabled, returns false without passing the event on, so a swipe never moves the page.
	return this.isPagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
	// When disabled, the pager never takes the gesture from its child views.
	return this.isPagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean status) {
	this.isPagingEnabled = status;
    }
    
    public boolean IsScrollable() {
	return this.isPagingEnabled;
    }

}
