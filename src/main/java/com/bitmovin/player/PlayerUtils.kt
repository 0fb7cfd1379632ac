package com.bitmovin.player

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.deficiency.DeficiencyService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object PlayerUtils {
    private val logger: Logger = LoggerFactory.getLogger(PlayerUtils::class.java)

    fun getLogger(): Logger = logger

    /**
     * Destroys the controller it is given.
     */
    fun release(exoPlayer: PlayerController) = exoPlayer.destroy()

    /** Reports a source that could not be loaded (1001) and returns the error event it sent. */
    fun handleLoadError(exception: Exception, deficiencyService: DeficiencyService): ErrorEvent =
        ErrorEvent(1001, deficiencyService.getErrorMessage(1001, exception.message), exception).also {
            deficiencyService.emitError(it)
        }
}
