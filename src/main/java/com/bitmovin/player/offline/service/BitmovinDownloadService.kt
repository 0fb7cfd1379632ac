package com.bitmovin.player.offline.service

import com.google.android.exoplayer2.scheduler.Requirements

/** The download service; here only the requirements it downloads under by default. */
internal object BitmovinDownloadService {
    /** Downloads need a network connection. */
    @JvmField
    val DEFAULT_REQUIREMENTS = Requirements(Requirements.NETWORK)
}
