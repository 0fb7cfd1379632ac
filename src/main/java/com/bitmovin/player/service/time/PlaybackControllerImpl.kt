/*
 * Serves playback time while casting by reading each value from the inherited receiver state, not
 * by polling an engine. When a state change arrives in onState, a moved stream position emits a
 * TimeChangedEvent on the player's emitter. The getters return the latest state fields as they
 * stand, so they are only as fresh as the last state received. The latency target and the catch-up
 * and fall-back configurations are stored and read back, and nothing here sends them on.
 * Components registered through addListener are stopped after this one.
 */
package com.bitmovin.player.service.time

import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.listener.OnTimeChangedListener
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.service.cast.CastStateComponent

/**
 * The REMOTE time service: the receiver's position, duration and live window, a TimeChangedEvent
 * on the player's emitter whenever the receiver's position moves. Latency targets are the
 * receiver's own; they are kept here only.
 */
internal class PlaybackControllerImpl(
    castMessagingService: CastMessagingService,
    private val eventEmitter: EventEmitter,
) : CastStateComponent(castMessagingService), TimeService {
    private val components = mutableListOf<ComponentBase>()
    private var targetLatency = 0.0
    private var catchup: LowLatencySynchronizationConfiguration? = null
    private var fallback: LowLatencySynchronizationConfiguration? = null

    /**
     * An unchanged position or a disconnected receiver emits nothing: 12.0 to 12.0 sends no event,
     * while 12.0 to 12.2 sends one carrying 12.2.
     */
    override fun onState(old: PlayerState, new: PlayerState) {
        if (new.isConnected && new.streamPosition != old.streamPosition) {
            eventEmitter.emit(OnTimeChangedListener::class, TimeChangedEvent(new.streamPosition))
        }
    }

    override fun getCurrentTime() = state.streamPosition

    override fun getDuration() = state.streamDuration

    override fun getMaxTimeShift() = state.liveWindowDuration

    override fun getTimeShift() = state.liveHeadPosition

    /**
     * Latency is the negated live-head position, so a live head at -3.5 s reads as 3.5 s of
     * latency.
     */
    override fun getLatency() = -state.liveHeadPosition

    override fun getTargetLatency() = targetLatency

    override fun setTargetLatency(latency: Double) {
        targetLatency = latency
    }

    override fun getCatchupConfiguration() = catchup

    override fun setCatchupConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
        catchup = configuration
    }

    override fun getFallbackConfiguration() = fallback

    override fun setFallbackConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
        fallback = configuration
    }

    override fun addListener(component: ComponentBase) {
        components.add(component)
    }

    /**
     * Stops this component first and then every component registered through addListener, in the
     * order they were added.
     */
    override fun stop() {
        super.stop()
        components.forEach { it.stop() }
    }
}
