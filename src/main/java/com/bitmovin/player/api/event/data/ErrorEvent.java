/*
 * Immutable error report holding a numeric code, a message and an optional cause. The two-argument
 * constructor leaves the cause null, so getCause can return null.
 */
package com.bitmovin.player.api.event.data;

public class ErrorEvent extends BitmovinPlayerEvent {
    private final int code;
    private final String message;
    private final Throwable cause;

    public ErrorEvent(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public ErrorEvent(int code, String message) {
        this(code, message, null);
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public Throwable getCause() { return cause; }
}
