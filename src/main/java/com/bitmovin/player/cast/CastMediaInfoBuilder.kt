/*
 * Turns one source item into a Cast MediaInfo that is always a buffered stream, with the source
 * URL as content id. The MIME type comes from the source type, and the metadata carries the title
 * and description when present. Custom data always carries the type, and adds an end-relative
 * start offset and, for V3 receivers, the DRM entries.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.DrmProtectionSystem
import com.bitmovin.player.cast.data.caf.CafDrmConfig
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Cast media info of a source item: its URL as content id, its MIME type, title and
 * description, and as custom data the source's type, its start offset when measured from the end
 * and, for a V3 (CAF) receiver, its DRM configurations.
 */
internal class CastMediaInfoBuilder(private val sourceItem: SourceItem) {
    /**
     * Only the URL is compared; a null content id never matches.
     */
    fun matchesContent(version: GoogleCastReceiverVersion, contentId: String?): Boolean =
        contentId != null && contentId == sourceItem.url

    fun build(version: GoogleCastReceiverVersion, startTime: Double, timelineReferencePoint: TimelineReferencePoint): MediaInfo {
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            sourceItem.title?.let { putString(MediaMetadata.KEY_TITLE, it) }
            sourceItem.description?.let { putString(MediaMetadata.KEY_SUBTITLE, it) }
        }
        // The type goes in as its lower-case enum name, so DASH becomes "dash"; a null type puts
        // nothing under the key.
        val customData = JSONObject().put("type", sourceItem.type?.name?.lowercase())
        // Sent only for end-relative start times that are numbers: -30 with END yields startOffset
        // -30, and NaN sends nothing.
        if (timelineReferencePoint == TimelineReferencePoint.END && !startTime.isNaN()) {
            customData.put("startOffset", startTime).put("startOffsetTimelineReference", "end")
        }
        // Only a V3 receiver gets the drm array, which may be empty.
        if (version == GoogleCastReceiverVersion.V3) {
            val drm = JSONArray()
            sourceItem.drmConfigurations.forEach { config ->
                val system = DrmProtectionSystem.of(config.uuid) ?: return@forEach
                CafDrmConfig(system, config.licenseUrl, null).let {
                    drm.put(JSONObject().put("protectionSystem", it.protectionSystem.name.lowercase()).put("licenseUrl", it.licenseUrl)
                        .put("headers", it.headers?.let(::JSONObject)))
                }
            }
            customData.put("drm", drm)
        }
        // The URL doubles as content id, which is what matchesContent compares against.
        return MediaInfo.Builder(sourceItem.url)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(mimeType(sourceItem.type))
            .setMetadata(metadata)
            .setCustomData(customData)
            .build()
    }

    /**
     * DASH, HLS and Smooth get their own MIME types; a null or any other type falls back to
     * video/mp4.
     */
    private fun mimeType(type: MediaSourceType?) = when (type) {
        MediaSourceType.DASH -> "application/dash+xml"
        MediaSourceType.HLS -> "application/x-mpegurl"
        MediaSourceType.SMOOTH -> "application/vnd.ms-sstr+xml"
        else -> "video/mp4"
    }
}
