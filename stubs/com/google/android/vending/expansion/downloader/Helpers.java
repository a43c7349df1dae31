// Stand-in for the Google Play APK expansion downloader library (com.google.android.vending.expansion.downloader),
// not published on any registry: expansion file names and checks (working), state texts.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    private Helpers() {
    }

    /** "main.<version>.<package>.obb" or "patch.<version>.<package>.obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The folder expansion files are kept in: the app's OBB folder. */
    public static String getSaveFilePath(Context c) {
        return c.getObbDir().getPath();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /**
     * True when the file is in the OBB folder with the given size; a file of another size is
     * deleted first when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize)
                return true;
            if (deleteFileOnMismatch)
                file.delete();
        }
        return false;
    }

    /**
     * The text shown for a state. The stand-in ships no downloader texts of its own (and never
     * reports a state), so every state maps to the platform's "unknown" string.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        return android.R.string.unknownName;
    }
}
