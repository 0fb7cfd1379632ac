/*
 * Supplies ExoPlayer with a media DRM for a scheme UUID. It builds a FrameworkMediaDrm, and when
 * the configuration is Widevine with a preferred security level, it tries to apply that level. A
 * device that lacks the scheme gets a logged error and a DummyExoMediaDrm rather than an
 * exception.
 */
package com.bitmovin.player

import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.core.ClockSynchronizationServiceHolder
import com.bitmovin.player.service.deficiency.DeficiencyService
import com.google.android.exoplayer2.drm.DummyExoMediaDrm
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.util.Log
import java.util.UUID

class DrmProvider(
    private val deficiencyService: DeficiencyService,
    private val drmConfiguration: DRMConfiguration,
) : ExoMediaDrm.Provider {
    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {
        try {
            val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
            drmConfiguration.let { drmConfiguration ->
                if (drmConfiguration is WidevineConfiguration) {
                    // A null preferred level skips this block, leaving the device default in
                    // place.
                    drmConfiguration.preferredSecurityLevel?.let { securityLevel ->
                        try {
                            // Caught on its own, so a rejected level still returns the working
                            // mediaDrm instead of falling through to the dummy.
                            mediaDrm.setPropertyString("securityLevel", securityLevel)
                        } catch (ex: Exception) {
                            // The device rejected the preferred security level; report it and keep the default one
                            ClockSynchronizationServiceHolder.get(deficiencyService)
                                ?.reportDeficiency(4008, securityLevel)
                        }
                    }
                }
            }
            return mediaDrm
        } catch (e: UnsupportedDrmException) {
            Log.e("BitmovinPlayer", "Failed to instantiate a FrameworkMediaDrm for uuid: $uuid.")
            // Only UnsupportedDrmException lands here; any other failure from newInstance reaches
            // the caller.
            return DummyExoMediaDrm()
        }
    }
}
