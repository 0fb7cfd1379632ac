package com.bitmovin.player.cache

import android.util.SparseArray
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.CompositeSequenceableLoader
import com.google.android.exoplayer2.source.SequenceableLoader

/**
 * a CompositeSequenceableLoader that provides the lowest buffered time of sub categories of loader
 * as well as option to disable reevaluate buffer
 */
class BufferAwareCompositeLoader(private val loaders: Array<out SequenceableLoader>) : SequenceableLoader {
    // Stock CompositeSequenceableLoader's methods are final: it is wrapped, not extended.
    private val composite = CompositeSequenceableLoader(loaders)
    /**
     * Maps a loader type to every loader reporting that type; types with no loaders have no entry.
     */
    private val loadersByType: SparseArray<MutableList<SequenceableLoader>> = SparseArray()
    private var reevaluateBufferEnabled = true

    /**
     * Built once from the loaders given to the constructor.
     */
    init {
        groupLoadersByType()
    }

    /**
     * populate loadersByType with a map of type to loaders
     */
    private fun groupLoadersByType() {
        loaders.forEach {
            val type = it.type()
            val previous = loadersByType.get(type) ?: mutableListOf()
            previous.add(it)
            loadersByType.put(type, previous)
        }
    }

    fun setReevaluateBufferEnabled(enabled: Boolean) {
        this.reevaluateBufferEnabled = enabled
    }

    val primaryBufferedPositionUs get() = getBufferedPositionUsForType(1)

    val secondaryBufferedPositionUs get() = getBufferedPositionUsForType(2)

    val secondaryBufferStartPositionUs get() = getBufferStartPositionUsForType(2)

    /**
     * When disabled, the call returns without reaching the composite loader, so the loaders are
     * never asked to discard buffered data.
     */
    override fun reevaluateBuffer(positionUs: Long) {
        if (!reevaluateBufferEnabled) {
            return
        }

        composite.reevaluateBuffer(positionUs)
    }

    override fun getBufferedPositionUs(): Long = composite.bufferedPositionUs

    override fun getNextLoadPositionUs(): Long = composite.nextLoadPositionUs

    override fun continueLoading(positionUs: Long): Boolean = composite.continueLoading(positionUs)

    override fun isLoading(): Boolean = composite.isLoading

    // Stock loaders report no buffer start: the start of the buffer is unknown.
    private val bufferStartPositionUs: Long get() = C.TIME_UNSET

    val primaryBufferStartPositionUs get() = getBufferStartPositionUsForType(1)

    fun getBufferedPositionUsForType(type: Int): Long {
        val loadersForType = loadersByType.get(type)
        // Takes the lowest buffered end over the loaders of this type; with no loader of this
        // type, the overall composite position is used.
        return loadersForType?.minBufferedPositionUs(Long.MAX_VALUE) ?: bufferedPositionUs
    }

    fun getBufferStartPositionUsForType(type: Int): Long {
        val loadersForType = loadersByType.get(type)
        // Takes the latest buffer start over the loaders of this type; with no loader of this
        // type, the overall composite start is used.
        return loadersForType?.maxBufferStartPositionUs(Long.MIN_VALUE) ?: bufferStartPositionUs
    }
}
