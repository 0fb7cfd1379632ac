package com.bitmovin.player.services.cast.event.data

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack

/** The receiver's player state, as last reported. */
class PlayerStateEvent(val playerState: PlayerState?) : BitmovinPlayerEvent()

/** The audio tracks the receiver offers. */
class GetAvailableAudioEvent(val audioTracks: Array<AudioTrack>) : BitmovinPlayerEvent()

/** The subtitle tracks the receiver offers, "off" included. */
class GetAvailableSubtitlesEvent(val subtitleTracks: Array<SubtitleTrack>) : BitmovinPlayerEvent()
