package com.bitmovin.player.core.caption

import com.bitmovin.player.config.track.SubtitleTrack

/**
 * This is one shared instance whose url, id, mime type and language are all null.
 */
object CaptionService {
    /** The "subtitles off" choice: it has no id, and setting no id turns subtitles off. */
    @JvmField
    val SUBTITLE_OFF = SubtitleTrack(null, null, "off", null, false, null)
}
