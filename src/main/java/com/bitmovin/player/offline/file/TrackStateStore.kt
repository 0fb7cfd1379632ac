package com.bitmovin.player.offline.file

import com.google.android.exoplayer2.offline.StreamKey
import java.io.File
import java.io.IOException

/** What a stored track is: a stream of adaptive content or a whole file. */
interface DownloadSource<T> {
    val value: T
}

class StreamKeySource(override val value: StreamKey) : DownloadSource<StreamKey>

class FileSource(override val value: String) : DownloadSource<String>

/** A stored track and its download state (one of Download's states). */
class OfflineTrack(val source: DownloadSource<*>, val state: Int)

/** Reads one kind of line of a track state file, named by its first field. */
class TrackDeserializer(val kind: String, val read: (List<String>) -> DownloadSource<*>)

/**
 * The downloaded tracks of one content, one per line: the kind, its fields and the download
 * state, split by ':'. A missing file holds no tracks.
 */
class TrackStateStore(val file: File) {
    @Throws(IOException::class)
    fun load(vararg deserializers: TrackDeserializer): Array<OfflineTrack> {
        if (!file.exists()) {
            return emptyArray()
        }
        return file.readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            val fields = line.split(':')
            // The last field is the state; one line whose last field is not a number fails the
            // whole load.
            val state = fields.last().toIntOrNull() ?: throw IOException("Invalid track state: $line")
            // For example, "stream:0:1:2:3" with a "stream" deserializer reads [0, 1, 2] with
            // state 3; lines of unknown kinds are dropped.
            deserializers.firstOrNull { it.kind == fields[0] }?.let { OfflineTrack(it.read(fields.subList(1, fields.size - 1)), state) }
        }.toTypedArray()
    }
}
