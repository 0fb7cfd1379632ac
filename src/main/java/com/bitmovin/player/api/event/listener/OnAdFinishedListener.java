/*
 * Callback with one method, onAdFinished, taking the AdFinishedEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdFinishedEvent;

public interface OnAdFinishedListener extends EventListener<AdFinishedEvent> {
    void onAdFinished(AdFinishedEvent event);
}
