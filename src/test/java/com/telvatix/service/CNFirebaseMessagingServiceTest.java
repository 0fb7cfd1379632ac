/*
 * Feeds push messages and a new token through the App's host steps. It checks the notification
 * lines the App prints to the stream it was given, including whether notifications were shown,
 * their channel and text, and any attached picture. A notification message arrives before
 * permission is granted. Two data messages follow, one whose attachment is fetched from the App's
 * server and one whose attachment is missing. The token must end up as the analytics core's push
 * identifier.
 */
package com.telvatix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.marketing.mobile.MobileCore;
import com.telvatix.start.App;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CNFirebaseMessagingServiceTest {

    @Test
    public void messagesPostNotificationsAndANewTokenReachesTheAnalyticsCore() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        App app = new App(new PrintStream(printed, true));
        app.run(new JSONArray("[{\"call\":\"RNRalraTia.enablePush\"},"
                + "{\"host\":\"message\",\"notification\":{\"title\":\"T\",\"body\":\"B\",\"android_channel_id\":\"news\"},\"wait\":10},"
                + "{\"host\":\"permission\",\"granted\":true},"
                + "{\"host\":\"message\",\"data\":{\"title\":\"P\",\"message\":\"M\",\"attachment-url\":\"${server}/src/main/res/drawable/games_world.png\"},\"wait\":10},"
                + "{\"host\":\"message\",\"data\":{\"title\":\"Q\",\"message\":\"N\",\"attachment-url\":\"${server}/missing.png\"}},"
                + "{\"host\":\"token\",\"token\":\"tok\"}]"));

        String out = printed.toString();
        // posted while the app's notifications are off, before POST_NOTIFICATIONS is granted
        assertTrue(out, out.contains("notification (not shown: notifications off) channel=news title=T text=B icon=statusbar tap=.MainActivity\n"));
        // A data message without a channel goes to channel default, and its fetched attachment is
        // attached at 240x120.
        assertTrue(out, out.contains("notification channel=default title=P text=M icon=statusbar tap=.MainActivity picture=240x120\n"));
        // a picture that can't be fetched leaves the notification without it
        assertTrue(out, out.contains("notification channel=default title=Q text=N icon=statusbar tap=.MainActivity\n"));
        // The token step passes "tok" on to the core unchanged.
        assertEquals("tok", MobileCore.getPushIdentifier());
    }
}
