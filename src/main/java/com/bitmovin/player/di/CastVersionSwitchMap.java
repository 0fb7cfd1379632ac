/*
 * Maps each GoogleCastReceiverVersion ordinal to a switch case number: V3 gets 1, every other
 * version stays 0.
 */
package com.bitmovin.player.di;

import com.bitmovin.player.cast.GoogleCastReceiverVersion;

public final class CastVersionSwitchMap {
    public static final int[] CASE_BY_RECEIVER_VERSION = new int[GoogleCastReceiverVersion.values().length];

    static {
        CASE_BY_RECEIVER_VERSION[GoogleCastReceiverVersion.V3.ordinal()] = 1;
    }
}
