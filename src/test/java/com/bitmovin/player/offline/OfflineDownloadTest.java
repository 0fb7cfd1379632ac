package com.bitmovin.player.offline;

import static org.junit.Assert.assertTrue;

import com.telvatix.start.OfflineStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    @Test
    public void handlersListTracksKeepUnlicensedDownloadsQueuedRemoveThemAndReportAnUnservedManifest() throws Exception {
        // Autoflush is on, so every line of the walkthrough is already in the buffer when it
        // returns and the string is read.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        OfflineStart.walkthrough(new PrintStream(printed, true));
        String out = printed.toString();

        // The second video, in adaptation set 2 switchable with set 0, is the first representation of its set.
        assertTrue(out, out.contains("dash tracks:\n  Video 0.0.0 state NOT_DOWNLOADED\n  Video 0.2.0 state NOT_DOWNLOADED\n  Audio 0.1.0 state NOT_DOWNLOADED\n"));
        for (String name : new String[] {"dash", "hls", "progressive"}) {
            // The (?s) flag lets .* cross lines, so each pattern finds its block anywhere in the
            // output; \S+ stands for whatever track id each format gives.
            assertTrue(out, out.matches("(?s).*" + name + " tracks:\n  Video \\S+ state NOT_DOWNLOADED\n.*"));
            // Asked for but not licensed: stored, queued, nothing fetched, and the manager says why.
            assertTrue(out, out.matches("(?s).*" + name + " download \\S+ state 0 \\(queued 0\\), downloaded bytes 0\n.*"));
            assertTrue(out, out.contains(name + " log: Downloads are not licensed: they stay queued"));
            assertTrue(out, out.matches("(?s).*" + name + " asked:\n  Video \\S+ state SUSPENDED\n.*"));
            assertTrue(out, out.matches("(?s).*" + name + " removed:\n  Video \\S+ state NOT_DOWNLOADED\n.*"));
            assertTrue(out, out.contains(name + " downloads left 0,"));
        }
        // Removing the first of two adaptive downloads leaves the content downloading, removing the last finishes it.
        for (String name : new String[] {"dash", "hls"}) {
            // [^\n]* keeps the match on one line, so onCompleted must close the same events list
            // that reports zero downloads left.
            assertTrue(out, out.matches("(?s).*" + name + " downloads left 0, events \\[[^\n]*onStateChanged, onCompleted\\]\n.*"));
        }
        // The manifest that is not served never prepares, and its only event is an error with code
        // 1020.
        assertTrue(out, out.contains("missing: prepared false, events [onError 1020]"));
    }
}
