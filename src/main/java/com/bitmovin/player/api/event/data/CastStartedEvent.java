package com.bitmovin.player.api.event.data;

/** A cast session is connected; deviceName is the receiver's name. */
public class CastStartedEvent extends BitmovinPlayerEvent {
    private final String deviceName;

    public CastStartedEvent(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() { return deviceName; }
}
