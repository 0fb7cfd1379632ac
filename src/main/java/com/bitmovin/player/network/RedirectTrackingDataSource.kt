package com.bitmovin.player.network

import android.net.Uri

/** A data source that remembers where its requests were redirected to. */
interface RedirectTrackingDataSource {
    /** The final location of the request made for the URI, or null if it was not redirected. */
    fun getRedirectedUri(uri: Uri): Uri?
}
