package com.bitmovin.player.cast.data.events

import com.bitmovin.player.api.event.listener.*

/** The receiver's player events by the key it names them with, and the listener each goes to. */
object CastEventKeyRegistry {
    // linkedMapOf keeps insertion order, so iterating gives the events in the order listed. Each
    // key is the name the receiver uses for that event.
    val events: Map<String, Class<out EventListener<*>>> = linkedMapOf(
        "onPlay" to OnPlayListener::class.java,
        "onPlaying" to OnPlayingListener::class.java,
        "onPaused" to OnPausedListener::class.java,
        "onSeek" to OnSeekListener::class.java,
        "onSeeked" to OnSeekedListener::class.java,
        "onTimeChanged" to OnTimeChangedListener::class.java,
        "onPlaybackFinished" to OnPlaybackFinishedListener::class.java,
        "onSourceLoaded" to OnSourceLoadedListener::class.java,
        "onError" to OnErrorListener::class.java,
        "onWarning" to OnWarningListener::class.java,
    )
}
