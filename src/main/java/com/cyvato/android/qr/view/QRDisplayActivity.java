/*
 * Puts a bare ImageView as the whole screen and draws a QR code of PREFIX followed by the "id"
 * intent extra into it.
 */
package com.cyvato.android.qr.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.cyvato.android.qr.encoding.QREncoder;
import com.google.zxing.BarcodeFormat;

/**
 * Shows the QR code of the user id in the "id" extra, for another device to scan.
 */
public class QRDisplayActivity extends Activity {
	private static final String tag = "QRDisplayActivity";
	public static final String PREFIX = "u-sync/qfaxpcvk/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView iv = new ImageView(this);
		setContentView(iv);

		String id = getIntent().getStringExtra("id");
		try {
			// The content is the plain concatenation PREFIX + id, encoded as QR_CODE with
			// dimension 400.
			QREncoder encoder = new QREncoder(PREFIX + id, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 400);
			iv.setImageBitmap(encoder.encodeAsBitmap());
		} catch (Exception e) {
			// On any encoding failure the warning is logged and the view stays without an image.
			Log.w(tag, "failed, " + e.getMessage());
		}
	}
}
