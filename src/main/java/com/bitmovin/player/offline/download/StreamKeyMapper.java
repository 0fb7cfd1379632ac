/*
 * Converts a library StreamKey into a TrackKey with the same period, group and track indices,
 * giving a value whose equality compares fields.
 */
package com.bitmovin.player.offline.download;

import com.google.android.exoplayer2.offline.StreamKey;

public final class StreamKeyMapper {
    public static final TrackKey toTrackKey(StreamKey key) {
        return createTrackKey(key);
    }

    private static final TrackKey createTrackKey(StreamKey key) {
        return new TrackKey(key.periodIndex, key.groupIndex, key.trackIndex);
    }
}
