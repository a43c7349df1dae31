/*
 * Writes a string or byte array into the cache directory for an asset type, creating the directory
 * and file as needed. It returns the full path, or null when writing or closing fails. writeString
 * converts with getBytes, which uses the platform default charset.
 */
package com.welvelia.download;

import com.welvelia.assets.AssetTypes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileSaver {

    public static String writeString(String s, String file, String assetType) {
        return writeBytes(s.getBytes(), file, assetType);
    }

    public static String writeBytes(byte[] data, String file, String assetType) {
        FileOutputStream fos = null;
        BufferedOutputStream bufout = null;
        String outputFile = null;
        try {
            // Check folder structure
            String pathName = AssetTypes.getCacheDirectory(assetType);
            File targetDir = new File(pathName);
            if (!targetDir.isDirectory())
                targetDir.mkdirs();

            outputFile = pathName + file;
            File f1 = new File(outputFile);
            // An existing file is overwritten because FileOutputStream truncates it. If the file
            // neither exists nor can be created, the path is returned without writing anything.
            if (f1.exists() || f1.createNewFile()) {
            } else {
                return outputFile;
            }

            fos = new FileOutputStream(f1);
            bufout = new BufferedOutputStream(fos);
            bufout.write(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            outputFile = null;
        } catch (Exception e) {
            outputFile = null;
        } finally {

            try {
                if (bufout != null) {
                    bufout.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception localException) {
                // A failure while closing also yields null, even if the write itself succeeded.
                outputFile = null;
            }
        }
        return outputFile;
    }
}
