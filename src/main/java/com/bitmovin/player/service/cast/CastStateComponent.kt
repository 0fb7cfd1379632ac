package com.bitmovin.player.service.cast

import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.services.cast.event.listener.OnPlayerStateListener

/** A REMOTE service: it answers from the receiver's player state as last reported while it runs. */
internal abstract class CastStateComponent(protected val castMessagingService: CastMessagingService) : ComponentBase() {
    protected var state = PlayerState()
        private set

    /**
     * Updates that arrive while the service is stopped are dropped. A report without a player
     * state resets to a default PlayerState rather than keeping the last one.
     */
    private val playerStateListener = OnPlayerStateListener { event ->
        if (isRunning()) {
            val old = state
            state = event.playerState ?: PlayerState()
            onState(old, state)
        }
    }

    /** The receiver's events this service follows while it runs: its player state, and what a subclass adds. */
    protected val receiverListeners = mutableListOf<EventListener<*>>(playerStateListener)

    protected open fun onState(old: PlayerState, new: PlayerState) = Unit

    /**
     * Only the listeners in the list when start runs get registered, so a subclass adds its own
     * before that. Release removes the list as it then stands.
     */
    override fun start() {
        receiverListeners.forEach(castMessagingService::addEventListener)
        super.start()
    }

    override fun onRelease() = receiverListeners.forEach(castMessagingService::removeEventListener)
}
