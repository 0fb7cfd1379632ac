package com.bitmovin.player.offline.state

import android.content.Context
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.offline.OfflineContent

/** Hands out the download manager of a content and says whether downloads are licensed. */
internal interface DownloadRequirementsProvider {
    fun getOrCreateDownloadManager(offlineContent: OfflineContent, context: Context, userAgent: String): OfflineDownloadManager

    fun isLicensed(): Boolean
}
