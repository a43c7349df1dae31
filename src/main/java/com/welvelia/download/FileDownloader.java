/*
 * Streams one URL into a cache file over OkHttp and returns the final path, or null. It writes to
 * a ".TMP" file first and renames it only after the whole body has been read. Progress goes to a
 * StatusListener. When the caller sets totalFiles, the overall percent combines completedFiles
 * with the current file's share. Requests to https URLs get headers from an AuthHeaders object
 * that is created once per instance and reused. Only the Images, Audio, Videos and Other asset
 * types are recorded in a RequestLog. The static DeviceInfo.cancelled flag, checked in finally,
 * discards the temporary file and forces a null result.
 */
package com.welvelia.download;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import com.welvelia.assets.AssetTypes;
import com.welvelia.content.db.RequestLog;
import com.welvelia.model.DeviceInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FileDownloader {

    private static final String TAG = FileDownloader.class.getSimpleName();

    /**
     * progressPercent, totalFiles and completedFiles are public so a caller running several
     * downloads can set and advance them between calls.
     */
    public int progressPercent = 0;
    public int totalFiles = 0;
    public int completedFiles = 0;
    public boolean downloading;
    Long totalSize = null;
    private AuthHeaders authHeaders = null;
    private int attemptCount = 0;

    /**
     * Returns the full output path only after an HTTP 200 response whose body was read to the end.
     * Otherwise it returns null. assetType must not be null, because it is compared before any try
     * block.
     */
    public String download(String url, String assetType, StatusListener listener) {
        downloading = false;
        if (url == null)
            return null;

        String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
        String filenameDownload = filename + ".TMP";

        InputStream is = null;
        String outputFile = null;
        String filepathDownload = null;
        BufferedOutputStream bufout = null;
        FileOutputStream fos = null;
        boolean status = false;
        RequestLog request = null;
        if (assetType.equalsIgnoreCase("Images")
                || assetType.equalsIgnoreCase("Audio")
                || assetType.equalsIgnoreCase("Videos")
                || assetType.equalsIgnoreCase("Other")) {
            request = new RequestLog();
        }
        OkHttpClient client = new OkHttpClient();
        if (request != null)
            request.start(url);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .get();

        //if the url is https, apply authentication
        if (url.startsWith("https")) {
            //apply auth headers
            if (authHeaders == null)
                authHeaders = new AuthHeaders();
            authHeaders.applyToRequestBuilder(builder);
        }

        Call call = client.newCall(builder.build());
        try {
            //create cache dir
            String pathName = AssetTypes.getCacheDirectory(assetType);
            File targetDir = new File(pathName);
            if (!targetDir.isDirectory())
                targetDir.mkdirs();

            //create new file names
            filepathDownload = pathName + filenameDownload;
            outputFile = pathName + filename;

            File f2Download = new File(filepathDownload);
            if (f2Download.exists()) {
                // Both the old temporary file and the old final file are removed up front. A
                // non-200 response or a failed read therefore leaves nothing at the final path.
                f2Download.delete();
            }
            File f1 = new File(outputFile);
            if (f1.exists()) {
                f1.delete();
            }

            // The temporary file is opened before the request runs, so it exists even when the
            // response is not 200.
            fos = new FileOutputStream(filepathDownload);
            bufout = new BufferedOutputStream(fos);

            //execute the request
            Response response = call.execute();
            Log.i(TAG, "Download:" + url + " , response code:" + response.code());

            if (response.code() == HttpURLConnection.HTTP_OK) {
                is = response.body().byteStream();

                int size = 4096;
                byte readBuffer[] = new byte[size];

                long loadedlen = 0;
                // contentLength is -1 when the server sends no length. In that case percent stays
                // 0 for the whole loop.
                long returnedlen = response.body().contentLength();

                if (totalFiles != 0) {
                    // Base percent for the current file: with completedFiles 1 and totalFiles 4 it
                    // is 25.
                    progressPercent = ((completedFiles * 100) / totalFiles);
                } else {
                    progressPercent = 0;
                }
                if (listener != null) {
                    listener.onChanged(progressPercent);
                }
                int nRead = 0;

                int count = 0;
                while ((nRead = is.read(readBuffer)) != -1) {
                    if (nRead > 0) {
                        bufout.write(readBuffer, 0, nRead);
                        bufout.flush();
                    }
                    loadedlen = loadedlen + nRead;

                    // Long arithmetic keeps 100 × loadedlen from overflowing on large files. For
                    // example, 2048 of 8192 bytes gives 25.
                    int percent = returnedlen > 0 ? (int) ((100L * loadedlen) / returnedlen) : 0;
                    if (totalFiles != 0) {
                        // With completedFiles 1, totalFiles 4 and percent 50, the result is 25 +
                        // 12 = 37.
                        progressPercent = ((completedFiles * 100) / totalFiles) + (percent / totalFiles);
                    } else {
                        progressPercent = percent;
                    }
                    if (listener != null) {
                        // Only every hundredth chunk notifies, starting with the first, and it
                        // passes the file's own percent rather than progressPercent.
                        if ((count++ % 100) == 0) {
                            listener.onChanged(percent);
                        }
                    }
                }
                Log.d(TAG, "File download completed:" + outputFile + " Loaded length:" + returnedlen + " Downloaded:" + loadedlen);
                // only logged asset types record a status code
                new File(filepathDownload).renameTo(new File(outputFile));
                status = true;
                if (request != null) {
                    request.setStatusCode((int) returnedlen);
                }
            } else {
                Log.e(TAG, "Download failed, response code:" + response.code());

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Download exception:" + e.getLocalizedMessage());
            if (request != null) {
                request.finish(e.toString());
            }
            status = false;
        } finally {
            try {
                if (bufout != null) {
                    bufout.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            // Returning from finally overrides the normal return, so a cancelled download yields
            // null even when the file was complete.
            if (DeviceInfo.cancelled) {
                new File(filepathDownload).delete();
                if (request != null)
                    request.finish("Download Cancelled");
                return null;
            }
        }
        // Any outcome other than a finished 200 download returns null instead of the path.
        if (!status) {
            outputFile = null;
        }
        return outputFile;
    }

}
