/*
 * Gives Robolectric a working YuvImage.compressToJpeg by decoding the image's NV21 bytes into ARGB
 * pixels and compressing the requested rectangle with Bitmap. The layout it assumes is a full-size
 * luma plane, followed by interleaved V,U pairs with one pair for each 2×2 block of pixels.
 */
package com.telnoto.puntoevo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of YuvImage.compressToJpeg, native on a device and empty under Robolectric: the
 * NV21 frame is turned into colours and compressed by Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowNv21YuvImage {

	@RealObject
	private YuvImage realImage;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		int w = realImage.getWidth(), h = realImage.getHeight();
		byte[] yuv = realImage.getYuvData();
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int lum = yuv[y * w + x] & 0xff;
				// Each pair sits at row y/2 of the chroma plane and at the even column x&~1. For x
				// = 5, y = 3 that is index w*h + w + 4, with V there and U right after it.
				int chroma = w * h + (y / 2) * w + (x & ~1);
				int v = (yuv[chroma] & 0xff) - 128, u = (yuv[chroma + 1] & 0xff) - 128;
				argb[y * w + x] = Color.rgb(clamp(lum + 1.402 * v), clamp(lum - 0.344 * u - 0.714 * v), clamp(lum + 1.772 * u));
			}
		}
		Bitmap frame = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		return Bitmap.createBitmap(frame, rectangle.left, rectangle.top, rectangle.width(), rectangle.height())
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(double value) {
		// Rounds, then limits the value to 0..255, since the conversion can overshoot for
		// saturated colours.
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
