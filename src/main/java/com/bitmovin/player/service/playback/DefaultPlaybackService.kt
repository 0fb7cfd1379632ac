/*
 * Drives the engine through PlayerController and keeps the volume, mute, seeking and dropped-frame
 * state itself. Commands change the engine and emit their own events. Three listeners, attached in
 * start and removed in stop, turn engine callbacks, analytics callbacks and SourceLoaded into the
 * remaining events. Times come from the time service in seconds and go to the engine in
 * milliseconds. Error codes and texts come from the deficiency service.
 */
package com.bitmovin.player.service.playback

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.PausedEvent
import com.bitmovin.player.api.event.data.PlayEvent
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent
import com.bitmovin.player.api.event.data.PlayingEvent
import com.bitmovin.player.api.event.data.RenderFirstFrameEvent
import com.bitmovin.player.api.event.data.SeekEvent
import com.bitmovin.player.api.event.data.SeekedEvent
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.listener.OnPausedListener
import com.bitmovin.player.api.event.listener.OnPlayListener
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener
import com.bitmovin.player.api.event.listener.OnPlayingListener
import com.bitmovin.player.api.event.listener.OnRenderFirstFrameListener
import com.bitmovin.player.api.event.listener.OnSeekListener
import com.bitmovin.player.api.event.listener.OnSeekedListener
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.deficiency.DeficiencyService
import com.bitmovin.player.service.time.TimeService
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.analytics.AnalyticsListener

/**
 * Playback control over the engine. Play, Paused and Seek are sent when called; Playing,
 * Seeked, PlaybackFinished and errors when the engine reports them.
 */
