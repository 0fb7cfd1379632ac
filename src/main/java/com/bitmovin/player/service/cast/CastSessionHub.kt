/*
 * Carries out cast commands by name. execute dispatches to track selection, playback speed and
 * live time-shift, and each of these posts work to the main handler and touches the remote client
 * only when the current session is connected. Listeners and the PlayerState snapshot come from the
 * shared CastEventDispatcher, and stop clears that snapshot before the base stop runs.
 */
package com.bitmovin.player.service.cast

import android.os.Handler
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.cast.getAudioMediaTracks
import com.bitmovin.player.cast.getSubtitleMediaTracks
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.core.LiveTimeUtils
import com.bitmovin.player.util.TimeUtils
import com.bitmovin.player.util.threading.HandlerUtils
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext

internal class CastSessionHub(
    val castContext: CastContext,
    private val mainHandler: Handler,
    private val castEventDispatcher: CastEventDispatcher
) : ComponentBase(), CastMessagingService {

    override fun onRelease() = Unit

    /**
     * Nothing happens while the component is not running, and unknown method names are ignored.
     * The first argument is cast to the type the command expects, so a missing argument or one of
     * another type throws.
     */
    override fun execute(method: String?, vararg arguments: Any?) {
        if (!isRunning()) {
            return
        }
        when (method) {
            "setAudio" -> setAudio(arguments.first() as String?)
            "setSubtitle" -> setSubtitle(arguments.first() as String?)
            "setPlaybackSpeed" -> setPlaybackSpeed(arguments.first() as Float)
            "timeShift" -> timeShift(arguments.first() as Double)
        }
    }

    override fun addEventListener(listener: EventListener<*>) {
        castEventDispatcher.addEventListener(listener)
    }

    override fun removeEventListener(listener: EventListener<*>) {
        castEventDispatcher.removeEventListener(listener)
    }

    override fun stop() {
        castEventDispatcher.reset()
        super.stop()
    }

    /**
     * Each mapper selects the tracks of one type, so setActiveTracks replaces only that type.
     */
    private object SubtitleTracksMapper : (MediaStatus?) -> List<MediaTrack> {
        override fun invoke(mediaStatus: MediaStatus?): List<MediaTrack> {
            return mediaStatus.getSubtitleMediaTracks()
        }
    }

    private object AudioTracksMapper : (MediaStatus?) -> List<MediaTrack> {
        override fun invoke(mediaStatus: MediaStatus?): List<MediaTrack> {
            return mediaStatus.getAudioMediaTracks()
        }
    }

    private fun setSubtitle(id: String?) {
        setActiveTracks(id, SubtitleTracksMapper)
    }

    private fun setAudio(id: String?) {
        setActiveTracks(id, AudioTracksMapper)
    }

    private fun setActiveTracks(trackId: String?, trackMapper: (MediaStatus?) -> List<MediaTrack>) {
        HandlerUtils.runOnHandler(mainHandler, object : Runnable {
            override fun run() {
                castContext.sessionManager.currentCastSession?.takeIf { it.isConnected }?.remoteMediaClient?.run {
                    // Keep the active tracks of other types and replace those of the mapped type
                    val tracks = trackMapper(mediaStatus).map { track -> track.id }
                    val activeTracks = mediaStatus
                        ?.activeTrackIds
                        ?.filterNot { trackId -> trackId in tracks }
                        ?.toMutableList()
                        ?: mutableListOf()
                    // A null or non-numeric id adds nothing, which turns that type off. For
                    // example, with active ids [1, 5] where 5 is a subtitle, setSubtitle("7")
                    // first gives [1] and then [1, 7].
                    trackId?.toLongOrNull()?.let { activeTracks.add(it) }
                    setActiveMediaTracks(activeTracks.toLongArray())
                }
            }
        })
    }

    private fun setPlaybackSpeed(speed: Float) {
        HandlerUtils.runOnHandler(mainHandler, object : Runnable {
            override fun run() {
                castContext.sessionManager.currentCastSession?.takeIf { it.isConnected }?.remoteMediaClient?.run {
                    setPlaybackRate(speed.toDouble())
                }
            }
        })
    }

    private fun timeShift(targetPosition: Double) {
        // Uses the last snapshot, so the call is ignored until a status has marked the stream as
        // live.
        if (!castEventDispatcher.playerState.isLive) {
            return
        }

        // A positive target is converted into a live offset, while zero or a negative value is
        // already treated as an offset from the live end.
        val liveOffsetSeconds = if (targetPosition > 0) {
            LiveTimeUtils.toLiveOffset(targetPosition)
        } else {
            targetPosition
        }

        HandlerUtils.runOnHandler(mainHandler, object : Runnable {
            override fun run() {
                castContext.sessionManager.currentCastSession?.takeIf { it.isConnected }?.remoteMediaClient?.run {
                    // For example, -30 seeks to toMillis(-30) before the approximate end of the
                    // seekable range.
                    val end = approximateLiveSeekableRangeEnd + TimeUtils.toMillis(liveOffsetSeconds)

                    val seekOptions = MediaSeekOptions.Builder().apply {
                        setPosition(end.toLong())
                        // An offset of exactly 0.0 asks the receiver to seek to the infinite live
                        // edge rather than to the computed position.
                        setIsSeekToInfinite(liveOffsetSeconds == 0.0)
                    }.build()

                    seek(seekOptions)
                }
            }
        })
    }
}
