/*
 * Drives the RNVideoAd view through an App. Each test creates the view with an ad unit, which is a
 * VAST tag URL on the App's server or null. It then advances app time until the wanted event
 * reaches JS, sends host actions such as pause, resume or a tap, and checks the player and the
 * received lines. start builds a fresh App and the base URL of the ad files before every test, and
 * stop shuts the server down after it. Received lines look like "event name [tag,{...}]", and both
 * names() and the playhead parsing rely on that shape.
 */
package com.pellario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvatix.start.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PELLARIOManagerTest {

    private App app;
    private String server;

    @Before
    public void start() throws Exception {
        app = new App(new PrintStream(new ByteArrayOutputStream(), true));
        server = app.server.url() + "/start/ad/";
    }

    @After
    public void stop() {
        app.server.stop();
    }

    private PlayerView adUnit(int tag, Object adUnit) throws Exception {
        // org.json's put drops a key whose value is null, so a null ad unit is sent as
        // JSONObject.NULL and the prop still reaches the view as an explicit JSON null.
        return (PlayerView) app.view(tag, "RNVideoAd", new JSONObject().put("adUnit", adUnit == null ? JSONObject.NULL : adUnit));
    }

    private void host(String action) throws Exception {
        app.run(new JSONArray().put(new JSONObject().put("host", action)));
    }

    private void host(String action, String text) throws Exception {
        app.run(new JSONArray().put(new JSONObject().put("host", action).put("text", text)));
    }

    /** The names of the events sent to JS, each run of one name counted once. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String line : app.bridge.received) {
            // The second space-separated word is the name, e.g. onAdProgress in "event
            // onAdProgress [1,{...}]".
            String name = line.split(" ")[1];
            // A name is kept only when it differs from the last kept one. Five onAdProgress lines
            // in a row count once, but the same name after a different one is added again.
            if (!name.equals(names.isEmpty() ? null : names.get(names.size() - 1))) {
                names.add(name);
            }
        }
        return names;
    }

    /** Waits up to 10 s of app time for an event. */
    private void await(String event) throws Exception {
        // Runs at most 100 rounds of 100 ms of app time and stops early once a line starts with
        // "event " plus the name. On timeout it returns silently, and the following assertions
        // fail instead.
        for (int i = 0; i < 100 && app.bridge.received.stream().noneMatch(line -> line.startsWith("event " + event)); i++) {
            app.idle(100);
        }
    }

    @Test
    public void adPlaysOverTheClipReportingItsEventsAndHostPausesItOnlyWhileItPlays() throws Exception {
        PlayerView view = adUnit(1, server + "vast.xml");
        Player player = view.getPlayer();
        await("onAdProgress");
        // While the ad plays, host pause clears playWhenReady and resume sets it again. After
        // onContentShouldResume, the same pause leaves it true.
        host("pause");
        assertFalse(player.getPlayWhenReady());
        host("resume");
        assertTrue(player.getPlayWhenReady());
        await("onContentShouldResume");
        host("pause");
        assertTrue(player.getPlayWhenReady());

        List<Integer> playheads = new ArrayList<>();
        for (String line : app.bridge.received) {
            if (line.startsWith("event onAdProgress")) {
                // The JSON array starts at the first '['. Element 0 is the tag and element 1 the
                // payload, whose playhead is read as an int.
                playheads.add(new JSONArray(line.substring(line.indexOf('['))).getJSONObject(1).getInt("playhead"));
            }
        }
        assertEquals(List.of("onAdStarted", "onAdProgress", "onAdCompleted", "onContentShouldResume"), names());
        assertEquals("event onAdStarted [1,{\"duration\":3,\"ad_name\":\"Blue Pre-roll\",\"ad_id\":\"ad-7\"}]",
                app.bridge.received.get(0));
        // For the ad whose onAdStarted reports duration 3, the last progress report has playhead
        // 2. The whole received list is the failure message.
        assertEquals(app.bridge.received.toString(), 2, (int) playheads.get(playheads.size() - 1));
        assertEquals(0, (int) playheads.get(0));
        for (int i = 1; i < playheads.size(); i++) {
            assertTrue(playheads.toString(), playheads.get(i) >= playheads.get(i - 1));
        }

        // Dropping tag 1 detaches the player from the view, and the detached player is back in
        // STATE_IDLE.
        app.drop(1);
        assertNull(view.getPlayer());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void aSkippableAdTappedAfterItsOffsetIsSkippedAndContentResumes() throws Exception {
        PlayerView view = adUnit(1, server + "skip.xml");
        await("onAdStarted");
        // A tap 300 ms after onAdStarted comes before skip.xml's skip offset, so the ad keeps
        // playing and only progress events follow.
        app.idle(300);
        host("tap", "Skip");
        assertEquals(List.of("onAdStarted", "onAdProgress"), names());
        assertTrue(view.getPlayer().isPlayingAd());

        // After 1200 ms more, the offset has passed: the second tap skips, and 300 ms later both
        // onAdSkipped and onContentShouldResume have arrived.
        app.idle(1200);
        host("tap", "Skip");
        app.idle(300);
        assertEquals(List.of("onAdStarted", "onAdProgress", "onAdSkipped", "onContentShouldResume"), names());
        assertFalse(view.getPlayer().isPlayingAd());
        assertTrue(view.getPlayer().getPlayWhenReady());
    }

    @Test
    public void anAdTagThatCantBeLoadedSendsAnErrorNoAdUnitDoesNothingAndANewOneReleasesThePlayer() throws Exception {
        // With no ad unit, no player is attached and nothing reaches JS even after 500 ms.
        PlayerView view = adUnit(1, null);
        app.idle(500);
        assertNull(view.getPlayer());
        assertEquals(0, app.bridge.received.size());

        adUnit(1, server + "missing.xml");
        await("onAdError");
        // A tag that cannot be loaded yields exactly one line: onAdError for tag 1 with an empty
        // payload object.
        assertEquals(List.of("event onAdError [1,{}]"), app.bridge.received);

        // Giving the same tag a new ad unit leaves the player it had before in STATE_IDLE.
        Player first = view.getPlayer();
        adUnit(1, server + "vast.xml");
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
    }
}
