package com.bitmovin.player.util.cast

import com.google.android.gms.cast.framework.CastSession

/**
 * Requires a connected session, not just one that exists; a session still connecting fails.
 */
object CastSessionValidator {
    /** Whether messages can go through [session]: it is there and connected. */
    @JvmStatic
    fun isValid(session: CastSession?): Boolean = session?.isConnected == true
}
