/*
 * Opens a PDF asset in an external viewer when run. It resolves the asset name to a local path via
 * OtherAssetLoader, dismisses the optional progress dialog, then builds an ACTION_VIEW intent with
 * the application/pdf type. On API 24 and above the file is shared through a FileProvider content
 * URI, with read permission granted to each matching viewer; older versions use a plain file URI.
 */
package com.welvelia.activities.controls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.welvelia.assets.OtherAssetLoader;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.utilities.ToastHelper;

import java.io.File;
import java.util.List;

public class PdfOpener implements Runnable {

    private static final String TAG = PdfOpener.class.getSimpleName();
    String path;
    Activity activity;
    ProgressDialog progressDialog;

    public PdfOpener(Activity activity, String path, ProgressDialog progressDialog) {
        this.path = path;
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {

        String filePath = new OtherAssetLoader(activity).getFile(path);

        Log.e(TAG, "ImageFN:" + path + " path:" + filePath);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A null path shows a toast, while a path whose file is gone returns with no message.
        if (filePath == null) {
            ToastHelper.showToastText(activity, "PDF is not available", Toast.LENGTH_SHORT);
            return;
        }

        File file = new File(filePath);

        if (!file.exists())
            return;

        Intent target = new Intent(Intent.ACTION_VIEW);
        Uri uri;

        // The authority string must match a FileProvider declared in the app manifest, or
        // getUriForFile fails.
        if (Build.VERSION.SDK_INT >= 24) {
            // Newer Android versions need a content URI and explicit read permission for each viewer
            uri = FileProvider.getUriForFile(activity,
                    XCOApplication.packageName + ".fileprovider", file);
            PackageManager pm = activity.getPackageManager();
            // Viewers are found for the PDF data and type.
            target.setDataAndType(uri, "application/pdf");
            List<ResolveInfo> resInfoList = pm
                    .queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
            // Each matching viewer package gets its own read grant for the content URI; the intent
            // itself carries no grant flag.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            uri = Uri.fromFile(file);
        }

        // Set again here so both branches end with the same data and type.
        target.setDataAndType(uri, "application/pdf");
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A missing viewer shows a toast; any other launch failure is only logged.
        try {
            try {
                activity.startActivity(target);
            } catch (ActivityNotFoundException e) {
                ToastHelper
                        .showToastText(activity, "A PDF Viewer must be installed to view this content", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getLocalizedMessage());
        }
    }
}
