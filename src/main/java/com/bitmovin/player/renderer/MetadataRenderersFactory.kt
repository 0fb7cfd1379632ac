/*
 * Swaps two of the stock renderer builders of DefaultRenderersFactory while leaving the others
 * unchanged. The metadata renderers wrap the default decoder factory in
 * MetadataDecoderListenerFactory, which is handed the listener from the constructor. The text
 * renderer is built around CueTextOutput.
 */
package com.bitmovin.player.renderer

import android.content.Context
import android.os.Looper
import com.bitmovin.player.media.metadata.MetadataDecoderListenerFactory
import com.bitmovin.player.playback.renderer.text.CueTextOutput
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataDecoderFactory
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.MetadataRenderer
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.text.TextRenderer

/**
 * A [DefaultRenderersFactory] whose metadata renderers report decoded metadata to a listener.
 */

class MetadataRenderersFactory(
    context: Context,
    private val onMetadataDecodedListener: (Metadata, Double) -> Unit
) : DefaultRenderersFactory(context) {

    /**
     * Super is not called, so the stock metadata renderer is never added and out holds only the
     * renderers built here.
     */
    override fun buildMetadataRenderers(
        context: Context,
        output: MetadataOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        repeat(5) {
            // Each renderer gets its own MetadataDecoderListenerFactory, but all of them share one
            // output, looper and listener.
            out.add(
                MetadataRenderer(
                    output,
                    outputLooper,
                    MetadataDecoderListenerFactory(MetadataDecoderFactory.DEFAULT, onMetadataDecodedListener)
                )
            )
        }
    }

    /**
     * Adds a single [TextRenderer] that uses [CueTextOutput] as its decoder factory.
     */
    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        // Super is not called here either, so this replaces the stock text renderer.
        out.add(TextRenderer(output, outputLooper, CueTextOutput()))
    }
}
