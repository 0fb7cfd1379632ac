/*
 * Gives out one SLF4J logger, named after DrmSessionErrorListener and created on the first
 * getLogger call.
 */
package com.bitmovin.player.media.drm

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object PlayerLogger {
    private val logger: Lazy<Logger> = lazy {
        LoggerFactory.getLogger(
            DrmSessionErrorListener::class.java,
        )
    }

    @JvmStatic
    fun getLogger(): Logger = logger.value
}
