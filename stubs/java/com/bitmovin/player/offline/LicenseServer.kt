package com.bitmovin.player.offline

/**
 * Stand-in for the player maker's licence server, which says whether this app may download
 * content for offline use. No licence can be had here, so it always refuses: downloads are
 * queued and stored but never run.
 */
internal object LicenseServer {
    fun isOfflineLicensed(): Boolean = false
}
