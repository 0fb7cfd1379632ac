/*
 * Single-method callback for CastWaitingForDeviceEvent; its EventListener type argument names the
 * same event class.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.CastWaitingForDeviceEvent;

public interface OnCastWaitingForDeviceListener extends EventListener<CastWaitingForDeviceEvent> {
    void onCastWaitingForDevice(CastWaitingForDeviceEvent event);
}
