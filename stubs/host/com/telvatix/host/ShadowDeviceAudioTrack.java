/*
 * Stand-in for the device's audio output: Robolectric's AudioTrack shadow counts each frame as
 * played once it is written, so a player's audio clock, and with it the player's time, leaps ahead
 * by all the audio it has buffered. A device plays the frames at the track's sample rate: this
 * shadow moves the playback head with the clock while the track plays, never past the frames
 * written (an underrun holds it where the data ends).
 */
package com.telvatix.host;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {

    @RealObject private AudioTrack track;
    /** Frames played up to startedMs; startedMs is the clock time the track last started, -1 while it doesn't play. */
    private double playedFrames;
    private long startedMs = -1;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        if (startedMs >= 0) {
            long now = SystemClock.uptimeMillis();
            // Advances at the configured sample rate only; a device also follows setPlaybackRate
            // and the speed in playback params.
            playedFrames = Math.min(written, playedFrames + (now - startedMs) * track.getSampleRate() / 1000.0);
            startedMs = now;
        }
        return (int) playedFrames;
    }

    @Implementation
    protected void native_start() {
        startedMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        getPlaybackHeadPosition();
        startedMs = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedFrames = 0;
    }
}
