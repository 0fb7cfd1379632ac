/*
 * Wraps an HTTP data source to measure each request. open resets the timer and counters, read
 * tallies bytes and notes end of input, and close reports a DownloadMetric to the listener. Only
 * the last opened request is tracked, so it handles one open, read, close cycle at a time.
 */
package com.bitmovin.player.network

import android.os.SystemClock
import com.bitmovin.player.config.network.HttpRequestType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource

/** An HTTP data source that tells its listener what each request loaded once it closes. */
internal class ListeningHttpDataSource(
    private val requestType: HttpRequestType,
    val upstreamDataSource: HttpDataSource,
    private val listener: Listener?,
) : HttpDataSource by upstreamDataSource {

    interface Listener {
        fun onDownloadMetric(dataSource: ListeningHttpDataSource, downloadMetric: DownloadMetric)
    }

    private var dataSpec: DataSpec? = null
    private var startMs = 0L
    private var bytesLoaded = 0L
    private var completed = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        startMs = SystemClock.elapsedRealtime()
        bytesLoaded = 0
        completed = false
        return upstreamDataSource.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstreamDataSource.read(buffer, offset, length).also {
            // The end-of-input marker is negative, so it sets completed rather than being added to
            // the byte count.
            if (it == C.RESULT_END_OF_INPUT) completed = true else bytesLoaded += it
        }

    override fun close() {
        val spec = dataSpec
        val responseCode = upstreamDataSource.responseCode
        upstreamDataSource.close()
        // A repeated close reports nothing. A close after a failed open still reports, with
        // completed false.
        dataSpec = null
        if (spec == null) return
        // The duration is the elapsed realtime since open in seconds; for example, 2500 ms gives
        // 2.5.
        listener?.onDownloadMetric(
            this,
            DownloadMetric(
                requestType,
                spec.uri.toString(),
                (SystemClock.elapsedRealtime() - startMs) / 1000.0,
                responseCode,
                bytesLoaded,
                completed
            )
        )
    }
}
