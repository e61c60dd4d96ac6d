/*
 * Makes YuvImage.compressToJpeg write a real JPEG. It builds a grey bitmap from the image's luma
 * bytes through Frames.grey, then compresses that bitmap at the requested quality.
 */
package com.example.mpidfacerecog_gz;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** YuvImage that really encodes (Robolectric's writes nothing): the luma as a grey JPEG. */
@Implements(YuvImage.class)
public class JpegYuvImage {
	@RealObject private YuvImage image;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		// The rectangle is ignored, so the whole frame is always encoded.
		return Frames.grey(image.getYuvData(), image.getWidth(), image.getHeight())
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}
}
