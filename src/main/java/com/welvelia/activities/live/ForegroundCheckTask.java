/*
 * Background task that reports whether the app's own process is in the foreground. doInBackground
 * switches to the application context and scans the running processes for one named exactly after
 * the package that has foreground importance.
 */
package com.welvelia.activities.live;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        private static final String TAG = ForegroundCheckTask.class.getSimpleName();

        private boolean isAppInForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            // getRunningAppProcesses can return null, and that case is reported as not in the
            // foreground.
            if (appProcesses != null) {
                final String packageName = context.getPackageName();
                for (RunningAppProcessInfo appProcess : appProcesses) {
                    Log.i(TAG, "Testing process:" + appProcess.processName + " Importance:" + appProcess.importance);
                    // Both tests must hold: a process named like "pkg:remote" never matches, and
                    // the app's own process at a lower importance gives false.
                    if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppInForeground(context);
        }
    }
