/*
 * Checks the sticker module from pack creation to sending. Two PNGs are written to the cache
 * directory, one small and flat, one 512x512 of random pixels, and they are added to a new pack
 * together with a missing path. The pack is then sent once before and once after a host step
 * handles the enable-pack intent action. The test reads the promise lines in order, the WebP files
 * written beside the PNGs, and the activity intent that was started.
 */
package com.soltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvatix.start.App;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {

    /**
     * Writes a width by height PNG. Every pixel is 0xffcc2020, or, when noisy, a random colour
     * from seed 1, so each run writes the same file. Random pixels compress poorly, which makes
     * the big file a real test of the output size bound.
     */
    private static File png(File dir, String name, int width, int height, boolean noisy) throws Exception {
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing 0xff000000 sets alpha to 255, so the noise is fully opaque.
            pixels[i] = noisy ? random.nextInt() | 0xff000000 : 0xffcc2020;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void stickersBecomeWebPAndThePackIsSentToTheHandler() throws Exception {
        App app = new App(new PrintStream(new ByteArrayOutputStream()));
        File dir = app.application.getCacheDir();
        File small = png(dir, "a.png", 40, 24, false);
        File big = png(dir, "big.png", 512, 512, true);
        app.run(new JSONArray("[{\"call\":\"RNStickerWrapper.createStickerPack\",\"args\":[{\"identifier\":\"p1\",\"name\":\"Pack\"}]},"
                + "{\"call\":\"RNStickerWrapper.addSticker\",\"args\":[\"file://" + small + "\",[]]},"
                + "{\"call\":\"RNStickerWrapper.addSticker\",\"args\":[\"file://" + big + "\",[]]},"
                + "{\"call\":\"RNStickerWrapper.addSticker\",\"args\":[\"file://" + dir + "/missing.png\",[]]},"
                + "{\"call\":\"RNStickerWrapper.send\"},"
                + "{\"host\":\"handle\",\"action\":\"com.whatsapp.intent.action.ENABLE_STICKER_PACK\"},"
                + "{\"call\":\"RNStickerWrapper.send\"}]"));

        assertEquals("promise RNStickerWrapper.createStickerPack resolve true", app.bridge.received.get(0));
        // addSticker resolves with the string "true", quoted in the line, while createStickerPack
        // resolves with a bare boolean.
        assertEquals("promise RNStickerWrapper.addSticker resolve \"true\"", app.bridge.received.get(1));
        assertEquals("promise RNStickerWrapper.addSticker resolve \"true\"", app.bridge.received.get(2));
        // The missing file rejects its promise, and the next line belongs to send.
        assertTrue(app.bridge.received.get(3).startsWith("promise RNStickerWrapper.addSticker reject"));
        // send resolves false before the host handles the enable action and true after it.
        assertEquals("promise RNStickerWrapper.send resolve false", app.bridge.received.get(4));
        assertEquals("promise RNStickerWrapper.send resolve true", app.bridge.received.get(5));

        Bitmap webp = BitmapFactory.decodeFile(new File(dir, "a.webp").getPath());
        assertEquals(40, webp.getWidth());
        assertEquals(24, webp.getHeight());
        int pixel = webp.getPixel(20, 12);
        // The WebP is lossy, so the centre pixel is checked loosely: red within 8 of 0xcc, and
        // green and blue each under 0x30.
        assertTrue(Math.abs(((pixel >> 16) & 0xff) - 0xcc) < 8 && ((pixel >> 8) & 0xff) < 0x30 && (pixel & 0xff) < 0x30);
        File bigWebp = new File(dir, "big.webp");
        // The noisy 512x512 sticker is still written, is no larger than 102400 bytes (100 KiB),
        // and keeps its width.
        assertTrue(bigWebp.length() > 0 && bigWebp.length() <= 102400);
        assertEquals(512, BitmapFactory.decodeFile(bigWebp.getPath()).getWidth());

        // The started intent carries the pack identifier p1, the name Pack and the content
        // provider authority as extras.
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("p1", sent.getStringExtra(SolteVexModule.EXTRA_STICKER_PACK_ID));
        assertEquals("Pack", sent.getStringExtra(SolteVexModule.EXTRA_STICKER_PACK_NAME));
        assertEquals("com.telvatix.stickercontentprovider", sent.getStringExtra(SolteVexModule.EXTRA_STICKER_PACK_AUTHORITY));
    }
}
