/*
 * Reads the stream duration of a Cast MediaInfo, treating negative values as live.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.util.TimeUtils;
import com.google.android.gms.cast.MediaInfo;

public final class MediaInfoUtil {
    public static final boolean isLiveStream(MediaInfo mediaInfo) {
        // A null MediaInfo counts as not live.
        return mediaInfo != null && mediaInfo.getStreamDuration() < 0;
    }

    public static final double getStreamDurationSeconds(MediaInfo mediaInfo) {
        Long streamDurationMs;

        if (mediaInfo == null) {
            streamDurationMs = null;
        } else {
            streamDurationMs = mediaInfo.getStreamDuration();
        }

        // Null input, zero and negative live durations all give 0.0; only positive milliseconds
        // are converted to seconds.
        if (streamDurationMs != null && streamDurationMs > 0) {
            return TimeUtils.millisToSeconds(streamDurationMs);
        } else {
            return 0.0;
        }
    }
}
