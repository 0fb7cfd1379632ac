/*
 * Callback with one method, onAdSkipped, taking the AdSkippedEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdSkippedEvent;

public interface OnAdSkippedListener extends EventListener<AdSkippedEvent> {
    void onAdSkipped(AdSkippedEvent event);
}
