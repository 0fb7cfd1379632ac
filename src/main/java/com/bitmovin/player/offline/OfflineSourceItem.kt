package com.bitmovin.player.offline

import com.bitmovin.player.config.media.SourceItem
import java.io.File

/**
 * A source played from its download: the media is read from the cache in the directory, and the
 * DRM key set id of the download, if any, is used instead of a license request.
 */
open class OfflineSourceItem(
    sourceItem: SourceItem,
    val cacheDirectory: File,
    val drmId: ByteArray?
) : SourceItem(sourceItem.mediaSource)
