package com.bitmovin.player.config.network;

import java.util.HashMap;
import java.util.Map;

/** Request settings of the player's HTTP requests: headers sent with each one. */
public class NetworkConfiguration {
    private final Map<String, String> requestHeaders = new HashMap<>();

    /**
     * Returns the map itself, not a copy, so changes to it apply to later requests.
     */
    public Map<String, String> getRequestHeaders() { return requestHeaders; }
}
