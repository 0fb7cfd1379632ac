/*
 * Declares single-method listeners for the three receiver events: player state, available audio
 * tracks and available subtitle tracks. Because each is a fun interface, it can be given as a
 * Kotlin lambda.
 */
package com.bitmovin.player.services.cast.event.listener

import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.services.cast.event.data.GetAvailableAudioEvent
import com.bitmovin.player.services.cast.event.data.GetAvailableSubtitlesEvent
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent

fun interface OnPlayerStateListener : EventListener<PlayerStateEvent> {
    fun onPlayerState(event: PlayerStateEvent)
}

fun interface OnGetAvailableAudioListener : EventListener<GetAvailableAudioEvent> {
    fun onGetAvailableAudio(event: GetAvailableAudioEvent)
}

fun interface OnGetAvailableSubtitlesListener : EventListener<GetAvailableSubtitlesEvent> {
    fun onGetAvailableSubtitles(event: GetAvailableSubtitlesEvent)
}
