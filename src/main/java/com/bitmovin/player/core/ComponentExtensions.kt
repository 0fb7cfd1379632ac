package com.bitmovin.player.core

/** This part, unless it is a component that has stopped. */
fun <T : Any> T.takeIfActive(): T? = takeUnless { it is ComponentBase && !it.isActive }
