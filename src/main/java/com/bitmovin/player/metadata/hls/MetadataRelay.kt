/*
 * Forwards ExoPlayer metadata to player listeners in two steps: handleMetadata records the time
 * each Metadata object belongs to and emits a parsed event, and onMetadata later emits the
 * metadata event stamped with that recorded time. Both steps drop everything while the supplied
 * predicate is false and skip empty metadata.
 */
package com.bitmovin.player.metadata.hls

import com.bitmovin.player.api.event.listener.OnMetadataListener
import com.bitmovin.player.api.event.listener.OnMetadataParsedListener
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.media.metadata.toBitmovinMetadataEvent
import com.bitmovin.player.media.metadata.toBitmovinMetadataParsedEvent
import com.bitmovin.player.metadata.MetadataOutputListener
import com.google.android.exoplayer2.metadata.Metadata

internal class MetadataRelay(
    private val shouldRelayMetadata: () -> Boolean,
    private val eventEmitter: EventEmitter,
    private val timeService: TimeService
) : MetadataOutputListener {

    /**
     * Keyed by Metadata equality; entries stay until clearMetadataTimes, so the map grows with
     * every parsed item of a source.
     */
    private val timesByMetadata = mutableMapOf<Metadata, Double>()

    override fun handleMetadata(exoMetadata: Metadata, metadataTime: Double) {
        if (shouldRelayMetadata().not() || exoMetadata.length() == 0) {
            return
        }

        timesByMetadata[exoMetadata] = metadataTime

        eventEmitter.dispatchEvent(
            OnMetadataParsedListener::class,
            exoMetadata.toBitmovinMetadataParsedEvent(metadataTime)
        )
    }

    override fun onMetadata(exoMetadata: Metadata) {
        if (shouldRelayMetadata().not() || exoMetadata.length() == 0) {
            return
        }

        eventEmitter.dispatchEvent(
            OnMetadataListener::class,
            exoMetadata.toBitmovinMetadataEvent(getMetadataTime(exoMetadata))
        )
    }

    fun clearMetadataTimes() {
        timesByMetadata.clear()
    }

    private fun getMetadataTime(metadata: Metadata): Double {
        // Falls back to the time service's current time when the metadata was never recorded or
        // the times were cleared in between.
        return timesByMetadata[metadata] ?: timeService.getCurrentTime()
    }
}
