package com.bitmovin.player.util.threading

import android.os.Handler

object HandlerUtils {
    /** Runs [runnable] at once when called on [handler]'s thread, else posts it there. */
    @JvmStatic
    fun runOnHandler(handler: Handler, runnable: Runnable) = com.bitmovin.player.util.handler.runOnHandler(handler, runnable)
}
