// Stand-in for com.touchmap.image.zoom.ImageLoader (third-party, not published on any registry). Working: decodes
// an image stream off the main thread and puts the bitmap into the view.
package com.touchmap.image.zoom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {

    /** Told, on the main thread, when a load starts, ends, or fails. */
    public interface Callback {
        void onLoadStarted();

        void onLoadCompleted();

        void onLoadFailed(Exception exception);
    }

    private ImageLoader() {
    }

    /**
     * Decodes the stream (with the options, which may be null) on a worker thread; the bitmap is
     * set on the view on the main thread, then the callback hears onLoadCompleted. The stream
     * stays open: it belongs to the caller.
     */
    public static void load(final ImageView view, final InputStream stream, final BitmapFactory.Options options,
            final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (callback != null)
            callback.onLoadStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception failure = null;
                try {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                    if (bitmap == null)
                        failure = new IOException("image could not be decoded");
                } catch (Exception e) {
                    failure = e;
                } catch (OutOfMemoryError e) {
                    failure = new IOException("image too large to decode", e);
                }
                final Bitmap result = bitmap;
                final Exception error = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            if (callback != null)
                                callback.onLoadFailed(error);
                            return;
                        }
                        view.setImageBitmap(result);
                        if (callback != null)
                            callback.onLoadCompleted();
                    }
                });
            }
        }, "ImageLoader").start();
    }
}
