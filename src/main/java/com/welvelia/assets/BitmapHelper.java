/*
 * Static helpers over BitmapFactory and Canvas: decoding by path (optionally subsampled), scaling
 * by a factor, recolouring and recycling. Every helper except recycle maps null input to null
 * output. tint and scale always allocate a new bitmap and leave the input alone, so the caller
 * still owns and must release both.
 */
package com.welvelia.assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Bitmap decoding, scaling, tinting and recycling used by the screens. The recycle helpers return
 * the value the caller's reference should hold afterwards (null once recycled).
 */
public class BitmapHelper {

	public static Bitmap decodeFile(String path) {
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, so callers must
		// handle null even when the path is non-null.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	public static Bitmap loadBitmap(String path) {
		// Full-size decode, identical to decodeFile.
		return decodeFile(path);
	}

	/** Decodes the file sampled down to about width x height (full size when either is 0 or less). */
	public static Bitmap loadBitmap(String path, int width, int height) {
		if (path == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		// The second pass must clear inJustDecodeBounds, or it would again return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative request means no subsampling.
		if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// Example: for a 4000x3000 source and a 1000x750 request, the halves are 2000x1500.
		// 1500>=750 and 2000>=1000 gives 2. 750>=750 and 1000>=1000 gives 4. 375<750 stops the
		// loop, so the result is 4 and the decode is 1000x750.
		while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap recycle(Bitmap bitmap) {
		// Already-recycled bitmaps are skipped. Null is always returned so the caller can clear
		// its reference in the same statement.
		if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		return null;
	}

	/** Recycles source unless it is the bitmap still in use (result); returns what source should hold. */
	public static Bitmap recycleIfUnused(Bitmap source, Bitmap result) {
		// When source and result are the same object, recycling would destroy the bitmap still in
		// use. In that case source is returned unchanged; otherwise source is recycled and null
		// returned.
		return source == result ? source : recycle(source);
	}

	public static Bitmap recycleUnlessSame(Bitmap source, Bitmap result) {
		// Same behaviour as recycleIfUnused.
		return recycleIfUnused(source, result);
	}

	/** A copy of the bitmap with every opaque pixel drawn in the colour. */
	public static Bitmap tint(Bitmap bitmap, int color) {
		if (bitmap == null) return null;
		// The output is always ARGB_8888 at the source size, whatever the source's config.
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// SRC_IN keeps the source alpha and replaces the colour. Transparent pixels stay
		// transparent, and partly transparent ones get the tint at their own alpha.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	/** The bitmap scaled by the factor. */
	public static Bitmap scale(Bitmap bitmap, float factor) {
		if (bitmap == null) return null;
		// Sizes are rounded and floored at 1, so a 3x3 bitmap at factor 0.1 becomes 1x1 rather
		// than 0x0, which createScaledBitmap would reject.
		int w = Math.max(1, Math.round(bitmap.getWidth() * factor));
		int h = Math.max(1, Math.round(bitmap.getHeight() * factor));
		// createScaledBitmap can return the same object when the size is unchanged. Callers
		// recycling the source afterwards should use recycleIfUnused.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
