package com.bitmovin.player.util.scte

import com.bitmovin.player.model.Metadata
import com.bitmovin.player.util.extensions.toSeconds
import com.google.android.exoplayer2.source.hls.playlist.ScteTag
import com.google.android.exoplayer2.metadata.Metadata as ExoMetadata

/** Makes the player's metadata from the engine's ID3 frames, event messages and SCTE-35 tags. */
object ScteTagConverter {
    /**
     * The tag's start offset is in microseconds, so 2_500_000 becomes 2.5 seconds.
     */
    fun convert(tag: ScteTag): Metadata = Metadata(listOf(tag), tag.startOffsetUs.toSeconds())

    fun convertId3(metadata: ExoMetadata, time: Double): Metadata = Metadata(metadata.entries(), time)

    fun convertEmsg(metadata: ExoMetadata, time: Double): Metadata = Metadata(metadata.entries(), time)

    /**
     * Entries are copied in index order; empty metadata gives an empty list.
     */
    private fun ExoMetadata.entries() = (0 until length()).map { get(it) }
}
