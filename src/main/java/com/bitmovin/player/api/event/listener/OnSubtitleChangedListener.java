/*
 * Single-method callback that receives a SubtitleChangedEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.SubtitleChangedEvent;

public interface OnSubtitleChangedListener extends EventListener<SubtitleChangedEvent> {
    void onSubtitleChanged(SubtitleChangedEvent event);
}
