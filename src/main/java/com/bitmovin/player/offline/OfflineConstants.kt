package com.bitmovin.player.offline

import com.bitmovin.player.offline.file.FileSource
import com.bitmovin.player.offline.file.StreamKeySource
import com.bitmovin.player.offline.file.TrackDeserializer
import com.google.android.exoplayer2.offline.StreamKey

/**
 * A stream line's first three fields must be integers, otherwise toInt throws, and a file path's
 * pieces are rejoined with colons.
 */
object OfflineConstants {
    /**
     * The kinds of line in a track state file: a stream of adaptive content
     * ("stream:period:group:track:state") and a whole file ("file:path:state").
     */
    @JvmField
    val TRACK_KEY_DESERIALIZERS = arrayOf(
        TrackDeserializer("stream") { StreamKeySource(StreamKey(it[0].toInt(), it[1].toInt(), it[2].toInt())) },
        TrackDeserializer("file") { FileSource(it.joinToString(":")) }
    )
}
