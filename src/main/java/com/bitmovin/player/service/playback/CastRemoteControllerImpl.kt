package com.bitmovin.player.service.playback

import android.os.Handler
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.service.cast.CastStateComponent
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.threading.HandlerUtils
import com.google.android.exoplayer2.SeekParameters
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import kotlin.math.roundToInt

/**
 * The REMOTE playback service: play, pause and seek go to the receiver's media client, volume and
 * mute to the session's device, speed and time shift through the messaging service; state is read
 * from the receiver.
 */
internal class CastRemoteControllerImpl(
    private val castContext: CastContext,
    castMessagingService: CastMessagingService,
    private val mainHandler: Handler,
) : CastStateComponent(castMessagingService), PlaybackService {
    /**
     * Only a connected session counts. One that is still connecting or is ending is treated as no
     * session.
     */
    private val session: CastSession?
        get() = castContext.sessionManager.currentCastSession?.takeIf { it.isConnected }

    /**
     * The session is looked up when the block runs on the main handler. If it is not connected by
     * then, the call does nothing.
     */
    private fun onSession(action: CastSession.() -> Unit) = HandlerUtils.runOnHandler(mainHandler) { session?.action() }

    override fun play() = onSession { remoteMediaClient?.play() }

    override fun pause() = onSession { remoteMediaClient?.pause() }

    override fun seek(time: Double) =
        onSession { remoteMediaClient?.seek(MediaSeekOptions.Builder().setPosition(TimeUtils.convert(time)).build()) }

    /**
     * Speed and time shift have no call on the media client here, so they go to the receiver as
     * messages.
     */
    override fun timeShift(offset: Double) = castMessagingService.execute("timeShift", offset)

    /** The receiver seeks as it does; there is no seek mode to set. */
    override fun setSeekMode(seekMode: SeekParameters?) = Unit

    override fun mute() = onSession { isMute = true }

    override fun unmute() = onSession { isMute = false }

    /**
     * Reads as unmuted when there is no session.
     */
    override fun isMuted() = session?.isMute ?: false

    /**
     * Scales the device volume from 0.0–1.0 to 0–100, so 0.456 gives 46. Without a session it uses
     * the volume the receiver last reported.
     */
    override fun getVolume() = session?.let { (it.volume * 100).roundToInt() } ?: state.volume

    /**
     * Clamped first and then scaled: 150 sets 1.0, and 35 sets 0.35.
     */
    override fun setVolume(volume: Int) = onSession { this.volume = volume.coerceIn(0, 100) / 100.0 }

    /**
     * Reads as 1 while no media status is known.
     */
    override fun getPlaybackSpeed() = session?.remoteMediaClient?.mediaStatus?.playbackRate?.toFloat() ?: 1f

    override fun setPlaybackSpeed(speed: Float) = castMessagingService.execute("setPlaybackSpeed", speed)

    override fun isLive() = state.isLive

    /**
     * Not playing counts as paused only while the receiver is connected.
     */
    override fun isPaused() = state.isConnected && !state.isPlaying

    override fun isPlaying() = state.isPlaying

    override fun isStalled() = state.isStalled

    /** The receiver does not report dropped frames. */
    override fun getDroppedVideoFrames() = 0
}
