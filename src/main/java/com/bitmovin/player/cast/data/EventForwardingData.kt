package com.bitmovin.player.cast.data

/** The player events the receiver is asked to forward back to the sender. */
class EventForwardingData(val events: Array<String>)
