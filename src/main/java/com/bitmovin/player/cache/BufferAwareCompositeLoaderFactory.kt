package com.bitmovin.player.cache

import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.SequenceableLoader

/**
 * A factory which creates a BufferAwareCompositeLoader with an option to enable or disable reevaluateBuffer
 *
 * @property reevaluateBufferEnabled set if we should enable re-evaluate buffer
 */
open class BufferAwareCompositeLoaderFactory(
    private val reevaluateBufferEnabled: Boolean
) : CompositeSequenceableLoaderFactory {

    /**
     * Holds only the most recently created loader, replaced on every create call.
     */
    private var loader: BufferAwareCompositeLoader? = null
    override fun createCompositeSequenceableLoader(vararg loaders: SequenceableLoader): SequenceableLoader {
        return createLoader(loaders).also {
            // The flag is applied before the loader is returned, so the caller never receives a
            // loader with the default setting.
            it.setReevaluateBufferEnabled(reevaluateBufferEnabled)
            loader = it
        }
    }

    /**
     * Null until the first create call.
     */
    fun getLoader() = loader
}
