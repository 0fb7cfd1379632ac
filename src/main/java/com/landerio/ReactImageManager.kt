/*
 * Exposes a React Native view that shows an ImageView whose picture comes from a fixed set of
 * drawables, chosen by the string passed as the "source" prop. React Native builds the view
 * through createViewInstance and then calls setSrc whenever that prop changes.
 */
package com.landerio

import android.widget.ImageView

import com.telvatix.R
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ReactImageManager(private val callerContext: ReactApplicationContext) : SimpleViewManager<ImageView>() {
    override fun createViewInstance(context: ThemedReactContext): ImageView {
        return ImageView(context)
    }

    @ReactProp(name = "source")
    fun setSrc(view: ImageView, sources: String) {
        // Any unmatched value, including "games" or an empty string, falls back to games_world;
        // only the -xmas keys pick seasonal images.
        when(sources) {
            "games-xmas" -> {
               view.setImageResource(R.drawable.games_world_xmas)
            }
            "home-xmas" -> {
               view.setImageResource(R.drawable.videos_world_xmas)
            }
            "live-xmas" -> {
               view.setImageResource(R.drawable.live_world_xmas)
            }
            "home" -> {
               view.setImageResource(R.drawable.videos_world)
            }
            "live" -> {
               view.setImageResource(R.drawable.live_world)
            }
            else -> {
               view.setImageResource(R.drawable.games_world)
            }
        }
    }

    /**
     * JavaScript must use this exact string to render the view.
     */
    override fun getName() = REACT_CLASS

    companion object {
        const val REACT_CLASS = "GoodImageView"
    }
}
