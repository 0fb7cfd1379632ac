package com.bitmovin.player.cast

/** The default cast controller activity: the Cast framework's expanded controller. */
class ExpandedControllerActivity : com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity()
