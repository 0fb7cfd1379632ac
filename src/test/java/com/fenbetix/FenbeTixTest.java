/*
 * Checks that the JS setup call with an app id registers the extensions, starts the core with that
 * id and resolves true, and that a second setup in the same App resolves false. The App prints to
 * a stream nobody reads, so results come only from the bridge's received lines and the core's own
 * state.
 */
package com.fenbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.marketing.mobile.MobileCore;
import com.telvatix.start.App;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FenbeTixTest {

    @Test
    public void setupRegistersTheExtensionsAndStartsTheCoreWithTheAppIdOnceOnly() throws Exception {
        App app = new App(new PrintStream(new ByteArrayOutputStream(), true));
        String setup = "[{\"call\":\"FenbeTix.setupWithAppId\",\"args\":[\"my-app-id\"]}]";
        app.run(new JSONArray(setup));

        assertEquals("promise FenbeTix.setupWithAppId resolve true", app.bridge.received.get(0));
        // The expected list fixes which extensions are registered and also the order in which they
        // were added.
        assertEquals(Arrays.asList("UserProfile", "Identity", "Lifecycle", "Signal", "Analytics", "Media", "MobileServices"),
                MobileCore.getExtensions());
        assertTrue(MobileCore.isStarted());
        assertEquals("my-app-id", MobileCore.getAppId());

        // Extensions join the core before it starts: a second setup fails and says so.
        app.run(new JSONArray(setup));
        assertEquals("promise FenbeTix.setupWithAppId resolve false", app.bridge.received.get(1));
    }
}
