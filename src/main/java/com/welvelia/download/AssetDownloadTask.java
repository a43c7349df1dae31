/*
 * Downloads a list of assets one after another on a background thread, shows progress in a bar at
 * the bottom of the given activity, and signals completion through a shared latch or a listener.
 * onPreExecute sets up the bar and hides the tab bar. downloadAll calls FileDownloader.download
 * for each URL, and the downloader reports back through onChanged. Values passed to
 * publishProgress reach applyProgress on the UI thread by way of onProgressUpdate.
 * onDownloadsFinished hides the bar, shows the tab bar again if this task hid it, and counts down
 * the latch.
 */
package com.welvelia.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welvelia.activities.common.OnAssetDownloadCompleteListener;
import com.welvelia.activities.common.ScreenDims;
import com.welvelia.activities.gpmenuitems.TabBarController;
import com.welvelia.edgellhtf.R;

import java.util.concurrent.CountDownLatch;

public class AssetDownloadTask extends AsyncTask implements StatusListener {
    private static final String TAG = AssetDownloadTask.class.getSimpleName();
    private String category = null;
    /**
     * Current bar value. It is replaced for a single asset and accumulated when there are several.
     */
    private int progressValue = 0;
    private String[] assetUrls;
    private String[] assetNames;
    private Context context;
    private ProgressDialog progressDialog;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private CountDownLatch completionLatch;
    private String extraInfo;
    private OnAssetDownloadCompleteListener completionListener;
    /**
     * Set in onPreExecute before the worker thread reads it in downloadAll.
     */
    private boolean multipleAssets;
    private Activity activity;
    /**
     * True when the tab bar was visible at start and this task hid it, so only that case restores
     * it.
     */
    private boolean pausedPrevious;

    public AssetDownloadTask(Context context, String[] assetNames, String[] assetUrls, String category, CountDownLatch completionLatch,
                             OnAssetDownloadCompleteListener completionListener, String extraInfo, Activity activity) {
        this.context = context;
        this.assetNames = assetNames;
        this.assetUrls = assetUrls;
        this.category = category;
        this.completionLatch = completionLatch;
        this.completionListener = completionListener;
        this.extraInfo = extraInfo;
        this.activity = activity;
    }

    /**
     * assetNames and assetUrls are read by the same index, so assetUrls must be at least as long
     * as assetNames. Failed downloads are logged and skipped, and the method always returns null.
     */
    protected String downloadAll(Void... voids) {
        Log.i(TAG, "Started download thread");
        FileDownloader fileDownloader = new FileDownloader();
        // totalFiles is set only for several assets, so FileDownloader scales each file's percent
        // into that file's share of the whole.
        if (multipleAssets)
            fileDownloader.totalFiles = assetNames.length;

        for (int i = 0; i < assetNames.length; i++) {
            publishProgress(new Integer[]{fileDownloader.progressPercent});
            String status = fileDownloader.download(assetUrls[i], category, this);
            // Counted even when a download fails, so the base percentage for later files still
            // advances.
            fileDownloader.completedFiles++;
            if (status != null) {
                Log.i(TAG, "Downloaded asset:<" + assetNames[i] + "> on new thread from cloud: <" + assetUrls[i] + ">");
            } else {
                Log.e(TAG, "Asset download failed");
            }
        }
        return null;
    }

    @Override
    public void onChanged(int status) {
        // Called from the downloader on the worker thread. publishProgress moves the value to the
        // UI thread.
        publishProgress(new Integer[]{status});
    }

    protected void onDownloadsFinished(String results) {
        super.onPostExecute(results);
        // Without an activity no bar was set up in onPreExecute, so there is no UI to undo.
        if (progressBar == null) {
            if (progressDialog != null) {
            }
        } else {
            progressLayout.setVisibility(View.GONE);
            if (pausedPrevious) {
                TabBarController.getInstance().showTabBar();
            }
        }
        // The latch may be shared by several tasks. Only the task that brings it to zero notifies
        // the listener, so the listener fires once for the whole batch. With no latch, every task
        // notifies.
        if (completionLatch != null) {
            completionLatch.countDown();
            if (completionLatch.getCount() == 0) {
                if (completionListener != null) {
                    completionListener.onAssetDownloadComplete(2, null);
                }
            }
        } else {
            if (completionListener != null) {
                completionListener.onAssetDownloadComplete(2, null);
            }
        }

    }

    protected void applyProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressBar != null) {
            if (multipleAssets) {
                // With several assets, each published value is added to the running total.
                // ProgressBar clamps the stored progress to its max of 100.
                progressValue = progressValue + progress[0];

            } else {
                progressValue = progress[0];
            }
            progressBar.setProgress(progressValue);
        }
    }


    @Override
    protected Object doInBackground(Object[] voids) {
        return downloadAll(); // execute() hands a plain Object[], never a Void[]
    }

    @Override
    protected void onPostExecute(Object o) {
        onDownloadsFinished((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(TAG, "Pre Execute");
        multipleAssets = assetNames.length > 1;
        if (activity != null) {
            Log.i(TAG, "Show progress bar");
            Activity activity = this.activity;
            // The visibility is recorded before hiding the tab bar, so onDownloadsFinished can
            // tell whether to bring it back.
            pausedPrevious = TabBarController.getInstance().isTabBarVisible();
            if (pausedPrevious) {
                TabBarController.getInstance().hideTabBar();
            }

            progressLayout = (RelativeLayout) activity.findViewById(R.id.progressMain);
            progressLayout.setVisibility(View.VISIBLE);
            // The overlay spans the full display width and one tab-bar height, pinned to the
            // bottom of its parent, behind a semi-transparent black background.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenDims.DEVICE_DISPLAY_WIDTH_PX,
                    ScreenDims.TAB_HEIGHT_PX);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressLayout.setBackgroundColor(Color.parseColor("#80000000"));
            progressLayout.setLayoutParams(lp);

            progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
            // The bar is 20 dp narrower than the display and 10 dp tall. With the 10 dp left
            // margin set below, it leaves 10 dp on each side, 25 dp from the top of the overlay.
            RelativeLayout.LayoutParams pLayout = new RelativeLayout.LayoutParams(ScreenDims
                    .dp2px(ScreenDims.DEVICE_DISPLAY_WIDTH_DIP - 20),
                    ScreenDims.dp2px(10));

            pLayout.setMargins(ScreenDims.dp2px(10), ScreenDims.dp2px(25), 0, 0);
            progressBar.setLayoutParams(pLayout);
            // A max of 100 lets the percentages from FileDownloader be used directly.
            progressBar.setMax(100);
            progressValue = 0;
            progressBar.setProgress(progressValue);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        // This cast holds because every publishProgress call in this class passes an Integer[].
        applyProgress((Integer[]) progress);
    }
}
