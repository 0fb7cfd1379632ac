/*
 * Implements the player and remote-control APIs for playback on a Cast session by forwarding most
 * calls to injected services and APIs. Building the object registers the session listener and then
 * runs setup, which loads the configured source onto a connected session and runs the connected
 * handling. Loading reads the source and player configuration from the config provider and ignores
 * the arguments passed to load or setup. Dialog work is posted to the main handler. The VR, ad and
 * surface members do nothing and return null, 0.0 or false.
 */
package com.bitmovin.player

import android.os.Handler
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.api.RemoteControlAPI
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.api.event.data.CastStartEvent
import com.bitmovin.player.api.event.listener.OnCastStartListener
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.SubtitleTrackController
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.service.audio.AudioService
import com.bitmovin.player.service.buffer.BufferService
import com.bitmovin.player.service.caption.CaptionService
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.playback.PlaybackService
import com.bitmovin.player.service.quality.audio.AudioQualityService
import com.bitmovin.player.service.quality.video.VideoQualityService
import com.bitmovin.player.service.thumbnail.ThumbnailService
import com.bitmovin.player.service.time.TimeService
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession

/**
 * Holds no playback state of its own: time, volume, quality, tracks and buffer values all come
 * from the constructor's services each time they are read.
 */
class CastPlayer(
    private val mainHandler: Handler,
    private val castContext: CastContext,
    private val castMessagingService: CastMessagingService,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigProvider,
    private val timeService: TimeService,
    private val playbackService: PlaybackService,
    private val bufferService: BufferService,
    private val captionService: CaptionService,
    private val thumbnailService: ThumbnailService,
    private val audioService: AudioService,
    private val videoQualityService: VideoQualityService,
    private val audioQualityService: AudioQualityService,
    private val bufferApi: BufferApi,
    private val lowLatencyApi: LowLatencyApi,
    private val vrApi: VrApi,
    private val castMediaLoader: CastMediaLoader,
    private val castSessionManagerListener: CastSessionListener
) : PlayerAPI, RemoteControlAPI {
    /**
     * The listener is registered before setup runs, so session changes that happen after
     * construction still reach castSessionManagerListener. All constructor properties are already
     * assigned here, so setup can use them.
     */
    init {
        registerCastListener()
        setup(config)
    }

    /**
     * A singleton object, so each castStop call posts the same Runnable instance.
     */
    private object CastDialogRunnable : Runnable {
        override fun run() {
            BitmovinCastManager.getInstance().showDialog()
        }
    }

    /**
     * Removes the same listener instance and session type that registerCastListener added.
     */
    private fun unregisterCastListener() {
        castContext.sessionManager.removeSessionManagerListener(castSessionManagerListener, CastSession::class.java)
    }

    private fun registerCastListener() {
        castContext.sessionManager.addSessionManagerListener(castSessionManagerListener, CastSession::class.java)
    }

    /**
     * Sends the configured source to the current session through castMediaLoader. Autoplay and
     * start offset come from the config provider, and the speed comes from playbackService.
     */
    private fun loadCastSession() {
        val currentCastSession = castContext.sessionManager.currentCastSession

        // Without a connected session nothing is loaded, and the call returns quietly.
        if (currentCastSession == null || !currentCastSession.isConnected) {
            return
        }

        // With no source configuration nothing is loaded. Autoplay is false when
        // playbackConfiguration is null.
        configService.getSourceConfiguration()?.let { config ->
            castMediaLoader.loadCastMedia(
                currentCastSession,
                configService.getPlayerConfiguration().playbackConfiguration?.isAutoplayEnabled
                    ?: false,
                playbackSpeed,
                config.startOffset,
                config.startOffsetTimelineReference,
                false
            )
        }
    }

    /**
     * The caption service gets the track first. A new controller is then stored on the track, and
     * that same object is returned.
     */
    override fun addSubtitle(subtitle: SubtitleTrack): SubtitleTrackController {
        captionService.addSubtitle(subtitle)
        subtitle.controller = SubtitleTrackController()
        return subtitle.controller
    }

    /**
     * Only posts the dialog to the main handler and does not end the session here.
     */
    override fun castStop() {
        mainHandler.post(CastDialogRunnable)
    }

    /**
     * The cast-start event is emitted only when showDialog returns true. Both steps run on the
     * main handler's thread.
     */
    override fun castVideo() {
        mainHandler.post {
            if (BitmovinCastManager.getInstance().showDialog()) {
                eventEmitter.emit(OnCastStartListener::class.java, CastStartEvent())
            }
        }
    }

    /**
     * After this, session events no longer reach the listener, and the media loader is released.
     * The services are not touched.
     */
    override fun destroy() {
        unregisterCastListener()
        castMediaLoader.release()
    }

    override fun getAudio() = audioService.getAudio()

    override fun getAudioBufferLength() = bufferService.audioBufferLength

    override fun getAudioQuality() = audioQualityService.getAudioQuality()

    /**
     * A null from the service becomes an empty array, so callers never get null. The next three
     * getters do the same.
     */
    override fun getAvailableAudio() = audioService.getAvailableAudio() ?: arrayOf()

    override fun getAvailableAudioQualities() = audioQualityService.getAvailableAudioQualities() ?: arrayOf()

    override fun getAvailableSubtitles() = captionService.getAvailableSubtitles() ?: arrayOf()

    override fun getAvailableVideoQualities() = videoQualityService.getAvailableVideoQualities() ?: arrayOf()

    override fun getBuffer() = bufferApi

    /**
     * The low-latency getters and setters below read and write lowLatencyApi directly.
     */
    override fun getCatchupConfiguration() = lowLatencyApi.catchupConfiguration
    override fun getConfig() = configService.getPlayerConfiguration()

    override fun getCurrentTime() = timeService.getCurrentTime()

    override fun getDroppedVideoFrames() = playbackService.getDroppedVideoFrames()

    override fun getDuration() = timeService.getDuration()

    override fun getFallbackConfiguration() = lowLatencyApi.fallbackConfiguration

    override fun getLatency() = lowLatencyApi.latency

    override fun getLowLatency() = lowLatencyApi

    override fun getMaxTimeShift() = timeService.getMaxTimeShift()

    override fun getPlaybackAudioData() = audioQualityService.getPlaybackAudioData()

    override fun getPlaybackSpeed() = playbackService.getPlaybackSpeed()

    override fun getPlaybackVideoData() = videoQualityService.getPlaybackVideoData()

    override fun getSubtitle() = captionService.getSubtitle()

    override fun getTargetLatency() = lowLatencyApi.targetLatency

    override fun getThumbnail(time: Double) = thumbnailService.getThumbnail(time)

    override fun getTimeShift() = timeService.getTimeShift()

    override fun getVideoBufferLength() = bufferService.videoBufferLength

    override fun getVideoQuality() = videoQualityService.getVideoQuality()

    override fun getVolume() = playbackService.getVolume()

    override fun getVr() = vrApi

    /**
     * Read from the BitmovinCastManager singleton on each call, not cached.
     */
    override fun isCastAvailable() = BitmovinCastManager.getInstance().isCastAvailable

    override fun isCasting() = BitmovinCastManager.getInstance().isConnected

    override fun isLive() = playbackService.isLive()

    override fun isMuted() = playbackService.isMuted()

    override fun isPaused() = playbackService.isPaused()

    override fun isPlaying() = playbackService.isPlaying()

    override fun isStalled() = playbackService.isStalled()

    /**
     * The source configuration passed in is ignored, and the source is reloaded from
     * configService.
     */
    @Deprecated(message = "Use load(SourceItem) instead")
    override fun load(sourceConfiguration: SourceConfiguration) = loadCastSession()

    override fun mute() = playbackService.mute()

    override fun pause() = playbackService.pause()

    override fun play() = playbackService.play()

    override fun preload() = bufferService.preload()

    override fun removeSubtitle(subtitleId: String?) = captionService.removeSubtitle(subtitleId)

    override fun seek(time: Double) = playbackService.seek(time)

    override fun setAudio(audioId: String?) = audioService.setAudio(audioId)

    override fun setAudioQuality(audioQualityId: String?) = audioQualityService.setAudioQuality(audioQualityId)

    override fun setCatchupConfiguration(catchupConfiguration: LowLatencySynchronizationConfiguration) { lowLatencyApi.catchupConfiguration = catchupConfiguration }

    override fun setFallbackConfiguration(fallbackConfiguration: LowLatencySynchronizationConfiguration) { lowLatencyApi.fallbackConfiguration = fallbackConfiguration }

    override fun setPlaybackSpeed(speed: Float) = playbackService.setPlaybackSpeed(speed)

    override fun setSubtitle(subtitleId: String?) = captionService.setSubtitle(subtitleId)

    override fun setTargetLatency(targetLatency: Double) { lowLatencyApi.targetLatency = targetLatency }

    override fun setVideoQuality(videoQualityId: String?) = videoQualityService.setVideoQuality(videoQualityId)

    override fun setVolume(volume: Int) = playbackService.setVolume(volume)

    /**
     * The playerConfiguration argument is ignored. The load runs first, then onCastConnected, each
     * only for a connected current session.
     */
    override fun setup(playerConfiguration: PlayerConfiguration) {
        loadCastSession()

        // The connection is checked again because loadCastSession returns nothing that tells
        // whether a session was found.
        castContext.sessionManager.currentCastSession?.takeIf { it.isConnected }?.let {
            onCastConnected(it, eventEmitter, castMessagingService)
        }
    }

    override fun timeShift(offsetInSeconds: Double) = playbackService.timeShift(offsetInSeconds)

    /**
     * Stops the receiver's media only on a connected session. With no session or no remote media
     * client, this does nothing.
     */
    override fun unload() {
        castContext.sessionManager.currentCastSession?.takeIf { it.isConnected }?.remoteMediaClient?.stop()
    }

    override fun unmute() = playbackService.unmute()

    /**
     * Read live from the BitmovinCastManager singleton. It is not part of the implemented
     * interfaces.
     */
    val isCastConnecting: Boolean
        get() = BitmovinCastManager.getInstance().isConnecting

    /**
     * Like the deprecated overload, this ignores sourceItem and reloads the configured source.
     */
    override fun load(sourceItem: SourceItem) = this.loadCastSession()

    /**
     * The VR, ad, surface and bitrate members from here on do nothing or return fixed values.
     */
    override fun disableGyroscope() = Unit

    override fun disableTouchControl() = Unit

    override fun enableGyroscope() = Unit

    override fun enableTouchControl() = Unit

    override fun getGyroscopicOrientationProvider(): OrientationProvider? = null

    override fun getTouchOrientationProvider(): OrientationProvider? = null

    override fun getViewingDirection(): ViewingDirection? = null

    /**
     * Both viewing-direction values are fixed at 0.0 and are never stored, whatever the matching
     * setters receive.
     */
    override fun getViewingDirectionChangeEventInterval(): Double = 0.0

    override fun getViewingDirectionChangeThreshold(): Double = 0.0

    /**
     * Always false, since scheduleAd and skipAd below do nothing.
     */
    override fun isAd() = false

    override fun isGyroscopeEnabled() = false

    override fun isStereo() = false

    override fun isTouchControlEnabled() = false

    override fun moveViewingDirection(direction: Vector3) = Unit

    override fun scheduleAd(adItem: AdItem) = Unit

    override fun setAdViewGroup(adViewGroup: ViewGroup) = Unit

    override fun setGyroscopicOrientationProvider(gyroscopicOrientationProvider: OrientationProvider?) = Unit

    override fun setMaxSelectableVideoBitrate(maxSelectableVideoBitrate: Int) = Unit

    override fun setStereo(stereo: Boolean) = Unit

    override fun setSurface(surface: Surface) = Unit

    override fun setSurface(surfaceHolder: SurfaceHolder) = Unit

    override fun setTouchOrientationProvider(touchOrientationProvider: OrientationProvider?) = Unit

    override fun setViewingDirection(direction: ViewingDirection?) = Unit

    override fun setViewingDirectionChangeEventInterval(interval: Double) = Unit

    override fun setViewingDirectionChangeThreshold(threshold: Double) = Unit

    override fun setVrRenderer(renderer: VrRenderer?) = Unit

    override fun skipAd() = Unit
}
