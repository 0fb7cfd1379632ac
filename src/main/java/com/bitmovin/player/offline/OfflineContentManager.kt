package com.bitmovin.player.offline

/** The offline side's entry; here only its configuration, read by the download registry. */
object OfflineContentManager {
    @JvmStatic
    val offlineConfiguration = OfflineConfiguration()
}

/** How offline content is downloaded. */
class OfflineConfiguration {
    /**
     * Only read here; no member of this class changes it, so it stays 2.
     */
    private var maxSimultaneousSegmentDownloads = 2

    /** How many segments all downloads together fetch at once. */
    fun getMaxSimultaneousSegmentDownloads(): Int = maxSimultaneousSegmentDownloads
}
