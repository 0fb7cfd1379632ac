/*
 * Turns codes into messages and delivers error and warning events through the event emitter,
 * moving to the main looper when called from another thread. getErrorMessage builds the text that
 * reportDeficiency and the playback service put into their events.
 */
package com.bitmovin.player.service.network

import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.data.WarningEvent
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnWarningListener
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.service.deficiency.DeficiencyService

/**
 * Reports errors and warnings as player events on the main thread, whatever thread finds them.
 */
internal class DefaultNetworkClient(
    private val eventEmitter: EventEmitter,
    private val mainHandler: Handler
) : ComponentBase(), DeficiencyService {

    override fun getErrorMessage(code: Int, vararg arguments: String?): String {
        // An unknown code falls back by range: 4999 gives "General error" and 5100 gives "General
        // warning". getValue cannot fail here, because both 1000 and 5000 are keys.
        val message = MESSAGES[code] ?: MESSAGES.getValue(if (code < 5000) 1000 else 5000)
        // Null arguments are dropped and the rest are joined after the message with ": ". For
        // example, 3011 with "403" gives "The DRM license request failed with HTTP status: 403".
        return listOf(message, *arguments.filterNotNull().toTypedArray()).joinToString(": ")
    }

    override fun emitError(event: ErrorEvent) = onMain { eventEmitter.dispatchEvent(OnErrorListener::class, event) }

    override fun emitWarning(event: WarningEvent) = onMain { eventEmitter.dispatchEvent(OnWarningListener::class, event) }

    /** A deficiency lets playback go on (a security level not set, a subtitle skipped): a warning. */
    override fun reportDeficiency(code: Int, vararg arguments: String?) {
        emitWarning(WarningEvent(code, getErrorMessage(code, *arguments)))
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the event is dispatched at once, within the caller's call. From any
        // other thread it is posted and reaches listeners later.
        if (Looper.myLooper() == mainHandler.looper) block() else mainHandler.post(block)
    }

    private companion object {
        val MESSAGES = mapOf(
            1000 to "General error",
            1001 to "The source could not be loaded",
            3000 to "A network error occurred",
            3001 to "Playback failed",
            3011 to "The DRM license request failed with HTTP status",
            4000 to "A DRM error occurred",
            4004 to "The DRM keys expired",
            4008 to "The DRM security level could not be set",
            5000 to "General warning",
            5002 to "Not supported"
        )
    }
}
