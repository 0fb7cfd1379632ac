package com.bitmovin.player.metadata

import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput

/** A metadata output that is also told of metadata as it is decoded, with its time in seconds. */
interface MetadataOutputListener : MetadataOutput {
    /**
     * This is called in addition to onMetadata, which comes from MetadataOutput.
     */
    fun handleMetadata(metadata: Metadata, time: Double)
}
