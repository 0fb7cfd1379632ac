/*
 * Stand-in for React Native's native libraries: SoLoader.init would index the app's .so files
 * for the JS engine, which doesn't run on this JVM; this Robolectric shadow makes it a no-op.
 */
package com.telvatix.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }
}
