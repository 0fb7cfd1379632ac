/*
 * A Gson adapter for arrays of ad items that hands both directions back to the context, with the
 * declared type fixed to Array<AdItem>.
 */
package com.bitmovin.player.json

import com.bitmovin.player.config.advertising.AdItem
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Writes and reads an advertising schedule as a JSON array of ad items. */
class AdvertisingScheduleAdapter : JsonSerializer<Array<out AdItem>>, JsonDeserializer<Array<out AdItem>> {
    /**
     * The type given to Gson is always Array<AdItem>, whatever type the caller passed.
     */
    override fun serialize(src: Array<out AdItem>, type: Type, context: JsonSerializationContext): JsonElement =
        context.serialize(src, Array<AdItem>::class.java)

    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Array<out AdItem> =
        context.deserialize(json, Array<AdItem>::class.java)
}
