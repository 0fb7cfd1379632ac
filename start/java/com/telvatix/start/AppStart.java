package com.telvatix.start;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start on this JVM: `AppStart CALLS.json [SCREEN.png]` runs the app under Robolectric,
 * passes in the JS calls of the call file and prints what the JS side receives; with a PNG path it
 * saves the screen at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Exit codes: 2 for usage, 1 when the test fails, 0 when it passes.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: AppStart CALLS.json [SCREEN.png]");
            System.exit(2);
        }
        // JUnit creates the test instance itself, so the paths reach start() as system properties,
        // made absolute here.
        System.setProperty("start.calls", new File(args[0]).getAbsolutePath());
        if (args.length > 1) {
            System.setProperty("start.screen", new File(args[1]).getAbsolutePath());
        }
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        App app = new App(System.out);
        String calls = new String(Files.readAllBytes(new File(System.getProperty("start.calls")).toPath()), StandardCharsets.UTF_8);
        app.run(new JSONArray(calls));
        String screen = System.getProperty("start.screen");
        if (screen != null) {
            // Saved after the last step and its wait.
            app.screenshot(new File(screen));
        }
    }
}
