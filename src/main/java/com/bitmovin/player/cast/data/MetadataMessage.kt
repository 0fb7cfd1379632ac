package com.bitmovin.player.cast.data

/** A metadata message to the receiver: its type (by receiver version) and the metadata. */
data class MetadataMessage(val type: Any, val metadata: Map<String, *>)
