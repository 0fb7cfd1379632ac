/*
 * Callback with one method, onAdClicked, taking the AdClickedEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdClickedEvent;

public interface OnAdClickedListener extends EventListener<AdClickedEvent> {
    void onAdClicked(AdClickedEvent event);
}
