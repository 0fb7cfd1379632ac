package com.bitmovin.player.api.event.data;

/** A cast session is starting on deviceName; timeout is how long to wait for it, in seconds. */
public class CastWaitingForDeviceEvent extends BitmovinPlayerEvent {
    private final String deviceName;
    private final double timeout;

    /**
     * The timeout is given in seconds, as a double.
     */
    public CastWaitingForDeviceEvent(String deviceName, double timeout) {
        this.deviceName = deviceName;
        this.timeout = timeout;
    }

    public String getDeviceName() { return deviceName; }

    public double getTimeout() { return timeout; }
}
