/*
 * Turns DRM session errors reported by ExoPlayer into player ErrorEvents. Each error is logged
 * first. If the holder gives a service, the error is mapped to a code and message, and emitted
 * through that service.
 */
package com.bitmovin.player.media.drm

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.core.ClockSynchronizationServiceHolder
import com.bitmovin.player.service.deficiency.DeficiencyService
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.KeysExpiredException
import com.google.android.exoplayer2.drm.MediaDrmCallbackException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource

internal class DrmSessionErrorListener(
    private val deficiencyService: DeficiencyService,
) : DrmSessionEventListener {
    override fun onDrmSessionManagerError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        error: Exception,
    ) {
        // Runs for every error, even when no service is available to emit an event.
        PlayerLogger.getLogger().error("DRM Session error: ", error)

        // With no service from the holder, nothing is emitted. The cause is unwrapped only when it
        // is not null. An HTTP failure maps to 3011, with its response code (for example "403") in
        // the message. Expired keys map to 4004. Anything else maps to 4000, with the exception
        // message.
        ClockSynchronizationServiceHolder.get(deficiencyService)?.let { service ->
            // ExoPlayer hands licence request failures in a MediaDrmCallbackException.
            val drmError = when (val error = (error as? MediaDrmCallbackException)?.cause ?: error) {
                is HttpDataSource.InvalidResponseCodeException -> ErrorEvent(
                    3011,
                    service.getErrorMessage(3011, error.responseCode.toString()),
                    error,
                )

                is KeysExpiredException -> ErrorEvent(4004, service.getErrorMessage(4004), error)

                else -> ErrorEvent(4000, service.getErrorMessage(4000, error.message), error)
            }

            // The event still carries the unwrapped exception as its cause.
            service.emitError(drmError)
        }
    }
}
