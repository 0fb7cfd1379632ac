package com.bitmovin.player.playback.cache.dash.source

import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashChunkSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.ParsingLoadable

/**
 * Makes the player's DASH media sources. Stock DashMediaSource.Factory is final, so it is wrapped:
 * the settings it has are passed on; live edge correction, the manifest update interval and the
 * clock are the stream's own in a stock engine, so those settings are kept here only.
 */
class BitmovinDashMediaSourceFactory private constructor(private val factory: DashMediaSource.Factory) :
    MediaSourceFactory by factory {
    /**
     * Calls not wrapped here reach the stock factory through delegation.
     */
    constructor(chunkSourceFactory: DashChunkSource.Factory, manifestDataSourceFactory: DataSource.Factory) :
        this(DashMediaSource.Factory(chunkSourceFactory, manifestDataSourceFactory))

    var liveEdgeCorrectionEnabled = true
        private set
    var minUpdateIntervalMs = 0
        private set
    /**
     * Null until setTimeDelegate is called; nothing in this class clears it again.
     */
    var timeDelegate: DrmLicenseHandler? = null
        private set

    /**
     * With overridesManifest true, this delay replaces the delay the manifest suggests.
     */
    fun setLivePresentationDelayMs(delayMs: Long, overridesManifest: Boolean) = apply {
        factory.setLivePresentationDelayMs(delayMs, overridesManifest)
    }

    fun setLiveEdgeCorrectionEnabled(enabled: Boolean) = apply { liveEdgeCorrectionEnabled = enabled }

    fun setMinUpdateIntervalMs(intervalMs: Int) = apply { minUpdateIntervalMs = intervalMs }

    fun setTimeDelegate(delegate: DrmLicenseHandler) = apply { timeDelegate = delegate }

    /**
     * Each setter returns this factory, so calls can be chained.
     */
    fun setManifestParser(parser: ParsingLoadable.Parser<out DashManifest>) = apply { factory.setManifestParser(parser) }

    fun setCompositeSequenceableLoaderFactory(loaderFactory: CompositeSequenceableLoaderFactory) = apply {
        factory.setCompositeSequenceableLoaderFactory(loaderFactory)
    }
}
