package com.bitmovin.player.cast;

import com.bitmovin.player.util.TimeUtils;
import com.google.android.gms.cast.MediaInfo;

public final class MediaInfoUtil {
    public static final boolean isLiveStream(MediaInfo mediaInfo) {
        // The cast framework reports a negative stream duration for live streams. A null mediaInfo
        // counts as not live.
        return mediaInfo != null && mediaInfo.getStreamDuration() < ((long) 0);
    }

    public static final double getStreamDurationSeconds(MediaInfo mediaInfo) {
        Long it;

        if (mediaInfo == null) {
            it = null;
        } else {
            it = mediaInfo.getStreamDuration();
        }

        // Zero, negative (live) and null durations all produce 0.0. A positive duration is given
        // in milliseconds, so 90000 becomes 90.0 seconds.
        if (it != null && it > 0) {
            return TimeUtils.millisToSeconds(it);
        } else {
            return 0.0;
        }
    }
}
