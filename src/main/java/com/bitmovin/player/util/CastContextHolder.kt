/*
 * Serves one process-wide object that both creates engine builders and looks up the shared Cast
 * context. The private constructor and the companion's instance make getInstance always return the
 * same object, which holds no state of its own.
 */
package com.bitmovin.player.util

import android.content.Context
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.cast.framework.CastContext

/** The process-wide holder that hands out engine builders. */
class CastContextHolder private constructor() : PlayerBuilderFactory {
    override fun createPlayerBuilder(context: Context, renderersFactory: RenderersFactory): SimpleExoPlayer.Builder =
        SimpleExoPlayer.Builder(context, renderersFactory)

    /** The app's shared Cast context. */
    fun getCastContext(context: Context): CastContext = CastContext.getSharedInstance(context)

    companion object {
        private val instance = CastContextHolder()

        @JvmStatic
        fun getInstance(): CastContextHolder = instance
    }
}
