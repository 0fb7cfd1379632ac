package com.bitmovin.player.config.track;

/** Controls a subtitle track that was added to a playing source. */
public final class SubtitleTrackController {
}
