package com.bitmovin.player

import com.bitmovin.player.cast.data.EventForwardingData
import com.bitmovin.player.json.JsonConverter
import org.json.JSONObject

/** Serializes what the sender sends the receiver with a load, as JSON. */
internal object EventDataSerializer {
    /**
     * Throws if the converter's JSON isn't an object.
     */
    fun serialize(data: EventForwardingData): JSONObject = JSONObject(JsonConverter.getInstance().toJson(data))
}
