/*
 * Stand-in for a Cast framework session's connection state (see CastReceiver): connected once the
 * stand-in receiver has accepted it, until it ends.
 */
package com.telvatix.host.cast;

import com.google.android.gms.cast.framework.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowSession {

    boolean connected;

    @Implementation
    protected boolean isConnected() {
        return connected;
    }
}