internal class DefaultPlaybackService(
    private val eventEmitter: EventEmitter,
    private val exoPlayer: PlayerController,
    private val timeService: TimeService,
    private val configProvider: ConfigProvider,
    private val deficiencyService: DeficiencyService
) : ComponentBase(), PlaybackService {
    /**
     * Kept within 0..100 by setVolume, and kept through mute so that unmute can restore it.
     */
    private var volume = 100
    private var muted = false
    /**
     * Set only by seek and cleared by the next READY or ENDED state, so Seeked is sent only for
     * seeks started here.
     */
    private var seeking = false
    private var droppedVideoFrames = 0

    private val engineListener = object : Player.EventListener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // A change to not playing sends nothing from here.
            if (isPlaying) eventEmitter.dispatchEvent(OnPlayingListener::class, PlayingEvent(timeService.currentTime))
        }

        override fun onPlaybackStateChanged(state: Int) {
            // A seek that lands at the end can reach ENDED without READY, so either state ends it;
            // Seeked is then sent before PlaybackFinished.
            if (seeking && (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
                seeking = false
                eventEmitter.dispatchEvent(OnSeekedListener::class, SeekedEvent())
            }
            if (state == Player.STATE_ENDED) {
                // Clearing playWhenReady lets a later play() get past its early return and start
                // over from 0.
                exoPlayer.playWhenReady = false
                eventEmitter.dispatchEvent(OnPlaybackFinishedListener::class, PlaybackFinishedEvent())
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // A source error becomes 1001 and any other type 3001; the engine's message is
            // appended to the code's text.
            val code = if (error.type == ExoPlaybackException.TYPE_SOURCE) 1001 else 3001
            deficiencyService.emitError(ErrorEvent(code, deficiencyService.getErrorMessage(code, error.message), error))
        }
    }

    private val droppedFramesListener = object : AnalyticsListener {
        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            // Adds each report's count to the running total that getDroppedVideoFrames returns.
            droppedVideoFrames += droppedFrames
        }

        override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
            eventEmitter.dispatchEvent(OnRenderFirstFrameListener::class, RenderFirstFrameEvent())
        }
    }

    // Autoplay starts playback as soon as a source is loaded.
    private val sourceLoadedListener = object : OnSourceLoadedListener {
        override fun onSourceLoaded(event: SourceLoadedEvent) {
            // A missing playback configuration counts as autoplay off.
            if (configProvider.playerConfiguration.playbackConfiguration?.isAutoplayEnabled == true) play()
        }
    }

    override fun start() {
        // super.start runs before the listeners are attached, and stop detaches them before
        // super.stop, in the reverse order.
        super.start()
        exoPlayer.addEventListener(engineListener)
        exoPlayer.addAnalyticsListener(droppedFramesListener)
        eventEmitter.addEventListener(sourceLoadedListener)
        // A muted configuration is applied once here; any volume set later stays silent until
        // unmute.
        if (configProvider.playerConfiguration.playbackConfiguration?.isMuted == true) mute()
    }

    override fun stop() {
        exoPlayer.removeEventListener(engineListener)
        exoPlayer.removeAnalyticsListener(droppedFramesListener)
        eventEmitter.removeEventListener(sourceLoadedListener)
        super.stop()
    }

    override fun play() {
        // When play is already requested there is no second Play event.
        if (exoPlayer.playWhenReady) return
        // Playing again after the end starts over.
        if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0)
        // Play is emitted before the engine is told to play, carrying the position at the time of
        // the call.
        eventEmitter.dispatchEvent(OnPlayListener::class, PlayEvent(timeService.currentTime))
        exoPlayer.playWhenReady = true
    }

    override fun pause() {
        if (!exoPlayer.playWhenReady) return
        exoPlayer.playWhenReady = false
        eventEmitter.dispatchEvent(OnPausedListener::class, PausedEvent(timeService.currentTime))
    }

    override fun seek(time: Double) {
        // Live streams move with timeShift, so seek ignores them.
        if (isLive) return
        // The target is clamped to the source: with a duration of 120, seek(150) goes to 120 and
        // the engine gets 120000 ms, while seek(-5) goes to 0.
        val target = time.coerceIn(0.0, timeService.duration)
        seeking = true
        eventEmitter.dispatchEvent(OnSeekListener::class, SeekEvent(timeService.currentTime, target))
        exoPlayer.seekTo((target * 1000).toLong())
    }

    /** Moves a live stream to the given offset from its live edge (0 or less). */
    override fun timeShift(offset: Double) {
        if (!isLive) return
        // The offset is clamped into maxTimeShift..0, which needs maxTimeShift to be 0 or less
        // because coerceIn throws when its minimum exceeds its maximum. The engine then moves by
        // the difference from the current shift: with maxTimeShift -60, a current shift of -10 and
        // an offset of -30, it seeks 20000 ms back.
        val shift = offset.coerceIn(timeService.maxTimeShift, 0.0)
        exoPlayer.seekTo(exoPlayer.currentPosition + ((shift - timeService.timeShift) * 1000).toLong())
    }

    override fun setSeekMode(seekMode: SeekParameters?) {
        // Null restores the engine's default seek parameters.
        exoPlayer.setSeekParameters(seekMode ?: SeekParameters.DEFAULT)
    }

    override fun mute() {
        muted = true
        // Only the engine is silenced; the stored volume stays as it was.
        exoPlayer.setVolume(0f)
    }

    override fun unmute() {
        muted = false
        exoPlayer.setVolume(volume / 100f)
    }

    override fun isMuted(): Boolean = muted

    override fun getVolume(): Int = volume

    override fun setVolume(volume: Int) {
        this.volume = volume.coerceIn(0, 100)
        // While muted the new volume is only stored. setVolume(150) stores 100 and, when unmuted,
        // sets the engine to 1.0.
        if (!muted) exoPlayer.setVolume(this.volume / 100f)
    }

    override fun getPlaybackSpeed(): Float = exoPlayer.playbackParameters.speed

    override fun setPlaybackSpeed(speed: Float) {
        // Zero and negative speeds are ignored.
        if (speed <= 0f) return
        exoPlayer.setPlaybackParameters(PlaybackParameters(speed))
    }

    /**
     * A source counts as live when its duration is infinite.
     */
    override fun isLive(): Boolean = timeService.duration == Double.POSITIVE_INFINITY

    /**
     * This is true whenever play is not requested, including before the first play.
     */
    override fun isPaused(): Boolean = !exoPlayer.playWhenReady

    override fun isPlaying(): Boolean = exoPlayer.playWhenReady && exoPlayer.playbackState == Player.STATE_READY

    /**
     * Stalled means play is requested but the engine is buffering.
     */
    override fun isStalled(): Boolean = exoPlayer.playWhenReady && exoPlayer.playbackState == Player.STATE_BUFFERING

    override fun getDroppedVideoFrames(): Int = droppedVideoFrames
}
