package com.bitmovin.player.offline

import com.google.android.exoplayer2.offline.StreamKey

/** A stream key with the track type of its stream (StreamKey itself is final). */
class OfflineStreamKey(periodIndex: Int, groupIndex: Int, trackIndex: Int, val type: Int) {
    /**
     * The wrapped key holds only the three indices; the type lives on this class alone.
     */
    val streamKey = StreamKey(periodIndex, groupIndex, trackIndex)
}
