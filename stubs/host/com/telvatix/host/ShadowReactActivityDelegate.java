/*
 * Stand-in for React Native's JS engine: where ReactActivityDelegate would start the React
 * instance and load the JS bundle into a root view, this Robolectric shadow does nothing, so that
 * MainActivity's launch finishes on this JVM.
 */
package com.telvatix.host;

import com.facebook.react.ReactActivityDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactActivityDelegate.class)
public class ShadowReactActivityDelegate {

    /**
     * No root view is created or shown.
     */
    @Implementation
    protected void loadApp(String appKey) {
    }
}
