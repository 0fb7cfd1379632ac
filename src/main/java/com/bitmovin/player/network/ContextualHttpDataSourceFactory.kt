package com.bitmovin.player.network

import android.content.Context
import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * A [DataSource.Factory] that provides [ContextualDataSource]s, which receive the application [context]
 * besides the data sources of the [baseFactory].
 * This effectively acts as a wrapper around the [transferListener] and [baseFactory].
 *
 * @param context The current player context. Only its application context is kept.
 * @param transferListener The [TransferListener] to attach to listen for asynchronous loads.
 * @param baseFactory The base [DataSource.Factory] used to wrap all data sources.
 */
internal class ContextualHttpDataSourceFactory(
    context: Context,
    private val transferListener: TransferListener?,
    private val baseFactory: DataSource.Factory
) : HttpRequestDataSourceFactory {
    /**
     * Only the application context is kept, so an Activity context passed in is not held beyond
     * its lifetime.
     */
    private val context: Context = context.applicationContext

    /**
     * @param context The current player context.
     * @param userAgent The user-agent to set.
     * @param transferListener The [TransferListener] to attach to listen for asynchronous loads.
     */
    constructor(context: Context, userAgent: String?, transferListener: TransferListener?)
        : this(context, transferListener, UserAgentConfig(userAgent, transferListener))

    /**
     * This path ignores request types even when the base factory is typed, so inner sources get
     * their own default type.
     */
    override fun createDataSource(): ContextualDataSource {
        return ContextualDataSource(context, transferListener, baseFactory.createDataSource())
    }

    /**
     * The type is forwarded only if the base factory is typed; otherwise the untyped source is
     * wrapped and the type is dropped.
     */
    override fun createDataSourceForType(httpRequestType: HttpRequestType): DataSource {
        return ContextualDataSource(
            context,
            transferListener,
            (baseFactory as? TypedHttpDataSourceFactory)?.createDataSourceForType(httpRequestType) ?: baseFactory.createDataSource()
        )
    }
}
