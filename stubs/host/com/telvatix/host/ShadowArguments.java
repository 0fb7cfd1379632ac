/*
 * Stand-in for React Native's native side: a Robolectric shadow of Arguments whose maps and
 * arrays are the pure-Java JavaOnlyMap and JavaOnlyArray instead of the JNI-backed native ones,
 * which can't load on this JVM.
 */
package com.telvatix.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
