/*
 * Exercises ImageAssetLoader and AudioAssetLoader against files placed in the CacheDirs folders
 * and against a zip handed to AssetUtils as the expansion file. A file already in the cache is
 * returned by its path. A cached file under 10 bytes is deleted and reported missing. A file found
 * only in the expansion zip is copied into the audio cache and returned from there. The expansion
 * file is static state in AssetUtils, so it is reset after each test.
 */
package com.welvelia.assets;

import com.welvelia.database.TestDatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.welvelia.database.tables.DatabaseHelper;
import com.welvelia.utilities.CacheDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Where an asset file comes from: the cache, or the app's expansion file copied into the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssetLoaderTest {

    @Before
    public void installDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        TestDatabase.install(context);
        // Creates the cache folders with an empty prefix. imageDir, audioDir and tempDir, all used
        // below, must exist before files are written to them.
        CacheDirs.createDirectories("");
    }

    @After
    public void closeDatabase() {
        // Clears the static expansion file so a zip set by one test does not answer lookups in the
        // next.
        AssetUtils.setExpansionFile(null);
        DatabaseHelper.closeDatabase();
    }

    /**
     * Returns the file's bytes, with the buffer sized from the file length, for the byte-for-byte
     * check of the copied asset.
     */
    private static byte[] read(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(data);
        in.close();
        return data;
    }

    @Test
    public void assetComesFromTheCacheOrTheExpansionFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // Cached copy: used as it is
        File cached = new File(CacheDirs.imageDir + "logo.png");
        FileOutputStream out = new FileOutputStream(cached);
        // 32 bytes is above the 10-byte floor, so the cached copy counts as a file and its path is
        // returned unchanged.
        out.write(new byte[32]);
        out.close();
        assertEquals(cached.getPath(), new ImageAssetLoader(context).getFile("logo.png"));

        // A leftover shorter than 10 bytes is not a file: with nothing else to fall back on it is gone
        File broken = new File(CacheDirs.imageDir + "broken.png");
        out = new FileOutputStream(broken);
        out.write(new byte[3]);
        out.close();
        assertNull(new ImageAssetLoader(context).getCachedFile("broken.png"));
        assertEquals(false, broken.exists());

        // In the expansion file (as Main hands it to AssetUtils): copied into the cache
        byte[] audio = new byte[100];
        // One non-zero byte lets the array comparison below prove that the content was copied, not
        // just a file of the right size created.
        audio[7] = 42;
        File zip = new File(CacheDirs.tempDir + "main.obb");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        // The entry sits under audio/ while the lookup passes only tour1.mp3, so the loader
        // supplies the folder when it reads the zip.
        zos.putNextEntry(new ZipEntry("audio/tour1.mp3"));
        zos.write(audio);
        zos.closeEntry();
        zos.close();
        AudioAssetLoader loader = new AudioAssetLoader(context);
        // Before the expansion file is set, the audio asset is neither cached nor in any zip, so
        // the lookup returns null.
        assertNull(loader.getCachedFile("tour1.mp3"));
        AssetUtils.setExpansionFile(new ZipResourceFile(zip.getPath()));
        String path = loader.getCachedFile("tour1.mp3");
        // The copy lands in audioDir under the bare file name, not under the zip's audio/ path.
        assertEquals(CacheDirs.audioDir + "tour1.mp3", path);
        assertArrayEquals(audio, read(new File(path)));
    }
}
