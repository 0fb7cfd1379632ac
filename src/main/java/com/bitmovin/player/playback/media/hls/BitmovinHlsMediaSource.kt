/*
 * Creates HLS media sources whose periods are BitmovinHlsMediaPeriod instances rather than the
 * stock HLS periods. ConfiguredFactory merges its own settings with the item's stream keys, tag
 * and DRM, builds a playlist tracker, and hands everything to the BitmovinHlsMediaSource
 * constructor, which passes it on unchanged to HlsMediaSource. createPeriod later reads those
 * inherited fields back and adds per-period event dispatchers to build each period.
 */
package com.bitmovin.player.playback.media.hls

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy

class BitmovinHlsMediaSource(
    mediaItem: MediaItem,
    dataSourceFactory: HlsDataSourceFactory,
    extractorFactory: HlsExtractorFactory,
    compositeSequenceableLoaderFactory: CompositeSequenceableLoaderFactory,
    drmSessionManager: DrmSessionManager,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    playlistTracker: HlsPlaylistTracker,
    allowChunklessPreparation: Boolean,
    metadataType: Int,
    useSessionKeys: Boolean,
) : HlsMediaSource(
    mediaItem,
    dataSourceFactory,
    extractorFactory,
    compositeSequenceableLoaderFactory,
    drmSessionManager,
    loadErrorHandlingPolicy,
    playlistTracker,
    allowChunklessPreparation,
    metadataType,
    useSessionKeys,
) {
    /**
     * Each call builds new media and DRM event dispatchers tied to the given id, so the period's
     * events are reported against it. It then passes them, with the source's stored configuration,
     * to a new BitmovinHlsMediaPeriod.
     */
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        val eventDispatcher: MediaSourceEventListener.EventDispatcher = createEventDispatcher(id)
        val drmEventDispatcher = createDrmEventDispatcher(id)
        return BitmovinHlsMediaPeriod(
            extractorFactory, playlistTracker, dataSourceFactory,
            mediaTransferListener, drmSessionManager, drmEventDispatcher,
            loadErrorHandlingPolicy, eventDispatcher, allocator,
            compositeSequenceableLoaderFactory, allowChunklessPreparation, metadataType, useSessionKeys
        )
    }

    class ConfiguredFactory(hlsDataSourceFactory: HlsDataSourceFactory) : HlsMediaSource.Factory(hlsDataSourceFactory) {
        override fun createMediaSource(mediaItem: MediaItem): HlsMediaSource {
            // The !! throws a NullPointerException when the item has no playback properties, so
            // items passed here must carry them.
            val playbackProperties = mediaItem.playbackProperties!!
            // The item's own stream keys take priority, and the factory's keys are used only when
            // the item lists none.
            val streamKeys =
                if (playbackProperties.streamKeys.isEmpty()) this.streamKeys else playbackProperties.streamKeys
            var playlistParserFactory: HlsPlaylistParserFactory = this.playlistParserFactory
            // When any keys are present, playlists are parsed through a filtering parser so that
            // only the listed streams remain.
            if (!streamKeys.isEmpty()) {
                playlistParserFactory = FilteringHlsPlaylistParserFactory(playlistParserFactory, streamKeys)
            }

            val builder = mediaItem.buildUpon()
            // Keys are written back only when they came from the factory; for example, an item
            // with no keys and a factory with two keys ends up carrying those two.
            if (playbackProperties.streamKeys.isEmpty() && !streamKeys.isEmpty()) {
                builder.setStreamKeys(streamKeys)
            }
            // The factory's tag is only applied when the item has none of its own
            var tag: Any? = this.tag
            tag = if (playbackProperties.tag != null) null else tag
            if (tag != null) {
                builder.setTag(tag)
            }
            val updatedMediaItem = builder.build()
            return BitmovinHlsMediaSource(
                updatedMediaItem,
                hlsDataSourceFactory,
                extractorFactory,
                compositeSequenceableLoaderFactory,
                drmSessionManager
                    ?: mediaSourceDrmHelper.create(mediaItem),
                loadErrorHandlingPolicy,
                playlistTrackerFactory.createTracker(
                    hlsDataSourceFactory, loadErrorHandlingPolicy,
                    playlistParserFactory
                ),
                allowChunklessPreparation,
                metadataType,
                useSessionKeys
            )
        }
    }
}
