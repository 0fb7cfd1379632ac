/*
 * Keeps its own buffer limits, set and read in seconds but stored in microseconds, and applies
 * them when the player asks whether to keep loading or to start playback. shouldContinueLoading
 * checks, in order, the half-second floor, the continueLoading switch, the maximum and the minimum
 * before deferring to the parent. shouldStartPlayback uses only the fields held here.
 */
package com.bitmovin.player.playback;

import com.bitmovin.player.util.TimeUtils;
import com.bitmovin.player.util.time.CastSessionValidator;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.util.Util;

/**
 * Extends DefaultLoadControl to allow for exposure of its configurable parameters
 */
public class BufferLoadControl extends DefaultLoadControl {
    /**
     * When false, loading still runs until half a second is buffered, but goes no further,
     * whatever the limits are.
     */
    private boolean continueLoading = true;

    /**
     * DefaultLoadControl keeps its limits private and final, so they are held here and applied in
     * shouldContinueLoading and shouldStartPlayback.
     */
    private long minBufferUs = C.msToUs(DEFAULT_MIN_BUFFER_MS);
    private long maxBufferUs = C.msToUs(DEFAULT_MAX_BUFFER_MS);
    private long bufferForPlaybackUs = C.msToUs(DEFAULT_BUFFER_FOR_PLAYBACK_MS);
    private long bufferForPlaybackAfterRebufferUs = C.msToUs(DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
    private long backBufferDurationUs = C.msToUs(DEFAULT_BACK_BUFFER_DURATION_MS);

    /**
     * Overridden so callers of this LoadControl method get the back buffer set here instead of the
     * parent's own value.
     */
    @Override
    public long getBackBufferDurationUs() {
        return backBufferDurationUs;
    }

    public final double getBackBufferDuration() {
        return CastSessionValidator.microsecondsToSeconds(backBufferDurationUs);
    }

    public final double getMinBuffer() {
        return CastSessionValidator.microsecondsToSeconds(minBufferUs);
    }

    public final double getBufferForPlayback() {
        return CastSessionValidator.microsecondsToSeconds(bufferForPlaybackUs);
    }

    public final double getBufferForPlaybackAfterRebuffer() {
        return CastSessionValidator.microsecondsToSeconds(bufferForPlaybackAfterRebufferUs);
    }

    public final boolean getContinueLoading() {
        return continueLoading;
    }

    public final double getMaxBuffer() {
        return CastSessionValidator.microsecondsToSeconds(maxBufferUs);
    }

    /**
     * Setters store the value as given, with no range check, and each takes effect on the next
     * call that reads the field.
     */
    public final void setBackBufferDuration(double duration) {
        backBufferDurationUs = TimeUtils.secondsToMicroseconds(duration);
    }

    public final void setBufferForPlayback(double bufferPlayback) {
        bufferForPlaybackUs = TimeUtils.secondsToMicroseconds(bufferPlayback);
    }

    public final void setBufferForPlaybackAfterRebuffer(double bufferPlaybackAfterRebuffer) {
        bufferForPlaybackAfterRebufferUs = TimeUtils.secondsToMicroseconds(bufferPlaybackAfterRebuffer);
    }

    public final void setContinueLoading(boolean value) {
        continueLoading = value;
    }

    public final void setMaxBuffer(double maxBuffer) {
        maxBufferUs = TimeUtils.secondsToMicroseconds(maxBuffer);
    }

    public final void setMinBuffer(double minBuffer) {
        minBufferUs = TimeUtils.secondsToMicroseconds(minBuffer);
    }

    /**
     * A hard reset also frees the allocator, as when playback stops; a soft one keeps it.
     */
    public void reset(boolean resetAllocator) {
        if (resetAllocator) {
            super.onStopped();
        }
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        // Stock ExoPlayer fails as stuck when it buffers under half a second and nothing loads, so
        // that much always loads.
        if (bufferedDurationUs < 500_000) {
            return true;
        }
        // Reached only with at least half a second buffered, so turning loading off never drops
        // the buffer below that floor.
        if (!continueLoading) {
            return continueLoading;
        }
        // The maximum wins over the minimum: with min 30 s and max 20 s, 25 s buffered returns
        // false here.
        if (bufferedDurationUs >= maxBufferUs) {
            return false;
        }
        // Below the minimum this always loads; between the two limits the parent decides by its
        // own rules.
        return bufferedDurationUs < minBufferUs
                || super.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        // Converts media time to play time at the current speed, so 4 s of media at speed 2.0
        // counts as 2 s.
        long bufferedPlayoutUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed);
        long minBufferForStartUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        // For live streams the threshold is capped at half the target offset: an offset of 6 s and
        // a threshold of 10 s give 3 s.
        if (targetLiveOffsetUs != C.TIME_UNSET) {
            minBufferForStartUs = Math.min(targetLiveOffsetUs / 2, minBufferForStartUs);
        }
        // A threshold of zero or less starts playback at once, even with an empty buffer.
        return minBufferForStartUs <= 0 || bufferedPlayoutUs >= minBufferForStartUs;
    }

}
