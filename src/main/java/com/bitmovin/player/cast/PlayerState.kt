package com.bitmovin.player.cast

import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack

/** The receiver's player as last reported; times in seconds, volume in percent. */
data class PlayerState(
    val isConnected: Boolean = false,
    val isPlaying: Boolean = false,
    val isStalled: Boolean = false,
    val isPaused: Boolean = false,
    val isBuffering: Boolean = false,
    val isLive: Boolean = false,
    val volume: Int = 0,
    val streamPosition: Double = 0.0,
    val streamDuration: Double = 0.0,
    val liveWindowDuration: Double = 0.0,
    val liveHeadPosition: Double = 0.0,
    val audioBufferLength: Double = 0.0,
    val videoBufferLength: Double = 0.0,
    val subtitle: SubtitleTrack? = null,
    val audio: AudioTrack? = null,
)
