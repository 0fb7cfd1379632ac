package com.bitmovin.player.playback.cache.dash.source

/** The wall clock live DASH streams are timed by, and whether it is synchronized with the server. */
interface DrmLicenseHandler {
    fun currentTimeMillis(): Long

    fun isSynchronized(): Boolean
}
