/*
 * Callback with one method, onCastStopped, taking the CastStoppedEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.CastStoppedEvent;

public interface OnCastStoppedListener extends EventListener<CastStoppedEvent> {
    void onCastStopped(CastStoppedEvent event);
}
