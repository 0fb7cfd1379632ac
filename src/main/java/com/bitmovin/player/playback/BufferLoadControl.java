package com.bitmovin.player.playback;

import com.bitmovin.player.util.TimeUtils2;
import com.bitmovin.player.util.time.CastSessionValidator;
import com.google.android.exoplayer2.DefaultLoadControl;

/**
 * Extends DefaultLoadControl to allow for exposure of its configurable parameters
 */
public class BufferLoadControl extends DefaultLoadControl {
    /**
     * When false, loading stops regardless of the buffer thresholds in the parent class.
     */
    private boolean continueLoading = true;

    /**
     * Durations are held in microseconds and exposed here in seconds, so 30 s is stored as
     * 30000000 us.
     */
    public final double getBackBufferDuration() {
        return CastSessionValidator.microsecondsToSeconds(backBufferDurationUs);
    }

    public final double getMaxBuffer() {
        return CastSessionValidator.microsecondsToSeconds(maxBufferUs);
    }

    /**
     * Setters take seconds and change the parent fields directly; nothing checks the ordering of
     * min and max buffer.
     */
    public final void setBackBufferDuration(double duration) {
        backBufferDurationUs = TimeUtils2.secondsToMicroseconds(duration);
    }

    public final void setBufferForPlayback(double bufferPlayback) {
        bufferForPlaybackUs = TimeUtils2.secondsToMicroseconds(bufferPlayback);
    }

    public final void setBufferForPlaybackAfterRebuffer(double bufferPlaybackAfterRebuffer) {
        bufferForPlaybackAfterRebufferUs = TimeUtils2.secondsToMicroseconds(bufferPlaybackAfterRebuffer);
    }

    public final void setContinueLoading(boolean value) {
        continueLoading = value;
    }

    public final void setMaxBuffer(double maxBuffer) {
        maxBufferUs = TimeUtils2.secondsToMicroseconds(maxBuffer);
    }

    public final void setMinBuffer(double minBuffer) {
        minBufferUs = TimeUtils2.secondsToMicroseconds(minBuffer);
    }

    @Override
    public void reset(boolean targetBufferBytesOverwrite) {
        super.reset(targetBufferBytesOverwrite);
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        // Returns false at once, skipping the parent buffer-size checks.
        if (!continueLoading) {
            return continueLoading;
        }
        return super.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
    }

}
