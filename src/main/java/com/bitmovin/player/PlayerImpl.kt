/*
 * Implements the player's public API as a facade that passes nearly every call to an injected
 * service, the ad service or the engine controller. Calls about playback state (volume, mute,
 * buffer lengths, play, pause, seek) check isAd first and go to the ad service while an ad is
 * active, otherwise to the playback or buffer service; mute, unmute and setVolume go to both.
 * Loading always ends in loadSource, which builds a media source with a new loader factory,
 * configures the track selector and prepares the engine. The initialized and sourceLoaded flags
 * are shared: setup and load unload a loaded source first, and a failed load clears initialized.
 */
package com.bitmovin.player

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import com.bitmovin.player.api.BufferApi
import com.bitmovin.player.api.LowLatencyApi
import com.bitmovin.player.api.PlayerAPI
import com.bitmovin.player.api.VrApi
import com.bitmovin.player.api.event.data.SourceLoadedEvent
import com.bitmovin.player.api.event.data.SourceUnloadedEvent
import com.bitmovin.player.api.event.data.WarningEvent
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.config.AdaptationConfiguration
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.Thumbnail
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.config.quality.VideoQuality
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.SubtitleTrackController
import com.bitmovin.player.config.vr.Vector3
import com.bitmovin.player.config.vr.ViewingDirection
import com.bitmovin.player.vr.VrRenderer
import com.bitmovin.player.vr.orientation.OrientationProvider
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.MediaSource

/**
 * Besides the two lifecycle flags, the only state held here is the renderer and the two
 * orientation-provider fallbacks. The ad service may be null; each ad-routed call then does
 * nothing or yields false, 0 or 0.0.
 */
