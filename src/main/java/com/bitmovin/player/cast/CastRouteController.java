/*
 * Abstracts the media router: it reports the current route and adds or removes a callback filtered
 * by a route selector.
 */
package com.bitmovin.player.cast;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public interface CastRouteController {
    MediaRouter.RouteInfo getRoute();
    void addCallback(MediaRouteSelector selector, MediaRouter.Callback callback);
    void removeCallback(MediaRouter.Callback callback);
}
