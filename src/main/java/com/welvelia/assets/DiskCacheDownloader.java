/*
 * Downloads an image with the URL-connection downloader and copies the whole body to a file in the
 * image cache, named after the last path segment of the URI. It then returns a response that reads
 * from that file instead of the network stream. If the copy fails, the partial file is deleted and
 * the error is rethrown.
 */
package com.welvelia.assets;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Downloader.Response;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DiskCacheDownloader extends UrlConnectionDownloader {

    private static final String TAG = DiskCacheDownloader.class.getSimpleName();

    public DiskCacheDownloader(final Context context) {
        super(context);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, and returns the number of bytes
     * written; the caller closes the input stream.
     */
    private long writeStreamToFile(final String filePath, final InputStream is)
            throws IOException {
        Log.i(TAG, "Picasso Write downloaded image to cache @:" + filePath);
        final File file = new File(filePath);
        final BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(file));
        byte data[] = new byte[4096];
        int count;
        long total = 0;
        while ((count = is.read(data)) != -1) {
            bos.write(data, 0, count);
            total += count;
        }
        bos.close();
        return total;
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        Response response = super.load(uri, 0);
        // Only the file name is kept: a URI ending in a/b/c.png yields c.png, so two URIs with the
        // same last segment share one cache file.
        final File file = new File("" + uri);
        Log.i(TAG, "Picasso Destination Filename:" + file.getName());
        final String path = AssetUtils.getImageCachePath(file.getName());
        final InputStream is = response.getInputStream();
        long total;
        try {
            total = writeStreamToFile(path, is);
        } catch (IOException e) {
            // A copy that fails part way would otherwise be served later as a cached image.
            new File(path).delete();
            throw e;
        } finally {
            is.close();
        }

        // Serve the image from the cached copy on disk
        return new Response(new FileInputStream(path), true, total);
    }
}
