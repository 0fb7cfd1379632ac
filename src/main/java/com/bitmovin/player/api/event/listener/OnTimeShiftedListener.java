/*
 * Callback with one method, onTimeShifted, taking the TimeShiftedEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.TimeShiftedEvent;

public interface OnTimeShiftedListener extends EventListener<TimeShiftedEvent> {
    void onTimeShifted(TimeShiftedEvent event);
}
