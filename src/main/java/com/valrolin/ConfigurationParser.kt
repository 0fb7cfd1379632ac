/*
 * Reads a React Native ReadableMap of player settings once, in the init block, and copies the
 * needed values into plain fields. Nested maps such as source, poster, thumbnailTrack, style, drm
 * and playback are read through getString and getMap, which return null when a key is absent.
 * After construction, the fields hold the parsed state, and nothing reads config again.
 */
package com.valrolin

import com.facebook.react.bridge.ReadableMap

class ConfigurationParser(val config: ReadableMap) {
    var url: String?
    var showName: String?
    var contentId: String?
    var streamType: String = "VOD"
    var title: String?
    var posterURL: String?
    var thumbnailTrack: String?
    var uiCSS: String?
    var complementCSS: String?
    var uiJS: String?
    var drmLAURL: String? = null
    val ispToken: String?
    var autoPlay: Boolean
    var AAAToken: String?
    var catalog: String?
    var youbora: String? = null

    /**
     * A null map or a missing key both give null, so nested lookups can be chained without
     * separate checks.
     */
    fun getString(map: ReadableMap?, key: String): String? {
        if (map?.hasKey(key) == true) {
            return map.getString(key)
        }

        return null
    }
    fun getMap(map: ReadableMap?, key: String): ReadableMap? {
        if (map?.hasKey(key) == true) {
            return map.getMap(key)
        }

        return null
    }

    init {
        val source = config.getMap("source")

        this.title = getString(source, "title")
        this.url = getString(source, "url")
        this.showName = getString(source, "showName")
        this.contentId = getString(source, "id")

        // Only an explicit isLive of true gives "LIVE"; a missing source or flag, or a false flag,
        // gives "VOD".
        if (source?.hasKey("isLive") == true && source.getBoolean("isLive")) {
            this.streamType = "LIVE"
        } else {
            this.streamType = "VOD"
        }

        val poster = getMap(config, "poster")
        this.posterURL = getString(poster, "url")
        val thumbnail = getMap(config, "thumbnailTrack")
        this.thumbnailTrack = getString(thumbnail, "url")
        val styleConfigs = getMap(config, "style")
        this.uiCSS = getString(styleConfigs, "uiCSS")
        this.complementCSS = getString(styleConfigs, "supplementalUiCss")
        this.uiJS = getString(styleConfigs, "uiJS")
        if (config.hasKey("drm")) {
            val drm = getMap(config, "drm")
            // A drm map without a widevine entry leaves drmLAURL null, because the null from
            // getMap passes straight through getString.
            this.drmLAURL = getString(getMap(drm, "widevine"), "LA_URL")
        }
        this.ispToken = getString(config, "ispToken")
        val playback = config.getMap("playback")
        // A missing playback map or autoplay key gives autoplay false.
        this.autoPlay = playback?.hasKey("autoplay") == true && playback.getBoolean("autoplay")
        // A missing aaatoken or catalog becomes an empty string, so these two fields are non-null
        // after init even though they are declared nullable.
        this.AAAToken = getString(config, "aaatoken") ?: ""
        this.catalog = getString(config, "catalog") ?: ""
        // youbora stays null unless config has a youbora key.
        if (config.hasKey("youbora")) {
            val youbora = config.getMap("youbora")
            this.youbora = youbora?.getString("accountCode")
        }
    }
}
