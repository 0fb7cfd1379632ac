/*
 * Reports the display's width and height in pixels from the context's display metrics.
 */
package com.bitmovin.player.util.device

import android.content.Context
import android.graphics.Point

object CastSessionValidator {
    /** The display's size in pixels. */
    @JvmStatic
    fun getScreenSize(context: Context): Point =
        context.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }
}
