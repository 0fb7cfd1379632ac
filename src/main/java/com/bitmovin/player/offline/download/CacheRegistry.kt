package com.bitmovin.player.offline.download

import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/**
 * Keeps one SimpleCache per folder, because a folder may only be opened by one SimpleCache at a
 * time.
 */
internal object CacheRegistry {
    private val cacheMap = hashMapOf<File, SimpleCache>()

    @Synchronized
    fun getCache(file: File): SimpleCache {
        // A new cache is created only while the folder is unlocked; otherwise the stored instance
        // is returned.
        if (!SimpleCache.isCacheFolderLocked(file)) {
            cacheMap[file.absoluteFile] = SimpleCache(file, NoOpCacheEvictor())
        }
        return cacheMap[file.absoluteFile]!!
    }
}
