/*
 * Shows a full-screen camera preview and decodes each preview frame with ZXing's QRCodeReader. The
 * camera opens when the surface is created and is released when the surface is destroyed or a
 * match is found. A decoded text starting with QRDisplayActivity.PREFIX ends the activity with
 * RESULT_OK and the rest of the text as "id". Other codes and unreadable frames are ignored, and
 * scanning continues.
 */
package com.cyvato.android.qr.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvato.android.qr.view.QRDisplayActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a user's QR code from the camera preview and returns the user id in the "id" extra.
 */
public class QRScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String tag = "QRScanActivity";

	/**
	 * Null whenever no camera is held; releaseCamera checks it, so calling it twice does nothing
	 * more.
	 */
	private Camera camera = null;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open returns null on a device without a back-facing camera; the next call
			// then throws, and the catch logs it and finishes.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.w(tag, "camera failed, " + e.getMessage());
			releaseCamera();
			// Finishing here sets no result, so the caller gets RESULT_CANCELED.
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read for each frame, so the decoder gets the real frame dimensions.
		Camera.Size size = camera.getParameters().getPreviewSize();
		handleFrame(data, size.width, size.height);
	}

	/** Decodes one preview frame (YUV, luminance first); on a user QR code returns its id and finishes. */
	boolean handleFrame(byte[] data, int width, int height) {
		String text;
		try {
			// Uses the whole frame as the crop area, unmirrored; only the luminance plane at the
			// start of data is read.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return false;
		} finally {
			// Clears the reader's state after every attempt, whether it matched or not.
			reader.reset();
		}
		// Only codes carrying PREFIX count; the id is the text after it.
		if (!text.startsWith(QRDisplayActivity.PREFIX))
			return false;
		// Releases the camera before finishing, which also clears the preview callback so no
		// further frames reach handleFrame.
		releaseCamera();
		Intent result = new Intent();
		result.putExtra("id", text.substring(QRDisplayActivity.PREFIX.length()));
		setResult(RESULT_OK, result);
		finish();
		return true;
	}

	private void releaseCamera() {
		if (camera != null) {
			// Clears the callback before stopping the preview so no frame is delivered during or
			// after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
