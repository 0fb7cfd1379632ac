/*
 * Adds nullable MediaInfo properties for live-ness and duration in seconds, delegating to
 * MediaInfoUtil.
 */
package com.bitmovin.player.cast

import com.google.android.gms.cast.MediaInfo

internal val MediaInfo?.isLiveStream: Boolean
    get() = MediaInfoUtil.isLiveStream(this)

internal val MediaInfo?.streamDurationSeconds: Double
    get() = MediaInfoUtil.getStreamDurationSeconds(this)
