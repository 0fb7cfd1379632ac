package com.bitmovin.player.util

import android.util.Base64
import com.bitmovin.player.config.drm.ClearKeyConfigurationEntry
import org.json.JSONObject

/**
 * The entry as a JSON Web Key of a ClearKey license: key and key id (hex) in base64url; an entry
 * without a key id takes the placeholder, which is replaced by the requested key id.
 */
fun ClearKeyConfigurationEntry.map(placeholder: String): JSONObject = JSONObject().apply {
    // "oct" marks a symmetric key, as JSON Web Keys require for ClearKey.
    put("kty", "oct")
    put("k", key.hexToBase64Url())
    put("kid", kid?.hexToBase64Url() ?: placeholder)
}

/**
 * Two hex digits make each byte, and an odd last digit is dropped, so "a1b2c" encodes "a1b2". No
 * padding, no line breaks.
 */
private fun String.hexToBase64Url(): String = Base64.encodeToString(
    ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() },
    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
)
