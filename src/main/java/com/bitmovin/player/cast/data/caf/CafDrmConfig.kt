/*
 * Holds a protection system, license URL and optional, nullable-valued request headers.
 */
package com.bitmovin.player.cast.data.caf

import com.bitmovin.player.DrmProtectionSystem

internal data class CafDrmConfig(
    val protectionSystem: DrmProtectionSystem,
    val licenseUrl: String,
    val headers: Map<String, String?>?,
)
