/*
 * Lets the owner react when a source is ready and when playback stops.
 */
package com.welvelia.activities.controls;

public interface PlayerCallbacks {
    void onSourceReady();
    void onPlaybackStopped();
}
