/*
 * Picasso transformation that shrinks any bitmap wider than the display down to the display width,
 * measured once in the constructor. Narrower images, and null input, pass through untouched.
 */
package com.welvelia.assets;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Transformation of images loaded with a progress count (ImageLoader.loadIntoWithProgress): scales
 * an image wider than the screen down to the screen width, keeping its aspect ratio.
 */
public class ArtistEntry implements Transformation {

	private final int maxWidth;

	public ArtistEntry(Context context) {
		this.maxWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		if (source == null || maxWidth <= 0 || source.getWidth() <= maxWidth) return source;
		// Integer math keeps the aspect ratio: a 2000x1000 image on a 1080-wide screen gives
		// 1000*1080/2000 = 540. The floor of 1 keeps a very flat image at a valid height.
		int height = Math.max(1, source.getHeight() * maxWidth / source.getWidth());
		Bitmap result = Bitmap.createScaledBitmap(source, maxWidth, height, true);
		// Picasso requires the source to be recycled when a new bitmap is returned.
		// createScaledBitmap can hand back the source itself, so the source is recycled only when
		// the result differs.
		if (result != source) source.recycle();
		return result;
	}

	@Override
	public String key() {
		// The key becomes part of Picasso's cache key, so results for different screen widths are
		// cached separately.
		return "screenWidth" + maxWidth;
	}
}
