package com.bitmovin.player.util.handler

import android.os.Handler
import android.os.Looper

/** Runs [runnable] at once when called on [handler]'s thread, else posts it there. */
fun runOnHandler(handler: Handler, runnable: Runnable) {
    // On the handler's own thread this runs synchronously, ahead of already queued messages.
    if (Looper.myLooper() == handler.looper) runnable.run() else handler.post(runnable)
}
