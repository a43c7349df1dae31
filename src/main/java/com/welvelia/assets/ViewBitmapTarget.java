/*
 * Picasso target that shows a loaded bitmap as the background of a given view, makes the view
 * visible, and records a status text and a loaded flag. When built with setSize true, it first
 * sets the view's layout height so the bitmap keeps its aspect ratio at the current layout width.
 */
package com.welvelia.assets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ViewBitmapTarget extends BaseImageTarget implements Target {
    private static final String TAG = ViewBitmapTarget.class.getSimpleName();
    private boolean scaleToWidth;
    private View view;


    public ViewBitmapTarget(Context context, View aView) {
        view = aView;
        this.context = context;
        this.scaleToWidth = false;

    }

    public ViewBitmapTarget(Context context, View aView, boolean setSize) {
        view = aView;
        this.context = context;
        this.scaleToWidth = setSize;
    }

    @TargetApi(value = 16)
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        status = "Got bitmap:";
        if (bitmap != null) {
            status += "Yes ";
            status += bitmap.getWidth() + "x" + bitmap.getHeight();
        } else {
            status += "No";
        }
        // A null bitmap, or one of 1x1 pixels, counts as not loaded and leaves the view unchanged.
        if (bitmap != null && (bitmap.getWidth() > 1 || bitmap.getHeight() > 1)) {
            if (scaleToWidth) {
                // Height is the layout width times bitmap height over bitmap width, in integer
                // math: a 300-wide view and a 200x100 bitmap give 150.
                int newHeight = view.getLayoutParams().width
                        * bitmap.getHeight() / bitmap.getWidth();
                view.getLayoutParams().height = newHeight;

            }
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            loaded = true;
            view.setVisibility(View.VISIBLE);
            view.postInvalidate();
        } else {
            loaded = false;
        }
    }

    /**
     * On failure the target only logs; the loaded flag keeps its previous value.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

        Log.e(TAG, " ON bitmap failed");

    }

    @Override
    public void onPrepareLoad(Drawable placeholderDrawable) {

    }

    public View getView() {
        return view;
    }
}
