/*
 * Plays a ClearKey DASH stream through the example's DRM mode and checks its printed DRM state.
 * Both loads must finish and share one licence and the same kept session manager. At the end no
 * open session or kept manager may remain, and a security-level warning and a licence request
 * refused with HTTP 403 must be reported.
 */
package com.bitmovin.player

import com.bitmovin.player.example.PlayerRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class DrmPlaybackTest {
    @Test
    fun playsClearKeyKeepingSessionsAndReportsLicenceErrors() {
        // The served root is two levels up, the directory holding clearkey, so the path
        // clearkey/clip.mpd resolves under it.
        val media = File(javaClass.getResource("/player-media/clearkey/clip.mpd")!!.toURI()).parentFile.parentFile
        val output = ByteArrayOutputStream()
        val run = PlayerRun(PrintStream(output, true))
        run.main(listOf("--serve", media.path, "--drm", "clearkey/clip.mpd", "dash"))
        val text = output.toString()
        assertEquals(text, 2, run.events.count { it == "PlaybackFinished" })
        // One licence for both loads: the second reuses the kept session manager and its session.
        val kept = Regex("drm: open sessions=1 licences=1 kept managers=\\[SessionTrackingDrmManager@\\d+]").findAll(text).map { it.value }.toList()
        assertEquals(text, 2, kept.size)
        assertEquals(text, kept[0], kept[1])
        assertTrue(text, text.contains("drm: open sessions=0 licences=1 kept managers=null"))
        assertTrue(text, text.contains("event Warning 4008 The DRM security level could not be set: L1"))
        assertTrue(text, text.contains("event Error 3011 The DRM license request failed with HTTP status: 403"))
    }
}
