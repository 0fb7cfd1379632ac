/*
 * Builds a Bitmovin SourceItem for the URL from ConfigurationParser and collects the other parsed
 * values into configData, a map of values and nested maps. The metadata sub-map holds the two
 * titles, and the customData sub-map adds the device brand and model from Build.
 */
package com.valrolin

import android.os.Build

import com.bitmovin.player.config.media.SourceItem

class CustomSourceItem constructor(config: ConfigurationParser): SourceItem(config.url) {
    val configData = hashMapOf<String, Any?>()

    init {
        // title takes showName and description takes the parsed title, matching metadata title and
        // seriesTitle below.
        this.title = config.showName
        this.description = config.title
        configData["JWTToken"] = config.AAAToken
        configData["currentMediaURL"] = config.url
        configData["contentId"] = config.contentId
        // contentType is fixed, whatever the URL or streamType.
        configData["contentType"] = "video/mp4"
        val metadata = hashMapOf<String, Any?>()
        metadata["title"] = config.showName ?: ""
        metadata["seriesTitle"] = config.title ?: ""
        configData["metadata"] = metadata
        configData["streamType"] = config.streamType
        val customData = hashMapOf<String, Any?>()
        customData["contentId"] = config.contentId
        customData["brand"] = Build.BRAND
        customData["region"] = config.catalog
        customData["device"] = Build.MODEL
        customData["deviceId"] = Build.MODEL
        customData["JWTToken"] = config.AAAToken
        configData["customData"] = customData
    }
}
