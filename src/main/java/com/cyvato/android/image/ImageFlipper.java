/*
 * Shows a ViewFlipper of images that starts flipping on its own and lets a horizontal fling step
 * back or forward with a fade. Touch events go to a GestureDetector, whose callback reads only the
 * x positions of a fling to pick a direction. An analytics session is opened in onStart and closed
 * in onStop.
 */
package com.cyvato.android.image;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.cyvato.android.R;

public class ImageFlipper extends Activity
{
	/**
	 * Set in onCreate; onTouchEvent needs it before the first touch arrives.
	 */
	GestureDetector GDetector;
	private ViewFlipper flipper;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent
		.onStartSession(ImageFlipper.this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_flipper);
		findviews();
		GDetector = new GestureDetector(new GestureCallBack()); 

		// Auto start makes the flipper begin cycling its children once it is attached to the
		// window.
		flipper.setAutoStart(true);
	}

	private void findviews() {
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
	}

	public boolean onTouchEvent(MotionEvent event) {	
		return GDetector.onTouchEvent(event);
	}

	class GestureCallBack implements GestureDetector.OnGestureListener {
		public boolean onDown(MotionEvent e) {
			return false;
		}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float x1, x2;
			x1 = e1.getX();
			x2 = e2.getX();

			// x1-x2 below -100 means the finger moved right by more than 100 pixels (e.g. 50 to
			// 200 gives -150), so the previous child is shown; a move left by more than 100 shows
			// the next one, and anything within 100 either way returns false.
			if (x1-x2 < -100) {
				AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_l2r);
				flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(
                        getApplicationContext(), android.R.anim.fade_out));
				flipper.showPrevious();
				return true;

			} else if (x1-x2 > 100){
				AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flip_r2l);
				 flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
				 flipper.setOutAnimation(AnimationUtils.loadAnimation(
	                        getApplicationContext(), android.R.anim.fade_out));
				flipper.showNext();
				return true;
			}

			return false;
		}

		public void onLongPress(MotionEvent e) { }
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
		public void onShowPress(MotionEvent e) {}
		public boolean onSingleTapUp(MotionEvent e) {return false;}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(ImageFlipper.this);
	}
}
