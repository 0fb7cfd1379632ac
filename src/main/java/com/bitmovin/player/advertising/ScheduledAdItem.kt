package com.bitmovin.player.advertising

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.config.advertising.AdItem
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.model.advertising.Ad
import com.bitmovin.player.model.advertising.AdBreak
import com.bitmovin.player.model.advertising.AdConfiguration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

internal enum class AdLoadState { NOT_LOADED, LOADING, LOADED, ERROR }

internal interface ScheduledAdItemListener {
    fun onStateChanged(scheduledAdItem: ScheduledAdItem, newState: AdLoadState)
}

/**
 * An ad item in the schedule: its ad break, its load state, the ad once it is known, and the
 * listeners told when its state changes or it fails.
 */
internal class ScheduledAdItem(val adItem: AdItem) {
    /**
     * Ids come from one counter shared by all items, so each break gets a new id starting at 1. An
     * item without a position becomes "pre".
     */
    val adBreak = AdBreak("adbreak-${ids.incrementAndGet()}", adItem.position ?: "pre")
    var ad: Ad? = null
    var errorCause: Throwable? = null
        private set
    private var loadState = AdLoadState.NOT_LOADED
    val state: AdLoadState get() = loadState
    private var configuration: AdConfiguration? = null
    val adConfiguration: AdConfiguration? get() = configuration
    /**
     * Copy-on-write, so listeners may add or remove themselves while being notified.
     */
    private val listeners = CopyOnWriteArrayList<ScheduledAdItemListener>()
    private val errorListeners = CopyOnWriteArrayList<OnErrorListener>()

    /**
     * Listeners are told even when the state doesn't change.
     */
    fun setState(state: AdLoadState) {
        loadState = state
        listeners.forEach { it.onStateChanged(this, state) }
    }

    fun setAdConfiguration(adConfiguration: AdConfiguration) {
        configuration = adConfiguration
    }

    fun addListener(listener: ScheduledAdItemListener) = listeners.add(listener)

    fun removeListener(listener: ScheduledAdItemListener) = listeners.remove(listener)

    fun addErrorListener(listener: OnErrorListener) = errorListeners.add(listener)

    /** The ad can't be had or played: its state becomes ERROR and the error listeners are told. */
    fun fail(code: Int, message: String?, cause: Throwable?) {
        // The cause is set before the state changes, so state listeners can read it.
        errorCause = cause
        setState(AdLoadState.ERROR)
        errorListeners.forEach { it.onError(ErrorEvent(code, message, cause)) }
    }

    /** The ad's media is the source item's. */
    fun applySourceItem(sourceItem: SourceItem) {
        // Keeps the other fields of the current ad. With no ad yet, they are all null.
        ad = Ad(ad?.id, ad?.title, sourceItem.url, ad?.clickThroughUrl, ad?.skippableAfter)
    }

    /** When the ad is due, in seconds of content: "pre" 0, "post" the end, "N%" or N seconds. */
    fun resolveStartTime(contentDuration: Double): Double {
        val position = adBreak.position
        return when {
            position == "pre" -> 0.0
            position == "post" -> contentDuration
            position.endsWith("%") -> contentDuration * (position.dropLast(1).toDoubleOrNull() ?: 0.0) / 100
            else -> position.toDoubleOrNull() ?: 0.0
        }
    }

    private companion object {
        val ids = AtomicInteger()
    }
}
