/*
 * Callback with one method, onAdQuartile, taking the AdQuartileEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdQuartileEvent;

public interface OnAdQuartileListener extends EventListener<AdQuartileEvent> {
    void onAdQuartile(AdQuartileEvent event);
}
