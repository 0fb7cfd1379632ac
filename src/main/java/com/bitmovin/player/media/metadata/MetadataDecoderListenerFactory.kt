/*
 * Wraps a MetadataDecoderFactory. Format support is answered by the wrapped factory, and each
 * decoder it creates is wrapped in a CallbackMetadataDecoder that shares this factory's callback.
 */
package com.bitmovin.player.media.metadata

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataDecoder
import com.google.android.exoplayer2.metadata.MetadataDecoderFactory

internal class MetadataDecoderListenerFactory(
    private val metadataDecoderFactory: MetadataDecoderFactory,
    private val metadataCallback: ((Metadata, Double) -> Unit)?,
) : MetadataDecoderFactory {

    override fun supportsFormat(format: Format): Boolean {
        return metadataDecoderFactory.supportsFormat(format)
    }

    /**
     * Every decoder created here reports to the same callback, which may be null; the decoders
     * then only decode.
     */
    override fun createDecoder(format: Format): MetadataDecoder {
        val delegate = metadataDecoderFactory.createDecoder(format)
        return CallbackMetadataDecoder(delegate, metadataCallback)
    }
}
