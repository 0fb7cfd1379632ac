package com.bitmovin.player.network

import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.upstream.DataSource

/** A data source factory whose sources know what kind of request they make. */
interface TypedHttpDataSourceFactory {
    /**
     * Callers pass the kind of request so each source's requests can be told apart.
     */
    fun createDataSourceForType(httpRequestType: HttpRequestType): DataSource
}
