/*
 * Wraps a metadata decoder so that every successfully decoded Metadata is also passed to an
 * optional callback, together with the buffer's timestamp converted to seconds.
 */
package com.bitmovin.player.media.metadata

import com.bitmovin.player.util.extensions.toSeconds
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataDecoder
import com.google.android.exoplayer2.metadata.MetadataInputBuffer

internal class CallbackMetadataDecoder(
    private val metadataDecoder: MetadataDecoder,
    private var metadataCallback: ((Metadata, Double) -> Unit)?,
) : MetadataDecoder {
    /**
     * The callback runs only when the delegate returns non-null and a callback is set. The result
     * is returned as is in every case.
     */
    override fun decode(inputBuffer: MetadataInputBuffer): Metadata? {
        val decoded: Metadata? = metadataDecoder.decode(inputBuffer)
        decoded?.let {
            val time = inputBuffer.timeUs.toSeconds()
            metadataCallback?.invoke(decoded, time)
        }

        return decoded
    }
}
