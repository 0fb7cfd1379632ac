/*
 * Handles a Cast session that has just connected. If the session is connected, it tells the
 * messaging service and then emits a cast-started event with the device's friendly name.
 */
package com.bitmovin.player

import com.bitmovin.player.api.event.data.CastStartedEvent
import com.bitmovin.player.api.event.listener.OnCastStartedListener
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.events.dispatch.EventEmitter
import com.google.android.gms.cast.framework.CastSession

fun onCastConnected(
    castSession: CastSession,
    eventEmitter: EventEmitter,
    castMessagingService: CastMessagingService
) {
    // A session that is not connected is ignored, so callers may pass any current session without
    // checking it first.
    if (!castSession.isConnected) {
        return
    }

    castMessagingService.onSessionConnected()
    eventEmitter.emit(
        OnCastStartedListener::class.java,
        CastStartedEvent(castSession.castDevice?.friendlyName)
    )
}
