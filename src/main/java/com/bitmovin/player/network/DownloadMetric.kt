package com.bitmovin.player.network

import com.bitmovin.player.config.network.HttpRequestType

/** What one request loaded: its type and URL, how long it took, its status and size. */
data class DownloadMetric(
    val requestType: HttpRequestType,
    val url: String,
    val durationSeconds: Double,
    val responseCode: Int,
    val bytesLoaded: Long,
    val isCompleted: Boolean,
)
