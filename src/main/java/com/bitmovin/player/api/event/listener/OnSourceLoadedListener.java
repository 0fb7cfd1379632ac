/*
 * Callback with one method, onSourceLoaded, taking the SourceLoadedEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.SourceLoadedEvent;

public interface OnSourceLoadedListener extends EventListener<SourceLoadedEvent> {
    void onSourceLoaded(SourceLoadedEvent event);
}
