/*
 * Wraps a DASH Representation into a BitmovinRepresentationHolder through an extension function,
 * so callers can write representation.wrapWithBitmovinHolder(...).
 */
package com.bitmovin.player.dash

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler
import com.google.android.exoplayer2.source.dash.manifest.Representation

fun Representation.wrapWithBitmovinHolder(
        periodDurationUs: Long,
        trackType: Int,
        enableEventMessageTrack: Boolean,
        closedCaptionFormats: List<Format>?,
        handler: PlayerEmsgHandler.PlayerTrackEmsgHandler?): BitmovinRepresentationHolder {
    // The receiver goes in third, between the track type and the event-message flag; the nullable
    // caption formats and handler pass through unchanged.
    return BitmovinRepresentationHolder(
            periodDurationUs,
            trackType,
            this,
            enableEventMessageTrack,
            closedCaptionFormats,
            handler)
}
