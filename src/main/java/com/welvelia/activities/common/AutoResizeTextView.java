/*
 * Fits the text to the view by shrinking its pixel size one step at a time until a StaticLayout of
 * the text fits the content area and the line limit. Text changes, size changes and resetTextSize
 * mark the view as needing a fit. onLayout then runs resizeText on the area inside the compound
 * padding before the normal layout runs, so the new size applies in the same pass.
 */
package com.welvelia.activities.common;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text size (in pixels) between the minimum and maximum sizes until
 * the text fits the view's height and line count.
 */
public class AutoResizeTextView extends TextView {
	/**
	 * Zero means unset; resizeText then uses 1 px as the floor.
	 */
	private float minTextSize = 0;
	/**
	 * Zero means unset; the fit then starts from the current text size, so without a maximum the
	 * text can only shrink over successive fits.
	 */
	private float maxTextSize = 0;
	/**
	 * Set by text, size and reset events, and cleared only when resizeText finishes a fit.
	 */
	private boolean needsResize = false;

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
	}

	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestLayout();
	}

	/**
	 * Starts the next fit from the maximum size again (after the text changed).
	 */
	public void resetTextSize() {
		if (maxTextSize > 0) {
			// Shows the largest size at once; the fit in the next layout may shrink it again.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		}
		needsResize = true;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		// This early return leaves needsResize set, so a later layout tries again, for example
		// once the view has a nonzero size.
		if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
			return;
		}
		float size = maxTextSize > 0 ? maxTextSize : getTextSize();
		float min = minTextSize > 0 ? minTextSize : 1;
		TextPaint paint = new TextPaint(getPaint());
		int maxLines = getMaxLines();
		// Example: maximum 20, minimum 12, and text that first fits at 16: the loop tries 20, 19,
		// 18, 17 and breaks at 16. If nothing fits, the loop stops once size is at or below the
		// floor.
		while (size > min) {
			paint.setTextSize(size);
			// Spacing multiplier 1, extra 0 and include padding true; the resulting height is
			// compared with the padded content height.
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
			// A line limit of zero or less counts as no line limit.
			if (layout.getHeight() <= height && (maxLines <= 0 || layout.getLineCount() <= maxLines)) {
				break;
			}
			size -= 1;
		}
		// Clamps an overshoot below the floor. For example, maximum 12.5 with floor 12 steps to
		// 11.5 when 12.5 does not fit, and 12 is set.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, min));
		needsResize = false;
	}
}
