package com.bitmovin.player.util

/** The MIME types of the kinds of content the player downloads. */
enum class ContentType(val value: String) {
    Dash("application/dash+xml"),
    /**
     * Callers that compare against this string must match its exact case.
     */
    Hls("application/x-mpegURL"),
    SmoothStreaming("application/vnd.ms-sstr+xml");

    enum class Container(val value: String) { Mp4("video/mp4") }

    enum class MimeType(val value: String) { WebVtt("text/vtt") }
}
