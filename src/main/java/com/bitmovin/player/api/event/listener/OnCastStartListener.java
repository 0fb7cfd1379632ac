/*
 * Callback with one method, onCastStart, taking the CastStartEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.CastStartEvent;

public interface OnCastStartListener extends EventListener<CastStartEvent> {
    void onCastStart(CastStartEvent event);
}
