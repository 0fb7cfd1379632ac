package com.bitmovin.player.offline

import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.offline.drm.DrmFileStore
import java.io.File

/**
 * One source kept for offline use: its id, the source and the folder under [rootFolder] that holds
 * its downloads, cache and state files.
 */
class OfflineContent(val contentID: String, val rootFolder: File, val sourceItem: SourceItem)

/** The content's own folder: the root folder and the content id. */
internal fun OfflineContent.getFolder(): String = File(rootFolder, contentID).path

/**
 * For example, root /data/offline and id abc give /data/offline/abc/cache.
 */
internal fun OfflineContent.getCacheFolder(): File = File(getFolder(), "cache")

/** Where download actions were kept before the download index. */
internal fun OfflineContent.getActionFile(): File = File(getFolder(), "actions")

/** The download manager's pause state. */
internal fun OfflineContent.getDownloadStateFile(): File = File(getFolder(), "state")

/** The number of completed download tasks. */
internal fun OfflineContent.getCompletedTaskCountFile(): File = File(getFolder(), "completed_tasks")

/** The total weight of completed download tasks. */
internal fun OfflineContent.getCompletedTaskWeightFile(): File = File(getFolder(), "completed_weight")

/**
 * A DrmFileStore is built and read on every call, and nothing is cached here.
 */
internal fun OfflineContent.getOfflineSource(): OfflineSourceItem =
    OfflineSourceItem(sourceItem, getCacheFolder(), DrmFileStore(drmFile(this)).read())

/** Download ids of different contents in one folder differ by this prefix. */
internal fun getContentPrefix(content: OfflineContent): String = content.contentID + "-"

/**
 * All per-content files sit in the content folder, so deleting that folder removes them together.
 */
internal fun trackStateFile(content: OfflineContent): File = File(content.getFolder(), "tracks")

internal fun drmFile(content: OfflineContent): File = File(content.getFolder(), "drm")
