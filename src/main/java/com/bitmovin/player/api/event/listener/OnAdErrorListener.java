/*
 * Callback with one method, onAdError, taking the AdErrorEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdErrorEvent;

public interface OnAdErrorListener extends EventListener<AdErrorEvent> {
    void onAdError(AdErrorEvent event);
}
