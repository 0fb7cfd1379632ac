/*
 * Wraps an HTTP data source so each open adds the configured request headers. When the upstream
 * ends at another URI, it records the requested-to-final pair for later lookup. Everything else
 * goes to the upstream.
 */
package com.bitmovin.player.network

import android.net.Uri
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.network.NetworkConfiguration
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * An HTTP data source that sends the configured request headers and remembers where each request
 * was redirected to.
 */
internal class ConfiguredHttpDataSource(
    val requestType: HttpRequestType,
    private val upstream: HttpDataSource,
    private val networkConfiguration: NetworkConfiguration?
) : HttpDataSource by upstream, RedirectTrackingDataSource {
    /**
     * Keyed by the requested URI; entries are only added or overwritten.
     */
    private val redirects = HashMap<Uri, Uri>()

    override fun open(dataSpec: DataSpec): Long {
        val headers = networkConfiguration?.requestHeaders.orEmpty()
        val spec = if (headers.isEmpty()) dataSpec else dataSpec.withAdditionalHeaders(headers)
        return upstream.open(spec).also {
            // An open that stays on the requested URI records nothing, so lookups for it return
            // null.
            upstream.uri?.takeIf { it != dataSpec.uri }?.let { redirects[dataSpec.uri] = it }
        }
    }

    override fun getRedirectedUri(uri: Uri): Uri? = redirects[uri]
}
