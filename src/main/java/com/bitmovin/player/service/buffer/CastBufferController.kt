/*
 * Reports buffer state for a cast session by reading the latest player state received from the
 * cast messaging service, instead of measuring a local buffer. start registers the state listener
 * and stop removes it, and the listener ignores events while the component is not running. Forward
 * levels come from that cached state with a target of -1, backward levels are always unset, target
 * changes are ignored, and preload is forwarded as a message to the receiver.
 */
package com.bitmovin.player.service.buffer

import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent
import com.bitmovin.player.services.cast.event.listener.OnPlayerStateListener

internal class CastBufferController(
    private val castMessagingService: CastMessagingService
) : ComponentBase(), BufferService {
    /**
     * Stays null until the first state event arrives and is not cleared on stop, so both buffer
     * lengths read 0.0 until then.
     */
    private var playerState: PlayerState? = null

    private val playerStateListener = object : OnPlayerStateListener {
        override fun onPlayerState(event: PlayerStateEvent) {
            // Events that arrive outside the running window are dropped, so a late message cannot
            // overwrite the cached state.
            if (!isRunning()) {
                return
            }
            setPlayerState(event.playerState)
        }
    }

    /**
     * Accepts null, which makes both video and audio lengths fall back to 0.0.
     */
    fun setPlayerState(playerState: PlayerState?) {
        this.playerState = playerState
    }

    override fun start() {
        castMessagingService.addEventListener(playerStateListener)

        super.start()
    }

    override val audioBufferLength: Double
        get() = playerState?.audioBufferLength ?: 0.0

    override fun getLevel(type: BufferType, media: MediaType): BufferLevel = when (type) {
        BufferType.FORWARD_DURATION -> mediaBufferLevel(media)
        // backward buffer level is not reported for cast
        BufferType.BACKWARD_DURATION -> BufferLevel.createUnsetBufferLevel(
            mediaType = media,
            bufferType = type
        )
    }

    /**
     * Intentionally a no-op, since the receiver controls its own buffer targets.
     */
    override fun setTargetLevel(type: BufferType, level: Double) {}

    override val videoBufferLength: Double
        get() = playerState?.videoBufferLength ?: 0.0

    override fun preload() {
        castMessagingService.send("preload")
    }

    override fun stop() {
        super.stop()

        // super.stop runs first, so any event delivered before removal is already rejected by the
        // isRunning check.
        castMessagingService.removeEventListener(playerStateListener)
    }

    private fun mediaBufferLevel(type: MediaType): BufferLevel {
        val level = when (type) {
            MediaType.VIDEO -> videoBufferLength
            MediaType.AUDIO -> audioBufferLength
        }

        // target level is unknown for cast
        return BufferLevel(
            level = level,
            targetLevel = -1.0,
            mediaType = type,
            bufferType = BufferType.FORWARD_DURATION
        )
    }
}
