package com.cyvato.android.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom (up to 4x) and panning of the zoomed picture. A tap still clicks,
 * and restore() goes back to the layout's fit. While zoomed, a pager only turns the page once the
 * picture's edge is reached.
 */
public class TouchImageViewEX extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final ScaleType mFitType;
	private final Matrix mMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private float mScale = 1f;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public TouchImageViewEX(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getScaleType() == ScaleType.MATRIX) {
			setScaleType(ScaleType.FIT_CENTER);
		}
		mFitType = getScaleType();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				startMatrix();
				mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = scale;
				apply();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mScale > 1f) {
					mMatrix.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	/** Back to the unzoomed picture. */
	public void restore() {
		mScale = 1f;
		mMatrix.reset();
		setScaleType(mFitType);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// A pinch belongs to the picture, not to the pager around it.
		if (event.getPointerCount() > 1 && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (mScale <= 1f || !mapPicture()) {
			return false;
		}
		return direction > 0 ? mRect.right > getWidth() + 1 : mRect.left < -1;
	}

	/** The first zoom starts from the fit the layout gave. */
	private void startMatrix() {
		if (getScaleType() != ScaleType.MATRIX) {
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
	}

	/** Keeps the picture on screen (centred where it is smaller than the view) and shows it. */
	private void apply() {
		if (mapPicture()) {
			mMatrix.postTranslate(shift(mRect.left, mRect.right, getWidth()), shift(mRect.top, mRect.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private boolean mapPicture() {
		Drawable d = getDrawable();
		if (d == null) {
			return false;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(mRect);
		return true;
	}

	private static float shift(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
