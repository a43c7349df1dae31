// Stand-in for the Google Play APK expansion zip library (com.android.vending.expansion.zipfile.APKExpansionSupport),
// not published on any registry. Working: finds the main/patch expansion files in the app's OBB folder.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    private APKExpansionSupport() {
    }

    /**
     * The main file of mainVersion with the patch file of patchVersion over it, each only if it
     * exists (a version of 0 means none); null when neither exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile result = null;
        String[] names = {
                mainVersion > 0 ? Helpers.getExpansionAPKFileName(ctx, true, mainVersion) : null,
                patchVersion > 0 ? Helpers.getExpansionAPKFileName(ctx, false, patchVersion) : null };
        for (String name : names) {
            if (name == null)
                continue;
            // Unlike the Google library, which returns no files unless external storage is
            // mounted, this stub never checks storage state.
            File file = new File(Helpers.getSaveFilePath(ctx), name);
            if (!file.isFile())
                continue;
            if (result == null)
                result = new ZipResourceFile(file.getPath());
            else
                result.addPatchFile(file.getPath());
        }
        return result;
    }
}
