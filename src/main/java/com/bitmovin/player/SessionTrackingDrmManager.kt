/*
 * Wraps DefaultDrmSessionManager and forwards every call to it, but keeps each session it hands
 * out in a list. releaseSessions can then release all of them at once and then release the
 * delegate.
 */
package com.bitmovin.player

import android.os.Looper

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager

internal class SessionTrackingDrmManager(private val delegate: DefaultDrmSessionManager) : DrmSessionManager {
    private val sessions = mutableListOf<DrmSession>()

    override fun getExoMediaCryptoType(format: Format) = delegate.getExoMediaCryptoType(format)

    override fun prepare() = delegate.prepare()

    override fun release() = delegate.release()

    override fun acquireSession(
        playbackLooper: Looper,
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
        format: Format
    ) = delegate.acquireSession(playbackLooper, eventDispatcher, format)?.apply {
        // Takes an extra reference on top of the delegate's own, so the session stays held until
        // releaseSessions drops it.
        acquire(eventDispatcher)
        sessions.add(this)
    }

    fun releaseSessions() {
        sessions.forEach { it.release(null) }
        sessions.clear()
        // Releases the manager only after every tracked session has been released and the list
        // cleared.
        release()
    }
}
