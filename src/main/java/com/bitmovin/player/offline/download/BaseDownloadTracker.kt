/*
 * Tracks the download of one offline content item and its optional thumbnail, and reports state,
 * progress, completion and errors to a single DownloadListener. At construction it builds a
 * cache-backed data source, registers with the download manager, and posts the DownloadHelper's
 * prepare call to its own handler thread. Once prepared, it loads persisted track states and
 * replays every stored download. After that, download-manager events filtered to this content
 * drive a progress tracker, whose callback notifies the listener. A read-write lock guards the
 * released flag: callbacks take the read lock and return if released, while release takes the
 * write lock to tear everything down once. Subclasses supply the source URI, the helper,
 * track-state handling and an initialization hook.
 */
package com.bitmovin.player.offline.download

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.download.OfflineStateListener
import com.bitmovin.player.offline.DownloadDataCodec
import com.bitmovin.player.offline.OfflineConstants
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.getCacheFolder
import com.bitmovin.player.offline.trackStateFile
import com.bitmovin.player.offline.file.FileSource
import com.bitmovin.player.offline.file.create
import com.bitmovin.player.offline.file.OfflineTrack
import com.bitmovin.player.offline.file.TrackStateStore
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.options.OfflineOptionsFactory
import com.bitmovin.player.offline.options.ThumbnailOfflineOptionEntry
import com.bitmovin.player.network.ContextualHttpDataSourceFactory
import com.bitmovin.player.util.ContentType.MimeType
import com.bitmovin.player.util.common.CastSessionValidator
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write

/**
 * Base tracker class to track and process downloads for disk caching.
 *
 * Call [release] when the tracker is no longer needed.
 */
