package com.bitmovin.player.offline.download

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.bitmovin.player.offline.OfflineStreamKey
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.util.ContentType.MimeType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download

internal fun createProgressTracker(downloadManager: OfflineDownloadManager, updateIntervalMs: Long): DownloadProgressTracker {
    return DownloadProgressTracker(downloadManager, updateIntervalMs)
}

internal fun createHandlerThread(name: String): HandlerThread = HandlerThread(name)

internal fun createHandler(looper: Looper): Handler = Handler(looper)

/**
 * Relative weight of a download in overall progress: video 10, audio 4, text and WebVTT 1,
 * anything else 5.
 */
internal fun Download.getProgressWeight(): Int {
    if (this.request.mimeType == MimeType.WebVtt.value) {
        return 1
    }

    // Only an OfflineStreamKey carries a type; other keys or an empty key list fall back to weight
    // 5.
    return when ((this.request.streamKeys.firstOrNull() as? OfflineStreamKey)?.type) {
        C.TRACK_TYPE_VIDEO -> 10
        C.TRACK_TYPE_AUDIO -> 4
        C.TRACK_TYPE_TEXT -> 1
        else -> 5
    }
}
