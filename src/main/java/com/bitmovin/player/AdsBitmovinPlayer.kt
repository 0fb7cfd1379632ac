/*
 * Extends BitmovinPlayer to play IMA ads, turning player events into VideoAdPlayerCallback calls
 * for the ad in currentAdMediaInfo. loadAd stores the ad, builds its source and loads it, and
 * resets firstPlay so the next play is reported as onPlay and later ones as onResume. endNotified
 * makes sure only one onEnded goes out, whether playback finishes or the source is unloaded, until
 * the next source load clears it. Callbacks that are also AdPlayerBase get extra calls: playing,
 * quartiles and the loaded source item.
 */
package com.bitmovin.player

import android.content.Context

import com.bitmovin.player.api.event.data.TimeChangedEvent
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnPausedListener
import com.bitmovin.player.api.event.listener.OnPlayListener
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener
import com.bitmovin.player.api.event.listener.OnPlayingListener
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.api.event.listener.OnTimeChangedListener
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.ProgressiveSource
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.advertising.AdPlayerBase
import com.bitmovin.player.model.advertising.AdQuartile
import com.bitmovin.player.util.TimeUtils
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

internal class AdsBitmovinPlayer(context: Context) :
    BitmovinPlayer(context, PlayerConfiguration(), false) {

    /**
     * Shared by the finished and unloaded listeners so only one onEnded is sent per loaded source;
     * the loaded listener resets it.
     */
    private var endNotified = false
    private var currentAdMediaInfo: AdMediaInfo? = null
    /**
     * A set, so adding the same callback twice registers it once.
     */
    private val callbacks = HashSet<VideoAdPlayer.VideoAdPlayerCallback>()
    private var firstPlay = true

    private val playingListener = OnPlayingListener {
        callbacks
            .filterIsInstance<AdPlayerBase>()
            .forEach { p -> p.onPlaying() }
    }

    private val playListener = OnPlayListener {
        callbacks.forEach { c ->
            if (firstPlay)
                c.onPlay(currentAdMediaInfo)
            else
                c.onResume(currentAdMediaInfo)
        }
        // Set only after the loop, so every callback gets the same onPlay or onResume for this
        // event.
        firstPlay = false
    }

    private val playbackFinishedListener = OnPlaybackFinishedListener {
        if (endNotified)
            return@OnPlaybackFinishedListener
        endNotified = true
        callbacks.forEach { c -> c.onEnded(currentAdMediaInfo) }
    }

    private val sourceUnloadedListener = OnSourceUnloadedListener {
        if (endNotified)
            return@OnSourceUnloadedListener
        endNotified = true
        callbacks.forEach { c -> c.onEnded(currentAdMediaInfo) }
    }

    private val sourceLoadedListener = OnSourceLoadedListener {
        callbacks.forEach { c -> c.onLoaded(currentAdMediaInfo) }
        // Cleared after onLoaded so the new source can report its own end.
        endNotified = false
    }

    private val pausedListener = OnPausedListener {
        callbacks.forEach { c -> c.onPause(currentAdMediaInfo) }
    }

    private val errorListener = OnErrorListener {
        notifyCallbacksOfError(currentAdMediaInfo)
    }


    private val timeChangedListener = object : OnTimeChangedListener {
        // Lives inside this listener, so quartile state persists across time events but is never
        // reset by a new ad load.
        private val quartileStates = QuartileStateMap()

        override fun onTimeChanged(event: TimeChangedEvent) {
            // Progress uses the player's currentTime and duration, while the quartile check below
            // uses the event's time.
            callbacks.forEach { c ->
                c.onAdProgress(
                    currentAdMediaInfo,
                    VideoProgressUpdate(
                        TimeUtils.convert(this@AdsBitmovinPlayer.currentTime),
                        TimeUtils.convert(this@AdsBitmovinPlayer.duration)
                    )
                )
            }

            val duration = this@AdsBitmovinPlayer.duration
            // Avoids dividing by zero before the duration is known.
            if (duration == 0.0) return // zero duration: bail out

            for (q in quartileStates.keys) { // go through all quartiles
                // Example: duration 20 and event time 10 give 0.5, so each quartile whose
                // percentage is at most 0.5 is reported once.
                val normalizedTime = event.time / duration

                // Seeking back before a quartile clears its flag, so crossing it again reports it
                // again.
                if (normalizedTime < q.percentage) { // quartile point not yet reached, reset
                    quartileStates[q] = false
                    continue
                }

                if (quartileStates[q] != true) { // quartile point reached, notify once until quartile is reset
                    quartileStates[q] = true
                    notifyQuartile(q)
                }
            }
        }

        private fun notifyQuartile(quartile: AdQuartile) {
            callbacks
                .filterIsInstance<AdPlayerBase>()
                .forEach { p -> p.onQuartile(quartile) }
        }
    }


    init {
        addEventListener(errorListener)
        addEventListener(pausedListener)
        addEventListener(playListener)
        addEventListener(playingListener)
        addEventListener(playbackFinishedListener)
        addEventListener(sourceUnloadedListener)
        addEventListener(sourceLoadedListener)
        addEventListener(timeChangedListener)
    }

    fun notifyContentComplete() {
        callbacks.forEach { c -> c.onContentComplete() }
    }

    fun removeCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        this.callbacks.remove(callback)
    }

    fun addCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        this.callbacks.add(callback)
    }

    private fun notifyCallbacksOfError(adMediaInfo: AdMediaInfo?) {
        callbacks.forEach { c -> c.onError(adMediaInfo) }
    }

    /**
     * A null ad cannot be loaded, so callbacks receive onError with null and nothing changes.
     */
    fun loadAd(adMediaInfo: AdMediaInfo?) {
        if (adMediaInfo == null) {
            notifyCallbacksOfError(adMediaInfo)
            return
        }

        val sourceItem =
            try {
                SourceItem(adMediaInfo.url)
            } catch (e: IllegalArgumentException) {
                // If SourceItem rejects the URL with IllegalArgumentException, the URL is wrapped
                // as a progressive source instead.
                SourceItem(ProgressiveSource(adMediaInfo.url))
            }

        // Stored before load so the loaded, play and error callbacks that follow carry this ad.
        currentAdMediaInfo = adMediaInfo
        val sourceConfiguration = SourceConfiguration()
        sourceConfiguration.addSourceItem(sourceItem)
        // AdPlayerBase callbacks get the source item before the player starts loading it.
        callbacks
            .filterIsInstance<AdPlayerBase>()
            .forEach { a -> a.loadSourceItem(sourceItem) }
        this.load(sourceConfiguration)
        firstPlay = true
    }
}
