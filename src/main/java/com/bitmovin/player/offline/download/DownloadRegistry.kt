/*
 * Keeps one OfflineDownloadManager per absolute content folder and acts as the license and
 * requirements provider for all of them. getOrCreateDownloadManager makes managers on demand under
 * the map's lock; each gets its cache from CacheRegistry, has any legacy action file moved into
 * its index, shares one segment download thread pool, and receives every listener registered so
 * far. The aggregate queries and bulk calls walk the managers under that same lock. One
 * StartStopRequirementsWatcher is shared; its events reach the registered requirements listeners
 * and the download service through RequirementsForwarder, and setRequirements replaces it and
 * resizes the pool.
 */
package com.bitmovin.player.offline.download

import android.content.Context
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.LicenseServer
import com.bitmovin.player.offline.OfflineContentManager
import com.bitmovin.player.offline.getActionFile
import com.bitmovin.player.offline.getCacheFolder
import com.bitmovin.player.offline.getDownloadStateFile
import com.bitmovin.player.offline.getFolder
import com.bitmovin.player.offline.getCompletedTaskWeightFile
import com.bitmovin.player.offline.getCompletedTaskCountFile
import com.bitmovin.player.offline.service.BitmovinDownloadService
import com.bitmovin.player.offline.service.DownloadServiceListener
import com.bitmovin.player.media.database.ContextDataSourceFactory
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.download.createDownloadManager as createOfflineDownloadManager
import com.bitmovin.player.download.OfflineDownloaderFactory
import com.bitmovin.player.download.TableDownloadIndex
import com.bitmovin.player.offline.state.DownloadManagerCallbacks
import com.bitmovin.player.offline.state.DownloadRequirementsProvider
import com.bitmovin.player.network.UserAgentConfig
import com.bitmovin.player.requirements.StartStopRequirementsWatcher
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.RequirementsWatcher
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object DownloadRegistry : DownloadRequirementsProvider, DownloadManager.Listener, DownloadManagerCallbacks {

    /**
     * Keyed by absolute folder, so relative and absolute paths to one folder share a manager; the
     * map also serves as the lock for manager access.
     */
    private val downloadManagers = hashMapOf<File, OfflineDownloadManager>()
    private val listeners = hashSetOf<DownloadManager.Listener>()
    private val lock = ReentrantLock()
    private val requirementsListeners = hashSetOf<RequirementsWatcher.Listener>()
    private var requirementsWatcher: StartStopRequirementsWatcher? = null
    private val requirementsListener = RequirementsForwarder
    private var downloadService: DownloadServiceListener? = null
    private val downloadExecutor: ThreadPoolExecutor
    private var active = false

    init {
        val maxConcurrent =
            OfflineContentManager.offlineConfiguration.getMaxSimultaneousSegmentDownloads()
        downloadExecutor =
            ThreadPoolExecutor(maxConcurrent, maxConcurrent, 5, TimeUnit.SECONDS, LinkedBlockingDeque())
        // The registry lists itself, so every manager created later reports to it too; its own
        // callbacks do nothing.
        listeners.add(this)
        // Downloads run only once the license server grants them.
        active = LicenseServer.isOfflineLicensed()
        // From here on OfflineDownloadManager asks this object for the license flag and the
        // requirements.
        OfflineDownloadManager.bitmovinLicenseProvider = this
        OfflineDownloadManager.bitmovinRequirementsProvider = this
    }

    fun getRequirementsListeners(): Set<RequirementsWatcher.Listener> {
        return requirementsListeners
    }

    fun getDownloadService(): DownloadServiceListener? {
        return downloadService
    }

    fun setDownloadService(service: DownloadServiceListener?) {
        downloadService = service
    }

    fun setActive(value: Boolean) {
        active = value
    }

    /**
     * Lookup and creation happen under the map's lock, so concurrent callers for one folder get
     * the same manager; the application context is what gets passed on.
     */
    override fun getOrCreateDownloadManager(offlineContent: OfflineContent, context: Context, userAgent: String): OfflineDownloadManager {
        val folderFile = getFolderFile(offlineContent)
        synchronized(downloadManagers) {
            if (!downloadManagers.containsKey(folderFile)) {
                createDownloadManager(
                        offlineContent = offlineContent,
                        context = context.applicationContext,
                        userAgent = userAgent
                )
            }
            // createDownloadManager stores the manager under the same getFolderFile key, so the
            // entry is present here.
            return downloadManagers[folderFile]!!
        }
    }

    /**
     * Sum of completedCount over all managers, 0 when none exist.
     */
    fun getDownloadCount(): Int {
        synchronized(downloadManagers) {
            return downloadManagers.values.sumOf {
                it.completedCount
            }
        }
    }

    fun getCurrentDownloads(): List<Download> {
        synchronized(downloadManagers) {
            val downloads = arrayListOf<Download>()
            downloadManagers.values.forEach {
                downloads.addAll(it.currentDownloads)
            }
            return downloads
        }
    }

    fun hasCurrentDownloads(): Boolean {
        synchronized(downloadManagers) {
            return downloadManagers.values.any { it.currentDownloads.isNotEmpty() }
        }
    }

    /**
     * True when no manager exists, as all is true on an empty collection; hasCurrentDownloads and
     * isWaitingForRequirements are false in that case.
     */
    fun isIdle(): Boolean {
        synchronized(downloadManagers) {
            return downloadManagers.values.all { it.isIdle }
        }
    }

    fun isWaitingForRequirements(): Boolean {
        synchronized(downloadManagers) {
            return downloadManagers.values.any { it.isWaitingForRequirements }
        }
    }

    /**
     * Calls requestSync on every manager; resumeAll does the same with restoreState.
     */
    fun stopAll() {
        synchronized(downloadManagers) {
            downloadManagers.values.forEach { it.requestSync() }
        }
    }

    fun resumeAll() {
        synchronized(downloadManagers) {
            downloadManagers.values.forEach { it.restoreState() }
        }
    }

    /**
     * The listener goes into the set so managers created later get it too, and is attached to each
     * existing one; the set ignores a duplicate.
     */
    fun addListener(listener: DownloadManager.Listener) {
        synchronized(downloadManagers) {
            listeners.add(listener)
            downloadManagers.values.forEach { it.addListener(listener) }
        }
    }

    fun removeListener(listener: DownloadManager.Listener) {
        synchronized(downloadManagers) {
            listeners.remove(listener)
            downloadManagers.forEach { (_, downloadManager) ->
                downloadManager.removeListener(listener)
            }
        }
    }

    /**
     * Returns the flag set at init from LicenseServer or later through setActive.
     */
    override fun isLicensed(): Boolean {
        return active
    }

    override fun getRequirements(): Requirements {
        // Until a watcher exists, the download service's default requirements apply.
        return requirementsWatcher?.requirements ?: BitmovinDownloadService.DEFAULT_REQUIREMENTS
    }

    override fun getRequirementsWatcher(context: Context, requirementsWatcherListener: RequirementsWatcher.Listener): StartStopRequirementsWatcher {
        // Every caller's listener is kept and reached through RequirementsForwarder; only the
        // first call builds the watcher, with that call's context and the current requirements.
        requirementsListeners.add(requirementsWatcherListener)
        lock.withLock {
            if (requirementsWatcher == null) {
                requirementsWatcher =
                    StartStopRequirementsWatcher(context, requirementsListener, getRequirements())
            }
            return requirementsWatcher!!
        }
    }

    override fun setRequirements(requirements: Requirements, context: Context) {
        // The map lock is taken before the watcher lock, in the order manager creation takes them.
        synchronized(downloadManagers) { lock.withLock {
            // Only a change of requirements replaces the watcher: the old one is stopped, a new
            // one built, and every manager restarts its own watcher.
            if (requirements != requirementsWatcher?.requirements) {
                requirementsWatcher?.stop()
                requirementsWatcher =
                    StartStopRequirementsWatcher(context.applicationContext, requirementsListener, requirements)
                downloadManagers.forEach { it.value.restartRequirementsWatcher() }
            }

            // The limit is read again on every call, so a configuration change resizes the pool
            // even when the requirements stay the same.
            val maxConcurrent =
                OfflineContentManager.offlineConfiguration.getMaxSimultaneousSegmentDownloads()
            // The core size may never exceed the maximum size, so shrink the core size first
            if (maxConcurrent < downloadExecutor.corePoolSize) {
                downloadExecutor.corePoolSize = maxConcurrent
                downloadExecutor.maximumPoolSize = maxConcurrent
            } else {
                // When growing, the maximum is raised first for the same reason; for example going
                // from 2 to 4 sets maximum 4, then core 4.
                downloadExecutor.maximumPoolSize = maxConcurrent
                downloadExecutor.corePoolSize = maxConcurrent
            }
        } }
    }

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
    }

    override fun onIdle(downloadManager: DownloadManager) {
    }

    private fun getFolderFile(content: OfflineContent): File {
        return File(content.getFolder()).absoluteFile
    }

    /**
     * Called only from getOrCreateDownloadManager with the map's lock held, so the map write below
     * happens under that lock.
     */
    private fun createDownloadManager(offlineContent: OfflineContent, context: Context, userAgent: String) {
        val databaseProvider = ContextDataSourceFactory(context)
        // Reused if this cache folder was opened before.
        val cache = CacheRegistry.getCache(offlineContent.getCacheFolder())
        val userAgentConfig = UserAgentConfig(userAgent, null)
        val downloadIndex = TableDownloadIndex(databaseProvider, offlineContent.getFolder())
        // Moves requests from a legacy action file into the new index, naming them through
        // StreamKeyIdProvider; with these flags the file is deleted even if the upgrade fails, and
        // moved downloads are not marked completed.
        ActionFileUpgradeUtil.upgradeAndDelete(
            offlineContent.getActionFile(),
            StreamKeyIdProvider(offlineContent),
            downloadIndex.index,
            true,
            false
        )

        // Each manager gets its own state, completed-count and completed-weight files, but all
        // share one executor.
        val downloadManager = createOfflineDownloadManager(
            context,
            downloadIndex,
            OfflineDownloaderFactory(
                    offlineContent = offlineContent,
                    cache = cache,
                    upstreamDataSourceFactory = userAgentConfig,
                    executor = downloadExecutor
            ),
            offlineContent.getDownloadStateFile(),
            offlineContent.getCompletedTaskCountFile(),
            offlineContent.getCompletedTaskWeightFile()
        )
        downloadManagers[getFolderFile(offlineContent)] = downloadManager
        // Every listener registered so far, the registry included, is attached to the new manager.
        synchronized(listeners) {
            listeners.forEach { downloadManager.addListener(it) }
        }
    }
}
