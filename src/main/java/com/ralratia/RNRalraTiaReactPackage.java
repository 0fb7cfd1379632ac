/*
 * Each call to createNativeModules builds a new RNRalraTiaManager for the given context, and
 * creating that manager also sets the SDK's log level.
 */
package com.ralratia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers RNRalraTiaManager with React Native; it provides one native module and no views.
 */
public class RNRalraTiaReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RNRalraTiaManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new empty list on each call, since the module adds no native views.
        return new ArrayList<>();
    }
}
