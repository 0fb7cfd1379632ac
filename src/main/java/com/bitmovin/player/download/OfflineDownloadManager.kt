package com.bitmovin.player.download

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.bitmovin.player.common.util.ExceptionUtil
import com.bitmovin.player.offline.state.DownloadManagerCallbacks
import com.bitmovin.player.offline.state.DownloadRequirementsProvider
import com.bitmovin.player.offline.state.DownloadStateStore
import com.bitmovin.player.offline.download.getProgressWeight
import com.bitmovin.player.offline.file.DownloadManagerState
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher
import com.google.android.exoplayer2.util.Log
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashSet

internal open class OfflineDownloadManager(
    context: Context,
    downloadIndex: WritableDownloadIndex,
    downloaderFactory: DownloaderFactory,
    downloadStateFile: File,
    completedTaskCountFile: File,
    completedTaskWeightFile: File
) : DownloadManager(context, downloadIndex, downloaderFactory), DownloadManager.Listener {
    private var offlineState: PauseState = PauseState.NONE
    private val offlineStateStore = DownloadStateStore(downloadStateFile, completedTaskCountFile, completedTaskWeightFile)
    private var offlineStateListeners: MutableSet<OfflineStateListener> = HashSet()

    open val activeCount: Int
        get() = offlineStateStore.completedTaskWeight

    open val completedCount: Int
        get() = offlineStateStore.completedTaskCount

    init {
        // The persisted state is applied before this listener is registered, so replaying it fires
        // no pause or resume notification.
        if (offlineStateStore.state == DownloadManagerState.SUSPENDED) pauseDownloads() else resumeDownloads()
        addListener(this)
    }

    /**
     * Rechecks whether there are any tasks to download or any finished task to be removed.
     */
    fun requestSync() {
        // The count is raised before sending, matching the parent's accounting of messages the
        // internal handler still has to process.
        pendingMessages++
        internalHandler.sendEmptyMessage(REQUEST_SYNC_TASKS)
    }

    override fun createInternalHandler(
        internalThread: HandlerThread,
        downloadIndex: WritableDownloadIndex,
        downloaderFactory: DownloaderFactory,
        mainHandler: Handler
    ): InternalHandler {
        return LicensedInternalHandler(
            internalThread,
            downloadIndex,
            downloaderFactory,
            mainHandler,
            maxParallelDownloads,
            minRetryCount,
            downloadsPaused,
            bitmovinLicenseProvider
        )
    }

    override fun createRequirementsWatcher(
        context: Context,
        requirementsListener: RequirementsWatcher.Listener,
        requirements: Requirements
    ): RequirementsWatcher {
        return bitmovinRequirementsProvider.createRequirementsWatcher(context, requirementsListener)
    }

    fun restoreState() {
        offlineStateStore.reload()
    }

    fun restartRequirementsWatcher() {
        // A fresh watcher is made from the current provider, and its unmet requirements are
        // applied at once instead of waiting for the next change.
        requirementsWatcher = createRequirementsWatcher(context, requirementsListener, requirements)
        val notMetRequirements = requirementsWatcher.start()
        onRequirementsStateChanged(requirementsWatcher, notMetRequirements)
    }

    override fun getRequirements(): Requirements {
        return bitmovinRequirementsProvider.getRequirements()
    }

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        // The check and the state reset happen together under one lock, so a pending resume is
        // reported only once.
        synchronized(offlineState) {
            // A resume is confirmed by the first download change after super.resumeDownloads(),
            // and only then is the resumable state persisted.
            if (offlineState == PauseState.RESUMED) {
                offlineState = PauseState.NONE
                offlineStateStore.state = DownloadManagerState.RESUMABLE
                notifyDownloadsResumed()
            }
        }
        // Only completed downloads add to the stored count and weight, so failed or cancelled
        // downloads never increase progress.
        if (download.state == Download.STATE_COMPLETED) {
            offlineStateStore.incrementCompletedTaskCount()
            offlineStateStore.addCompletedTaskWeight(getProgressWeight(download))
        }
    }

    override fun onIdle(downloadManager: DownloadManager) {
        synchronized(offlineState) {
            // A pause counts as done only once the manager reports idle, so the suspended state is
            // stored after running tasks have stopped.
            if (offlineState == PauseState.PAUSED) {
                offlineState = PauseState.NONE
                offlineStateStore.state = DownloadManagerState.SUSPENDED
                notifyDownloadsPaused()
            }
        }
    }

    override fun pauseDownloads() {
        synchronized(offlineState) {
            // A second pause while one is pending cancels it back to NONE, and a pause during a
            // pending resume is ignored.
            offlineState = when (offlineState) {
                PauseState.NONE -> {
                    // The manager is already paused, so nothing is pending and the parent is not
                    // called again.
                    if (downloadsPaused) {
                        return
                    } else {
                        PauseState.PAUSED
                    }
                }
                PauseState.PAUSED -> PauseState.NONE
                PauseState.RESUMED -> return
            }
            super.pauseDownloads()
        }
    }

    override fun resumeDownloads() {
        synchronized(offlineState) {
            // This mirrors pauseDownloads: a repeated resume clears the pending one, and a resume
            // during a pending pause is ignored.
            offlineState = when (offlineState) {
                PauseState.NONE -> {
                    // Downloads already run, so no state change is recorded.
                    if (!downloadsPaused) {
                        return
                    } else {
                        PauseState.RESUMED
                    }
                }
                PauseState.RESUMED -> PauseState.NONE
                PauseState.PAUSED -> return
            }
            super.resumeDownloads()
        }
    }

    override fun setRequirements(requirements: Requirements) {
        bitmovinRequirementsProvider.setRequirements(requirements, context)
    }

    open fun addOfflineStateListener(offlineStateListener: OfflineStateListener) = offlineStateListeners.add(offlineStateListener)

    open fun removeOfflineStateListener(offlineStateListener: OfflineStateListener) = offlineStateListeners.remove(offlineStateListener)

    private fun notifyDownloadsPaused() {
        for (listener in offlineStateListeners) {
            listener.onDownloadsPaused()
        }
    }

    private fun notifyDownloadsResumed() {
        for (listener in offlineStateListeners) {
            listener.onDownloadsResumed()
        }
    }

    /**
     * Licensing providing bridge to pause/resume downloads.
     */
    private class LicensedInternalHandler(
        thread: HandlerThread,
        downloadIndex: WritableDownloadIndex,
        downloaderFactory: DownloaderFactory,
        mainHandler: Handler,
        maxParallelDownloads: Int,
        minRetryCount: Int,
        downloadsPaused: Boolean,
        private val bitmovinLicenseProvider: DownloadRequirementsProvider
    ) : InternalHandler(thread, downloadIndex, downloaderFactory, mainHandler, maxParallelDownloads, minRetryCount, downloadsPaused) {

        override fun canDownloadsRun(): Boolean {
            // The license is checked first, so downloads stay stopped without a valid license even
            // when all other conditions are met.
            return bitmovinLicenseProvider.isLicensed() && super.canDownloadsRun()
        }

        override fun handleCustomMessage(message: Message) {
            // The sync message is handled here; every other message goes to the parent handler.
            if (message.what == REQUEST_SYNC_TASKS) {
                syncTasks()
            } else {
                super.handleCustomMessage(message)
            }
        }

        override fun onDownloadTaskStopped(download: Download, finalException: Exception?) {
            // The stopped download is rebuilt with a final state: no exception means completed,
            // otherwise failed, with a separate reason for cancellation.
            val stoppedDownload = Download(
                download.request,
                if (finalException == null) Download.STATE_COMPLETED else Download.STATE_FAILED,
                download.startTimeMs,
                System.currentTimeMillis(),
                download.contentLength,
                download.stopReason,
                // 1001 is a custom failure reason for cancelled downloads
                if (finalException == null) Download.FAILURE_REASON_NONE else if (ExceptionUtil.isCancelled(
                        finalException
                    )
                ) 1001 else Download.FAILURE_REASON_UNKNOWN,
                download.progress
            )
            // The entry leaves the in-memory list before the index is written, so the update sent
            // below no longer includes it.
            downloads.remove(getDownloadIndex(stoppedDownload.request.id))
            try {
                downloadIndex.putDownload(stoppedDownload)
            } catch (e: IOException) {
                Log.e("OfflinePlayer", "Failed to update index.", e)
            }
            val update = DownloadUpdate(stoppedDownload, false, ArrayList(downloads), finalException)
            mainHandler.obtainMessage(MSG_DOWNLOAD_UPDATE, update).sendToTarget()
        }
    }

    companion object {
        /**
         * This value must not clash with other message codes handled by the internal handler.
         */
        private const val REQUEST_SYNC_TASKS = 1001

        /**
         * Both providers must be set before any manager is created, because construction and
         * requirement handling read them.
         */
        lateinit var bitmovinLicenseProvider: DownloadRequirementsProvider
        lateinit var bitmovinRequirementsProvider: DownloadManagerCallbacks
    }
}
