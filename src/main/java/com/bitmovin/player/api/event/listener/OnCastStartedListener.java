/*
 * Callback with one method, onCastStarted, taking the CastStartedEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.CastStartedEvent;

public interface OnCastStartedListener extends EventListener<CastStartedEvent> {
    void onCastStarted(CastStartedEvent event);
}
