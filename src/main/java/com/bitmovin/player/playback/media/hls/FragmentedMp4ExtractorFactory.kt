package com.bitmovin.player.playback.media.hls

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.source.hls.BundledHlsMediaChunkExtractor
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaChunkExtractor
import com.google.android.exoplayer2.util.TimestampAdjuster

/**
 * The HLS extractors: fragmented MP4 segments get a FragmentedMp4Extractor with the extra flags;
 * every other container is the default factory's. Stock DefaultHlsExtractorFactory is final and
 * hides its extractors' settings, so it is wrapped and fragmented MP4 is told by the segment's
 * extension.
 */
class FragmentedMp4ExtractorFactory constructor(private val extraFlags: Int) : HlsExtractorFactory {
    private val defaultFactory = DefaultHlsExtractorFactory()

    override fun createExtractor(uri: Uri,
                                 format: Format,
                                 muxedCaptionFormats: List<Format>?,
                                 timestampAdjuster: TimestampAdjuster,
                                 responseHeaders: Map<String, List<String>>,
                                 input: ExtractorInput
    ): HlsMediaChunkExtractor {
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
        return if (extension in FRAGMENTED_MP4_EXTENSIONS) {
            BundledHlsMediaChunkExtractor(
                FragmentedMp4Extractor(extraFlags, timestampAdjuster, null, muxedCaptionFormats ?: emptyList()),
                format,
                timestampAdjuster
            )
        } else {
            defaultFactory.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, input)
        }
    }

    private companion object {
        val FRAGMENTED_MP4_EXTENSIONS = setOf("mp4", "m4s", "m4v", "m4a", "cmfv", "cmfa")
    }
}
