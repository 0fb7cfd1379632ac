package com.bitmovin.player.service.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bitmovin.player.AdsBitmovinPlayer
import com.bitmovin.player.advertising.AdEventSender
import com.bitmovin.player.advertising.AdLoadCallback
import com.bitmovin.player.advertising.AdPlayer
import com.bitmovin.player.advertising.AdPlayerAdapter
import com.bitmovin.player.advertising.AdScheduler
import com.bitmovin.player.advertising.ProgressiveAdHandler
import com.bitmovin.player.advertising.ScheduledAdItem
import com.bitmovin.player.advertising.ScheduledAdLoader
import com.bitmovin.player.api.event.data.AdErrorEvent
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnPlayingListener
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.model.advertising.Ad
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.playback.PlaybackService
import com.bitmovin.player.service.time.TimeService
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.telvatix.ima.ImaAdService

/**
 * The player's ads. It schedules the advertising configuration's ad items and those of scheduleAd;
 * when one is due, content pauses and the ad plays in an ad player (an AdsBitmovinPlayer made when
 * the first ad plays) until it ends, is skipped or fails, then the next due ad plays or content
 * resumes where it stopped. An IMA source's tag is asked of the IMA ad service; a progressive
 * source's tag is the ad's media.
 */
internal class AdPlaybackController(
    private val context: Context,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigProvider,
    private val timeService: TimeService,
    private val playbackService: PlaybackService,
) : ComponentBase(), AdPlaybackService, AdPlayer, AdLoadCallback {
    private val handler = Handler(Looper.getMainLooper())
    private val adEventSender = AdEventSender(eventEmitter, timeService)
    private val adLoader = ScheduledAdLoader()
    private val adScheduler = AdScheduler(eventEmitter, timeService, playbackService, adLoader, this)
    /**
     * Ads that became due while another was playing; they play in arrival order after it.
     */
    private val dueAds = ArrayDeque<ScheduledAdItem>()
    private var current: ScheduledAdItem? = null
    /** Whether the current IMA ad started, so that its end consumes the ad event sender's start. */
    private var imaAdStarted = false
    private var adViewGroup: ViewGroup? = null
    private var adPlayer: AdsBitmovinPlayer? = null
    /**
     * Both are set with the ad player in adPlayer(); reading either before the first ad throws.
     */
    private lateinit var adPlayerAdapter: AdPlayerAdapter
    private lateinit var progressiveAdHandler: ProgressiveAdHandler
    private var muted = false
    /**
     * Kept so an ad player made later starts at the set volume; 100 until changed.
     */
    private var volume = 100

    override fun start() {
        super.start()
        adLoader.setCallback(this)
        configService.getPlayerConfiguration().advertisingConfiguration?.schedule?.forEach { scheduleAd(it) }
    }

    override fun stop() {
        adScheduler.release()
        adLoader.release()
        adPlayer?.destroy()
        super.stop()
    }

    override fun isAd(): Boolean = current != null

    override fun scheduleAd(adItem: AdItem) = adScheduler.scheduleAd(ScheduledAdItem(adItem))

    override fun playAd(scheduledAdItem: ScheduledAdItem) {
        dueAds.add(scheduledAdItem)
        // Posted, so that the content event that made the ad due has run its course first.
        handler.post { if (current == null) playNext() }
    }

    /** Skips the current ad once its skip offset has passed; a non-skippable ad plays on. */
    override fun skipAd() {
        val item = current ?: return
        val skippableAfter = item.ad?.skippableAfter ?: return
        // With no ad player yet, time counts as 0, so any positive offset blocks the skip.
        if ((adPlayer?.currentTime ?: 0.0) < skippableAfter) return
        adEventSender.emitAdSkipped(item)
        endAd()
    }

    override fun setAdViewGroup(group: ViewGroup?) {
        adViewGroup = group
        // A group set during an ad shows at once; otherwise it stays hidden until an ad starts.
        group?.visibility = if (isAd()) View.VISIBLE else View.GONE
        group?.setOnClickListener { current?.let { adEventSender.emitAdClicked(it.ad?.clickThroughUrl) } }
    }

    fun notifyAdStarted() {
        imaAdStarted = true
    }

    fun notifyAdEnded() = endAd()

    override fun onAdLoadError(scheduledAdItem: ScheduledAdItem, code: Int, message: String?, cause: Throwable?) {
        adEventSender.emitAdError(AdErrorEvent(scheduledAdItem.adItem, code, message))
        // An error for an ad that is not playing is still reported, but ends nothing.
        if (scheduledAdItem === current) endAd()
    }

    override fun play() { adPlayer?.play() }

    override fun pause() { adPlayer?.pause() }

    override fun mute() { muted = true; adPlayer?.mute() }

    override fun unmute() { muted = false; adPlayer?.unmute() }

    override fun isMuted(): Boolean = muted

    override fun isPaused(): Boolean = adPlayer?.isPaused ?: false

    override fun isPlaying(): Boolean = adPlayer?.isPlaying ?: false

    override fun getVolume(): Int = volume

    override fun setVolume(volume: Int) { this.volume = volume; adPlayer?.volume = volume }

    override fun getAudioBufferLength(): Double = adPlayer?.audioBufferLength ?: 0.0

    override fun getVideoBufferLength(): Double = adPlayer?.videoBufferLength ?: 0.0

    private fun playNext() {
        val item = dueAds.removeFirstOrNull() ?: return
        current = item
        // Content pauses first, even for an ad that then fails.
        playbackService.pause()
        adViewGroup?.visibility = View.VISIBLE
        // Only the first source is tried; later sources are never used as a fallback.
        val source = item.adItem.sources.firstOrNull()
        when (source?.type) {
            null -> item.fail(AD_ERROR, "no ad source", null)
            AdSourceType.PROGRESSIVE -> {
                // A progressive ad has no id, title or skip offset, so skipAd never skips it.
                item.ad = Ad(null, null, source.tag, null, null)
                load(AdMediaInfo(source.tag))
            }
            AdSourceType.IMA -> ImaAdService.requestAd(source.tag, object : ImaAdService.Callback {
                override fun onAdLoaded(ad: com.google.ads.interactivemedia.v3.api.Ad, media: AdMediaInfo) {
                    // An answer arriving after this ad ended or was replaced is ignored.
                    if (current !== item) return
                    // The skip offset is kept only for a skippable ad, so any other ad cannot be
                    // skipped.
                    item.ad = Ad(ad.adId, ad.title, media.url, null, ad.skipTimeOffset.takeIf { ad.isSkippable })
                    adPlayer().also { adPlayerAdapter.setScheduledAdItem(item) }
                    load(media)
                }

                override fun onAdError(error: AdError) {
                    if (current === item) item.fail(error.errorCodeNumber, error.message, null)
                }
            })
        }
    }

    private fun load(media: AdMediaInfo) = adPlayer().run {
        loadAd(media)
        play()
    }

    /** Ends the current ad and its break; the next due ad, or content, goes on afterwards. */
    private fun endAd() {
        // A second call for the same ad returns here, so its break finishes only once.
        val item = current ?: return
        if (imaAdStarted) adEventSender.finishNestedAd(0.0, -1.0, item)
        imaAdStarted = false
        adEventSender.emitAdBreakFinished(item.adBreak)
        current = null
        adPlayer?.let { adPlayerAdapter.setScheduledAdItem(null); it.unload() }
        // Posted, so callers finish first; if another ad is current by then, nothing is done.
        handler.post {
            if (current != null) return@post
            // Due ads play back to back; the view stays shown and content stays paused between
            // them.
            if (dueAds.isNotEmpty()) return@post playNext()
            adViewGroup?.visibility = View.GONE
            // Content that has ended stays ended (playing it again would start it over).
            if (item.adBreak.position != "post" && timeService.currentTime < timeService.duration) playbackService.play()
        }
    }

    /**
     * Made once, on the first ad that loads; volume and mute set earlier are applied to it.
     */
    private fun adPlayer(): AdsBitmovinPlayer = adPlayer ?: AdsBitmovinPlayer(context).also { player ->
        adPlayer = player
        adPlayerAdapter = AdPlayerAdapter(this, player, adEventSender)
        progressiveAdHandler = ProgressiveAdHandler(player, eventEmitter, timeService)
        player.addCallback(adPlayerAdapter)
        player.addCallback(progressiveAdHandler)
        player.volume = volume
        if (muted) player.mute()
        // Added after the ad player's own listeners, so these run once its callbacks have run.
        player.addEventListener(OnPlayingListener {
            val item = current ?: return@OnPlayingListener
            if (item.adItem.sources.firstOrNull()?.type == AdSourceType.PROGRESSIVE) progressiveAdHandler.startAd(item)
        })
        player.addEventListener(OnPlaybackFinishedListener {
            val item = current ?: return@OnPlaybackFinishedListener
            if (item.adItem.sources.firstOrNull()?.type != AdSourceType.PROGRESSIVE) return@OnPlaybackFinishedListener
            progressiveAdHandler.finishAd(item)
            // Only progressive ads end here; this listener never ends an ad of any other type.
            endAd()
        })
        // A player error fails the current ad; with no ad playing, it is ignored.
        player.addEventListener(OnErrorListener { current?.fail(it.code, it.message, it.cause) })
    }

    private companion object {
        /** The error code of an ad item without a source. */
        const val AD_ERROR = 1000
    }
}
