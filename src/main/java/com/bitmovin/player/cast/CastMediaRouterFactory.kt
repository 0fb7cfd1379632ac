/*
 * Builds the cast route controller by wrapping the shared MediaRouter for a context.
 */
package com.bitmovin.player.cast

import android.content.Context
import androidx.mediarouter.media.MediaRouter

internal object CastMediaRouterFactory {
    fun createMediaRouter(context: Context): CastRouteController {
        return MediaRouterWrapper(MediaRouter.getInstance(context))
    }
}
