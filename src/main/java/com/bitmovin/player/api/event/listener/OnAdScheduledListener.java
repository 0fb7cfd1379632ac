/*
 * Callback with one method, onAdScheduled, taking the AdScheduledEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdScheduledEvent;

public interface OnAdScheduledListener extends EventListener<AdScheduledEvent> {
    void onAdScheduled(AdScheduledEvent event);
}
