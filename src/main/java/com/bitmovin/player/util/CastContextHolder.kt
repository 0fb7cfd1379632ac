package com.bitmovin.player.util

import android.content.Context
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer

/** The process-wide holder that hands out engine builders. */
class CastContextHolder private constructor() : Logger2 {
    override fun createPlayerBuilder(context: Context, renderersFactory: RenderersFactory): SimpleExoPlayer.Builder =
        SimpleExoPlayer.Builder(context, renderersFactory)

    companion object {
        private val instance = CastContextHolder()

        @JvmStatic
        fun getInstance(): CastContextHolder = instance
    }
}
