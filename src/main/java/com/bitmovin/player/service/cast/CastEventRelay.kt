/*
 * Turns receiver messages into PlayerStateEvents and commands into JSON messages. The message
 * callback is registered with the cast manager in start and removed on release. Each event is
 * posted to the main handler before it is emitted. Listeners registered here go straight to the
 * shared event emitter.
 */
package com.bitmovin.player.service.cast

import android.os.Handler
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.json.JsonConverter
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent
import com.bitmovin.player.services.cast.event.listener.OnPlayerStateListener
import com.google.android.gms.cast.Cast
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The messaging service of a V2 receiver, which speaks in custom messages on the cast namespace:
 * commands go out as {"method", "args"}; the receiver's {"type": "playerState", "data"} messages
 * come back as PlayerStateEvents on the main thread.
 */
internal class CastEventRelay(
    private val mainHandler: Handler,
    private val eventEmitter: EventEmitter,
) : ComponentBase(), CastMessagingService {
    private val messageCallback = Cast.MessageReceivedCallback { _, _, message ->
        val json = runCatching { JSONObject(message) }.getOrNull() ?: return@MessageReceivedCallback
        if (json.optString("type") == "playerState") {
            // A missing or non-object data field parses as an empty object, which gives a
            // PlayerState with default fields.
            val state = Gson().fromJson(json.optJSONObject("data")?.toString() ?: "{}", PlayerState::class.java)
            mainHandler.post { eventEmitter.emit(OnPlayerStateListener::class, PlayerStateEvent(state)) }
        }
    }

    override fun start() {
        BitmovinCastManager.getInstance().addMessageReceivedCallback(messageCallback)
        super.start()
    }

    override fun onRelease() = BitmovinCastManager.getInstance().removeMessageReceivedCallback(messageCallback)

    override fun addEventListener(listener: EventListener<*>) = eventEmitter.addEventListener(listener)

    override fun removeEventListener(listener: EventListener<*>) = eventEmitter.removeEventListener(listener)

    override fun execute(method: String?, vararg arguments: Any?) {
        // Commands are dropped while the component is not running, or when no method is given.
        if (!isRunning() || method == null) return
        // Arguments go out as a list, so execute("setAudio", "en") sends method setAudio with args
        // ["en"].
        send(JsonConverter.getInstance().toJson(mapOf("method" to method, "args" to arguments.toList())))
    }
}
