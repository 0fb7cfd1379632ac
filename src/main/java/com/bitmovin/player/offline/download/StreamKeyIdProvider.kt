/*
 * Supplies ids for requests read from a legacy action file during DownloadRegistry's migration,
 * deriving each from the request's stream key and the content.
 */
package com.bitmovin.player.offline.download

import com.bitmovin.player.offline.OfflineContent
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey

internal class StreamKeyIdProvider(private val content: OfflineContent) : ActionFileUpgradeUtil.DownloadIdProvider {
    override fun getId(request: DownloadRequest): String {
        val streams = request.streamKeys
        // Only the first stream key is used; a request without keys is named as if it had
        // StreamKey(0, 0, 0).
        val streamKey = streams.firstOrNull() ?: StreamKey(0, 0, 0)
        return streamIdFor(streamKey, content)
    }
}
