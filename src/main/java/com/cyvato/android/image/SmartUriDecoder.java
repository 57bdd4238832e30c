package com.cyvato.android.image;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.cyvato.android.R;
import com.cyvato.android.service.IconParser;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.IOException;

/**
 * Gives a local video file (file://) its thumbnail frame; every other image goes to the fallback
 * decoder.
 */
public class SmartUriDecoder implements ImageDecoder {
	private final ImageDecoder mFallback;

	public SmartUriDecoder(ImageDecoder fallback) {
		mFallback = fallback;
	}

	@Override
	public Bitmap decode(ImageDecodingInfo info) throws IOException {
		String uri = info.getImageUri();
		if (Scheme.ofUri(uri) == Scheme.FILE) {
			String path = Scheme.FILE.crop(uri);
			int dot = path.lastIndexOf('.');
			// The dot must come after the last slash, so a dot in a folder name is not taken as an
			// extension: "/a.b/clip" has none, while "/m/clip.MP4" gives "mp4". A null thumbnail
			// is returned as is.
			if (dot > path.lastIndexOf('/') && IconParser.file_Icon(path.substring(dot + 1).toLowerCase()) == R.drawable.video) {
				return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			}
		}
		return mFallback.decode(info);
	}
}
