package com.bitmovin.player.cast

import android.content.Context
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteControllerDialog
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

/**
 * Watches the cast routes of the selector through the media router that CastMediaRouterFactory
 * builds, and shows the cast dialog: the chooser while no cast route is selected, else the
 * controller, which ends the session.
 */
internal class CastRouteManager(private val context: Context) {
    private val router = CastMediaRouterFactory.createMediaRouter(context)
    private var selector: MediaRouteSelector = MediaRouteSelector.EMPTY
    private val callback = object : MediaRouter.Callback() {}

    fun setRouteSelector(selector: MediaRouteSelector) {
        // Removing first keeps the callback registered once, and only under the new selector;
        // adding it again without removing would leave discovery tied to the old one.
        router.removeCallback(callback)
        this.selector = selector
        router.addCallback(selector, callback)
    }

    /** False when no receiver is there to choose (the selector matches no route). */
    fun showDialog(): Boolean {
        val route = router.getRoute()
        // A selected route that is not the default or a Bluetooth one and fits the selector is an
        // active cast, so the controller is shown instead of the chooser.
        if (!route.isDefaultOrBluetooth && route.matchesSelector(selector)) {
            MediaRouteControllerDialog(context).show()
            return true
        }
        // Default and Bluetooth routes are not receivers; if no other route matches, the chooser
        // would be empty.
        if (MediaRouter.getInstance(context).routes.none { !it.isDefaultOrBluetooth && it.matchesSelector(selector) }) {
            return false
        }
        MediaRouteChooserDialog(context).apply { routeSelector = selector }.show()
        return true
    }
}
