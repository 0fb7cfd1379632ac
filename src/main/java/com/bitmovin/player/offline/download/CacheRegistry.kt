package com.bitmovin.player.offline.download

import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/** One cache per download directory: a directory may be opened by one cache only. */
object CacheRegistry {
    private val caches = HashMap<File, Cache>()

    @Suppress("DEPRECATION")
    @JvmStatic
    @Synchronized
    fun getCache(directory: File): Cache = caches.getOrPut(directory.absoluteFile) { SimpleCache(directory, NoOpCacheEvictor()) }
}
