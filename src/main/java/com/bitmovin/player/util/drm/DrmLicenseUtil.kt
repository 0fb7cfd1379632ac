package com.bitmovin.player.util.drm

import android.util.Pair
import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.network.UserAgentConfig
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession.DrmSessionException
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper

/** Fetches, renews and releases offline Widevine licenses and tells how long one remains valid. */
internal object DrmLicenseUtil {
    const val RELEASE_LICENSE_ERROR_MESSAGE = "Could not release the offline license"

    /**
     * A new helper for each call, released in finally even when the block throws, so no helper
     * outlives the call.
     */
    private fun <T> withHelper(licenseUrl: String, userAgent: String, block: (OfflineLicenseHelper) -> T): T {
        val helper = OfflineLicenseHelper.newWidevineInstance(
            licenseUrl, UserAgentConfig(userAgent, null), DrmSessionEventListener.EventDispatcher()
        )
        try {
            return block(helper)
        } finally {
            helper.release()
        }
    }

    /** The seconds until the license should be renewed, and until it expires. */
    @Throws(DrmSessionException::class)
    fun getLicenseDurationRemaining(keySetId: ByteArray, licenseUrl: String, userAgent: String): Pair<Long, Long> =
        withHelper(licenseUrl, userAgent) { it.getLicenseDurationRemainingSec(keySetId) }

    /**
     * Returns the key set id of the renewed license.
     */
    @Throws(DrmSessionException::class)
    fun renewLicense(keySetId: ByteArray, drmConfiguration: DRMConfiguration, userAgent: String): ByteArray =
        withHelper(drmConfiguration.licenseUrl, userAgent) { it.renewLicense(keySetId) }

    /**
     * Throws DrmSessionException when the release request fails.
     */
    @Throws(DrmSessionException::class)
    fun releaseLicense(keySetId: ByteArray, drmConfiguration: DRMConfiguration, userAgent: String) =
        withHelper(drmConfiguration.licenseUrl, userAgent) { it.releaseLicense(keySetId) }

    /** Fetches an offline license for the DRM data of [format]; returns its key set id. */
    @Throws(DrmSessionException::class)
    fun downloadLicense(format: Format, drmConfiguration: DRMConfiguration, userAgent: String): ByteArray =
        withHelper(drmConfiguration.licenseUrl, userAgent) { it.downloadLicense(format) }
}
