package com.bitmovin.player.playback.cache.smooth.source

import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Makes the player's Smooth Streaming media sources: chunks load through the first factory, the
 * manifest through the second (stock SsMediaSource.Factory is final, so it is wrapped).
 */
class BitmovinSsMediaSourceFactory private constructor(private val factory: SsMediaSource.Factory) :
    MediaSourceFactory by factory {
    /**
     * The chunk factory is wrapped in a default chunk source factory; the manifest factory is
     * passed on as is.
     */
    constructor(chunkDataSourceFactory: DataSource.Factory, manifestDataSourceFactory: DataSource.Factory) :
        this(SsMediaSource.Factory(DefaultSsChunkSource.Factory(chunkDataSourceFactory), manifestDataSourceFactory))

    fun setCompositeSequenceableLoaderFactory(loaderFactory: CompositeSequenceableLoaderFactory) = apply {
        factory.setCompositeSequenceableLoaderFactory(loaderFactory)
    }

    /**
     * Passed on to the stock factory; each setter returns this one for chaining.
     */
    fun setLivePresentationDelayMs(delayMs: Long) = apply { factory.setLivePresentationDelayMs(delayMs) }
}
