// Stand-in for the Google Play APK expansion zip library (com.android.vending.expansion.zipfile.ZipResourceFile),
// not published on any registry. Working: reads entries of the main/patch expansion zips with java.util.zip.
package com.android.vending.expansion.zipfile;

import com.android.remote.asset.stream.AssetStreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One view over several zip files: an entry in a file added later (the patch) hides the entry of
 * the same path in a file added earlier (the main file).
 */
public class ZipResourceFile implements AssetStreamSource {
    private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();
    private final Map<String, ZipFile> entryOwners = new HashMap<String, ZipFile>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /** Adds a zip whose entries take the place of earlier ones with the same path. */
    public void addPatchFile(String zipFileName) throws IOException {
        ZipFile zip = new ZipFile(zipFileName);
        zipFiles.add(zip);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory())
                entryOwners.put(entry.getName(), zip);
        }
    }

    /** Opens the entry with this path, or returns null when no zip holds it. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipFile zip = entryOwners.get(assetPath);
        // Unlike the Google library, which opens uncompressed entries through an
        // AssetFileDescriptor, this stub reads every entry through java.util.zip.
        return zip == null ? null : zip.getInputStream(zip.getEntry(assetPath));
    }

    /**
     * Opens an asset by its path, or by its bare file name when no entry has that exact path
     * (asset users know only the file name, while the zip may keep it in a folder).
     */
    @Override
    public InputStream openStream(String fileName) throws IOException {
        InputStream in = getInputStream(fileName);
        if (in != null)
            return in;
        String found = null;
        for (String name : entryOwners.keySet()) {
            if (name.endsWith("/" + fileName) && (found == null || name.compareTo(found) < 0))
                found = name;
        }
        return found == null ? null : getInputStream(found);
    }
}
