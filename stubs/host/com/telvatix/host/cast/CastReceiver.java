/*
 * Stand-in for a Cast receiver device and the Google Play services that reach it, neither of which
 * runs on this JVM. With the Robolectric shadows beside it (ShadowCastContext, ShadowSessionManager,
 * ShadowSession, ShadowCastSession, ShadowRemoteMediaClient) it plays that part and no more: one
 * receiver that MediaRouter lists as a TV route named NAME; selecting the route starts a Cast session
 * on it (connecting, then connected), unselecting it ends the session. Whatever content is loaded,
 * the receiver plays it as a DURATION_MS stream with one audio track per language in LANGUAGES.
 */
package com.telvatix.host.cast;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;

import org.robolectric.shadow.api.Shadow;

public class CastReceiver extends MediaRouteProvider {

    public static final String NAME = "Living Room TV";
    /**
     * Every load reports 5,400,000 ms (90 minutes), whatever the content's real length; track ids
     * run 1 to 3 in LANGUAGES order.
     */
    static final long DURATION_MS = 5_400_000;
    static final String[] LANGUAGES = {"en", "pt", "es"};
    // MediaRouter holds its routers weakly: the callback below lives as long as this reference.
    private final MediaRouter router;

    CastReceiver(Context app, CastContext castContext) {
        super(app);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("receiver", NAME)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .addControlFilter(filter).build()).build());
        router = MediaRouter.getInstance(app);
        router.addProvider(this);
        ShadowCastContext context = Shadow.extract(castContext);
        ShadowSessionManager sessions = Shadow.extract(castContext.getSessionManager());
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(),
                new MediaRouter.Callback() {
                    @Override
                    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                        if (route.getProvider().getProviderInstance() == CastReceiver.this) {
                            sessions.start(context, route);
                        }
                    }

                    @Override
                    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                        if (route.getProvider().getProviderInstance() == CastReceiver.this) {
                            sessions.end(context);
                        }
                    }
                });
    }
}
