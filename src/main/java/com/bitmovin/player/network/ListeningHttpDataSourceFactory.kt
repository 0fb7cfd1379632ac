package com.bitmovin.player.network

import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * A [HttpDataSource.Factory] that wraps a [baseFactory] to create [ListeningHttpDataSource]s,
 * providing request manipulation using [ListeningHttpDataSource].
 *
 * @param requestType The [HttpRequestType] produced by the resulting [ListeningHttpDataSource].
 * @param baseFactory The [HttpDataSource.Factory] that supplies the base data sources for this factory.
 * @param listener The [ListeningHttpDataSource.Listener] associated with
 * request manipulation capabilities.
 */
internal class ListeningHttpDataSourceFactory(
    private val requestType: HttpRequestType,
    private val baseFactory: HttpDataSource.Factory,
    private val listener: ListeningHttpDataSource.Listener?,
) : HttpDataSource.Factory, TypedHttpDataSourceFactory {
    /**
     * The request type is passed down when the base factory is typed, so nested wrappers agree on
     * it. A null listener is passed through unchanged.
     */
    override fun createDataSourceForType(httpRequestType: HttpRequestType): HttpDataSource {
        return ListeningHttpDataSource(
            httpRequestType,
            (baseFactory as? TypedHttpDataSourceFactory)
                ?.createDataSourceForType(httpRequestType) as HttpDataSource?
                ?: baseFactory.createDataSource(),
            listener
        )
    }

    /**
     * Untyped creation always uses the request type fixed at construction.
     */
    override fun createDataSource(): HttpDataSource = createDataSourceForType(requestType)

    /**
     * Default request properties are kept only in baseFactory, so changes here affect every source
     * it creates.
     */
    override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>) = apply {
        baseFactory.setDefaultRequestProperties(defaultRequestProperties)
    }

    override fun getDefaultRequestProperties(): HttpDataSource.RequestProperties
        = baseFactory.defaultRequestProperties
}
