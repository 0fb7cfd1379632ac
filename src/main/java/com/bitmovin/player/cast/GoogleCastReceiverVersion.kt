package com.bitmovin.player.cast

/** The receiver application the sender talks to: V2 (custom messages) or V3 (Cast Application Framework). */
enum class GoogleCastReceiverVersion { V2, V3 }
