/*
 * Callback with one method, onAdStarted, taking the AdStartedEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdStartedEvent;

public interface OnAdStartedListener extends EventListener<AdStartedEvent> {
    void onAdStarted(AdStartedEvent event);
}
