/*
 * Turns ExoPlayer Metadata into the player's MetadataEvent or MetadataParsedEvent. Both go through
 * one converter, which also labels the source type.
 */
package com.bitmovin.player.media.metadata

import com.bitmovin.player.api.event.data.MetadataEvent
import com.bitmovin.player.api.event.data.MetadataParsedEvent
import com.bitmovin.player.util.scte.ScteTagConverter
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.id3.Id3Frame

/**
 * Only the first entry decides the type: an Id3Frame gives ID3 conversion, and anything else is
 * treated as EMSG. Empty Metadata makes get(0) throw.
 */
private fun Metadata.toMetadataPair(time: Double): Pair<com.bitmovin.player.model.Metadata, String> =
    when (get(0)) {
        is Id3Frame -> ScteTagConverter.convertId3(this, time) to "ID3"
        else -> ScteTagConverter.convertEmsg(this, time) to "EMSG"
    }

internal fun Metadata.toBitmovinMetadataEvent(time: Double): MetadataEvent =
    toMetadataPair(time).let { (metadata, sourceType) ->
        MetadataEvent(metadata, sourceType)
    }

internal fun Metadata.toBitmovinMetadataParsedEvent(time: Double): MetadataParsedEvent =
    toMetadataPair(time).let { (metadata, sourceType) ->
        MetadataParsedEvent(metadata, sourceType)
    }
