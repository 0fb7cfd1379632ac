package com.bitmovin.player.network

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

/** Makes the HTTP data sources: with the user agent, timeouts and redirect rule, reporting transfers. */
internal class UserAgentConfig(
    private val userAgent: String?,
    private val bandwidthMeter: TransferListener?,
    private val connectTimeout: Int = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
    private val readTimeOut: Int = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
    private val crossProtocolRedirectEnabled: Boolean = false,
    /** Whether a playlist request's headers are also sent with the requests it leads to. */
    val allowPlaylistHeaderForwarding: Boolean = false,
) : HttpDataSource.BaseFactory() {
    /**
     * A fresh DefaultHttpDataSource is built on every call, so settings are fixed per source.
     * Cross-protocol redirects, such as https to http, stay off unless enabled.
     */
    override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource =
        DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(connectTimeout)
            .setReadTimeoutMs(readTimeOut)
            .setAllowCrossProtocolRedirects(crossProtocolRedirectEnabled)
            .setTransferListener(bandwidthMeter)
            .setDefaultRequestProperties(defaultRequestProperties.snapshot)
            .createDataSource()
}
