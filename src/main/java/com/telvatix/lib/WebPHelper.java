/*
 * Encodes an Android Bitmap's pixels to WebP at quality 100 through the native libwebp binding and
 * writes the bytes to a stream the caller supplies. The static block loads the native library when
 * the class is first initialised, before either method can call into it.
 */
package com.telvatix.lib;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.webp.libwebp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class WebPHelper {

    static {
        System.loadLibrary("webp");
    }

    public void test() {
        String version = libwebp.WebPGetEncoderVersion();
        Log.v("Webp", "Value " + version);
    }

    public void convertToWebP(Bitmap bitmap, FileOutputStream fileOutputStream) throws IOException {

        // The pixel buffer is sized to the bitmap's exact byte count, so copyPixelsToBuffer fills
        // it completely.
        int bytes = bitmap.getByteCount();
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(buffer);

        byte[] array = buffer.array();
        // Bytes per row. For example, a 100x50 bitmap at 4 bytes per pixel has 20000 bytes, so the
        // stride is 20000 / 50 = 400.
        int stride = bytes / bitmap.getHeight();

        //encode RGBA pixels at quality 100
        byte[] encoded = libwebp.WebPEncodeRGBA(array, bitmap.getWidth(), bitmap.getHeight(), stride, 100f);

        try {
            fileOutputStream.write(encoded);
            // The stream is closed here after a successful write, so the caller must not write to
            // it again.
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
