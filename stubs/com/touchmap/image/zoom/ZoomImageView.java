// Stand-in for com.touchmap.image.zoom.ZoomImageView (third-party, not published on any registry). Working: an
// ImageView that the user pans with one finger and zooms with two, up to a maximum scale.
package com.touchmap.image.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.welvelia.activities.common.OnMapMovedListener;

/**
 * Drags and pinches change the image matrix. The listener hears onMapMoveBegin when a gesture
 * starts and onMapMoveEnd when the last finger lifts; the tag passed is the view's tag, as text.
 */
public class ZoomImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float maxScale = Float.MAX_VALUE;
    private OnMapMovedListener listener;

    private boolean moving;
    private float lastX;
    private float lastY;
    private float lastSpan;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnMapMovedListener(OnMapMovedListener listener) {
        this.listener = listener;
    }

    /** Largest scale a pinch may reach; matrices set in code are not limited. */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void setImageMatrix(Matrix m) {
        matrix.set(m);
        super.setImageMatrix(matrix);
    }

    /** A copy of the current matrix, so later gestures do not change what the caller holds. */
    @Override
    public Matrix getImageMatrix() {
        // Returns a copy, whereas the platform's ImageView.getImageMatrix hands back the view's
        // own matrix, so changing the returned matrix never changes this view.
        return new Matrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            moving = true;
            remember(event);
            if (listener != null)
                listener.onMapMoveBegin(tagText());
            return true;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            remember(event);
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!moving)
                return true;
            float x = focusX(event);
            float y = focusY(event);
            matrix.postTranslate(x - lastX, y - lastY);
            if (event.getPointerCount() > 1 && lastSpan > 0) {
                float span = span(event);
                float factor = span / lastSpan;
                matrix.getValues(values);
                float scale = values[Matrix.MSCALE_X];
                if (scale * factor > maxScale)
                    factor = maxScale / scale;
                matrix.postScale(factor, factor, x, y);
                lastSpan = span;
            }
            lastX = x;
            lastY = y;
            super.setImageMatrix(matrix);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (moving) {
                moving = false;
                if (listener != null)
                    listener.onMapMoveEnd(tagText());
            }
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    /** Focus and span of the fingers that stay down (a lifting pointer is left out). */
    private void remember(MotionEvent event) {
        lastX = focusX(event);
        lastY = focusY(event);
        lastSpan = span(event);
    }

    private static int skipped(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
    }

    private static float focusX(MotionEvent event) {
        int skip = skipped(event);
        float sum = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            sum += event.getX(i);
            n++;
        }
        return n == 0 ? event.getX() : sum / n;
    }

    private static float focusY(MotionEvent event) {
        int skip = skipped(event);
        float sum = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            sum += event.getY(i);
            n++;
        }
        return n == 0 ? event.getY() : sum / n;
    }

    private static float span(MotionEvent event) {
        int skip = skipped(event);
        float fx = focusX(event);
        float fy = focusY(event);
        float sum = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            sum += (float) Math.hypot(event.getX(i) - fx, event.getY(i) - fy);
            n++;
        }
        return n < 2 ? 0 : 2 * sum / n;
    }

    private String tagText() {
        Object tag = getTag();
        return tag == null ? null : tag.toString();
    }
}
