/*
 * Creates OfflineDownloadManager instances, passing the index, the downloader factory and the
 * three state files through unchanged.
 */
package com.bitmovin.player.download

import android.content.Context
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import java.io.File

internal fun createDownloadManager(
    context: Context,
    downloadIndex: WritableDownloadIndex,
    downloaderFactory: DownloaderFactory,
    downloadStateFile: File,
    completedTaskCountFile: File,
    completedTaskWeightFile: File
): OfflineDownloadManager {
    // Construction starts the requirements watcher and reads the persisted state, so the companion
    // providers must already be assigned.
    return OfflineDownloadManager(
        context, downloadIndex, downloaderFactory, downloadStateFile, completedTaskCountFile, completedTaskWeightFile
    )
}
