package com.bitmovin.player.playback.renderer.text

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.text.SubtitleDecoder
import com.google.android.exoplayer2.text.SubtitleDecoderFactory

/** The subtitle decoders of the text renderer: each format's decoder turns samples into cues. */
class CueTextOutput : SubtitleDecoderFactory {
    /**
     * Both calls go to the stock default factory, so exactly its formats are supported.
     */
    override fun supportsFormat(format: Format): Boolean = SubtitleDecoderFactory.DEFAULT.supportsFormat(format)

    override fun createDecoder(format: Format): SubtitleDecoder = SubtitleDecoderFactory.DEFAULT.createDecoder(format)
}
