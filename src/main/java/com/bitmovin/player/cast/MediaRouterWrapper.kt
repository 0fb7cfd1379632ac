/*
 * Adapts MediaRouter to CastRouteController by reporting the selected route and forwarding
 * callback registration.
 */
package com.bitmovin.player.cast

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

/** CastRouteController over the app's MediaRouter. */
internal class MediaRouterWrapper(val router: MediaRouter) : CastRouteController {
    override fun getRoute(): MediaRouter.RouteInfo = router.selectedRoute

    /**
     * CALLBACK_FLAG_REQUEST_DISCOVERY makes the router actively scan for routes matching the
     * selector while the callback stays registered.
     */
    override fun addCallback(selector: MediaRouteSelector, callback: MediaRouter.Callback) =
        router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)

    override fun removeCallback(callback: MediaRouter.Callback) = router.removeCallback(callback)
}
