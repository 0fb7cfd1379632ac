// Stand-in for the SCTE-35 tag type and HlsMediaPlaylist.scteTags of the patched ExoPlayer HLS
// module the player was built against (stock 2.14.2 has neither): the tags are read from the tag
// lines stock ExoPlayer keeps in HlsPlaylist.tags.
package com.google.android.exoplayer2.source.hls.playlist

/**
 * A SCTE-35 cue tag of a media playlist: the whole tag line and its time from the playlist's start
 * (the start of the segment that follows it).
 */
data class ScteTag(val tag: String, val startOffsetUs: Long)

private val SCTE_TAGS = setOf("#EXT-X-CUE-OUT", "#EXT-X-CUE-IN", "#EXT-X-SCTE35")

/**
 * The playlist's #EXT-X-CUE-OUT, #EXT-X-CUE-IN, #EXT-X-SCTE35 tags and #EXT-X-DATERANGE tags with
 * SCTE35-CMD/OUT/IN attributes, in order.
 */
val HlsMediaPlaylist.scteTags: List<ScteTag>
    get() {
        var segmentIndex = 0
        return tags.mapNotNull { line ->
            val name = line.substringBefore(':')
            when {
                name == "#EXTINF" -> { segmentIndex++; null }
                name in SCTE_TAGS || (name == "#EXT-X-DATERANGE" && line.contains("SCTE35-")) ->
                    ScteTag(line, segments.getOrNull(segmentIndex)?.relativeStartTimeUs ?: durationUs)
                else -> null
            }
        }
    }
