/*
 * Drives the app through App.run, which runs a JSON array of steps: module calls and host actions
 * such as choosing an item. The first test checks what the list picker sends to the bridge and
 * when it opens no dialog. The second checks which drawable the image view shows for each source.
 */
package com.elberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;

import com.telvatix.R;
import com.telvatix.start.App;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListPickerAndImageTest {

    @Test
    public void choosingAnItemSendsItsLabelAndIdentifierAndHideNoItemsOrNoActivityShowsNothing() throws Exception {
        App app = new App(new PrintStream(new java.io.ByteArrayOutputStream()));
        app.run(new JSONArray("[{\"call\":\"RNListPicker.show\",\"args\":[{\"title\":\"T\",\"items\":"
                + "[{\"label\":\"A\",\"identifier\":1},{\"label\":\"B\",\"identifier\":\"b\"},{\"label\":\"C\",\"identifier\":3}]}]},"
                + "{\"host\":\"choose\",\"index\":1},"
                + "{\"call\":\"RNListPicker.show\",\"args\":[{\"items\":[{\"label\":\"A\",\"identifier\":2}]}]},"
                + "{\"host\":\"choose\",\"index\":0}]"));
        // Item B's string identifier stays a string and item A's number stays a number; the second
        // picker sends its choice even without a title.
        assertEquals(Arrays.asList("event onItemSelect {\"itemSelected\":{\"identifier\":\"b\",\"label\":\"B\"}}",
                "event onItemSelect {\"itemSelected\":{\"identifier\":2,\"label\":\"A\"}}"), app.bridge.received);

        app.run(new JSONArray("[{\"call\":\"RNListPicker.show\",\"args\":[{\"items\":[{\"label\":\"A\"}]}]},{\"call\":\"RNListPicker.hide\"}]"));
        Dialog hidden = ShadowDialog.getLatestDialog();
        assertFalse(hidden.isShowing());
        app.run(new JSONArray("[{\"call\":\"RNListPicker.show\",\"args\":[{\"title\":\"none\"}]}]"));
        // A show without items opens no new dialog and sends nothing, so the latest dialog and the
        // two received events stay as they were.
        assertSame(hidden, ShadowDialog.getLatestDialog());
        assertEquals(2, app.bridge.received.size());
        app.bridge.onHostDestroy();
        app.run(new JSONArray("[{\"call\":\"RNListPicker.show\",\"args\":[{\"items\":[{\"label\":\"A\"}]}]}]"));
        // After onHostDestroy, a show opens no dialog either.
        assertSame(hidden, ShadowDialog.getLatestDialog());
    }

    @Test
    public void imageViewShowsTheDrawableItsSourceNames() throws Exception {
        App app = new App(new PrintStream(new java.io.ByteArrayOutputStream()));
        String[] sources = {"live", "games-xmas", "unknown"};
        // An unknown source falls back to the games_world drawable.
        int[] drawables = {R.drawable.live_world, R.drawable.games_world_xmas, R.drawable.games_world};
        for (int i = 0; i < sources.length; i++) {
            ImageView view = (ImageView) app.view(1, "GoodImageView", new org.json.JSONObject().put("source", sources[i]));
            // Robolectric's shadow gives the resource id the drawable was created from.
            assertEquals(drawables[i], shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }
}
