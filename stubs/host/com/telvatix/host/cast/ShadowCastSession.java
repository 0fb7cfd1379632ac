/*
 * Stand-in for a Cast session with the stand-in receiver (see CastReceiver): its device, its remote
 * media client, and the receiver's volume and mute, whose changes it tells the Cast listeners of.
 */
package com.telvatix.host.cast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(CastSession.class)
public class ShadowCastSession extends ShadowSession {

    CastDevice device;
    private final RemoteMediaClient client = Shadow.newInstanceOf(RemoteMediaClient.class);
    private final Set<Cast.Listener> listeners = new LinkedHashSet<>();
    private double volume = 1;
    private boolean mute;

    @Implementation
    protected CastDevice getCastDevice() {
        return device;
    }

    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    @Implementation
    protected double getVolume() {
        return volume;
    }

    @Implementation
    protected void setVolume(double volume) {
        // Listeners hear of a volume or mute change at once, on the caller's thread, and only when
        // the value differs, whereas the library's session reports the change later, when the
        // receiver sends it.
        if (this.volume != volume) {
            this.volume = volume;
            volumeChanged();
        }
    }

    @Implementation
    protected boolean isMute() {
        return mute;
    }

    @Implementation
    protected void setMute(boolean mute) {
        if (this.mute != mute) {
            this.mute = mute;
            volumeChanged();
        }
    }

    @Implementation
    protected void addCastListener(Cast.Listener listener) {
        listeners.add(listener);
    }

    @Implementation
    protected void removeCastListener(Cast.Listener listener) {
        listeners.remove(listener);
    }

    private void volumeChanged() {
        for (Cast.Listener listener : new ArrayList<>(listeners)) {
            listener.onVolumeChanged();
        }
    }
}
