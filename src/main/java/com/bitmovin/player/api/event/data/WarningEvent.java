/*
 * Immutable warning with a numeric code and a message; unlike the error event, it carries no
 * cause.
 */
package com.bitmovin.player.api.event.data;

public class WarningEvent extends BitmovinPlayerEvent {
    private final int code;
    private final String message;

    public WarningEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
