/*
 * Stand-in for the device's pixel layout in Robolectric's native graphics: the host's graphics
 * library keeps ARGB_8888 pixels as B,G,R,A bytes, where a device's Bitmap.copyPixelsToBuffer hands
 * them out as R,G,B,A. This shadow swaps them back into the device's order.
 */
package com.telvatix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(value = Bitmap.class, shadowPicker = ShadowDeviceBitmap.Picker.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowDeviceBitmap extends ShadowNativeBitmap {

    @RealObject private Bitmap bitmap;

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        int start = dst.position();
        reflector(BitmapReflector.class, bitmap).copyPixelsToBuffer(dst);
        // Only ARGB_8888 copied into a ByteBuffer is reordered; other configs and buffer types
        // keep the host's layout.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888 && dst instanceof ByteBuffer) {
            ByteBuffer bytes = (ByteBuffer) dst;
            for (int i = start; i + 3 < dst.position(); i += 4) {
                byte blue = bytes.get(i);
                bytes.put(i, bytes.get(i + 2));
                bytes.put(i + 2, blue);
            }
        }
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }

    /** Legacy graphics keep Robolectric's own shadow. */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowLegacyBitmap.class, ShadowDeviceBitmap.class);
        }
    }
}
