/*
 * Stand-in for the Cast framework's session manager (see CastReceiver): it starts a Cast session on
 * the receiver when its route is selected, ends it when the route is unselected, and tells session
 * manager and cast state listeners of each step.
 */
package com.telvatix.host.cast;

import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@Implements(SessionManager.class)
public class ShadowSessionManager {

    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession current;
    private int sessions;

    @Implementation
    protected CastSession getCurrentCastSession() {
        return current;
    }

    @Implementation
    protected void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    @Implementation
    protected void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add((SessionManagerListener<Session>) listener);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove((SessionManagerListener<Session>) listener);
    }

    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
        MediaRouter.getInstance(RuntimeEnvironment.getApplication())
                .unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }

    void start(ShadowCastContext context, MediaRouter.RouteInfo route) {
        CastSession session = Shadow.newInstanceOf(CastSession.class);
        ShadowCastSession shadow = Shadow.extract(session);
        shadow.device = device(route.getId(), route.getName());
        current = session;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        context.setCastState(CastState.CONNECTING);
        String sessionId = "session-" + ++sessions;
        // Connection follows on a later turn of the main looper, and only if this session is still
        // current, so a session that is ended or replaced first never reports started.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != session) {
                return;
            }
            shadow.connected = true;
            for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                listener.onSessionStarted(session, sessionId);
            }
            context.setCastState(CastState.CONNECTED);
        });
    }

    void end(ShadowCastContext context) {
        CastSession session = current;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        ((ShadowSession) Shadow.extract(session)).connected = false;
        current = null;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
        context.setCastState(CastState.NOT_CONNECTED);
    }

    /** The device as Play services describes it: id and friendly name (its constructor is not public). */
    private static CastDevice device(String id, String name) {
        try {
            Constructor<?> constructor = CastDevice.class.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            // The device gets a fixed model name, and its other fields are empty or zero.
            return (CastDevice) constructor.newInstance(id, null, name, "Cast receiver stand-in", null, 0, null, 0, 0, null, null, 0, null, null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
