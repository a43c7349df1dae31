/*
 * Plays one audio source through MediaPlayer and, when given a PlayerControlView, drives its
 * buttons and progress display. A caller first resolves a source with loadStream (from a stored
 * AudioData record) or loadUrl. Either one sets state to 1, creates the Handler and reports
 * onSourceReady. play then prepares and starts the player synchronously, and with a view attached
 * it starts a background thread that polls the position every 250 ms and posts uiUpdater through
 * the handler. stop, completion and the button listeners share mediaPlayer, stopRequested and
 * playbackThread to end or restart that polling.
 */
package com.welvelia.activities.controls;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.welvelia.activities.common.ScreenDims;
import com.welvelia.content.db.AudioData;
import com.welvelia.model.AnswerRecord;
import com.welvelia.utilities.GeneralUtils;
import com.welvelia.utilities.MediaSourceResolver;

import java.io.File;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    public boolean ready;
    protected float progressPx;
    protected Runnable uiUpdater;
    private static final String TAG = AudioPlayer.class.getSimpleName();
    /**
     * Volatile because the polling thread rereads it on every pass while the main thread nulls it
     * on stop or completion.
     */
    private volatile MediaPlayer mediaPlayer;
    private String streamUrl = null;
    private AnswerRecord streamInfo = new AnswerRecord();
    private long streamId = 0;
    private Context context = null;
    private Activity activity;
    private Thread playbackThread;
    private float positionSec, durationSec;
    /**
     * Set by stop and onCompletion to end the polling loop; cleared again only by loadStream and
     * loadUrl.
     */
    private volatile boolean stopRequested;
    private Runnable seekUpdater;
    private PlayerControlView view = null;
    /**
     * Created in loadStream or loadUrl on the calling thread, so uiUpdater runs there; one of
     * those calls must come before play when a view is attached.
     */
    private Handler handler;
    private SurfaceView surfaceView = null;
    /**
     * Values assigned in this class: 0 after stop, 1 once a source is resolved, 2 when play
     * begins, 3 after playback completes.
     */
    private int state = 0;
    private PlayerCallbacks callbacks;

    public AudioPlayer() {
    }

    public AudioPlayer(Context context, Activity activity, PlayerCallbacks callbacks) {
        this(context, activity, callbacks, null);
    }

    public AudioPlayer(Context context, Activity activity, PlayerCallbacks callbacks, PlayerControlView controlView) {
        this.context = context;
        this.activity = activity;
        this.callbacks = callbacks;
        this.view = controlView;
        // The three-argument form has no view.
        if (view != null)
            view.dark = true;
        ready = false;
    }

    /**
     * Prefers a local file path over a stream URL, and the local file must exist. A remote source
     * is turned into a URL from its address, file name and key. Returns false and leaves state
     * unchanged when neither gives a usable source.
     */
    private boolean prepareSource() {
        boolean bret = true;

        streamInfo = new AudioData(streamId);
        if (streamInfo.localAudioData != null) {
            streamUrl = streamInfo.localAudioData;
            File f = new File(streamUrl);
            if (f.exists()) {
                state = 1;
            } else {
                bret = false;
            }
        } else if (streamInfo.streamUrl != null) {
            streamUrl = MediaSourceResolver.buildVideoUrl(streamInfo.streamUrl, streamInfo.fileName, streamInfo.fileKey);
            state = 1;
        } else {
            bret = false;
        }
        Log.v(TAG, "AudioStream URL=" + streamUrl);
        return bret;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns true in every case; the outcome of prepareSource is not returned, so callers learn
     * of success only through onSourceReady, which fires when state is 1.
     */
    public boolean loadStream(long streamId) {
        this.streamId = streamId;
        stopRequested = false;
        handler = new Handler();
        streamInfo = new AudioData(this.streamId);
        prepareSource();
        if (state == 1) {
            callbacks.onSourceReady();
        }
        return true;
    }

    /**
     * A non-null url sets state 1 without checking it; the callback fires and true is returned
     * whenever state is 1 afterwards.
     */
    public boolean loadUrl(String url) {
        boolean bret = true;
        stopRequested = false;
        this.streamUrl = url;
        handler = new Handler();
        if (streamUrl != null) {
            state = 1;
        }
        if (state == 1) {
            callbacks.onSourceReady();
        } else {
            bret = false;
        }
        return bret;
    }

    /**
     * prepare is the blocking form, so this call waits until the source is ready, including a
     * network fetch for a remote URL. Any exception leaves state at 2 and returns false; success
     * without a view returns true with no polling.
     */
    public boolean play() {
        boolean ready = false;
        int bret;

        try {
            Log.v(TAG, "Play:" + streamUrl);
            state = 2;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(streamUrl);
            Log.e(TAG, "Data source:" + streamUrl);
            mediaPlayer.prepare();
            mediaPlayer.start();
            bret = 1;

        } catch (Exception ex) {
            Log.e(TAG, "Play audio exception:" + ex.getMessage());
            bret = 0;
        }
        if (bret != 0) {
            if (view == null) {
                ready = true;
            } else {
                // Listeners are attached only after a successful start, so the buttons do nothing
                // before the first play.
                view.playPauseButton.setOnClickListener(new PlayPauseClickListener());
                view.replayButton.setOnClickListener(new ReplayClickListener());
                view.stopButton.setOnClickListener(new StopClickListener());

                // Polls the playback position until stopped or interrupted
                seekUpdater = new Runnable() {
                    public void run() {
                        boolean bret = true;
                        MediaPlayer mp = mediaPlayer;
                        if (mp == null) return;
                        try {
                            // Integer division keeps whole seconds: a 125,400 ms track gives
                            // 125.0, while positionSec keeps fractions.
                            durationSec = mp.getDuration() / 1000;
                            Log.i(TAG, "Media player, duration in millisecs:" + mp.getDuration());
                            // An interrupt wakes the sleep with an exception, which clears bret
                            // and ends the loop; pause, replay and stop rely on this.
                            while (!stopRequested && bret) {
                                mp = mediaPlayer;
                                if (mp != null && mp.isPlaying()) {
                                    float currentPos = (float) mp.getCurrentPosition();
                                    positionSec = currentPos / 1000;
                                    // The track spans trackWidth minus 5 dp, converted to pixels,
                                    // so progressPx is a pixel offset along it.
                                    progressPx = GeneralUtils.scaleValue(positionSec, durationSec, ScreenDims.dp2px(view.trackWidth - 5));
                                    handler.post(uiUpdater);
                                }
                                try {
                                    Thread.sleep(250);
                                } catch (Exception e) {
                                    Log.e(TAG, "Seek update, Wait exception:" + e.getMessage());
                                    bret = false;
                                }
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Seek update, player exception:" + e.getMessage());
                        }
                    }
                };
                // Copies the poller's values into the view and repaints it, on the handler's
                // thread.
                uiUpdater = new Runnable() {
                    public void run() {
                        view.progressPx = progressPx;
                        view.updateSeekDot();
                        view.setTimes((int) durationSec, (int) positionSec);
                        view.invalidate();
                    }
                };
                playbackThread = new Thread(seekUpdater);
                playbackThread.start();
                ready = true;
            }
        }
        return ready;
    }

    public void resume() {
        if (mediaPlayer != null) mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    /**
     * Unlike the play/pause button, this leaves the poller thread and the button icon as they are.
     */
    public void togglePause() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) pause();
        else resume();
    }

    /**
     * stopRequested is set before releasing so the poller leaves its loop, and the interrupt cuts
     * short its 250 ms sleep. Player exceptions are ignored and onPlaybackStopped is still called.
     */
    public void stop() {
        stopRequested = true;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
        }
        if (playbackThread != null) {
            playbackThread.interrupt();
            playbackThread = null;
        }
        if (view != null)
            view.progressPx = 0;
        state = 0;
        progressPx = 0;
        callbacks.onPlaybackStopped();
    }

    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "Completed");
        stopRequested = true;

        // Released here and the field cleared, so later calls see no player.
        if (mediaPlayer == mp) mediaPlayer = null;
        mp.release();
        // 3 marks natural completion, distinct from the 0 set by stop.
        state = 3;
        callbacks.onPlaybackStopped();
    }

    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        Log.v(TAG, "Surface changed called");
    }

    public void surfaceCreated(SurfaceHolder arg0) {
        Log.v(TAG, "Surface destroyed called");
    }

    public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.v(TAG, "Surface destroyed called");
    }

    public class PlayPauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (mediaPlayer != null)
                if (mediaPlayer.isPlaying()) {
                    view.showPlayIcon();
                    mediaPlayer.pause();
                    // Pausing ends the poller; resuming starts a fresh one from the same
                    // seekUpdater.
                    if (playbackThread != null) {
                        playbackThread.interrupt();
                        playbackThread = null;
                    }
                } else {
                    view.showPauseIcon();
                    mediaPlayer.start();
                    playbackThread = new Thread(seekUpdater);
                    playbackThread.start();
                }
        }
    }

    public class ReplayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            view.showPauseIcon();

            // The old poller is interrupted first so only one thread posts updates after the
            // restart.
            if (playbackThread != null) {
                playbackThread.interrupt();
                playbackThread = null;
            }

            progressPx = 0;
            view.progressPx = 0;
            view.updateSeekDot();
            if (mediaPlayer != null) mediaPlayer.seekTo(0);
            playbackThread = new Thread(seekUpdater);
            playbackThread.start();
        }
    }

    public class StopClickListener implements View.OnClickListener {
        public void onClick(View v) {
            stop();
        }
    }
}
