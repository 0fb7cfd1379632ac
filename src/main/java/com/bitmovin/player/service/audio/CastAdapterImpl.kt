/*
 * Keeps the audio tracks the receiver last reported and reads the current track from the shared
 * cast state. Choosing a track sends a setAudio command with its id.
 */
package com.bitmovin.player.service.audio

import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.service.cast.CastStateComponent
import com.bitmovin.player.services.cast.event.listener.OnGetAvailableAudioListener

/** The REMOTE audio service: the receiver's audio tracks; choosing one goes to it. */
internal class CastAdapterImpl(castMessagingService: CastMessagingService) :
    CastStateComponent(castMessagingService), AudioService {
    private var available = arrayOf<AudioTrack>()

    init {
        // Each report from the receiver replaces the whole list; until the first report, the list
        // is empty.
        receiverListeners += OnGetAvailableAudioListener { available = it.audioTracks }
    }

    override fun getAvailableAudio() = available

    override fun getAudio() = state.audio

    override fun setAudio(trackId: String?) = castMessagingService.execute("setAudio", trackId)
}
