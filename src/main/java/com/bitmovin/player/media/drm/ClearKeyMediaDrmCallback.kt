/*
 * Answers ClearKey key requests on the device, without a licence server. A licence JSON with a
 * placeholder is built once from the configuration. For each key request, the key id taken from
 * the request replaces that placeholder. Provisioning is not supported.
 */
package com.bitmovin.player.media.drm

import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import java.util.UUID

internal class ClearKeyMediaDrmCallback(
    clearKeyConfiguration: ClearKeyConfiguration,
) : MediaDrmCallback {

    /**
     * Built once, at construction. PLACEHOLDER marks each spot where the key-id mapping of the
     * entries put it.
     */
    private val clearKeyJsonTemplate: String = ClearKeyRequestUtils
        .buildLicenseJson(clearKeyConfiguration, PLACEHOLDER)
        .toString()

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        // ClearKey needs no provisioning, so any provisioning request throws.
        throw UnsupportedOperationException()
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // Replaces every placeholder occurrence. If the request has no "kids" field, the key id is
        // an empty string.
        val clearkeyJson = clearKeyJsonTemplate
            .replace(PLACEHOLDER, ClearKeyRequestUtils.extractKeyId(request))
        // Kotlin's toByteArray encodes as UTF-8 by default.
        return clearkeyJson.toByteArray()
    }

    companion object {
        private const val PLACEHOLDER = "{{BIT-PLACEHOLDER}}"
    }
}
