/*
 * Stand-in for libwebp's Java binding (com.google.webp.libwebp), which no registry serves: the two
 * members WebPHelper calls, handing the work on to the system's libwebp (Debian's libwebp-dev)
 * through JNA.
 */
package com.google.webp;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class libwebp {

    interface WebP extends Library {
        int WebPGetEncoderVersion();

        NativeLong WebPEncodeRGBA(byte[] rgba, int width, int height, int stride, float quality, PointerByReference output);

        void WebPFree(Pointer memory);
    }

    private static final WebP WEBP = Native.load("webp", WebP.class);

    /** The encoder's version as major.minor.revision. */
    public static String WebPGetEncoderVersion() {
        int version = WEBP.WebPGetEncoderVersion();
        return (version >> 16) + "." + ((version >> 8) & 0xff) + "." + (version & 0xff);
    }

    /** A lossy WebP file of width x height RGBA pixels whose rows lie stride bytes apart; null when encoding fails. */
    public static byte[] WebPEncodeRGBA(byte[] rgba, int width, int height, int stride, float quality) {
        PointerByReference output = new PointerByReference();
        long size = WEBP.WebPEncodeRGBA(rgba, width, height, stride, quality, output).longValue();
        if (size == 0) {
            return null;
        }
        byte[] encoded = output.getValue().getByteArray(0, (int) size);
        WEBP.WebPFree(output.getValue());
        return encoded;
    }
}
