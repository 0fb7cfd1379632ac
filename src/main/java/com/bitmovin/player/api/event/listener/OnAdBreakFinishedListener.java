/*
 * Single-method callback that receives an AdBreakFinishedEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdBreakFinishedEvent;

public interface OnAdBreakFinishedListener extends EventListener<AdBreakFinishedEvent> {
    void onAdBreakFinished(AdBreakFinishedEvent event);
}
