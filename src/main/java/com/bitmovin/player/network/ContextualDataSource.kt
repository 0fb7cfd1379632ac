package com.bitmovin.player.network

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * Reads files, assets and content URIs through the context and everything else through the
 * upstream source; transfers are reported to the transfer listener.
 */
internal class ContextualDataSource(
    context: Context,
    transferListener: TransferListener?,
    upstream: DataSource
) : DataSource by DefaultDataSource(context, upstream) {
    init {
        // The listener is registered once, at construction, on the wrapped DefaultDataSource, and
        // with a null listener no transfers are reported.
        transferListener?.let { addTransferListener(it) }
    }
}
