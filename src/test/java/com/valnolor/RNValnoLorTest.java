/*
 * Tests the cast module against the App's receiver. The first test sets a receiver id, lists
 * devices, connects, casts media, then controls volume, mute, play state, seeking and language
 * while following the status events sent to JS. Steps are written with single quotes, which run
 * turns into double quotes. next() walks the received lines in order, so each check must match a
 * line after the previous match. The second test covers casting without a session and connecting
 * to an unknown device.
 */
package com.valnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvatix.start.App;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNValnoLorTest {

    private static final String TV = "com.telvatix/.host.cast.CastReceiver:receiver";
    private App app;
    /**
     * Index of the first received line next() has not consumed; it carries over between calls
     * within one test.
     */
    private int seen;

    @Before
    public void start() throws Exception {
        app = new App(new PrintStream(new ByteArrayOutputStream()));
    }

    private void run(String steps) throws Exception {
        // Every apostrophe becomes a double quote, so step text cannot contain a literal
        // apostrophe.
        app.run(new JSONArray(steps.replace('\'', '"')));
    }

    /** The next of the lines JS received that holds every fragment, after those seen so far. */
    private void next(String... fragments) {
        List<String> received = app.bridge.received;
        // Lines are consumed until one contains every fragment. Lines skipped on the way are
        // consumed too and can no longer match a later call.
        while (seen < received.size()) {
            String line = received.get(seen++);
            if (Arrays.stream(fragments).allMatch(line::contains)) {
                return;
            }
        }
        // Reached only when no remaining line matches. The message lists the fragments and every
        // received line.
        fail(Arrays.toString(fragments) + " not in " + received);
    }

    @Test
    public void castsToTheReceiverControlsItAndFollowsItsState() throws Exception {
        run("[{'call':'RNValnoLor.setupReceiverId','args':['CC1AD845']},{'call':'RNValnoLor.getDevices','args':[0]},"
                + "{'call':'RNValnoLor.connect','args':['" + TV + "']},"
                + "{'call':'RNValnoLor.castMedia','args':[{'contentId':'c1','showName':'Show','title':'Ep','catalog':'BR','token':'t'}],'wait':2000}]");
        // The event's JSON escapes '/' as \/, so the fragment escapes it too.
        next("event deviceListChanged", "{\"name\":\"Living Room TV\",\"identifier\":\"com.telvatix\\/.host.cast.CastReceiver:receiver\"}");
        next("promise RNValnoLor.getDevices resolve", "Living Room TV");
        next("promise RNValnoLor.connect resolve true");
        next("event connectionChanged", "\"state\":\"connecting\"", "Living Room TV");
        next("event connectionChanged", "\"state\":\"connected\"", "Living Room TV");
        next("event volumeChanged", "\"volume\":1}");
        next("event mediaStatusChanged", "\"contentID\":\"c1\"", "\"subtitle\":\"Show\"", "\"status\":\"playing\"",
                "\"duration\":5400,", "\"position\":0,", "\"languages\":[\"en\",\"pt\",\"es\"]");

        run("[{'call':'RNValnoLor.setVolume','args':[0.3]},{'call':'RNValnoLor.setMuted','args':[true]},{'call':'RNValnoLor.pause'},"
                + "{'call':'RNValnoLor.seekTo','args':[12.9]},{'call':'RNValnoLor.play','wait':1000},"
                + "{'call':'RNValnoLor.seekBy','args':[10.5],'wait':500},{'call':'RNValnoLor.setLanguage','args':['ENG']}]");
        next("event volumeChanged", "\"volume\":0.3}");
        // castMedia's 2000 ms wait leaves the position at 2 when the pause lands, after setVolume
        // 0.3 and setMuted true.
        next("event mediaStatusChanged", "\"status\":\"paused\"", "\"position\":2,", "\"muted\":true", "\"volume\":0.3");
        // Trace of the positions: seekTo 12.9 while paused, then play keeps 12.9. Play's 1000 ms
        // wait reaches about 13.9, and seekBy 10.5 gives 24.4. The 500 ms wait then gives 24.9, by
        // which time ENG shows as en.
        next("event mediaStatusChanged", "\"status\":\"paused\"", "\"position\":12.9,");
        next("event mediaStatusChanged", "\"status\":\"playing\"", "\"position\":12.9,");
        next("event mediaStatusChanged", "\"position\":24.4,", "\"currentLanguage\":\"\"");
        next("event mediaStatusChanged", "\"position\":24.9,", "\"currentLanguage\":\"en\"");

        // The seek's status update comes before the switch to Portuguese has taken effect.
        app.call("RNValnoLor", "seekTo", new JSONArray("[30]"));
        app.call("RNValnoLor", "setLanguage", new JSONArray("['POR']"));
        // Runs at most 20 queued main-looper tasks one at a time, then requires the queue to be
        // empty.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        run("[{'call':'RNValnoLor.pause'}]");
        // The pause forces a status line, which shows the seek at 30 and the language switch to
        // pt.
        next("event mediaStatusChanged", "\"status\":\"paused\"", "\"position\":30,", "\"currentLanguage\":\"pt\"");

        run("[{'call':'RNValnoLor.disconnect'},{'call':'RNValnoLor.stopMonitoring'},{'call':'RNValnoLor.connect','args':['" + TV + "'],'wait':500}]");
        next("event connectionChanged", "{\"state\":\"disconnected\"}");
        // After disconnect and stopMonitoring, the new connect resolves true and is the last line;
        // no connection events follow it.
        assertEquals("promise RNValnoLor.connect resolve true", app.bridge.received.get(seen));
        assertEquals(seen + 1, app.bridge.received.size());
    }

    @Test
    public void castMediaWithoutASessionDoesNothingAndAnUnknownDeviceResolvesFalseAndListsTheDevicesAgain() throws Exception {
        // castMedia without a session adds no line. Connecting to the unknown id gone lists the
        // devices again and resolves false, for three lines in all.
        run("[{'call':'RNValnoLor.setupReceiverId','args':['CC1AD845']},{'call':'RNValnoLor.castMedia','args':[{'contentId':'c1'}]},"
                + "{'call':'RNValnoLor.connect','args':['gone']}]");
        List<String> received = app.bridge.received;
        assertEquals(3, received.size());
        assertTrue(received.get(1).startsWith("event deviceListChanged") && received.get(1).contains("Living Room TV"));
        assertEquals("promise RNValnoLor.connect resolve false", received.get(2));
    }
}
