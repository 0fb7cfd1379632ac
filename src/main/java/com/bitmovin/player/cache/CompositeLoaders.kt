package com.bitmovin.player.cache

import com.google.android.exoplayer2.source.SequenceableLoader

/**
 * Every composite loader made by the factory comes from here.
 */
fun createLoader(loaders: Array<out SequenceableLoader>) = BufferAwareCompositeLoader(loaders)
