package com.bitmovin.player.util

import android.content.Context
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer

/** Makes the builder of each engine the player controller creates. */
interface PlayerBuilderFactory {
    /**
     * Called once for each engine; the renderers come from the caller.
     */
    fun createPlayerBuilder(context: Context, renderersFactory: RenderersFactory): SimpleExoPlayer.Builder
}
