/*
 * Callback with one method, onError, taking the ErrorEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.ErrorEvent;

public interface OnErrorListener extends EventListener<ErrorEvent> {
    void onError(ErrorEvent event);
}
