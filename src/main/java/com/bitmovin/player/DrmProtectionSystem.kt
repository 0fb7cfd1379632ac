package com.bitmovin.player

import com.google.android.exoplayer2.C
import java.util.UUID

/** The DRM systems a receiver is told of, by their scheme UUID. */
enum class DrmProtectionSystem(val uuid: UUID) {
    WIDEVINE(C.WIDEVINE_UUID),
    PLAYREADY(C.PLAYREADY_UUID),
    CLEARKEY(C.CLEARKEY_UUID);

    companion object {
        /**
         * Returns null for a null UUID or one that matches none of these systems.
         */
        fun of(uuid: UUID?): DrmProtectionSystem? = values().firstOrNull { it.uuid == uuid }
    }
}
