/*
 * Checks that building an App creates the named modules and view managers. A call step and a view
 * step run through it must be printed as "call Module.method" and "view tag Manager" lines, with
 * nothing sent back to JS.
 */
package com.telvatix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesEveryPackagesModulesAndViewManagersAndPassesCallsOn() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        App app = new App(new PrintStream(printed, true));

        // containsAll allows other modules too; only these three must be present.
        assertTrue(app.modules.keySet().containsAll(Arrays.asList("RNValnoLor", "RNListPicker", "RNRalraTia")));
        assertTrue(app.viewManagers.containsKey("GoodImageView"));

        app.run(new JSONArray("[{\"call\":\"RNListPicker.show\",\"args\":[{\"items\":[{\"label\":\"A\"}]}]},"
                + "{\"view\":\"GoodImageView\",\"tag\":7,\"props\":{\"source\":\"home\"}}]"));
        assertTrue(printed.toString().contains("call RNListPicker.show"));
        assertTrue(printed.toString().contains("view 7 GoodImageView"));
        // Neither the picker call nor the view creation produces a promise or event line for JS.
        assertEquals(0, app.bridge.received.size());
    }
}
