package com.bitmovin.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.bitmovin.player.playback.PlayerController

/**
 * Shows the cues of the subtitle selected on the player it is given, in a subtitle view that fills
 * this frame.
 */
class BitmovinSubtitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val subtitleView = createSubtitleView(context, attrs).also { addSubtitleView(it) }
    private var playerController: PlayerController? = null

    /** Shows the cues of [player] from now on, instead of those of the player given before; null shows none. */
    fun setPlayer(player: BitmovinPlayer?) {
        // Detaches from the previous player first, so its cues stop reaching this view.
        playerController?.removeTextOutput(subtitleView)
        // Clears cues left from the previous player; with null, the view stays empty.
        subtitleView.setCues(null)
        playerController = player?.playerController
        playerController?.addTextOutput(subtitleView)
    }
}
