/*
 * Single-method callback that receives an AdBreakStartedEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdBreakStartedEvent;

public interface OnAdBreakStartedListener extends EventListener<AdBreakStartedEvent> {
    void onAdBreakStarted(AdBreakStartedEvent event);
}
