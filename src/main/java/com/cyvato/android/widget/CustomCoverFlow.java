/*
 * Turns and shrinks each Gallery child according to how far its centre lies from the centre of the
 * padded area, measured in child widths and clamped to -1..1. The constructor turns on static
 * transformations so that Gallery calls getChildStaticTransformation for each child as it draws.
 * For example, a child one full width right of centre turns by -45 degrees and is scaled to 0.75,
 * and a child half a width off turns by 22.5 degrees and is scaled to 0.875.
 */
package com.cyvato.android.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Cover flow Gallery: each cover turns about its vertical axis and shrinks the further it is from
 * the centre.
 */
public class CustomCoverFlow extends Gallery {
	private static final float MAX_ROTATION = 45f;
	private static final float MIN_SCALE = 0.75f;
	private final Camera mCamera = new Camera();

	public CustomCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int width = child.getWidth();
		float center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		// A child that is not yet laid out has width 0, so it gets offset 0 instead of a division
		// by zero.
		float offset = width == 0 ? 0 : (child.getLeft() + width / 2f - center) / width;
		offset = Math.max(-1f, Math.min(1f, offset));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		// Save and restore keep each child's rotation from adding onto the previous child's.
		mCamera.save();
		mCamera.rotateY(-offset * MAX_ROTATION);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		float scale = 1 - Math.abs(offset) * (1 - MIN_SCALE);
		float cx = width / 2f, cy = child.getHeight() / 2f;
		// The pre-translation moves the child's centre to the origin before the camera rotation,
		// and the post-scale and post-translation run after it, so both the turn and the shrink
		// pivot on the child's centre.
		matrix.preTranslate(-cx, -cy);
		matrix.postScale(scale, scale);
		matrix.postTranslate(cx, cy);
		return true;
	}
}
