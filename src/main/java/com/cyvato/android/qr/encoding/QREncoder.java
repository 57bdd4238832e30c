/*
 * Encodes a string with ZXing's MultiFormatWriter into a BitMatrix of the given format and size.
 * The matrix is then copied pixel by pixel into an ARGB_8888 bitmap, black where a module is set
 * and white elsewhere. The constructor parses the format name, and each encodeAsBitmap call
 * encodes again.
 */
package com.cyvato.android.qr.encoding;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text contents as a barcode bitmap (black on white).
 */
public class QREncoder {
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private String contents;
	private BarcodeFormat format;
	private int dimension;

	// bundle and type name other kinds of contents (contact, location); only text is made
	public QREncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.contents = data;
		// valueOf accepts only the name of a BarcodeFormat constant, such as "QR_CODE"; any other
		// name throws IllegalArgumentException here.
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// The UTF-8 character set hint lets non-ASCII text be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
		// Uses the matrix's own size, which can differ from the requested dimension, so the pixel
		// array always matches the bitmap.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major order: pixel (x, y) sits at y * width + x, the layout setPixels reads
				// with a stride of width.
				pixels[y * width + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
