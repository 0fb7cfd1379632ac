/*
 * Connects a Google Cast remote media client to the player's internal event emitter. While
 * attached, a progress listener and a status callback on the remote client rebuild a shared
 * PlayerState snapshot and emit it, and the status callback also emits the available audio and
 * subtitle track lists. attach and detach set a flag and subscribe to the public cast-started and
 * cast-stopped events; the remote client registration itself runs through
 * HandlerUtils.runOnHandler on the main handler. When casting starts the remote listeners are
 * registered again on the current session's client, and when it stops the snapshot is reset.
 */
package com.bitmovin.player.service.cast

import android.os.Handler
import com.bitmovin.player.api.event.data.CastStartedEvent
import com.bitmovin.player.api.event.data.CastStoppedEvent
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.api.event.listener.OnCastStartedListener
import com.bitmovin.player.api.event.listener.OnCastStoppedListener
import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.cast.getActiveAudioTrack
import com.bitmovin.player.cast.getActiveSubtitleTrack
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.services.cast.event.data.GetAvailableAudioEvent
import com.bitmovin.player.services.cast.event.data.GetAvailableSubtitlesEvent
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent
import com.bitmovin.player.services.cast.event.listener.OnGetAvailableAudioListener
import com.bitmovin.player.services.cast.event.listener.OnGetAvailableSubtitlesListener
import com.bitmovin.player.services.cast.event.listener.OnPlayerStateListener
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.threading.HandlerUtils
import com.google.android.exoplayer2.util.Log
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient

internal class CastEventDispatcher(
    val castContext: CastContext,
    val eventEmitter: EventEmitter,
    private val publicEventEmitter: EventEmitter,
    private val mainHandler: Handler
) {
    /**
     * Latest snapshot, which CastSessionHub.timeShift also reads for isLive. Only this class
     * replaces it, and every replacement holds a lock on this instance so that progress and status
     * updates cannot overwrite each other halfway through.
     */
    var playerState = PlayerState()
        private set

    /**
     * Checked first by every listener below, so callbacks that arrive before attach or after
     * detach do nothing.
     */
    private var attached = false

    /**
     * Progress ticks give the position in milliseconds. It is converted to seconds and passed
     * explicitly, so it overrides the position held in mediaStatus.
     */
    private val progressListener =
        RemoteMediaClient.ProgressListener { progressMillis, _ ->
            if (!attached) {
                return@ProgressListener
            }

            // If no cast session is current, the tick is dropped without an update or an event.
            castContext.remoteMediaClient()?.run {
                updatePlayerState(this, streamPositionSeconds = TimeUtils.toSeconds(progressMillis))

                eventEmitter.emit(OnPlayerStateListener::class, PlayerStateEvent(this@CastEventDispatcher.playerState))
            }
        }

    private val mediaStatusCallback =
        object : RemoteMediaClient.Callback() {
            // The track lists are emitted first, and the same lists are then used to resolve the
            // active tracks, so the state agrees with the lists just sent. The subtitle list
            // includes the appended off entry.
            override fun onStatusUpdated() {
                if (!attached) {
                    return
                }

                castContext.remoteMediaClient()?.run {
                    val audioTracks = availableAudioTracks()
                    eventEmitter.emit(OnGetAvailableAudioListener::class, GetAvailableAudioEvent(audioTracks.toTypedArray()))
                    val subtitleTracks = availableSubtitleTracks()
                    eventEmitter.emit(OnGetAvailableSubtitlesListener::class, GetAvailableSubtitlesEvent(subtitleTracks.toTypedArray()))

                    // streamPositionSeconds stays null here, so createUpdate takes the position
                    // from mediaStatus.
                    updatePlayerState(
                        this,
                        subtitleTrack = mediaStatus.getActiveSubtitleTrack(subtitleTracks),
                        audioTrack = mediaStatus.getActiveAudioTrack(audioTracks)
                    )

                    eventEmitter.emit(OnPlayerStateListener::class, PlayerStateEvent(this@CastEventDispatcher.playerState))
                }
            }
        }

    /**
     * Uses the same lock as updatePlayerState, so a reset cannot be lost under an update that is
     * in progress.
     */
    fun reset() {
        synchronized(this) {
            playerState = PlayerState()
        }
    }

    /**
     * The flag is set before registration so that the first callbacks after registering are not
     * dropped.
     */
    fun attach() {
        attached = true

        publicEventEmitter.addEventListener(castStartedListener)
        publicEventEmitter.addEventListener(castStoppedListener)

        HandlerUtils.runOnHandler(mainHandler, object : Runnable {
            override fun run() {
                castContext.remoteMediaClient().run {
                    // 500 is the progress update interval in milliseconds. If no session exists
                    // yet, nothing is registered here, and castStartedListener registers once
                    // casting starts.
                    this?.addProgressListener(progressListener, 500)
                    this?.registerCallback(mediaStatusCallback)
                }
            }
        })
    }

    /**
     * The flag is cleared first, so callbacks that are already queued become no-ops before the
     * remote listeners are removed.
     */
    fun detach() {
        attached = false

        publicEventEmitter.removeEventListener(castStartedListener)
        publicEventEmitter.removeEventListener(castStoppedListener)

        HandlerUtils.runOnHandler(mainHandler, object : Runnable {
            override fun run() {
                castContext.remoteMediaClient().run {
                    this?.removeProgressListener(progressListener)
                    this?.unregisterCallback(mediaStatusCallback)
                }
            }
        })
    }

    /**
     * Listeners here receive the state and track events from the internal emitter. The public
     * emitter is used only for the cast start and stop subscriptions.
     */
    fun addEventListener(listener: EventListener<*>) {
        eventEmitter.addEventListener(listener)
    }

    fun removeEventListener(listener: EventListener<*>) {
        eventEmitter.removeEventListener(listener)
    }

    private val castStartedListener =
        object : OnCastStartedListener {
            override fun onCastStarted(event: CastStartedEvent) {
                if (!attached) {
                    return
                }

                // Removing before adding keeps a listener from being registered twice on a client
                // that attach already registered. The block evaluates to whether a client existed.
                val success = castContext.remoteMediaClient().run {
                    this?.removeProgressListener(progressListener)
                    this?.unregisterCallback(mediaStatusCallback)

                    this?.addProgressListener(progressListener, 500)
                    this?.registerCallback(mediaStatusCallback)

                    this != null
                }
                if (!success) {
                    Log.d("BitmovinCastSetup", "Could not attach listeners")
                }
            }
        }

    private val castStoppedListener =
        object : OnCastStoppedListener {
            // Returns the snapshot to defaults so that a later session does not inherit stale
            // values.
            override fun onCastStopped(event: CastStoppedEvent) {
                if (!attached) {
                    return
                }

                synchronized(this@CastEventDispatcher) {
                    playerState = PlayerState()
                }
            }
        }

    /**
     * A null argument keeps the previous track selection, or for the position it falls back to
     * mediaStatus (see createUpdate).
     */
    fun updatePlayerState(
        remoteMediaClient: RemoteMediaClient,
        streamPositionSeconds: Double? = null,
        subtitleTrack: SubtitleTrack? = null,
        audioTrack: AudioTrack? = null
    ) {
        synchronized(this) {
            playerState = playerState.createUpdate(remoteMediaClient.mediaStatus, subtitleTrack, audioTrack, streamPositionSeconds)
        }
    }
}
