/*
 * Wraps an ExoPlayer DownloadManager and keeps it paused unless three conditions hold together:
 * the license check passes, the caller has not paused downloads, and the requirements watcher
 * reports no unmet flags. Caller pause and resume requests go through a small state machine. A
 * pause is confirmed when the wrapped manager reports idle, and a resume is confirmed by the first
 * download change. Only at confirmation is SUSPENDED or RESUMABLE written to the state store and
 * the listeners told. The store also accumulates the count and progress weight of completed
 * downloads, and the license and requirements providers are static companion properties.
 */
package com.bitmovin.player.download

import android.content.Context
import com.bitmovin.player.offline.state.DownloadManagerCallbacks
import com.bitmovin.player.offline.state.DownloadRequirementsProvider
import com.bitmovin.player.offline.state.DownloadStateStore
import com.bitmovin.player.offline.download.getProgressWeight
import com.bitmovin.player.offline.file.DownloadManagerState
import com.bitmovin.player.requirements.StartStopRequirementsWatcher
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher
import com.google.android.exoplayer2.util.Log
import java.io.File
import java.util.HashSet

/**
 * A download manager whose downloads run only while they are licensed, not paused, and the shared
 * requirements are met. ExoPlayer's DownloadManager is final, so it is wrapped: its downloads are
 * held by pausing it whenever one of those conditions fails.
 */
