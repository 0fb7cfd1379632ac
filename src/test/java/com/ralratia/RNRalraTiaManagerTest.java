/*
 * Runs enablePush, disablePush and enablePush again, each followed by a server step. The first and
 * last enables also get a permission answer, false and then true. Only the two enable promises
 * reach JS, each resolving to that answer. The server receives three requests whose push_subscribe
 * values follow opted_in, unsubscribed, opted_in.
 */
package com.ralratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvatix.start.App;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RNRalraTiaManagerTest {

    @Test
    public void enablePushResolvesTheUsersAnswerAndTheSubscriptionReachesBraze() throws Exception {
        App app = new App(new PrintStream(new ByteArrayOutputStream(), true));
        app.run(new JSONArray("["
                + "{\"call\":\"RNRalraTia.enablePush\"},{\"host\":\"server\"},{\"host\":\"permission\",\"granted\":false},"
                + "{\"call\":\"RNRalraTia.disablePush\"},{\"host\":\"server\"},"
                + "{\"call\":\"RNRalraTia.enablePush\"},{\"host\":\"server\"},{\"host\":\"permission\",\"granted\":true}]"));

        // disablePush sends no promise line, so exactly two lines are expected.
        assertEquals(Arrays.asList("promise RNRalraTia.enablePush resolve false", "promise RNRalraTia.enablePush resolve true"),
                app.bridge.received);
        assertEquals(3, app.server.requests.size());
        String[] subscriptions = {"opted_in", "unsubscribed", "opted_in"};
        for (int i = 0; i < 3; i++) {
            // Each request body is the failure message, so a mismatch shows what was actually
            // sent.
            assertTrue(app.server.requests.get(i), app.server.requests.get(i).contains("\"push_subscribe\":\"" + subscriptions[i] + "\""));
        }
    }
}
