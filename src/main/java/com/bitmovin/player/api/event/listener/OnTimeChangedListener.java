/*
 * Callback with one method, onTimeChanged, taking the TimeChangedEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.TimeChangedEvent;

public interface OnTimeChangedListener extends EventListener<TimeChangedEvent> {
    void onTimeChanged(TimeChangedEvent event);
}
