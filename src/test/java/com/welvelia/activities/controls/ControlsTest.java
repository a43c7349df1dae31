package com.welvelia.activities.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvelia.assets.AssetTypes;
import com.welvelia.edgellhtf.XCOApplication;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.CacheDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/** Inline audio player, the movie player screen and PDFs through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @org.junit.Before
    public void startUp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CacheDirs.init(host.getApplicationContext());
        com.welvelia.activities.common.ScreenDims.init(host, host.getWindowManager().getDefaultDisplay());
    }

    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void inlineAudioPlayerPlaysToTheEndAndReportsTheStop() throws Exception {
        File mp3 = write(new File(CacheDirs.htmlDir, "clip702.mp3"), "x");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        final int[] calls = new int[2];
        PlayerCallbacks cb = new PlayerCallbacks() {
            public void onSourceReady() { calls[0]++; }
            public void onPlaybackStopped() { calls[1]++; }
        };
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayer player = new AudioPlayer(host, host, cb, new PlayerControlView(host, true));

        assertTrue(player.loadUrl(mp3.getAbsolutePath()));
        assertEquals(1, calls[0]);
        assertTrue(player.play());
        assertEquals(2, player.getState());

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(3, player.getState());
        assertEquals(1, calls[1]);
    }

    @Test
    public void mediaPlayerScreenPlaysAMovieStreamAndClosesAtItsEnd() {
        String url = "http://127.0.0.1/movies/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        XCOMediaPlayer screen = Robolectric.buildActivity(XCOMediaPlayer.class,
                new Intent().putExtra("StreamURL", url).putExtra("MediaType", "movie")).setup().get();
        android.view.SurfaceView surface = (android.view.SurfaceView) screen.findViewById(R.id.surface);

        screen.surfaceCreated(surface.getHolder());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(!screen.isFinishing());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pdfOpensInAViewerThroughTheAppFileProvider() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The provider as the manifest declares it (authority <package>.fileprovider, paths in res/xml).
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = XCOApplication.packageName + ".fileprovider";
        provider.name = android.support.v4.content.FileProvider.class.getName();
        provider.packageName = host.getPackageName();
        provider.metaData = new android.os.Bundle();
        provider.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        shadowOf(host.getPackageManager()).addOrUpdateProvider(provider);
        write(new File(AssetTypes.getCacheDirectory(AssetTypes.Other) + "floorplan.pdf"), "%PDF-1.4 floor plan");

        new PdfOpener(host, "floorplan.pdf", null).run();

        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(provider.authority, view.getData().getAuthority());
    }
}
