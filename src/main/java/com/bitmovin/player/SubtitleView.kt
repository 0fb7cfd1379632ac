/*
 * Builds an ExoPlayer SubtitleView that fills its parent and attaches it to a
 * BitmovinSubtitleView.
 */
package com.bitmovin.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.SubtitleView

fun createSubtitleView(context: Context, attrs: AttributeSet?): SubtitleView =
    SubtitleView(context, attrs).apply {
        // MATCH_PARENT in both directions lets the subtitles use the full area of the parent
        // layout.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

/**
 * Adds the view as a child, using the layout params it already has.
 */
fun BitmovinSubtitleView.addSubtitleView(subtitleView: SubtitleView) = addView(subtitleView)
