/*
 * Holds playback settings: autoplay and mute default to false, and the seek mode stays null until
 * set.
 */
package com.bitmovin.player.config;

import com.google.android.exoplayer2.SeekParameters;

public class PlaybackConfiguration {
    private boolean autoplayEnabled;
    private boolean muted;
    /**
     * SeekParameters is ExoPlayer's type for how far a seek may move to reach a key frame.
     */
    private SeekParameters seekMode;

    public boolean isAutoplayEnabled() { return autoplayEnabled; }

    public void setAutoplayEnabled(boolean autoplayEnabled) { this.autoplayEnabled = autoplayEnabled; }

    public boolean isMuted() { return muted; }

    public void setMuted(boolean muted) { this.muted = muted; }

    /** How seeks snap to key frames; null keeps the engine's default (exact). */
    public SeekParameters getSeekMode() { return seekMode; }

    public void setSeekMode(SeekParameters seekMode) { this.seekMode = seekMode; }
}
