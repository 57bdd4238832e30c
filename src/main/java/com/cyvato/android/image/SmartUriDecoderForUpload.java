/*
 * An ImageDecoder for content URIs whose path contains "/video/media/". For those, it fetches the
 * MediaStore mini thumbnail of that video id through the given ContentResolver. Every other URI
 * goes to the fallback decoder.
 */
package com.cyvato.android.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

/**
 * Gives a MediaStore video (content://.../video/media/id) its thumbnail; every other image goes to
 * the fallback decoder.
 */
public class SmartUriDecoderForUpload implements ImageDecoder {
	private final ContentResolver mResolver;
	private final ImageDecoder mFallback;

	public SmartUriDecoderForUpload(ContentResolver resolver, ImageDecoder fallback) {
		mResolver = resolver;
		mFallback = fallback;
	}

	@Override
	public Bitmap decode(ImageDecodingInfo info) throws IOException {
		Uri uri = Uri.parse(info.getImageUri());
		if ("content".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().contains("/video/media/")) {
			long id = Long.parseLong(uri.getLastPathSegment());
			return MediaStore.Video.Thumbnails.getThumbnail(mResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		}
		return mFallback.decode(info);
	}
}
