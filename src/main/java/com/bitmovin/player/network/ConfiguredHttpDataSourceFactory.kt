package com.bitmovin.player.network

import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.network.NetworkConfiguration
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * A [HttpDataSource.Factory] that wraps a [baseFactory] to create [ConfiguredHttpDataSource]s,
 * providing request manipulation based on the [networkConfiguration] using [ConfiguredHttpDataSource].
 *
 * @param requestType The [HttpRequestType] produced by the resulting [ConfiguredHttpDataSource].
 * @param baseFactory The [HttpDataSource.Factory] that supplies the base data sources for this factory.
 * @param networkConfiguration The [NetworkConfiguration] associated with configuring request creation.
 */
internal class ConfiguredHttpDataSourceFactory(
    private val requestType: HttpRequestType,
    private val baseFactory: HttpDataSource.Factory,
    private val networkConfiguration: NetworkConfiguration?
) : HttpDataSource.Factory, TypedHttpDataSourceFactory {
    /**
     * When the base factory is typed, the request type is passed down so inner wrappers see the
     * same type. Otherwise a plain base source is wrapped.
     */
    override fun createDataSourceForType(httpRequestType: HttpRequestType): HttpDataSource {
        return ConfiguredHttpDataSource(
            httpRequestType,
            (baseFactory as? TypedHttpDataSourceFactory)?.createDataSourceForType(httpRequestType) as HttpDataSource? ?: baseFactory.createDataSource(),
            networkConfiguration
        )
    }

    /**
     * Untyped creation always uses the request type fixed at construction.
     */
    override fun createDataSource(): HttpDataSource = createDataSourceForType(requestType)

    /**
     * Default request properties live only in baseFactory, so changes here also affect any other
     * user of that factory.
     */
    override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>) = apply {
        baseFactory.setDefaultRequestProperties(defaultRequestProperties)
    }

    override fun getDefaultRequestProperties(): HttpDataSource.RequestProperties = baseFactory.defaultRequestProperties
}
