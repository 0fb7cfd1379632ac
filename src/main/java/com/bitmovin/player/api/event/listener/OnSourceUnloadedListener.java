/*
 * Single-method callback that receives a SourceUnloadedEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.SourceUnloadedEvent;

public interface OnSourceUnloadedListener extends EventListener<SourceUnloadedEvent> {
    void onSourceUnloaded(SourceUnloadedEvent event);
}
