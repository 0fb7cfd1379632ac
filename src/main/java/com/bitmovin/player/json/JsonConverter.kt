/*
 * A process-wide singleton around one default Gson instance; toJson writes any value, null
 * included, with it.
 */
package com.bitmovin.player.json

import com.google.gson.Gson

/** The player's JSON converter (Gson). */
class JsonConverter private constructor() {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    companion object {
        private val instance = JsonConverter()

        @JvmStatic
        fun getInstance() = instance
    }
}
