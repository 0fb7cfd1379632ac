/*
 * Turns Cast session lifecycle changes into player events. When a session starts, the
 * waiting-for-device event carries the device's friendly name, which may be null. When it ends, a
 * cast-stopped event is emitted. A started session with a non-null session is handed to
 * onCastConnected with this listener's emitter and messaging service. All other lifecycle calls
 * are ignored.
 */
package com.bitmovin.player

import com.bitmovin.player.api.event.data.CastStoppedEvent
import com.bitmovin.player.api.event.data.CastWaitingForDeviceEvent
import com.bitmovin.player.api.event.listener.OnCastStoppedListener
import com.bitmovin.player.api.event.listener.OnCastWaitingForDeviceListener
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.events.dispatch.EventEmitter
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

class CastSessionListener(
    private val eventEmitter: EventEmitter,
    private val castMessagingService: CastMessagingService
) : SessionManagerListener<CastSession> {
    /**
     * Emitted regardless of the error code or whether the session is null.
     */
    override fun onSessionEnded(session: CastSession?, error: Int) {
        eventEmitter.emit(
            OnCastStoppedListener::class,
            CastStoppedEvent()
        )
    }

    override fun onSessionResumed(session: CastSession?, wasSuspended: Boolean) {
        // no-op
    }

    override fun onSessionResumeFailed(session: CastSession?, error: Int) {
        // no-op
    }

    override fun onSessionResuming(session: CastSession?, sessionId: String) {
        // no-op
    }

    override fun onSessionStarted(session: CastSession?, sessionId: String) {
        session?.let { onCastConnected(session, eventEmitter, castMessagingService) }
    }

    override fun onSessionStarting(session: CastSession?) {
        eventEmitter.emit(
            OnCastWaitingForDeviceListener::class,
            CastWaitingForDeviceEvent(session?.castDevice?.friendlyName, 0.0)
        )
    }

    override fun onSessionStartFailed(session: CastSession?, error: Int) {
        // no-op
    }

    override fun onSessionSuspended(session: CastSession?, reason: Int) {
        // no-op
    }

    override fun onSessionEnding(session: CastSession?) {
        // no-op
    }
}
