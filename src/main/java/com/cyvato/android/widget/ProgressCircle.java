/*
 * Draws a square ring centred in the view, with the stroke and text sized from its shorter side.
 * The setters only store state and invalidate, and onDraw reads that state. incrementProgress goes
 * through setProgress first, so the percent shown is computed from the clamped value.
 */
package com.cyvato.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Quota ring: a grey circle with the used part (0 to 360 degrees) drawn over it as an arc, and a
 * text in the middle. incrementProgress adds one degree and shows the percent as the text.
 */
public class ProgressCircle extends View {
	private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress;
	private String mLabel = "";

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTrack.setStyle(Paint.Style.STROKE);
		mTrack.setColor(Color.LTGRAY);
		mArc.setStyle(Paint.Style.STROKE);
		mArc.setColor(Color.rgb(0x33, 0x99, 0xdd));
		mText.setTextAlign(Paint.Align.CENTER);
		mText.setColor(Color.BLACK);
	}

	public void setProgress(int progress) {
		// Clamps to a full turn: 400 becomes 360 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	public void incrementProgress() {
		setProgress(mProgress + 1);
		// Percent is computed from degrees: 90 gives 25% and 1 gives 0% after rounding. At 360,
		// further calls stay at 100%.
		setText(Math.round(mProgress * 100f / 360) + "%");
	}

	public void setText(String text) {
		mLabel = text == null ? "" : text;
		// The text also serves as the accessibility description.
		setContentDescription(mLabel);
		invalidate();
	}

	public void setTextColor(int color) {
		mText.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		mTrack.setStrokeWidth(stroke);
		mArc.setStrokeWidth(stroke);
		mText.setTextSize(size / 5);
		// The stroke is centred on the path, so the bounds are inset by half a stroke to keep the
		// ring inside the square. In a 200x100 view, size is 100 and stroke is 10, giving bounds
		// from 55,5 to 145,95.
		float left = (getWidth() - size) / 2 + stroke / 2, top = (getHeight() - size) / 2 + stroke / 2;
		mBounds.set(left, top, left + size - stroke, top + size - stroke);
		canvas.drawArc(mBounds, 0, 360, false, mTrack);
		// The sweep starts at -90, the top, and runs clockwise for mProgress degrees.
		canvas.drawArc(mBounds, -90, mProgress, false, mArc);
		// Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
		// the glyphs sit centred on the middle.
		canvas.drawText(mLabel, getWidth() / 2f, getHeight() / 2f - (mText.descent() + mText.ascent()) / 2, mText);
	}
}
