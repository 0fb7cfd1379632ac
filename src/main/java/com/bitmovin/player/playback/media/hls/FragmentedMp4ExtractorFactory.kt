package com.bitmovin.player.playback.media.hls

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.source.hls.BundledHlsMediaChunkExtractor
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.util.TimestampAdjuster

class FragmentedMp4ExtractorFactory constructor(private val extraFlags: Int)
    : DefaultHlsExtractorFactory() {

    /**
     * The new extractor's flags are the extra flags OR-ed with the existing ones, so no flag set
     * by the default factory is lost; the other settings are carried over.
     */
    private fun createFragmentedMp4Extractor(extractor: FragmentedMp4Extractor, flags: Int): FragmentedMp4Extractor {
        return FragmentedMp4Extractor(
                flags or extractor.flags,
                extractor.timestampAdjuster,
                extractor.sideloadedTrack,
                extractor.closedCaptionFormats,
                extractor.additionalEmsgTrackOutput)
    }

    override fun createExtractor(uri: Uri,
                                 format: Format,
                                 muxedCaptionFormats: List<Format>?,
                                 timestampAdjuster: TimestampAdjuster,
                                 responseHeaders: Map<String, List<String>>,
                                 input: ExtractorInput
    ):  BundledHlsMediaChunkExtractor {
        val superExtractor = super.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, input)
        val extractor = superExtractor.extractor
        // Only fragmented MP4 extractors are rebuilt; any other container keeps the default
        // factory result unchanged.
        return if (extractor is FragmentedMp4Extractor) {
            // Playlist format and timestamp adjuster are taken from the default result so timing
            // stays the same as without the wrapper.
            BundledHlsMediaChunkExtractor(createFragmentedMp4Extractor(extractor, extraFlags), superExtractor.masterPlaylistFormat, superExtractor.timestampAdjuster)
        } else {
            superExtractor
        }
    }
}
