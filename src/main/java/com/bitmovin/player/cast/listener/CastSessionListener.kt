/*
 * Gives every SessionManagerListener callback an empty body, so a subclass overrides only the
 * session events it needs and ignores the rest.
 */
package com.bitmovin.player.cast.listener

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/** A Cast session listener whose callbacks do nothing until overridden. */
abstract class CastSessionListener : SessionManagerListener<CastSession> {
    /**
     * Starting, started and start failed belong to a new session; ending and ended follow when it
     * stops.
     */
    override fun onSessionStarting(session: CastSession) = Unit
    override fun onSessionStarted(session: CastSession, sessionId: String) = Unit
    override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
    override fun onSessionEnding(session: CastSession) = Unit
    override fun onSessionEnded(session: CastSession, error: Int) = Unit
    /**
     * The resume callbacks fire when an existing session is rejoined instead of started anew.
     */
    override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = Unit
    override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
    /**
     * A suspended session has dropped for now; reason carries why.
     */
    override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
}
