/*
 * Holds the download state of single tracks, keyed by the TrackKey that StreamKeyMapper derives
 * from a StreamKey, so stream keys mapping to one TrackKey share a state. NOT_DOWNLOADED is never
 * stored: setting it removes the entry, and a missing key reads back as NOT_DOWNLOADED.
 */
package com.bitmovin.player.offline.download

import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.google.android.exoplayer2.offline.StreamKey
import java.util.concurrent.ConcurrentHashMap

internal open class OptionStateStore {

    private val stateMap = ConcurrentHashMap<TrackKey, OfflineOptionEntryState>()

    fun getState(key: StreamKey): OfflineOptionEntryState {
        return stateMap[StreamKeyMapper.toTrackKey(key)] ?: OfflineOptionEntryState.NOT_DOWNLOADED
    }

    fun setState(key: StreamKey, value: OfflineOptionEntryState) {
        if (value == OfflineOptionEntryState.NOT_DOWNLOADED) {
            stateMap.remove(StreamKeyMapper.toTrackKey(key))
        } else {
            stateMap[StreamKeyMapper.toTrackKey(key)] = value
        }
    }

    open fun clear() {
        stateMap.clear()
    }
}