internal class PlayerImpl(
    private val context: Context,
    private val eventEmitter: com.bitmovin.player.events.dispatch.EventEmitter,
    private val configService: com.bitmovin.player.service.config.ConfigProvider,
    private val deficiencyService: com.bitmovin.player.service.deficiency.DeficiencyService,
    private val timeService: com.bitmovin.player.service.time.TimeService,
    private val playbackService: com.bitmovin.player.service.playback.PlaybackService,
    private val bufferService: com.bitmovin.player.service.buffer.BufferService,
    private val captionService: com.bitmovin.player.service.caption.CaptionService,
    private val thumbnailService: com.bitmovin.player.service.thumbnail.ThumbnailService,
    private val audioService: com.bitmovin.player.service.audio.AudioService,
    private val videoQualityService: com.bitmovin.player.service.quality.video.VideoQualityService,
    private val audioQualityService: com.bitmovin.player.service.quality.audio.AudioQualityService,
    private val vrService: com.bitmovin.player.service.vr.VrService,
    private val adService: com.bitmovin.player.service.advertising.AdService?,
    private val drmService: com.bitmovin.player.service.drm.DrmService,
    private val bufferApi: BufferApi,
    private val lowLatencyApi: LowLatencyApi,
    private val vrApi: VrApi,
    private val trackSelector: com.bitmovin.player.abr.PlayerTrackSelector,
    private val bandwidthMeter: com.bitmovin.player.bandwidth.PlayerBandwidthMeter,
    private val bitmovinMediaSourceFactory: com.bitmovin.player.cache.MediaSourceBuilder,
    private val drmSessionManagerCache: DrmSessionManagerCache,
    private val exoPlayer: com.bitmovin.player.playback.PlayerController
) : PlayerAPI {

    // Last renderer passed to setVrRenderer, null included.
    private var vrRenderer: VrRenderer? = null
    // Kept so the getter can fall back to the last provider set here when the VR service returns
    // null; the touch provider below works the same way.
    private var gyroscopicOrientationProvider: OrientationProvider? = null
    private var touchOrientationProvider: OrientationProvider? = null

    // Set at the end of setup; releaseSource and both failure paths of loadSource clear it, so the
    // next setup runs releaseSource only after a successful one.
    private var initialized: Boolean = false
    // True only from a prepare that did not throw in loadSource until the next unload;
    // addSubtitle, load and releaseSource check it.
    private var sourceLoaded: Boolean = false

    init {
        // Setup runs during construction, so a configuration that names a source item starts
        // loading here, and a load failure throws PlayerErrorEvent out of the constructor.
        setup(configService.getPlayerConfiguration())
    }

    override fun addSubtitle(track: SubtitleTrack): SubtitleTrackController? {
        // The caption service records the track on every call; the engine is rebuilt below only
        // when a source is already playing.
        captionService.addSubtitle(track)
        // A loaded source is built again with the track side-loaded beside its own, and prepared
        // again where it was, so the engine gets the track.
        val sourceItem = configService.getSourceConfiguration()?.getFirstSourceItem()
        val loaderFactory = exoPlayer.loaderFactory
        // No rebuild happens before the first load, without a configured source item, or when the
        // engine has no loader factory yet.
        if (sourceLoaded && sourceItem != null && loaderFactory != null) {
            sourceItem.addSubtitleTrack(track)
            // The position is taken before the rebuilt source is prepared and handed to seekTo
            // afterwards, so playback resumes where it was, e.g. at 42000 it continues at 42000.
            val position = exoPlayer.currentPosition
            exoPlayer.prepare(bitmovinMediaSourceFactory.createMediaSource(sourceItem, bandwidthMeter, loaderFactory))
            exoPlayer.seekTo(position)
        }
        // A new controller is set on every call, even when no rebuild took place, and that same
        // instance is returned.
        track.setController(SubtitleTrackController())
        return track.getController()
    }

    override fun destroy() {
        // Releases the DRM session cache before stopping the ad and DRM services and finally the
        // engine; neither lifecycle flag is changed.
        drmSessionManagerCache.release()
        adService?.stop()

        drmService.stop()

        PlayerUtils.release(exoPlayer)
    }

    override fun disableGyroscope() {
        vrService.disableGyroscope()
    }

    override fun disableTouchControl() {
        vrService.disableTouchControl()
    }

    override fun enableGyroscope() {
        vrService.enableGyroscope()
    }

    override fun enableTouchControl() {
        vrService.enableTouchControl()
    }

    override fun getAudio(): AudioTrack? = audioService.getAudio()

    // isAd is false when there is no ad service, so the ad branch runs only when one is present.
    override fun getAudioBufferLength(): Double =
        if (isAd) adAudioBufferLength else serviceAudioBufferLength

    override fun getAudioQuality(): AudioQuality? = audioQualityService.getAudioQuality()

    // A null result from the service becomes an empty array, as in the three getters below, so
    // callers never get null.
    override fun getAvailableAudio(): Array<AudioTrack> = audioService.getAvailableAudio() ?: arrayOf()

    override fun getAvailableAudioQualities(): Array<AudioQuality> =
        audioQualityService.getAvailableAudioQualities() ?: arrayOf()

    override fun getAvailableSubtitles(): Array<SubtitleTrack> =
        captionService.getAvailableSubtitles() ?: arrayOf()

    override fun getAvailableVideoQualities(): Array<VideoQuality> =
        videoQualityService.getAvailableVideoQualities() ?: arrayOf()

    override fun getBuffer(): BufferApi {
        return bufferApi
    }

    override fun getCatchupConfiguration(): LowLatencySynchronizationConfiguration? {
        return lowLatencyApi.catchupConfiguration
    }

    override fun getConfig(): PlayerConfiguration {
        return configService.getPlayerConfiguration()
    }

    override fun getCurrentTime(): Double {
        return timeService.getCurrentTime()
    }

    override fun getDroppedVideoFrames(): Int {
        return playbackService.getDroppedVideoFrames()
    }

    override fun getDuration(): Double {
        return timeService.getDuration()
    }

    override fun getFallbackConfiguration(): LowLatencySynchronizationConfiguration? {
        return lowLatencyApi.fallbackConfiguration
    }

    override fun getGyroscopicOrientationProvider(): OrientationProvider? {
        // The VR service's provider wins; the one stored by setGyroscopicOrientationProvider is
        // returned only when the service yields null.
        return vrService.getGyroscopicOrientationProvider() ?: gyroscopicOrientationProvider
    }

    override fun getLatency(): Double {
        return lowLatencyApi.latency
    }

    override fun getLowLatency(): LowLatencyApi {
        return lowLatencyApi
    }

    override fun getMaxTimeShift(): Double {
        return timeService.getMaxTimeShift()
    }

    override fun getPlaybackAudioData(): AudioQuality? {
        return audioQualityService.getPlaybackAudioData()
    }

    override fun getPlaybackSpeed(): Float {
        return playbackService.getPlaybackSpeed()
    }

    override fun getPlaybackVideoData(): VideoQuality? {
        return videoQualityService.getPlaybackVideoData()
    }

    override fun getSubtitle(): SubtitleTrack? {
        return captionService.getSubtitle()
    }

    override fun getTargetLatency(): Double {
        return lowLatencyApi.targetLatency
    }

    override fun getThumbnail(time: Double): Thumbnail? {
        return thumbnailService.getThumbnail(time)
    }

    override fun getTimeShift(): Double {
        return timeService.getTimeShift()
    }

    override fun getTouchOrientationProvider(): OrientationProvider? {
        return vrService.getTouchOrientationProvider() ?: touchOrientationProvider
    }

    override fun getVideoBufferLength(): Double {
        return if (isAd) adVideoBufferLength else serviceVideoBufferLength
    }

    override fun getVideoQuality(): VideoQuality? {
        return videoQualityService.getVideoQuality()
    }

    override fun getViewingDirection(): ViewingDirection? {
        return vrService.getViewingDirection()
    }

    override fun getViewingDirectionChangeEventInterval(): Double {
        return vrService.getViewingDirectionChangeEventInterval()
    }

    override fun getViewingDirectionChangeThreshold(): Double {
        return vrService.getViewingDirectionChangeThreshold()
    }

    override fun getVolume(): Int {
        return if (isAd) adVolume else serviceVolume
    }

    override fun getVr(): VrApi {
        return vrApi
    }

    override fun isAd(): Boolean {
        // Every ad-routed method here decides by this value; with no ad service it is false.
        return adService?.isAd() ?: false
    }

    override fun isGyroscopeEnabled(): Boolean {
        return vrService.isGyroscopeEnabled()
    }

    override fun isLive(): Boolean {
        return playbackService.isLive()
    }

    override fun isMuted(): Boolean {
        return if (isAd) isAdMuted else isServiceMuted
    }

    override fun isPaused(): Boolean {
        return if (isAd) isAdPaused else isServicePaused
    }

    override fun isPlaying(): Boolean {
        return if (isAd) isAdPlaying else isServicePlaying
    }

    override fun isStalled(): Boolean {
        return playbackService.isStalled()
    }

    override fun isTouchControlEnabled(): Boolean {
        return vrService.isTouchControlEnabled()
    }

    override fun isStereo(): Boolean {
        return vrService.isStereo()
    }

    @Suppress("OverridingDeprecatedMember")
    @Deprecated(message = "Use load(SourceItem) instead")
    @Throws(PlayerErrorEvent::class)
    override fun load(sourceConfig: SourceConfiguration) {
        // unload pauses, stops the engine, rewinds to 0 and emits the unloaded event before the
        // new configuration is applied.
        if (sourceLoaded) {
            // this seems to be a new source, so first release old source
            unload()
        }

        // The configuration in effect names the source, which a cast receiver is then given.
        configService.getPlayerConfiguration().setSourceConfiguration(sourceConfig)
        // Only the first source item is loaded; a configuration with no items is stored but
        // nothing is prepared and sourceLoaded stays false.
        sourceConfig.getFirstSourceItem()?.also { sourceItem ->
            loadSource(sourceItem)
        }
    }

    override fun load(sourceItem: SourceItem) {
        // Wraps the single item in a new configuration, copying the item's start offset and its
        // timeline reference so the overload above starts at the same point.
        val configuration = SourceConfiguration()
        configuration.setStartOffset(sourceItem.getOptions().getStartOffset())
        configuration.setStartOffsetTimelineReference(sourceItem.getOptions().getStartOffsetTimelineReference())
        configuration.addSourceItem(sourceItem)
        load(configuration)
    }

    override fun moveViewingDirection(direction: Vector3) {
        vrService.moveViewingDirection(direction)
    }

    override fun mute() {
        // Both main playback and any ad are muted so the state carries across an ad break; unmute
        // and setVolume do the same.
        playbackService.mute()
        adService?.mute()
    }

    override fun pause() {
        // Pausing and playing act on the ad while one is active, never on both at once.
        if (isAd) {
            pauseAd()
        } else {
            pausePlayback()
        }
    }

    override fun play() {
        if (isAd) {
            playAd()
        } else {
            startPlayback()
        }
    }

    override fun preload() {
        bufferService.preload()
    }

    override fun removeSubtitle(trackId: String) {
        captionService.removeSubtitle(trackId)
    }

    override fun scheduleAd(adItem: AdItem) {
        adService?.scheduleAd(adItem)
    }

    override fun seek(time: Double) {
        // Seeking does nothing while an ad is active.
        if (isAd) {
            return
        }

        playbackService.seek(time)
    }

    override fun setAdViewGroup(group: ViewGroup?) {
        adService?.setAdViewGroup(group)
    }

    override fun setAudio(id: String?) {
        audioService.setAudio(id)
    }

    override fun setAudioQuality(id: String?) {
        audioQualityService.setAudioQuality(id)
    }

    override fun setCatchupConfiguration(config: LowLatencySynchronizationConfiguration?) {
        lowLatencyApi.catchupConfiguration = config
    }

    override fun setFallbackConfiguration(config: LowLatencySynchronizationConfiguration?) {
        lowLatencyApi.fallbackConfiguration = config
    }

    override fun setGyroscopicOrientationProvider(provider: OrientationProvider?) {
        // Stored locally as well as handed on, so the getter can return it if the VR service
        // yields null.
        gyroscopicOrientationProvider = provider
        vrService.setGyroscopicOrientationProvider(provider)
    }

    override fun setMaxSelectableVideoBitrate(bitsPerSecond: Int) {
        // Builds on the selector's current parameters and changes only the maximum video bitrate,
        // so parameters set earlier keep their values.
        trackSelector.buildUponParameters().also {
            it.setMaxVideoBitrate(bitsPerSecond)
        }.also {
            trackSelector.setParameters(it)
        }
    }

    override fun setPlaybackSpeed(speed: Float) {
        playbackService.setPlaybackSpeed(speed)
    }

    override fun setSubtitle(id: String?) {
        captionService.setSubtitle(id)
    }

    override fun setSurface(surface: Surface?) {
        exoPlayer.setSurface(surface)
    }

    override fun setSurface(holder: SurfaceHolder?) {
        exoPlayer.setSurfaceHolder(holder)
    }

    override fun setTargetLatency(latency: Double) {
        lowLatencyApi.targetLatency = latency
    }

    override fun setTouchOrientationProvider(provider: OrientationProvider?) {
        touchOrientationProvider = provider
        vrService.setTouchOrientationProvider(provider)
    }

    override fun setVideoQuality(id: String?) {
        videoQualityService.setVideoQuality(id)
    }

    override fun setViewingDirection(direction: ViewingDirection?) {
        vrService.setViewingDirection(direction)
    }

    override fun setViewingDirectionChangeEventInterval(interval: Double) {
        vrService.setViewingDirectionChangeEventInterval(interval)
    }

    override fun setViewingDirectionChangeThreshold(threshold: Double) {
        vrService.setViewingDirectionChangeThreshold(threshold)
    }

    override fun setVolume(volume: Int) {
        playbackService.setVolume(volume)
        adService?.setVolume(volume)
    }

    override fun setVrRenderer(renderer: VrRenderer?) {
        // A null renderer is stored here but not passed on, so the VR service is not told to drop
        // the renderer it has.
        vrRenderer = renderer

        if (renderer != null) {
            vrService.setVrRenderer(renderer)
        }
    }

    override fun setStereo(stereo: Boolean) {
        vrService.setStereo(stereo)
    }

    // The passed configuration supplies only the seek mode and the source item; loadSource and
    // configureTrackSelector read adaptation and track settings from the config service instead.
    @Throws(PlayerErrorEvent::class, IllegalArgumentException::class)
    override fun setup(configuration: PlayerConfiguration?) {
        // A null configuration is rejected before any state is touched.
        configuration ?: throw IllegalArgumentException("PlayerConfiguration must not be null")

        if (initialized) {
            // the player was set up before, release that state first
            releaseSource()
        }

        // The seek mode is applied even when the configuration names no source item; a missing
        // playback configuration passes null through.
        playbackService.setSeekMode(configuration.getPlaybackConfiguration()?.getSeekMode())

        // Stock ExoPlayer always normalizes language codes; the tweak only had effect on a patched
        // engine, which held the flag as a global on its Util.

        configuration.getSourceItem()?.also { sourceItem ->
            loadSource(sourceItem)
        }
        // Reached only when loadSource returns or there is no source item; a thrown
        // PlayerErrorEvent skips it, leaving initialized false as loadSource set it.
        initialized = true
    }

    override fun skipAd() {
        adService?.skipAd()
    }

    override fun timeShift(offset: Double) {
        playbackService.timeShift(offset)
    }

    override fun unload() {
        // Pause goes through the ad-aware path, so during an ad it pauses the ad, not main
        // playback.
        pause()
        exoPlayer.stop()
        exoPlayer.seekTo(0L)
        // initialized is left as it is; only the loaded flag is cleared before listeners are told.
        sourceLoaded = false
        eventEmitter.dispatchEventByJavaClass(OnSourceUnloadedListener::class.java, SourceUnloadedEvent())
    }

    override fun unmute() {
        playbackService.unmute()
        adService?.unmute()
    }

    // Null-safe readers of the ad service, giving 0.0, 0 or false when it is absent.
    private val adAudioBufferLength: Double get() = adService?.getAudioBufferLength() ?: 0.0

    private val adVideoBufferLength: Double get() = adService?.getVideoBufferLength() ?: 0.0

    private val adVolume: Int get() = adService?.getVolume() ?: 0

    private val serviceAudioBufferLength: Double get() = bufferService.audioBufferLength

    private val serviceVideoBufferLength: Double get() = bufferService.videoBufferLength

    private val serviceVolume: Int get() = playbackService.getVolume()

    private val isAdMuted: Boolean get() = adService?.isMuted() ?: false

    private val isAdPaused: Boolean get() = adService?.isPaused() ?: false

    private val isAdPlaying: Boolean get() = adService?.isPlaying() ?: false

    private val isServiceMuted: Boolean get() = playbackService.isMuted()

    private val isServicePaused: Boolean get() = playbackService.isPaused()

    private val isServicePlaying: Boolean get() = playbackService.isPlaying()

    // Resumes an active ad only; without one it does nothing, whereas play would start main
    // playback.
    fun playAdIfActive() {
        if (isAd) {
            play()
        }
    }

    private fun pauseAd() {
        adService?.pause()
    }

    private fun pausePlayback() {
        playbackService.pause()
    }

    private fun playAd() {
        adService?.play()
    }

    private fun startPlayback() {
        playbackService.play()
    }

    private fun releaseSource() {
        // Unloads only when a source is loaded but always clears initialized.
        if (sourceLoaded) {
            unload()
        }
        initialized = false
    }

    // Runs on every loadSource, so preferences, constraints, the excluded-track listener and the
    // bitrate cap are applied again for each source.
    private fun configureTrackSelector() {
        // The default cap is used when the adaptation configuration or its bitrate is null.
        val maxSelectableVideoBitrate = configService.getPlayerConfiguration().getAdaptationConfiguration()?.maxSelectableVideoBitrate
            ?: AdaptationConfiguration.DEFAULT_MAX_SELECTABLE_VIDEO_BITRATE
        trackSelector.setTrackSelectionPreferences(configService.getTrackSelectionPreferences())
        trackSelector.setTrackSelectionConstraints(configService.getTrackSelectionConstraints())
        // Each track the selector excludes from automatic adaptive selection is reported as
        // warning 5002 with the format's text, and loading goes on.
        trackSelector.setOnTrackExcludedListener(object : com.bitmovin.player.abr.PlayerTrackSelector.OnTrackExcludedListener {
            override fun onTrackExcluded(format: Format) {
                deficiencyService.emitWarning(
                    WarningEvent(
                        5002,
                        "Track not supported for automatic adaptive selection: $format"
                    )
                )
            }
        })
        // Goes through the public setter, which builds on the parameters as they stand after the
        // preferences and constraints above.
        setMaxSelectableVideoBitrate(maxSelectableVideoBitrate)
        // Tunneling needs an audio session id; the engine generates one on every load where
        // tunneling is enabled.
        if (configService.isTunnelingEnabled()) {
            // Tunneling is only switched on here; when the config disables it, this method changes
            // nothing.
            val parameters = trackSelector.buildUponParameters()
            parameters.setTunnelingEnabled(true)
            trackSelector.setParameters(parameters)
        }
    }

    @Throws(PlayerErrorEvent::class)
    private fun loadSource(sourceItem: SourceItem) {
        // load the actual source now
        val adaptationConfig = configService.getPlayerConfiguration().getAdaptationConfiguration()
        // Rebuffering counts as allowed when there is no adaptation configuration or its flag is
        // null.
        val loaderFactory = com.bitmovin.player.cache.BufferAwareCompositeLoaderFactory(
            adaptationConfig?.isAllowRebuffering
                ?: true
        )

        val mediaSource: MediaSource
        try {
            // If building fails, neither the engine nor the track selector has been touched;
            // initialized is cleared and the error is rethrown as PlayerErrorEvent built by the
            // load-error handler with the deficiency service.
            mediaSource = bitmovinMediaSourceFactory.createMediaSource(sourceItem, bandwidthMeter, loaderFactory)
        } catch (ex: Exception) {
            print(ex)
            PlayerUtils.getLogger().debug("could not create media source", ex)
            initialized = false
            throw PlayerErrorEvent(
                PlayerUtils.handleLoadError(
                    ex, deficiencyService
                )
            )
        }
        // The engine keeps this factory; addSubtitle reads it back to rebuild the source with the
        // same instance.
        exoPlayer.setLoaderFactory(loaderFactory)

        // The selector is configured before prepare so its settings are in place when the engine
        // starts on the new source.
        configureTrackSelector()

        try {
            exoPlayer.prepare(mediaSource)
            // The flag and the loaded event follow only a prepare that did not throw; on failure
            // sourceLoaded stays false and initialized is cleared.
            sourceLoaded = true
            eventEmitter.dispatchEventByJavaClass(OnSourceLoadedListener::class.java, SourceLoadedEvent(sourceItem))
        } catch (ex: Exception) {
            PlayerUtils.getLogger().debug("could not prepare video source", ex)
            initialized = false
            throw PlayerErrorEvent(PlayerUtils.handleLoadError(ex, deficiencyService))
        }
    }
}
