package com.bitmovin.player.di;

import com.bitmovin.player.cast.GoogleCastReceiverVersion;

public final class CastVersionSwitchMap {
    /**
     * Indexed by enum ordinal; only V3 maps to a nonzero case, every other version reads 0.
     */
    public static final int[] $SwitchMap$com$bitmovin$player$cast$GoogleCastReceiverVersion = new int[GoogleCastReceiverVersion.values().length];

    static {
        $SwitchMap$com$bitmovin$player$cast$GoogleCastReceiverVersion[GoogleCastReceiverVersion.V3.ordinal()] = 1;
    }
}
