/*
 * Callback with one method, onTimeShift, taking the TimeShiftEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.TimeShiftEvent;

public interface OnTimeShiftListener extends EventListener<TimeShiftEvent> {
    void onTimeShift(TimeShiftEvent event);
}