@Suppress("detekt.LateinitUsage", "detekt.TooManyFunctions")
internal abstract class BaseDownloadTracker(
    protected val offlineContent: OfflineContent,
    userAgent: String,
    context: Context,
    protected val contentIndex: Int
) : DownloadHandler {

    /**
     * Plain HTTP source built from the context and user agent; it is the network fallback for the
     * cache source below.
     */
    private val upstreamFactory: DataSource.Factory = ContextualHttpDataSourceFactory(context, userAgent, null)
    /**
     * Reads through the cache that CacheRegistry returns for this content's cache folder, fetching
     * from the upstream HTTP source when needed.
     */
    private val cacheFactory: DataSource.Factory = CacheDataSourceFactory(
        CacheRegistry.getCache(offlineContent.getCacheFolder()),
        upstreamFactory
    )

    /**
     * Downloads whose request URI equals this value count as this content's main download in
     * handleDownloadChanged and handleDownloadRemoved.
     */
    val sourceUri: Uri = resolveSourceUri(offlineContent.sourceItem)
    /**
     * The helper gets the cache-backed factory, so preparation reads go through the content's
     * cache. Its prepare call is posted to the handler thread from init.
     */
    protected val downloadHelper: DownloadHelper = createDownloadHelper(cacheFactory)
    /**
     * Holds the persisted per-track states that loadTrackState reads once the helper is prepared.
     */
    private val trackStateStore: TrackStateStore = create(trackStateFile(offlineContent))
    /**
     * Only release takes the write lock. Callbacks take the read lock, so they can overlap each
     * other but never run during teardown.
     */
    private val stateLock = ReentrantReadWriteLock()

    /**
     * Set only by markPrepared and markFailed, and returned by both isPrepared and isDownloading.
     */
    private var prepared = false
    private var paused = false
    /**
     * Lets notifyActive and notifyInactive report each transition only once.
     */
    private var active = false
    private var released = false

    /**
     * Written by updateState, applyTrackState and resetState, and read whenever thumbnailEntry is
     * built.
     */
    protected var state: OfflineOptionEntryState = OfflineOptionEntryState.NOT_DOWNLOADED

    private val downloadManager: OfflineDownloadManager =
        DownloadRegistry.getOrCreateDownloadManager(offlineContent, context, userAgent)

    /**
     * Reports progress through progressListener, with 1000 passed as the update interval in
     * milliseconds.
     */
    protected val progressTracker = createProgressTracker(
        downloadManager,
        1000
    )

    // Background thread on which the download helper is prepared.
    private val handlerThread = HandlerThread("trackStateIOHandler")

    /**
     * Turns pause and resume of the whole download manager into the listener's onInactive and
     * onActive calls.
     */
    private val stateListener: OfflineStateListener = object : OfflineStateListener {
        override fun onDownloadsResumed() {
            this@BaseDownloadTracker.notifyActive()
        }

        override fun onDownloadsPaused() {
            this@BaseDownloadTracker.notifyInactive()
        }
    }

    private var listener: DownloadListener? = null

    /**
     * Forwards download-manager events into the lock-guarded handlers below.
     */
    private val downloadListener = object : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            this@BaseDownloadTracker.handleDownloadChanged(download)
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            this@BaseDownloadTracker.handleDownloadRemoved(download)
        }

        // Covers the case where the helper was prepared before the manager finished initializing;
        // markPrepared skips the resume in that case.
        override fun onInitialized(downloadManager: DownloadManager) {
            this@BaseDownloadTracker.resumeIfPrepared()
        }
    }

    /**
     * Progress is a percentage. Each value is reported, and from 100 upward the listener also gets
     * onCompleted and the tracker is reset. For example, 99.5 only reports progress, while 100
     * reports progress and then completion.
     */
    private val progressListener: (Float) -> Unit = { progress: Float ->
        this@BaseDownloadTracker.notifyProgress(progress)
        if (progress >= 100f) {
            this@BaseDownloadTracker.notifyFinished()
            progressTracker.reset()
        }
    }

    /**
     * Runs when the prepare call posted from init finishes, on success or failure.
     */
    private val helperCallback = object : DownloadHelper.Callback {
        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            this@BaseDownloadTracker.markFailed()
        }

        override fun onPrepared(helper: DownloadHelper) {
            this@BaseDownloadTracker.markPrepared()
        }
    }

    /**
     * Message handler to execute operations on IO thread.
     */
    private val handler: Handler

    /**
     * Built fresh on every read, so it always carries the current state. It is null when the
     * source has no thumbnail track.
     */
    val thumbnailEntry: ThumbnailOfflineOptionEntry?
        get() {
            val thumbnailTrack = offlineContent.sourceItem.thumbnailTrack
            return if (thumbnailTrack != null) {
                OfflineOptionsFactory.createThumbnailEntry(
                    thumbnailTrack.id,
                    state
                )
            } else {
                null
            }
        }

    /**
     * @return True if download state is updated, false otherwise.
     */
    protected fun resetState(): Boolean {
        // Example: DOWNLOADED becomes NOT_DOWNLOADED and returns true, while calling it when
        // already NOT_DOWNLOADED returns false.
        val oldState = state
        state = OfflineOptionEntryState.NOT_DOWNLOADED
        return oldState != state
    }

    /** Releases the [BaseDownloadTracker]. */
    override fun release() {
        // A second call returns immediately. The listener is cleared first so nothing reaches the
        // caller during teardown. Pending handler messages are dropped before the thread quits, so
        // a queued prepare or resume check never runs. The helper is released last.
        stateLock.write {
            if (released) {
                return
            }
            released = true
            listener = null
            downloadManager.removeListener(downloadListener)
            downloadManager.removeOfflineStateListener(stateListener)
            progressTracker.setProgressCallback(null)
            progressTracker.reset()
            progressTracker.quitThread()
            handler.removeCallbacksAndMessages(null)
            handlerThread.quit()
            downloadHelper.release()
        }
    }

    /**
     * Publishes the current progress of the download manager.
     */
    open fun resume() {
        progressTracker.publishProgress()
    }

    protected open fun beforeLoad() {
        // There is nothing to do here yet
    }

    private fun postResumeIfProgress() {
        // The progress check runs on the handler thread. resume is called only when some progress
        // already exists, so untouched content is not reported.
        handler.post {
            if (progressTracker.computeProgress() > 0.0) {
                resume()
            }
        }
    }

    /**
     * On a read failure it reports error 4001 with the state file's path and skips applying any
     * track states.
     */
    private fun loadTrackState() {
        val tracks: Array<OfflineTrack>
        try {
            tracks = trackStateStore.load(*OfflineConstants.TRACK_KEY_DESERIALIZERS)
        } catch (e: IOException) {
            notifyError(4001, trackStateStore.file.absolutePath)
            return
        }

        applyTrackStates(tracks)
    }

    /**
     * Replays every download stored in the manager's index through the same filter as live events.
     * This rebuilds state and progress tasks for downloads made before this tracker existed. An
     * empty index returns at once, and use closes the cursor on every path.
     */
    private fun restoreDownloads() {
        try {
            downloadManager.downloadIndex.getDownloads().use { cursor ->
                if (!cursor.moveToFirst()) {
                    return
                }
                do {
                    // handleDownloadChanged takes the read lock again; a ReentrantReadWriteLock
                    // lets the same thread reacquire a read lock it already holds.
                    handleDownloadChanged(cursor.download)
                } while (cursor.moveToNext())
            }
        } catch (e: IOException) {
            // cursor is already closed at this point
            e.printStackTrace()
        }
    }

    /**
     * Reports error 1020 to the listener unless the tracker has been released.
     */
    private fun markFailed() {
        stateLock.readLock().withLock {
            if (released) {
                return
            }
            // After a failed prepare, isDownloading and isPrepared report false.
            prepared = false
            paused = true
            notifyError(1020)
        }
    }

    /**
     * Order matters: the subclass hook runs first, then persisted states, then the replayed
     * downloads, and only then is prepared set and onPrepared sent. The listener therefore sees
     * the restored state.
     */
    private fun markPrepared() {
        stateLock.readLock().withLock {
            if (released) {
                return
            }
            beforeLoad()
            loadTrackState()
            restoreDownloads()
            prepared = true
            paused = false
            listener?.onPrepared()
            // When the manager is not yet initialized, its onInitialized callback triggers the
            // resume check through resumeIfPrepared.
            if (downloadManager.isInitialized) {
                postResumeIfProgress()
            }
        }
    }

    /**
     * Does nothing until the helper is prepared, because isDownloading returns the prepared flag.
     */
    private fun resumeIfPrepared() {
        stateLock.readLock().withLock {
            if (released || !isDownloading()) {
                return
            }
            postResumeIfProgress()
        }
    }

    protected abstract fun initialize()

    protected abstract fun resolveSourceUri(sourceItem: SourceItem): Uri

    protected abstract fun createDownloadHelper(cacheFactory: DataSource.Factory): DownloadHelper

    protected abstract fun applyTrackStates(trackStates: Array<OfflineTrack>)

    /**
     * Gives the same answer as isPrepared.
     */
    override fun isDownloading(): Boolean {
        return prepared
    }

    override fun isPrepared(): Boolean {
        return prepared
    }

    override fun setListener(listener: DownloadListener?) {
        this.listener = listener
    }

    protected fun notifyFinished() {
        listener?.onCompleted()
    }

    protected fun notifyDownloading() {
        listener?.onStateChanged()
    }

    protected fun notifyInactive() {
        if (!active) {
            return
        }
        active = false
        listener?.onInactive()
    }

    protected fun notifyActive() {
        if (active) {
            return
        }
        active = true
        listener?.onActive()
    }

    protected fun notifyProgress(progress: Float) {
        listener?.onProgress(progress)
    }

    /**
     * Called when the given [download] is removed from the DownloadManager.
     *
     * @param download
     */
    protected open fun onDownloadRemoved(download: Download) {
        // The request id is the key used by addTask in onDownloadStateChanged. The tracker stops
        // once no tasks remain.
        progressTracker.removeTask(download.request.id)
        if (!progressTracker.hasActiveTasks()) {
            progressTracker.stop()
        }
    }

    protected fun notifyError(errorCode: Int, vararg args: String) {
        listener?.onError(errorCode, *args)
    }

    /**
     * Returns an empty list when the options have no thumbnail option, the source has no thumbnail
     * track, or the action is not DOWNLOAD.
     */
    override fun createDownloadRequests(offlineContentOptions: OfflineContentOptions): List<DownloadRequest> {

        val thumbnailTrack = offlineContent.sourceItem.thumbnailTrack
        val thumbnailOption = offlineContentOptions.thumbnailOption ?: return emptyList()

        if (thumbnailTrack == null) {
            return emptyList()
        }

        // The content and its index are encoded into the request data
        val data = DownloadDataCodec.encode(offlineContent, contentIndex)

        return when (thumbnailOption.action) {
            // The request id is the content prefix plus "thumb", the same key getDeletionKeys
            // returns for deletion.
            OfflineOptionEntryAction.DOWNLOAD -> listOf(
                DownloadRequest.Builder(toContentId("thumb"), Uri.parse(thumbnailTrack.url))
                    .setMimeType(MimeType.WebVtt.value)
                    .setData(data)
                    .build()
            )
            else -> emptyList()
        }
    }

    /**
     * Only tracks whose source is a FileSource change the state. The return value tells the caller
     * whether the track was used.
     */
    protected fun applyTrackState(trackState: OfflineTrack): Boolean {
        if (trackState.source is FileSource) {
            state = stateFromInt(trackState.state)
            return true
        }
        return false
    }

    /**
     * @return True if the state changed, false otherwise.
     */
    protected fun updateState(download: Download): Boolean {
        // Goes through resolveState, so a FAILED entry stays FAILED while the download is only
        // queued. For example, FAILED plus STATE_QUEUED keeps FAILED and returns false.
        val oldState = state
        state = resolveState(oldState, download.state)
        return oldState != state
    }

    /**
     * The download is handled when its URI equals sourceUri. Any other download must be a WebVTT
     * request, the source must have a thumbnail track, and CastSessionValidator must match the
     * track URL with the request URI. All else is ignored.
     */
    private fun handleDownloadChanged(download: Download) {
        stateLock.readLock().withLock {
            if (released) {
                return
            }
            if (download.request.uri != sourceUri) {
                if (download.request.mimeType != MimeType.WebVtt.value) {
                    return
                }
                val thumbnailTrack = offlineContent.sourceItem.thumbnailTrack ?: return
                if (CastSessionValidator.matchesMimeType(thumbnailTrack.url, download.request.uri.toString())) {
                    onDownloadStateChanged(download)
                }
            } else {
                onDownloadStateChanged(download)
            }
        }
    }

    /**
     * Uses the same filter as handleDownloadChanged before forwarding a removal.
     */
    private fun handleDownloadRemoved(download: Download) {
        stateLock.readLock().withLock {
            if (released) {
                return
            }
            if (download.request.uri != sourceUri) {
                if (download.request.mimeType != MimeType.WebVtt.value) {
                    return
                }
                val thumbnailTrack = offlineContent.sourceItem.thumbnailTrack ?: return
                if (CastSessionValidator.matchesMimeType(thumbnailTrack.url, download.request.uri.toString())) {
                    onDownloadRemoved(download)
                }
            } else {
                onDownloadRemoved(download)
            }
        }
    }

    /**
     * Updates the progress tracking for [download] and reports failures.
     * Called when there are changes on the download, i.e. the download's state changes.
     *
     * @param download
     */
    protected open fun onDownloadStateChanged(download: Download) {
        when (download.state) {
            Download.STATE_FAILED -> {
                // Failure reason 1001 maps to error 2201; every other reason maps to 2202.
                val errorCode = if (download.failureReason == 1001) {
                    2201
                } else {
                    2202
                }
                notifyError(errorCode)
            }
            // Only these states add a progress task, so completed and failed downloads do not keep
            // the tracker running.
            Download.STATE_QUEUED,
            Download.STATE_DOWNLOADING,
            Download.STATE_REMOVING -> progressTracker.addTask(download.request.id)
        }
        if (progressTracker.hasActiveTasks()) {
            progressTracker.start()
        } else {
            // Stops polling once no tasks are active and publishes one last progress value so the
            // final figure is reported.
            progressTracker.stop()
            progressTracker.publishProgress()
        }
    }

    /**
     * Generate stream ids with the content prefix
     *
     * @param originalContentId the stream id to be prefixed
     * @return the modified stream id, with prefix added
     */
    private fun toContentId(originalContentId: String): String = contentKeyFor(originalContentId, offlineContent)

    /**
     * Generate stream ids from stream keys and with the content prefix
     *
     * @param streamKey The stream key to convert into stream id
     * @return the generated stream id from the stream key
     */
    protected fun toStreamId(streamKey: StreamKey): String = toContentId(streamKeyToId(streamKey))

    /**
     * A key is returned only when a thumbnail option and a thumbnail track are both present and
     * the action is DELETE.
     */
    override fun getDeletionKeys(offlineContentOptions: OfflineContentOptions): List<String> {
        val thumbnailTrack = offlineContent.sourceItem.thumbnailTrack
        val thumbnailOption = offlineContentOptions.thumbnailOption

        // Delete only if the user wants to, otherwise no-op
        return if (thumbnailOption != null && thumbnailTrack != null) {
            when (thumbnailOption.action) {
                // The same id as the thumbnail's download request.
                OfflineOptionEntryAction.DELETE -> listOf(toContentId("thumb"))
                else -> emptyList()
            }
        } else {
            emptyList()
        }
    }

    init {
        // The thread must be started before creating the handler, because the handler needs the
        // thread's looper.
        handlerThread.start()
        handler = createHandler(handlerThread)
        downloadManager.addOfflineStateListener(stateListener)
        downloadManager.addListener(downloadListener)

        progressTracker.setProgressCallback(progressListener)

        // Preparation runs on the handler thread, so the constructing thread does not wait for it.
        // Its results arrive through helperCallback.
        handler.post { downloadHelper.prepare(helperCallback) }
        // The subclass hook runs last, after the listeners are registered and the prepare call is
        // queued.
        initialize()
    }
}
