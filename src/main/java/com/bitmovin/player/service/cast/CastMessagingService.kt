package com.bitmovin.player.service.cast

import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.json.JsonConverter

/**
 * The channel to the cast receiver: commands and messages go to it, and the receiver's state comes
 * back as events to the listeners added here (PlayerStateEvent and the available tracks).
 */
interface CastMessagingService {
    /**
     * Listeners receive the receiver's state and track events, not the commands sent through this
     * service.
     */
    fun addEventListener(listener: EventListener<*>)

    fun removeEventListener(listener: EventListener<*>)

    /** Runs a player command ("setAudio", "setSubtitle", "setPlaybackSpeed", "timeShift") on the receiver. */
    fun execute(method: String?, vararg arguments: Any?)

    /** Sends a message of [type] with [data] to the receiver, as JSON on the cast namespace. */
    fun sendMessage(type: String, data: Any?) {
        // For example, sendMessage("removeSubtitle", id) sends an object with "type"
        // "removeSubtitle" and the id as "data".
        send(JsonConverter.getInstance().toJson(mapOf("type" to type, "data" to data)))
    }

    fun send(message: String) {
        // All messages go through the single BitmovinCastManager instance, not through a session
        // held here.
        BitmovinCastManager.getInstance().sendMessage(message)
    }

    /** A cast session has connected. */
    fun onSessionConnected() = Unit
}
