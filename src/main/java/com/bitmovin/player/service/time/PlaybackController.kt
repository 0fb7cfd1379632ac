package com.bitmovin.player.service.time

import android.os.Handler
import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.listener.OnTimeChangedListener
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.config.ConfigProvider
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Timeline

/**
 * The time service over the engine: reads position, duration and the live window, and sends a
 * TimeChanged event every [UPDATE_INTERVAL_MS] while the position moves.
 */
internal class PlaybackController(
    private val eventEmitter: EventEmitter,
    private val exoPlayer: PlayerController,
    private val mainHandler: Handler,
    private val configProvider: ConfigProvider
) : ComponentBase(), TimeService {
    /**
     * Each one is stopped, in adding order, when this service stops.
     */
    private val components = mutableListOf<ComponentBase>()
    /**
     * NaN is unequal even to itself, so the first tick while playing always dispatches.
     */
    private var lastTime = Double.NaN
    /**
     * NaN means no target was set, so getTargetLatency falls back to the configuration.
     */
    private var targetLatency = Double.NaN
    private var catchupConfiguration: LowLatencySynchronizationConfiguration? = null
    private var fallbackConfiguration: LowLatencySynchronizationConfiguration? = null
    /** The speed that latency synchronization set, NaN when it set none. */
    private var synchronizationSpeed = Float.NaN

    private val update = object : Runnable {
        override fun run() {
            // After stop, a tick that is already running ends here without posting itself again.
            if (!isActive) return
            val time = currentTime
            // Events, and latency synchronization with them, happen only while playWhenReady is
            // set and the position has moved. A paused or stalled player sends nothing.
            if (exoPlayer.playWhenReady && time != lastTime) {
                lastTime = time
                eventEmitter.dispatchEvent(OnTimeChangedListener::class, TimeChangedEvent(time))
                synchronizeLatency()
            }
            // The tick reposts itself even when nothing was sent, so polling never lapses while
            // active.
            mainHandler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    override fun start() {
        super.start()
        // The first tick runs right away on the handler's thread.
        mainHandler.post(update)
    }

    override fun stop() {
        // Removing the callback first stops further ticks before the components are stopped.
        mainHandler.removeCallbacks(update)
        components.forEach { it.stop() }
        super.stop()
    }

    override fun addListener(component: ComponentBase) {
        components.add(component)
    }

    /**
     * Milliseconds to seconds, so 12345 ms gives 12.345.
     */
    override fun getCurrentTime(): Double = exoPlayer.currentPosition / 1000.0

    override fun getDuration(): Double = window()?.let {
        // Live gives infinity. A duration of TIME_UNSET, or no timeline at all, gives 0.
        if (it.isLive) Double.POSITIVE_INFINITY else exoPlayer.duration.takeIf { d -> d != C.TIME_UNSET }?.div(1000.0)
    } ?: 0.0

    /** How far back a live stream can be shifted: minus its window's length. */
    override fun getMaxTimeShift(): Double = window()?.takeIf { it.isLive }?.let { -it.durationMs / 1000.0 } ?: 0.0

    /** The distance to the live edge, negative while behind it. */
    override fun getTimeShift(): Double = window()?.takeIf { it.isLive }?.let {
        (exoPlayer.currentPosition - it.durationMs) / 1000.0
    } ?: 0.0

    /**
     * Wall clock minus window start minus position. For example, 100000 − 40000 − 57000 ms gives 3
     * s. Returns 0 when not live or when the window start is unknown.
     */
    override fun getLatency(): Double = window()?.takeIf { it.isLive && it.windowStartTimeMs != C.TIME_UNSET }?.let {
        (it.currentUnixTimeMs - it.windowStartTimeMs - exoPlayer.currentPosition) / 1000.0
    } ?: 0.0

    /**
     * A set target takes precedence over the configuration. When neither exists the result is 0,
     * which turns synchronization off.
     */
    override fun getTargetLatency(): Double =
        if (targetLatency.isNaN()) configProvider.playerConfiguration.liveConfiguration?.lowLatencyConfiguration?.targetLatency ?: 0.0
        else targetLatency

    override fun setTargetLatency(latency: Double) {
        targetLatency = latency
    }

    override fun getCatchupConfiguration() = catchupConfiguration

    override fun setCatchupConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
        catchupConfiguration = configuration
    }

    override fun getFallbackConfiguration() = fallbackConfiguration

    override fun setFallbackConfiguration(configuration: LowLatencySynchronizationConfiguration?) {
        fallbackConfiguration = configuration
    }

    /**
     * Keeps a live stream at its target latency: further behind than the catch-up configuration's
     * thresholds it plays at that configuration's rate or seeks forward, closer than the fall-back
     * configuration's it plays at its rate or seeks back; within the thresholds the normal speed
     * returns.
     */
    private fun synchronizeLatency() {
        val target = getTargetLatency()
        val latency = getLatency()
        // A non-live stream reports latency 0, so it is never synchronized.
        if (target <= 0 || latency <= 0) return
        // Behind the target, catch-up applies; ahead of it, fall-back applies. A null
        // configuration goes straight to restoring speed.
        val configuration = if (latency > target) catchupConfiguration else fallbackConfiguration
        val distance = Math.abs(latency - target)
        val speed = exoPlayer.playbackParameters.speed
        when {
            configuration != null && distance > configuration.seekThreshold ->
                exoPlayer.seekTo(exoPlayer.currentPosition + ((latency - target) * 1000).toLong())
            // The speed is written only when it changes, not on every tick.
            configuration != null && distance > configuration.playbackRateThreshold -> if (speed != configuration.playbackRate) {
                synchronizationSpeed = configuration.playbackRate
                exoPlayer.playbackParameters = PlaybackParameters(configuration.playbackRate)
            }
            // Speed returns to 1 only while it is still the one set here, so a speed set elsewhere
            // is kept. NaN matches nothing, so this does nothing when no speed was set.
            speed == synchronizationSpeed -> {
                synchronizationSpeed = Float.NaN
                exoPlayer.playbackParameters = PlaybackParameters(1f)
            }
        }
    }

    private fun window(): Timeline.Window? {
        val timeline = exoPlayer.currentTimeline ?: return null
        // An empty timeline has no window at currentWindowIndex, so getWindow is not called on it.
        if (timeline.isEmpty) return null
        return timeline.getWindow(exoPlayer.currentWindowIndex, Timeline.Window())
    }

    private companion object {
        const val UPDATE_INTERVAL_MS = 200L
    }
}
