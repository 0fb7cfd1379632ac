/*
 * Single-method callback that receives a RenderFirstFrameEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.RenderFirstFrameEvent;

public interface OnRenderFirstFrameListener extends EventListener<RenderFirstFrameEvent> {
    void onRenderFirstFrame(RenderFirstFrameEvent event);
}
