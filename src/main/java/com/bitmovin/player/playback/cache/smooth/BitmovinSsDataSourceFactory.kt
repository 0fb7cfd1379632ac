package com.bitmovin.player.playback.cache.smooth

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.network.TypedHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSource

/** The data sources of Smooth Streaming chunks: requests made through it are media requests. */
class BitmovinSsDataSourceFactory(private val dataSourceFactory: DataSource.Factory) : DataSource.Factory {
    /**
     * A typed factory marks each request MEDIA_VIDEO; any other factory makes its usual untyped
     * source.
     */
    override fun createDataSource(): DataSource =
        (dataSourceFactory as? TypedHttpDataSourceFactory)?.createDataSourceForType(HttpRequestType.MEDIA_VIDEO)
            ?: dataSourceFactory.createDataSource()
}
