/*
 * Carries the ad item that failed, with its error code and message. All three are final and set
 * only by the constructor, which stores them unchecked, so the item or message may be null.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.advertising.AdItem;

public class AdErrorEvent extends BitmovinPlayerEvent {
    private final AdItem adItem;
    private final int code;
    private final String message;

    public AdErrorEvent(AdItem adItem, int code, String message) {
        this.adItem = adItem;
        this.code = code;
        this.message = message;
    }

    public AdItem getAdItem() { return adItem; }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
