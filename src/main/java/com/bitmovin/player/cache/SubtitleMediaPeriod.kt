/*
 * The player gets FileStreams from selectTracks and starts the single load through
 * continueLoading, which runs one FileLoadable on the Loader. onLoadCompleted stores the bytes in
 * sample and sets loadingFinished, and both fields drive what every stream returns. onLoadError
 * chooses among retrying, ending the stream and failing. Preparation completes at once, so no
 * loading happens until the player asks for it.
 */
package com.bitmovin.player.cache

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.FormatHolder
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.decoder.DecoderInputBuffer
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.SampleStream
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.Loader
import com.google.android.exoplayer2.upstream.StatsDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.IOException

/**
 * The period of a side-loaded subtitle file: one track of the given format whose single sample,
 * at time 0, is the whole file, loaded once when the player first asks for media. A load error
 * ends the stream when [treatLoadErrorsAsEndOfStream], else it is thrown once retries are spent.
 */
internal class SubtitleMediaPeriod(
    private val dataSpec: DataSpec,
    private val dataSourceFactory: DataSource.Factory,
    private val transferListener: TransferListener?,
    private val format: Format,
    private val durationUs: Long,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val eventDispatcher: MediaSourceEventListener.EventDispatcher,
    private val treatLoadErrorsAsEndOfStream: Boolean,
) : MediaPeriod, Loader.Callback<SubtitleMediaPeriod.FileLoadable> {
    /**
     * One group holding the single format, so every selection points at it.
     */
    private val trackGroups = TrackGroupArray(TrackGroup(format))
    /**
     * Streams currently handed out, tracked so that seekToUs can rewind each one.
     */
    private val streams = mutableListOf<FileStream>()
    private val loader = Loader("SubtitleMediaPeriod")
    /**
     * Set after a successful load, or after a load error treated as end of stream; once set, no
     * further load starts and streams report ready.
     */
    private var loadingFinished = false
    /**
     * The whole file; it stays null until a load completes, and remains null after an error
     * treated as end of stream.
     */
    private var sample: ByteArray? = null

    /**
     * Releasing the loader cancels any load in progress and shuts down its loading thread.
     */
    fun release() = loader.release()

    /**
     * Nothing needs fetching before tracks are known, so preparation completes within this call.
     */
    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) = callback.onPrepared(this)

    /**
     * Preparation has no step that can fail.
     */
    override fun maybeThrowPrepareError() = Unit

    override fun getTrackGroups() = trackGroups

    override fun selectTracks(
        selections: Array<ExoTrackSelection>,
        mayRetainStreamFlags: BooleanArray,
        sampleStreams: Array<SampleStream>,
        streamResetFlags: BooleanArray,
        positionUs: Long
    ): Long {
        // Both arrays hold nulls: no selection, no stream.
        @Suppress("UNCHECKED_CAST") val streams = sampleStreams as Array<SampleStream?>
        // For example, if slot 0 holds an old stream, has a selection and may not be retained, the
        // old stream is removed, a new FileStream replaces it, and its reset flag becomes true.
        for (i in selections.indices) {
            val selection: ExoTrackSelection? = selections[i]
            if (streams[i] != null && (selection == null || !mayRetainStreamFlags[i])) {
                this.streams.remove(streams[i])
                streams[i] = null
            }
            if (streams[i] == null && selection != null) {
                streams[i] = FileStream().also { this.streams.add(it) }
                streamResetFlags[i] = true
            }
        }
        // The only sample sits at time 0, so the requested position is returned unchanged.
        return positionUs
    }

    /**
     * The single sample is kept for the period's whole life.
     */
    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) = Unit

    override fun reevaluateBuffer(positionUs: Long) = Unit

    override fun readDiscontinuity() = C.TIME_UNSET

    /**
     * Clearing sampleSent lets each stream serve the file again without resending the format. The
     * one sample at time 0 is replayed whatever the target.
     */
    override fun seekToUs(positionUs: Long): Long {
        streams.forEach { it.rewind() }
        return positionUs
    }

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters) = positionUs

    /**
     * All or nothing: end of source once loading has finished (even with no data), otherwise 0.
     */
    override fun getBufferedPositionUs() = if (loadingFinished) C.TIME_END_OF_SOURCE else 0L

    /**
     * While a load runs or after it ends there is nothing more to request; otherwise 0 signals
     * that loading should continue from the start.
     */
    override fun getNextLoadPositionUs() = if (loadingFinished || loader.isLoading) C.TIME_END_OF_SOURCE else 0L

    override fun isLoading() = loader.isLoading

    override fun continueLoading(positionUs: Long): Boolean {
        // Starts at most one load, and returns false when loading is done, already running, or has
        // ended in a fatal error.
        if (loadingFinished || loader.isLoading || loader.hasFatalError()) return false
        val dataSource = dataSourceFactory.createDataSource()
        // The optional listener is added to each new data source so that this transfer is reported
        // to it.
        transferListener?.let(dataSource::addTransferListener)
        val loadable = FileLoadable(dataSpec, dataSource)
        // The policy's minimum retry count for media is given to the loader as the number of
        // retryable errors tolerated before maybeThrowError rethrows.
        val elapsedRealtimeMs = loader.startLoading(loadable, this, loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
        eventDispatcher.loadStarted(LoadEventInfo(loadable.id, dataSpec, elapsedRealtimeMs), C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, format, C.SELECTION_REASON_UNKNOWN, null, 0, durationUs)
        return true
    }

    override fun onLoadCompleted(loadable: FileLoadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        // The bytes are stored before loadingFinished is set, because readiness comes from the
        // flag and readData then expects sample to be present.
        sample = loadable.data
        loadingFinished = true
        eventDispatcher.loadCompleted(loadable.eventInfo(elapsedRealtimeMs, loadDurationMs), C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, format, C.SELECTION_REASON_UNKNOWN, null, 0, durationUs)
        // Tells the policy this load task is over, so it can drop what it tracked for this id.
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.id)
    }

    override fun onLoadCanceled(loadable: FileLoadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
        // The cancel event carries no format, unlike the start, completion and error events.
        eventDispatcher.loadCanceled(loadable.eventInfo(elapsedRealtimeMs, loadDurationMs), C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, null, C.SELECTION_REASON_UNKNOWN, null, 0, durationUs)
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.id)
    }

    /**
     * Example: with a minimum retry count of 3 and a finite delay, errors 1 and 2 retry. At error
     * 3 retriesSpent becomes true, so the load ends as end of stream when that option is set;
     * otherwise it keeps retrying with the delay.
     */
    override fun onLoadError(loadable: FileLoadable, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): Loader.LoadErrorAction {
        val info = loadable.eventInfo(elapsedRealtimeMs, loadDurationMs)
        // MediaLoadData takes milliseconds, so the duration is converted here, while the
        // dispatcher methods take microseconds.
        val loadData = MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, format, C.SELECTION_REASON_UNKNOWN, null, 0, C.usToMs(durationUs))
        val retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(info, loadData, error, errorCount))
        // A TIME_UNSET delay means the policy wants no retry at all.
        val retriesSpent = retryDelayMs == C.TIME_UNSET || errorCount >= loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)
        val action = when {
            // With loadingFinished set and sample still null, streams turn ready and read end of
            // stream.
            treatLoadErrorsAsEndOfStream && retriesSpent -> Loader.DONT_RETRY.also { loadingFinished = true }
            retryDelayMs != C.TIME_UNSET -> Loader.createRetryAction(false, retryDelayMs)
            else -> Loader.DONT_RETRY_FATAL
        }
        // The final flag is true whenever no retry follows this error.
        eventDispatcher.loadError(info, loadData, error, !action.isRetry)
        // Only a final outcome concludes the task with the policy; a retry keeps it open.
        if (!action.isRetry) loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.id)
        return action
    }

    /** Hands out the format, then the file as one key frame at time 0, then the end of the stream. */
    private inner class FileStream : SampleStream {
        /**
         * formatSent survives rewinds, so the format is given again only when FLAG_REQUIRE_FORMAT
         * asks for it.
         */
        private var formatSent = false
        private var sampleSent = false

        fun rewind() {
            sampleSent = false
        }

        /**
         * Ready once loading is finished, with or without data, so a read yields either the sample
         * or end of stream.
         */
        override fun isReady() = loadingFinished

        override fun maybeThrowError() {
            // With errors treated as end of stream, load errors are never rethrown from the
            // stream.
            if (!treatLoadErrorsAsEndOfStream) loader.maybeThrowError()
        }

        override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
            // Reads return, in order: the format, then nothing until the file loads, then the
            // sample once, then end of stream on every later read.
            if (!formatSent || readFlags and SampleStream.FLAG_REQUIRE_FORMAT != 0) {
                formatHolder.format = format
                formatSent = true
                return C.RESULT_FORMAT_READ
            }
            val data = sample
            // End of stream comes after the sample has been consumed, or when loading ended
            // without data.
            if (sampleSent || (loadingFinished && data == null)) {
                buffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM)
                return C.RESULT_BUFFER_READ
            }
            if (data == null) return C.RESULT_NOTHING_READ
            buffer.addFlag(C.BUFFER_FLAG_KEY_FRAME)
            buffer.timeUs = 0
            // With FLAG_OMIT_SAMPLE_DATA only the flags and time are set, and no bytes are copied.
            if (readFlags and SampleStream.FLAG_OMIT_SAMPLE_DATA == 0) {
                buffer.ensureSpaceForWrite(data.size)
                buffer.data!!.put(data)
            }
            // A peek leaves sampleSent false, so the next read returns the same sample.
            if (readFlags and SampleStream.FLAG_PEEK == 0) sampleSent = true
            return C.RESULT_BUFFER_READ
        }

        override fun skipData(positionUs: Long): Int {
            // A target past 0 consumes the sample and counts one skipped sample. For example,
            // skipData(5_000_000) on a fresh stream returns 1, and a later sample read gives end
            // of stream. At 0, or once the sample is sent, nothing is skipped.
            if (positionUs <= 0 || sampleSent) return 0
            sampleSent = true
            return 1
        }
    }

    /** Reads the whole file. */
    internal class FileLoadable(private val dataSpec: DataSpec, dataSource: DataSource) : Loader.Loadable {
        /**
         * One id ties together this load's start, completion, cancel and error events and its
         * conclusion with the policy.
         */
        val id = LoadEventInfo.getNewId()
        /**
         * StatsDataSource records the URI, response headers and byte count that eventInfo reports.
         */
        private val dataSource = StatsDataSource(dataSource)
        var data: ByteArray? = null

        fun eventInfo(elapsedRealtimeMs: Long, loadDurationMs: Long) = LoadEventInfo(
            id, dataSpec, dataSource.lastOpenedUri, dataSource.lastResponseHeaders, elapsedRealtimeMs, loadDurationMs, dataSource.bytesRead
        )

        override fun cancelLoad() = Unit

        override fun load() {
            // Resetting the count makes each retry report only its own bytes.
            dataSource.resetBytesRead()
            try {
                dataSource.open(dataSpec)
                val bytes = java.io.ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                // Reads chunks of at most 4096 bytes until end of input; a 10,000-byte file might
                // arrive as 4096, 4096 and 1808 bytes.
                while (true) {
                    val read = dataSource.read(chunk, 0, chunk.size)
                    if (read == C.RESULT_END_OF_INPUT) break
                    bytes.write(chunk, 0, read)
                }
                // Assigned only after the whole file is read, so if open or read throws, data
                // keeps its prior value and the source is still closed.
                data = bytes.toByteArray()
            } finally {
                dataSource.close()
            }
        }
    }
}
