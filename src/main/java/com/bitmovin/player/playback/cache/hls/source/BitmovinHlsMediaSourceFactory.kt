/*
 * Wraps a stock HLS media source factory and forwards each setter to it. The MediaSourceFactory
 * members are delegated to that same instance, so settings made either way land on one wrapped
 * factory. Each setter returns this wrapper, so calls chain.
 */
package com.bitmovin.player.playback.cache.hls.source

import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker

/** Makes the player's HLS media sources (stock HlsMediaSource.Factory is final, so it is wrapped). */
class BitmovinHlsMediaSourceFactory private constructor(private val factory: HlsMediaSource.Factory) :
    MediaSourceFactory by factory {
    /**
     * Builds the wrapped factory around one data source factory, used by default for playlists and
     * segments alike.
     */
    constructor(dataSourceFactory: HlsDataSourceFactory) : this(HlsMediaSource.Factory(dataSourceFactory))

    fun setExtractorFactory(extractorFactory: HlsExtractorFactory) = apply { factory.setExtractorFactory(extractorFactory) }

    fun setCompositeSequenceableLoaderFactory(loaderFactory: CompositeSequenceableLoaderFactory) = apply {
        factory.setCompositeSequenceableLoaderFactory(loaderFactory)
    }

    fun setPlaylistTrackerFactory(trackerFactory: HlsPlaylistTracker.Factory) = apply { factory.setPlaylistTrackerFactory(trackerFactory) }
}
