package com.bitmovin.player.util.extensions

import com.bitmovin.player.config.media.SourceItem
import com.google.android.exoplayer2.offline.StreamKey

/** The streams of the source to play; null plays them all (only a download narrows them). */
val SourceItem.streamKeys: List<StreamKey>? get() = null

/** A duration in seconds; negative or unknown durations read as 0. */
fun Double.normalizeDuration(): Double = if (isNaN() || this < 0) 0.0 else this
