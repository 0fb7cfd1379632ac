/*
 * The media, audio or video, that a buffer level refers to.
 */
package com.bitmovin.player.model

enum class MediaType { AUDIO, VIDEO }