internal open class OfflineDownloadManager(
    private val context: Context,
    downloadIndex: WritableDownloadIndex,
    downloaderFactory: DownloaderFactory,
    downloadStateFile: File,
    completedTaskCountFile: File,
    completedTaskWeightFile: File
) : DownloadManager.Listener {
    /**
     * Every pause and resume of this wrapped manager goes through requestSync in this class.
     */
    private val downloadManager = DownloadManager(context, downloadIndex, downloaderFactory)
    /**
     * PAUSED or RESUMED means a request awaits confirmation by onIdle or onDownloadChanged, and
     * NONE means nothing is pending.
     */
    private var offlineState: PauseState = PauseState.NONE
    private val offlineStateStore = DownloadStateStore(completedTaskCountFile, completedTaskWeightFile, downloadStateFile)
    private var offlineStateListeners: MutableSet<OfflineStateListener> = HashSet()
    /**
     * Holds the caller's choice, not the wrapped manager's state; it starts true so that the first
     * resumeDownloads in init counts as a change.
     */
    private var downloadsPaused = true
    /**
     * Bit flags of unmet requirements from the watcher; 0 means all are met, and any nonzero value
     * keeps the wrapped manager paused.
     */
    private var notMetRequirements = 0
    /**
     * Declared before init, so it is already set when init hands it to the watcher, because Kotlin
     * runs initializers in declaration order.
     */
    private val requirementsListener = RequirementsWatcher.Listener { _, notMet -> onRequirementsStateChanged(notMet) }
    private var requirementsWatcher: StartStopRequirementsWatcher

    /**
     * Reports the summed progress weight of completed downloads from the store, not a number of
     * running downloads.
     */
    open val activeCount: Int
        get() = offlineStateStore.completedTaskWeight

    open val completedCount: Int
        get() = offlineStateStore.completedTaskCount

    val currentDownloads: List<Download>
        get() = downloadManager.currentDownloads

    val downloadIndex: DownloadIndex
        get() = downloadManager.downloadIndex

    val isInitialized: Boolean
        get() = downloadManager.isInitialized

    val isIdle: Boolean
        get() = downloadManager.isIdle

    /**
     * For example, resumed downloads, one unmet flag and one queued download give true, while any
     * paused state gives false.
     */
    val isWaitingForRequirements: Boolean
        get() = !downloadsPaused && notMetRequirements != 0 && currentDownloads.any { it.state == Download.STATE_QUEUED }

    init {
        // The shared watcher below decides on the requirements, so the wrapped manager has none.
        downloadManager.requirements = Requirements(0)
        requirementsWatcher = bitmovinRequirementsProvider.getRequirementsWatcher(context, requirementsListener)
        // start() returns the flags that are unmet right now, so the first requestSync already
        // sees them.
        notMetRequirements = requirementsWatcher.start()
        // From the initial NONE and paused state, a SUSPENDED store makes pauseDownloads return
        // early; otherwise resumeDownloads marks RESUMED and calls requestSync.
        if (offlineStateStore.state == DownloadManagerState.SUSPENDED) pauseDownloads() else resumeDownloads()
        // This is registered after the resume, so the RESUMED mark is confirmed by the first
        // download change reported afterwards.
        addListener(this)
    }

    fun addListener(listener: DownloadManager.Listener) = downloadManager.addListener(listener)

    fun removeListener(listener: DownloadManager.Listener) = downloadManager.removeListener(listener)

    fun addDownload(request: DownloadRequest) {
        downloadManager.addDownload(request)
        // Rechecks the license and requirements each time a request is queued.
        requestSync()
    }

    fun removeDownload(id: String) = downloadManager.removeDownload(id)

    /**
     * Rechecks whether downloads may run: the license first, so downloads stay stopped without a
     * valid license even when all other conditions are met.
     */
    fun requestSync() {
        val licensed = bitmovinLicenseProvider.isLicensed()
        if (!licensed) {
            Log.w("OfflinePlayer", "Downloads are not licensed: they stay queued")
        }
        // For example, being licensed and unpaused with flags 0 resumes the wrapped manager, while
        // flags of 1 with everything else met pause it.
        if (licensed && !downloadsPaused && notMetRequirements == 0) downloadManager.resumeDownloads() else downloadManager.pauseDownloads()
    }

    fun restoreState() {
        // Rereads the store from its files, and activeCount and completedCount read from this
        // store.
        offlineStateStore.reload()
    }

    fun restartRequirementsWatcher() {
        // A fresh watcher is taken from the current provider, and its unmet requirements are
        // applied at once instead of waiting for the next change. The old one is stopped first.
        requirementsWatcher.stop()
        requirementsWatcher = bitmovinRequirementsProvider.getRequirementsWatcher(context, requirementsListener)
        val notMetRequirements = requirementsWatcher.start()
        onRequirementsStateChanged(notMetRequirements)
    }

    private fun onRequirementsStateChanged(notMetRequirements: Int) {
        // The field is stored before requestSync because requestSync reads the field, not this
        // parameter.
        this.notMetRequirements = notMetRequirements
        requestSync()
    }

    fun getRequirements(): Requirements {
        // Comes from the shared provider, because the wrapped manager itself only ever holds
        // Requirements(0).
        return bitmovinRequirementsProvider.getRequirements()
    }

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        synchronized(offlineState) {
            // A resume is confirmed by the first download change after resumeDownloads(),
            // and only then is the resumable state persisted.
            if (offlineState == PauseState.RESUMED) {
                offlineState = PauseState.NONE
                offlineStateStore.setState(DownloadManagerState.RESUMABLE)
                notifyDownloadsResumed()
            }
        }
        // A completed download adds one to the count and its progress weight to the total, and
        // other states leave both unchanged.
        if (download.state == Download.STATE_COMPLETED) {
            offlineStateStore.incrementCompletedTaskCount()
            offlineStateStore.addCompletedTaskWeight(download.getProgressWeight())
        }
    }

    override fun onIdle(downloadManager: DownloadManager) {
        synchronized(offlineState) {
            // Idle confirms a pending pause, and persisting SUSPENDED makes the next instance's
            // init leave downloads paused.
            if (offlineState == PauseState.PAUSED) {
                offlineState = PauseState.NONE
                offlineStateStore.setState(DownloadManagerState.SUSPENDED)
                notifyDownloadsPaused()
            }
        }
    }

    open fun pauseDownloads() {
        synchronized(offlineState) {
            // In NONE while running, the state becomes PAUSED; a second pause while PAUSED clears
            // the mark to NONE; a pause while a resume is unconfirmed is dropped.
            offlineState = when (offlineState) {
                PauseState.NONE -> {
                    // The manager is already paused, so nothing is pending and nothing is asked
                    // again.
                    if (downloadsPaused) {
                        return
                    } else {
                        PauseState.PAUSED
                    }
                }
                PauseState.PAUSED -> PauseState.NONE
                PauseState.RESUMED -> return
            }
            // Set before requestSync, so the wrapped manager pauses at once, while confirmation
            // waits for onIdle.
            downloadsPaused = true
            requestSync()
        }
    }

    open fun resumeDownloads() {
        synchronized(offlineState) {
            // Mirrors pauseDownloads: in NONE while paused the state becomes RESUMED, a second
            // resume clears the mark, and a resume during an unconfirmed pause is dropped.
            offlineState = when (offlineState) {
                PauseState.NONE -> {
                    if (!downloadsPaused) {
                        return
                    } else {
                        PauseState.RESUMED
                    }
                }
                PauseState.RESUMED -> PauseState.NONE
                PauseState.PAUSED -> return
            }
            // requestSync still keeps the wrapped manager paused if the license or the
            // requirements fail.
            downloadsPaused = false
            requestSync()
        }
    }

    fun setRequirements(requirements: Requirements) {
        // Only the provider is updated here; requirementsWatcher is replaced only by
        // restartRequirementsWatcher.
        bitmovinRequirementsProvider.setRequirements(requirements, context)
    }

    /**
     * The set is a HashSet, so adding the same listener twice keeps one entry and returns false.
     */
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

    companion object {
        /**
         * Both must be assigned before any instance is built, because init and requestSync read
         * them and an unset lateinit property throws.
         */
        lateinit var bitmovinLicenseProvider: DownloadRequirementsProvider
        lateinit var bitmovinRequirementsProvider: DownloadManagerCallbacks
    }
}
