/*
 * Holds the JSON helpers for ClearKey. One builds the licence JSON from the configuration entries.
 * The other reads the first key id out of a key request's JSON body.
 */
package com.bitmovin.player.media.drm

import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.util.map
import com.google.android.exoplayer2.drm.ExoMediaDrm
import org.json.JSONArray
import org.json.JSONObject

internal object ClearKeyRequestUtils {
    fun extractKeyId(request: ExoMediaDrm.KeyRequest): String = extractKid(request)

    fun buildLicenseJson(
        clearKeyConfiguration: ClearKeyConfiguration,
        placeholder: String,
    ): JSONObject = buildKeysJson(clearKeyConfiguration, placeholder)

    /**
     * Maps each configuration entry to one JSON element. Two entries give a "keys" array of two.
     */
    private fun buildKeysJson(clearKeyConfiguration: ClearKeyConfiguration, placeholder: String): JSONObject {
        val keysArray = JSONArray().apply {
            clearKeyConfiguration.entries.forEach {
                put(it.map(placeholder))
            }
        }

        return JSONObject().apply {
            put("type", "temporary") // Always request a temporary license
            put("keys", keysArray)
        }
    }

    /**
     * Decodes the request bytes as UTF-8 JSON and returns the first element of "kids", or "" if
     * there is no such field. If the body is not valid JSON, or "kids" is an empty array, a
     * JSONException is thrown.
     */
    private fun extractKid(request: ExoMediaDrm.KeyRequest): String {
        val requestData = request.data.toString(Charsets.UTF_8)
        val keyId = JSONObject(requestData).run {
            if (has("kids")) {
                getJSONArray("kids").getString(0)
            } else {
                ""
            }
        }
        return keyId
    }
}
