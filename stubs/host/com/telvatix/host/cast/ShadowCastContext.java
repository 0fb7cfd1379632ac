/*
 * Stand-in for the Cast framework's shared context, which needs Google Play services: the shared
 * instance is made without them and puts the stand-in receiver (CastReceiver) on MediaRouter; it
 * hands out the session manager and tells cast state listeners of each change.
 */
package com.telvatix.host.cast;

import android.content.Context;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext shared;
    private static Context sharedApp;
    private final SessionManager sessionManager = Shadow.newInstanceOf(SessionManager.class);
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private int castState = CastState.NOT_CONNECTED;

    @Implementation
    protected static CastContext getSharedInstance() {
        Context app = RuntimeEnvironment.getApplication();
        if (shared == null || sharedApp != app) {
            // Robolectric resets neither this static nor MediaRouter's for a new application.
            ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
            shared = Shadow.newInstanceOf(CastContext.class);
            sharedApp = app;
            new CastReceiver(app, shared);
        }
        return shared;
    }

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        // The context argument is ignored; the shared instance follows Robolectric's current
        // application.
        return getSharedInstance();
    }

    @Implementation
    protected void setReceiverApplicationId(String applicationId) {
        // The stand-in receiver runs any application.
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    /** The routes of the stand-in receiver (it offers remote playback). */
    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        // Fixed to remote playback, where the real selector is built from the Cast category of the
        // receiver application id.
        return new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
    }

    @Implementation
    protected int getCastState() {
        return castState;
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    void setCastState(int state) {
        castState = state;
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(state);
        }
    }
}
