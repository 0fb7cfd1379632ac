/*
 * Callback with one method, onWarning, taking the WarningEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.WarningEvent;

public interface OnWarningListener extends EventListener<WarningEvent> {
    void onWarning(WarningEvent event);
}
