/*
 * Drives ExoPlayer's load control from the player configuration and reports forward and backward
 * buffer levels computed from player positions and the time service. start applies the
 * configuration and then registers four listeners, which stop removes. Source loaded and unloaded
 * events toggle active, which gates every length calculation and preload. The preload flag decides
 * whether loading continues right after a source loads, otherwise loading waits until play calls
 * preload. Configuration updates reapply limits, and an enabled low latency configuration always
 * replaces them with fixed values.
 */
package com.bitmovin.player.service.buffer

import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent
import com.bitmovin.player.api.event.data.PlayEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.api.event.listener.OnConfigurationUpdatedListener
import com.bitmovin.player.api.event.listener.OnPlayListener
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.config.AdaptationConfiguration
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.buffer.BufferConfiguration
import com.bitmovin.player.model.MediaType
import com.bitmovin.player.model.buffer.BufferLevel
import com.bitmovin.player.model.buffer.BufferType
import com.bitmovin.player.playback.BufferLoadControl
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.util.time.CastSessionValidator
import com.google.android.exoplayer2.C

internal class ExoBufferController(
    private val eventEmitter: EventEmitter,
    private val configService: ConfigProvider,
    private val timeService: TimeService,
    private val exoPlayer: PlayerController,
    private val loadControl: BufferLoadControl
) : ComponentBase(), BufferService {
    /**
     * True only between a source loaded and a source unloaded event; while false, every buffer
     * length reads 0.0 and preload does nothing.
     */
    private var active = false
    /**
     * Holds the configured preload flag; it is copied to continueLoading when a source loads.
     */
    private var preload = true

    private val sourceLoadedListener = object : OnSourceLoadedListener {
        override fun onSourceLoaded(event: SourceLoadedEvent) {
            if (!isRunning()) {
                return
            }
            active = true
            // With preload false, loading stays paused until a play event calls preload().
            loadControl.continueLoading = preload
        }
    }

    private val playListener = object : OnPlayListener {
        override fun onPlay(event: PlayEvent) {
            if (!isRunning()) {
                return
            }
            preload()
        }
    }

    private val sourceUnloadedListener = object : OnSourceUnloadedListener {
        override fun onSourceUnloaded(event: SourceUnloadedEvent) {
            if (!isRunning()) {
                return
            }
            active = false
        }
    }

    private val configurationUpdatedListener = object : OnConfigurationUpdatedListener {
        override fun onConfigurationUpdated(event: ConfigurationUpdatedEvent) {
            if (!isRunning()) {
                return
            }
            val configuration = event.configuration
            // Checks the stored player configuration, not the event's, and returns early, so while
            // low latency is on the update's buffer and preload values are ignored.
            if (isLowLatencyEnabled()) {
                applyLowLatencyLimits()
                return
            }

            val bufferConfig = when (configuration) {
                is PlayerConfiguration -> {
                    // The preload flag changes only when the update carries a non-null value,
                    // otherwise the previous flag is kept.
                    configuration.adaptationConfiguration?.preload?.let { preload = it }
                    configuration.bufferConfiguration
                }
                is BufferConfiguration -> configuration
                is AdaptationConfiguration -> {
                    // Only stores the flag; continueLoading is not touched until the next source
                    // load.
                    preload = configuration.preload
                    return
                }
                else -> return
            }

            applyBufferConfig(bufferConfig)
        }
    }

    // fixed buffer limits used for low latency live
    private fun applyLowLatencyLimits() {
        // Min and max are equal, which pins the buffer at 10 seconds, and zero playback thresholds
        // let playback start or resume without waiting for data.
        loadControl.minBuffer = 10.0
        loadControl.maxBuffer = 10.0
        loadControl.bufferForPlayback = 0.0
        loadControl.bufferForPlaybackAfterRebuffer = 0.0

        loadControl.reset(true)
    }

    private fun isLowLatencyEnabled() = configService.playerConfiguration.liveConfiguration?.lowLatencyConfiguration != null

    private fun applyConfiguration() {
        if (isLowLatencyEnabled()) {
            applyLowLatencyLimits()
            return
        }

        applyBufferConfig(configService.playerConfiguration.bufferConfiguration)

        // Falls back to DEFAULT_PRELOAD when no adaptation configuration or preload value is
        // present.
        val preload = configService.playerConfiguration.adaptationConfiguration?.preload ?: AdaptationConfiguration.DEFAULT_PRELOAD
        loadControl.continueLoading = preload
        this.preload = preload
    }

    override fun start() {
        // Limits are applied before the listeners are registered, so the first configuration event
        // starts from the configured state.
        applyConfiguration()
        eventEmitter.addEventListener(sourceLoadedListener)
        eventEmitter.addEventListener(sourceUnloadedListener)
        eventEmitter.addEventListener(playListener)
        eventEmitter.addEventListener(configurationUpdatedListener)

        super.start()
    }

    override val audioBufferLength: Double
        get() = forwardBufferLength(exoPlayer.livePosition)

    override fun getLevel(type: BufferType, media: MediaType): BufferLevel = when (type) {
        BufferType.FORWARD_DURATION -> forwardBufferLevel(media)
        BufferType.BACKWARD_DURATION -> backwardBufferLevel(media)
    }

    override val videoBufferLength: Double
        get() = forwardBufferLength(exoPlayer.endPosition)

    override fun preload() {
        if (!active) {
            return
        }

        // Only switches loading on; nothing in this class turns it back off.
        loadControl.continueLoading = true
    }

    override fun setTargetLevel(type: BufferType, level: Double) {
        // Negative levels are rejected for both types, so the backward duration can still be set
        // to 0.
        if (level < 0) {
            return
        }

        when (type) {
            BufferType.FORWARD_DURATION -> {
                // The forward level must be strictly positive, because a forward target of 0 would
                // stop buffering entirely.
                if (level <= 0) {
                    return
                }

                // Min and max are set to the same value, so a level of 50 yields a fixed 50 second
                // target.
                loadControl.maxBuffer = level
                loadControl.minBuffer = level
                loadControl.reset(false)
            }
            BufferType.BACKWARD_DURATION -> {
                loadControl.backBufferDuration = level
            }
        }
    }

    override fun stop() {
        // super.stop runs first, so events arriving before the listeners are removed are rejected
        // by the isRunning checks.
        super.stop()

        eventEmitter.removeEventListener(sourceLoadedListener)
        eventEmitter.removeEventListener(sourceUnloadedListener)
        eventEmitter.removeEventListener(playListener)
        eventEmitter.removeEventListener(configurationUpdatedListener)
    }

    private fun forwardBufferLength(position: Long): Double {
        if (!active) {
            return 0.0
        }

        val edge = when {
            // The end-of-source sentinel means everything to the end is buffered, so with a
            // duration of 120 and a current time of 100 the result is 20 seconds. Otherwise
            // 40000000 us becomes 40 seconds, which gives 10 seconds at a current time of 30.
            position == C.TIME_END_OF_SOURCE -> timeService.duration
            else -> CastSessionValidator.microsecondsToSeconds(position)
        }

        return edge - timeService.currentTime
    }

    private fun backwardBufferLength(position: Long): Double {
        if (!active) {
            return 0.0
        }

        // An unset position means no back buffer is known, so it reports 0.0.
        if (position == C.TIME_UNSET) {
            return 0.0
        }

        val bufferStartSeconds = CastSessionValidator.microsecondsToSeconds(position)

        // For example, with a position of 10000000 us and a current time of 25 seconds, the result is
        // 15 seconds.
        return timeService.currentTime - bufferStartSeconds
    }

    private fun forwardBufferLevel(type: MediaType): BufferLevel {
        val level = when (type) {
            MediaType.VIDEO -> videoBufferLength
            MediaType.AUDIO -> audioBufferLength
        }

        return BufferLevel(
            level = level,
            targetLevel = loadControl.maxBuffer,
            mediaType = type,
            bufferType = BufferType.FORWARD_DURATION
        )
    }

    private fun backwardBufferLevel(type: MediaType): BufferLevel {
        val level = when (type) {
            // Video measures back from the safe live edge, and audio measures back from the start
            // position.
            MediaType.VIDEO -> backwardBufferLength(exoPlayer.safeLiveEdge)
            MediaType.AUDIO -> backwardBufferLength(exoPlayer.startPosition)
        }

        return BufferLevel(
            level = level,
            targetLevel = loadControl.backBufferDuration,
            mediaType = type,
            bufferType = BufferType.BACKWARD_DURATION
        )
    }

    private fun applyBufferConfig(config: BufferConfiguration?) {
        // Fixed playback thresholds of 2.5 and 5 seconds are set first. The forward target
        // defaults to 50 seconds when the config or its value is missing, and because it goes
        // through setTargetLevel, a non-positive configured duration leaves the previous min and
        // max unchanged.
        loadControl.bufferForPlayback = 2.5
        loadControl.bufferForPlaybackAfterRebuffer = 5.0

        setTargetLevel(BufferType.FORWARD_DURATION, config?.audioAndVideo?.forwardDuration ?: 50.0)
    }
}
