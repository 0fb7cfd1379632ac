package com.bitmovin.player.download

/** Told when a download manager's pause or resume has taken effect. */
internal interface OfflineStateListener {
    /**
     * PauseState NONE means no pause or resume is still waiting for one of these calls.
     */
    fun onDownloadsPaused()

    fun onDownloadsResumed()
}

/** A pause or resume asked for and not yet confirmed by the download manager. */
internal enum class PauseState { NONE, PAUSED, RESUMED }
