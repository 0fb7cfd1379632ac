package com.bitmovin.player.cache

import com.google.android.exoplayer2.source.SequenceableLoader

/**
 * Every composite loader made by the factory comes from here.
 */
fun createLoader(loaders: Array<out SequenceableLoader>) = BufferAwareCompositeLoader(loaders)

/**
 * The loader's kind: 1 for the primary (audio and video) streams, 2 for secondary ones. Stock
 * loaders don't tell, so each counts as primary.
 */
internal fun SequenceableLoader.type(): Int = 1

/**
 * The lowest buffered position of the loaders that have not reached the end, at most the default;
 * the end of the source when that leaves Long.MAX_VALUE.
 */
internal fun List<SequenceableLoader>.minBufferedPositionUs(default: Long): Long =
    map { it.bufferedPositionUs }.filter { it != com.google.android.exoplayer2.C.TIME_END_OF_SOURCE }.fold(default, ::minOf)
        .let { if (it == Long.MAX_VALUE) com.google.android.exoplayer2.C.TIME_END_OF_SOURCE else it }

/** Stock loaders report no buffer start, so the start of the buffer is unknown. */
internal fun List<SequenceableLoader>.maxBufferStartPositionUs(default: Long): Long =
    if (isEmpty()) default else com.google.android.exoplayer2.C.TIME_UNSET
