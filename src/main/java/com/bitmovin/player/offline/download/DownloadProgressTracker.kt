/*
 * Reports overall download progress for a set of tracked download ids to a callback on the main
 * thread. Ids come and go through addTask and removeTask, and progress is read from the
 * OfflineDownloadManager's current downloads, filtered to those ids. Computing runs on its own
 * handler thread, and each result is handed to the main looper. start begins a publish that
 * repeats every updateIntervalMs until stop or reset, and after quitThread the progress handler no
 * longer runs posted work.
 */
package com.bitmovin.player.offline.download

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.util.handler.runOnHandler
import com.google.android.exoplayer2.offline.Download
import java.util.concurrent.CopyOnWriteArrayList

internal open class DownloadProgressTracker(private val downloadManager: OfflineDownloadManager, private var updateIntervalMs: Long) : Runnable {
    private val progressThread = createHandlerThread("ProgressHandlerThread")
    private val mainHandler: Handler = createHandler(Looper.getMainLooper())
    private val progressHandler: Handler
    /**
     * Copy-on-write, so the download filters can read it while ids change; addTask and removeTask
     * keep each id in it at most once.
     */
    private val taskIds = CopyOnWriteArrayList<String>()
    private var progressCallback: ((Float) -> Unit)? = null
    private var progressEnabled = false

    init {
        progressThread.start()
        progressHandler = createHandler(progressThread.looper)
    }

    open fun setProgressCallback(callback: ((Float) -> Unit)?) {
        progressCallback = callback
    }

    @Synchronized
    open fun removeTask(taskId: String) {
        if (!taskIds.contains(taskId)) {
            return
        }
        taskIds.remove(taskId)
    }

    open fun getProgressCallback(): ((Float) -> Unit)? {
        return progressCallback
    }

    @Synchronized
    open fun hasActiveTasks(): Boolean {
        return downloadManager.currentDownloads
                .filter { taskIds.contains(it.request.id) }
                .any { it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_REMOVING }
    }

    @Synchronized
    open fun hasTasks(): Boolean {
        return taskIds.size > 0
    }

    @Synchronized
    open fun quitThread() {
        progressThread.quit()
    }

    @Synchronized
    open fun start() {
        progressEnabled = true
        publishProgress()
    }

    @Synchronized
    open fun stop() {
        progressEnabled = false
        progressHandler.removeCallbacks(this)
    }

    @Synchronized
    open fun publishProgress() {
        // A call from any other thread only posts this runnable, so computing and rescheduling
        // always happen on the progress thread.
        if (Looper.myLooper() != progressThread.looper) {
            progressHandler.post(this)
            return
        }
        postProgress(computeProgress().toFloat())
        if (progressEnabled) {
            // Dropping any pending run before rescheduling keeps at most one delayed run queued,
            // even when publishProgress is called many times.
            progressHandler.removeCallbacks(this)
            progressHandler.postDelayed(this, updateIntervalMs)
        }
    }

    override fun run() {
        publishProgress()
    }

    @Synchronized
    open fun addTask(taskId: String) {
        if (taskIds.contains(taskId)) {
            return
        }
        taskIds.add(taskId)
    }

    @Synchronized
    open fun reset() {
        stop()
        taskIds.clear()
    }

    @Synchronized
    open fun computeProgress(): Double {
        // Starts with activeCount entries at 100 percent, weight one each, then adds each tracked
        // download scaled by its progress weight. Example: activeCount 2 and one tracked download
        // of weight 3 at 50 percent gives (200 + 150) / (2 + 3) = 70.
        var progress = downloadManager.activeCount * 100.0
        var totalProgressWeight = downloadManager.activeCount
        downloadManager.currentDownloads.filter { taskIds.contains(it.request.id) }.forEach { download ->
            totalProgressWeight += download.getProgressWeight()
            // Negative percentages, which ExoPlayer uses when the percentage is unknown, count as
            // zero.
            progress += download.percentDownloaded.coerceAtLeast(0f) * download.getProgressWeight()
        }

        // With no active count and no tracked weight the result is 0 rather than a division by
        // zero.
        return if (totalProgressWeight != 0) {
            progress / totalProgressWeight
        } else {
            0.0
        }
    }

    private fun postProgress(progress: Float) {
        runOnHandler(mainHandler, Runnable {
            // The callback is read when the main thread runs this, so a callback set in between
            // gets the value.
            getProgressCallback()?.invoke(progress)
        })
    }

}
