/*
 * Mirrors the receiver's subtitle list as last reported and reads the current subtitle from the
 * shared cast state. Adding and removing go out as messages carrying the track or id, and choosing
 * one goes out as a setSubtitle command. None of these change the local list; only the receiver's
 * next report replaces it.
 */
package com.bitmovin.player.service.caption

import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.service.cast.CastStateComponent
import com.bitmovin.player.services.cast.event.listener.OnGetAvailableSubtitlesListener

/** The REMOTE caption service: the receiver's subtitle tracks; choosing, adding and removing go to it. */
internal class CastQueueManagerImpl(castMessagingService: CastMessagingService) :
    CastStateComponent(castMessagingService), CaptionService {
    private var available = arrayOf<SubtitleTrack>()

    init {
        receiverListeners += OnGetAvailableSubtitlesListener { available = it.subtitleTracks }
    }

    override fun addSubtitle(track: SubtitleTrack) = castMessagingService.sendMessage("addSubtitle", track)

    override fun removeSubtitle(trackId: String?) = castMessagingService.sendMessage("removeSubtitle", trackId)

    override fun getAvailableSubtitles() = available

    override fun getSubtitle() = state.subtitle

    override fun setSubtitle(trackId: String?) = castMessagingService.execute("setSubtitle", trackId)
}
